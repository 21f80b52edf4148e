/*
 * Writes tagged text messages to time-sliced files on a background thread, but only while the
 * saved preferences say logging is enabled and the log type is detailed. The static level methods
 * build a LogEntry and hand it to the lazily created singleton; the first allowed message creates
 * it, which opens the current file and starts the consumer thread. That thread takes entries from
 * a queue one at a time, works out the file for the current ten-minute slot and appends the entry
 * as one UTF-8 line. Creating a new file triggers pruning, so at most six log files remain.
 */
package com.peldeto.ixapp.log.applog;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.peldeto.ixapp.application.IXAppApplication;
import com.peldeto.ixapp.settings.LogType;
import com.peldeto.ixapp.settings.SettingsConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Log
{

    /**
     * Default for the enabled preference when none is stored; with false, nothing is logged until
     * setLogEnabled(true) is called.
     */
    public static final boolean ENABLE_LOG = false;
    private static final boolean VERBOSE = ENABLE_LOG;
    private static final boolean DEBUG = ENABLE_LOG;
    private static final boolean INFO = ENABLE_LOG;
    private static final boolean WARNING = ENABLE_LOG;
    private static final boolean ERROR = ENABLE_LOG;
    private static final boolean WTF = ENABLE_LOG;
    private static final String TAG = Log.class.getSimpleName();
    /**
     * Every field is written as two digits, so names sort in time order within a century, which
     * pruning relies on.
     */
    private static final String LOG_FILE_NAME_POSTFIX = "yy_MM_dd_HH_mm";
    /**
     * Only names matching this are listed, deleted or pruned, so other files in the same folder
     * are left alone.
     */
    private static final String LOG_FILE_NAME_PATTERN = "^(app_)(\\d{1,2}_\\d{1,2}_\\d{1,2}_\\d{1,2}_\\d{1,2}).log$";
    private static final String LOG_FILE_NAME = "app_%s.log";
    /**
     * Minutes per log file: the minute of the current time is rounded down to a multiple of this.
     */
    private static final int LOG_TIME_INTERVAL = 10;
    private static final int LOG_HISTORY = 6;
    /**
     * Unbounded, so put does not wait for space; entries pile up in memory if the consumer thread
     * stops.
     */
    private final BlockingQueue<LogEntry> mQueue = new LinkedBlockingQueue<LogEntry>();
    /**
     * Field initializers run before the constructor body, so the folder is already set when the
     * constructor calls initLogFile.
     */
    private String mLogDir = getLogDir();
    private File mLogFile;
    /**
     * volatile lets the unlocked read in getInstance see a fully built instance.
     */
    private static volatile Log mInstance;

    private final Thread mLogThread;

    /**
     * If the file cannot be opened here, the consumer tries again for each entry it takes.
     */
    private Log()
    {
        initLogFile(new Date());
        mLogThread = new Thread(new LogConsumer());
        mLogThread.start();
    }

    public static Log getInstance()
    {
        // Double check idiom for lazy initialization
        if (mInstance == null)
        {
            synchronized (Log.class)
            {
                if (mInstance == null)
                {
                    mInstance = new Log();
                }
            }
        }
        return mInstance;
    }

    /**
     * All six level methods do the same: wrap the tag and message in a LogEntry, pass it to logMsg
     * and return 0; the level itself is not recorded.
     */
    public static int d(String tag, String msg)
    {
        logMsg(new LogEntry(tag, msg));
        return 0;
    }

    public static int e(String tag, String msg)
    {
        logMsg(new LogEntry(tag, msg));
        return 0;
    }

    public static int i(String tag, String msg)
    {
        logMsg(new LogEntry(tag, msg));
        return 0;
    }

    public static int v(String tag, String msg)
    {
        logMsg(new LogEntry(tag, msg));
        return 0;
    }

    public static int w(String tag, String msg)
    {
        logMsg(new LogEntry(tag, msg));
        return 0;
    }

    public static int wtf(String tag, String msg)
    {
        logMsg(new LogEntry(tag, msg));
        return 0;
    }

    /**
     * Preferences are read on every call, so a change takes effect with the next message. The
     * singleton, its file and its thread are only created once a message is allowed.
     */
    public static void logMsg(LogEntry entry)
    {
        if (isLoggingAllowed())
        {
            getInstance().put(entry);
        }
    }

    private static boolean isLoggingAllowed()
    {
        return getLogType() == LogType.DETAILED && isLogEnabled();
    }

    public static LogType getLogType()
    {
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(IXAppApplication.getAppContext());
        final LogType defaultValue = LogType.STANDARD;
        LogType logType;

        // A stored value of another type throws ClassCastException; the key is then removed
        // synchronously with commit and STANDARD is used.
        try
        {
            final int type = preferences.getInt(
                    SettingsConstants.KEY_LOG_TYPE,
                    defaultValue.getValue());
            logType = LogType.fromValue(type);
        }
        catch (ClassCastException e)
        {
            logType = defaultValue;
            preferences.edit().remove(SettingsConstants.KEY_LOG_TYPE)
                    .commit();
        }
        return logType;
    }

    public static void setLogType(LogType value)
    {
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(IXAppApplication.getAppContext());
        // apply saves in the background but updates the in-memory preferences at once, so the next
        // getLogType already sees the new value.
        preferences.edit()
                .putInt(SettingsConstants.KEY_LOG_TYPE, value.getValue())
                .apply();
    }

    public static boolean isLogEnabled()
    {
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(IXAppApplication.getAppContext());

        // Starts from the default, so a stored value of the wrong type also yields false.
        boolean log = ENABLE_LOG;
        try
        {
            log = preferences.getBoolean(
                    SettingsConstants.KEY_LOG_ENABLED, ENABLE_LOG);
        }
        catch (ClassCastException e)
        {
            preferences.edit().remove(SettingsConstants.KEY_LOG_ENABLED).commit();
        }

        return log;
    }

    public static void setLogEnabled(boolean enabled)
    {
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(IXAppApplication.getAppContext());
        preferences
                .edit()
                .putBoolean(SettingsConstants.KEY_LOG_ENABLED, enabled)
                .apply();
    }

    /**
     * Null entries are dropped. If the calling thread is interrupted while putting, the message is
     * lost and only reported to the Android system log.
     */
    private void put(LogEntry entry)
    {
        if (entry != null)
        {
            try
            {
                mQueue.put(entry);
            }
            catch (InterruptedException e)
            {
                android.util.Log.e(Log.TAG,
                        "Could not log a new message: " + e.getMessage());
            }
        }
    }

    /**
     * Returns full paths, which works because getLogDir ends with a separator. Returns an empty
     * array, never null. The folder is read without getInstance, since the constructor's pruning
     * calls this before the singleton is set.
     */
    public static String[] getLogFiles()
    {
        final String[] rv;
        final String dirPath = getLogDir();
        final File dir = new File(dirPath);

        final String[] logs = dir.list(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String filename)
            {
                return filename.matches(LOG_FILE_NAME_PATTERN);
            }
        });

        if ((logs != null) && (logs.length > 0))
        {
            rv = new String[logs.length];
            for (int i = 0; i < logs.length; i++)
            {
                rv[i] = dirPath + logs[i];
            }
        }
        else
        {
            rv = new String[0];
        }

        return rv;
    }

    public static void deleteLogs()
    {
        // Only files matching the name pattern are removed; a failed delete is ignored.
        final String[] fileNames = getLogFiles();

        for (String file : fileNames)
        {
            new File(file).delete();
        }
    }

    /**
     * Uses the root of external storage when it is mounted, else the app's private files folder,
     * then adds ixapp_settings and a trailing separator that callers need when appending file
     * names.
     */
    private static String getLogDir()
    {
        String result;

        final boolean isSDPresent = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
        if (isSDPresent)
        {
            result = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
        }
        else
        {
            result = IXAppApplication.getAppContext().getFilesDir()
                    .getAbsolutePath();
        }

        result += File.separator + "ixapp_settings" + File.separator;
        return result;
    }

    private static String getLogFileName(Date date)
    {
        final Calendar c = Calendar.getInstance();
        c.setTime(date);

        // At 14:37 the minute becomes 30, so entries from 14:30 to 14:39 share a file whose name
        // ends in _14_30.log; at 14:40 a new name is made.
        c.set(Calendar.MINUTE, (c.get(Calendar.MINUTE) / LOG_TIME_INTERVAL) * LOG_TIME_INTERVAL);

        final String postfix = new SimpleDateFormat(LOG_FILE_NAME_POSTFIX,
                Locale.US).format(c.getTime());
        return String.format(LOG_FILE_NAME, postfix);
    }

    /**
     * Returns null unless external storage is mounted; callers then treat the log file as
     * unavailable. mkdir creates only the last folder, whose parent is the storage root.
     */
    private File initLogDir()
    {
        File dir = null;

        final boolean isSDPresent = Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
        if (isSDPresent)
        {
            dir = new File(mLogDir);
            if (!dir.exists())
            {
                if (!dir.mkdir())
                {
                    dir = null;
                }
            }
        }

        return dir;
    }

    /**
     * Sorted names run oldest first, so the oldest go. With 8 files and a history of 6, the first
     * 2 after sorting are deleted.
     */
    private void checkLogDir(Date date)
    {
        final String[] logs = getLogFiles();

        if (logs.length > LOG_HISTORY)
        {
            Arrays.sort(logs);
            for (int i = 0; i < (logs.length - LOG_HISTORY); i++)
            {
                new File(logs[i]).delete();
            }
        }
    }

    private File initLogFile(Date date)
    {

        final File dir = initLogDir();

        if (dir == null)
        {
            mLogFile = null;
        }
        else
        {
            final File file = new File(mLogDir + getLogFileName(date));

            // The current file is kept while the slot's path is unchanged and the file still
            // exists; otherwise the slot's file is looked up again.
            if (mLogFile == null
                    || !mLogFile.getAbsolutePath().equals(file.getAbsolutePath())
                    || !mLogFile.exists())
            {
                if (!file.exists())
                {
                    try
                    {
                        // Pruning runs only when this creates a file, so the new file counts
                        // toward the six kept. If createNewFile returns false, mLogFile keeps its
                        // previous value.
                        if (file.createNewFile())
                        {
                            mLogFile = file;
                            checkLogDir(date);
                        }
                    }
                    catch (IOException e)
                    {
                        android.util.Log.e(Log.TAG,
                                "Could not to create IX log file: "
                                        + e.getMessage());
                        mLogFile = null;
                    }
                }
                else if (!file.exists() || !file.isFile())
                {
                    mLogFile = null;
                }
                else
                {
                    // An existing file for this slot, as after a restart, is appended to rather
                    // than replaced.
                    mLogFile = file;
                }
            }
            else if (!file.isFile())
            {
                mLogFile = null;
            }
        }

        return mLogFile;
    }

    /**
     * Runs on the one thread started by the constructor, so after start-up only this thread calls
     * initLogFile and writes files.
     */
    private class LogConsumer implements Runnable
    {

        @Override
        public void run()
        {
            try
            {
                while (true)
                {

                    // Blocks until an entry arrives. An interrupt ends the loop and the thread,
                    // and the shown code never starts another, so later entries stay queued.
                    final LogEntry entry = mQueue.take();
                    // The file is checked for every entry, so entries switch to a new slot's file
                    // as soon as that slot begins.
                    final File file = initLogFile(new Date());

                    if (file == null)
                    {
                        android.util.Log.e(Log.TAG,
                        "Could not create a IX log file!");
                        continue;
                    }
                    log(entry, file);
                }
            }
            catch (InterruptedException e)
            {
                android.util.Log.w(Log.TAG,
                        "Could not log a new message: " + e.getMessage());
            }
        }

        private void log(LogEntry entry, File file)
        {
            FileOutputStream outStream;
            try
            {
                // Opened in append mode and closed after each entry, so every line is flushed out
                // before the next entry is taken.
                outStream = new FileOutputStream(file, true);
            }
            catch (FileNotFoundException e)
            {
                android.util.Log.w(Log.TAG,
                        "Could not write a message to the IX log: "
                                + e.getMessage());
                return;
            }

            OutputStreamWriter outStreamWriter = null;
            try
            {
                outStreamWriter = new OutputStreamWriter(outStream, "UTF-8");
                outStreamWriter.append(entry.toString());
                outStreamWriter.append('\n');
                outStreamWriter.flush();
            }
            catch (UnsupportedEncodingException e)
            {
                android.util.Log.w(Log.TAG,
                        "Could not write a message to the IX log: "
                                + e.getMessage());
            }
            catch (IOException e)
            {
                android.util.Log.w(Log.TAG,
                        "Could not write a message to the IX log: "
                                + e.getMessage());
            }
            finally
            {
                if (outStreamWriter != null)
                {
                    try
                    {
                        // Closing the writer also closes the file stream under it.
                        outStreamWriter.close();
                    }
                    catch (IOException e)
                    {
                        // nothing to do
                    }
                }
            }
        }
    }
}
