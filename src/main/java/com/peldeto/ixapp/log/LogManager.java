/*
 * Gathers the log files listed by two sources, IXLog and the app Log, and either deletes them all
 * or packs them into one ZIP archive. archiveLogs merges both path lists, creates a file named
 * after the device and the current minute under the settings path, and copies each readable file
 * into its own entry. The caller gets the archive's File, or null on failure.
 */
package com.peldeto.ixapp.log;

import android.os.Build;

import com.peldeto.ixapp.log.applog.Log;
import com.peldeto.ixapp.log.ixlog.IXLog;
import com.peldeto.ixapp.settings.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogManager
{
    private static final String TAG = LogManager.class.getSimpleName();

    public static void clearLogs()
    {
        IXLog.deleteLogs();
        Log.deleteLogs();
    }

    /**
     * Returns null when neither source lists a file, or when the archive or its stream cannot be
     * created or closed. A listed file that cannot be opened is skipped, so the archive can hold fewer
     * entries than were listed.
     */
    public static File archiveLogs()
    {
        final String[] ixlogs = IXLog.getLogFiles();
        final String[] applogs = Log.getLogFiles();
        final ArrayList<String> aFiles = new ArrayList<String>();

        File zip;

        // Either source may return null, and that source is then skipped; the merged list holds
        // the IXLog paths first, then the app log paths.
        if (ixlogs != null)
        {
            for (int i = 0; i < ixlogs.length; i++)
            {
                aFiles.add(ixlogs[i]);
            }
        }

        if (applogs != null)
        {
            for (int i = 0; i < applogs.length; i++)
            {
                aFiles.add(applogs[i]);
            }
        }

        if (aFiles.isEmpty())
        {
            zip = null;
        }
        else
        {
            try
            {
                // The name is stamped to the minute, so two archives made in the same minute share
                // a path; createNewFile then returns false and the stream opened below truncates
                // the existing file.
                zip = new File(Settings.getSettingsPath() + File.separator + generateZipFileName());
                zip.createNewFile();
            }
            catch (Exception e)
            {
                // This goes through the app Log, which writes only while detailed logging is
                // switched on, so this message may not be kept.
                Log.e(TAG, "Could not create a ZIP archive. Exception - " + e.getMessage());
                return null;
            }

            FileOutputStream dest;
            try
            {
                dest = new FileOutputStream(zip);
            }
            catch (FileNotFoundException e)
            {
                Log.e(TAG, "Could not create a ZIP archive. Exception - " + e.getMessage());
                e.printStackTrace();
                return null;
            }

            int count;
            final int BUFFER = 2048;
            byte data[] = new byte[BUFFER];

            ZipEntry entry;
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

            for (String f : aFiles)
            {
                FileInputStream fi;
                try
                {
                    fi = new FileInputStream(f);
                }
                catch (FileNotFoundException e)
                {
                    continue;
                }

                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
                // Only the part after the last slash is kept as the entry name. Two listed files
                // with the same name make putNextEntry throw a ZipException, which is an
                // IOException, so the second one is left out.
                entry = new ZipEntry(f.substring(f.lastIndexOf("/") + 1));

                try
                {
                    out.putNextEntry(entry);
                    while ((count = origin.read(data, 0, BUFFER)) != -1)
                    {
                        out.write(data, 0, count);
                    }
                }
                catch (IOException e)
                {
                    // A read or write failure stops copying this file but not the loop; the next
                    // putNextEntry closes the partly written entry.
                    e.printStackTrace();
                }
                finally
                {
                    try
                    {
                        origin.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }

            try
            {
                // Closing writes the ZIP central directory, without which the archive cannot be
                // read. A failure here returns null, as for the other failures above.
                out.close();
            }
            catch (IOException e)
            {
                zip = null;
            }
        }

        return zip;
    }

    private static String generateZipFileName()
    {
        final String manufacturer = Build.MANUFACTURER;
        // Runs of whitespace in model and release become one underscore; the manufacturer is used
        // as it is.
        final String model = Build.MODEL.replaceAll("\\s+", "_");
        final String androidVersion = Build.VERSION.RELEASE
                .replaceAll("\\s+", "_");
        final String date = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.US)
                .format(new Date());
        final StringBuilder builder = new StringBuilder(32);

        builder.append("ixlogs_").append("v").append(androidVersion).append("_");
        // The manufacturer is not repeated when the model already starts with it. With
        // manufacturer Maker on release 10, model Maker Phone 5 and model Phone 5 both give
        // ixlogs_v10_Maker_Phone_5_ followed by the date and .zip.
        if (model.startsWith(manufacturer))
        {
            builder.append(model).append("_");
        }
        else
        {
            builder.append(manufacturer).append("_").append(model).append("_");
        }
        builder.append(date);
        builder.append(".zip");

        return builder.toString();
    }

}
