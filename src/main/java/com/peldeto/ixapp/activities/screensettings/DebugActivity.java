/*
 * Offers a debug menu that imports or exports the app configuration as text files in an
 * ixapp_settings folder on external storage, and opens the support and app-server screens. Each
 * menu row is registered with an ActivityDispatcher together with a callback or an activity class,
 * and a tapped row's position is passed back to the dispatcher. The activity stays bound to the
 * app service while it lives, so an import can ask the service to reload settings; the binding is
 * released in onDestroy.
 */
package com.peldeto.ixapp.activities.screensettings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.PermissionChecker;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.common.ActivityDispatcher;
import com.peldeto.ixapp.activities.common.BaseActivity;
import com.peldeto.ixapp.log.applog.Log;
import com.peldeto.ixapp.service.IXAppService;
import com.peldeto.ixapp.service.IXAppServiceBinder;
import com.peldeto.ixapp.service.RecentCallsQueue;
import com.peldeto.ixapp.settings.Settings;
import com.peldeto.ixapp.settings.Shortcut;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class DebugActivity extends BaseActivity {

    private static final String TAG = "DebugActivity";

    private static final int PERMISSION_ID_KEY = 988;

    private ActivityDispatcher mDispatcher;
    /**
     * Set by the service connection once binding completes and cleared on disconnect. It stays
     * null until then, so an import finished before the bind completes skips the service reload.
     */
    private IXAppService mCallService = null;

    /**
     * Matches any name with at least one character before a ".txt" extension, and the extension is
     * compared case-insensitively. "a.TXT" passes, but ".txt" alone and "a.txt.bak" do not.
     */
    private static final String SETTINGS_FILE_NAME_PATTERN = "^.+\\.(?i)(?:txt)$";
    private FilenameFilter mFilenameFilter = new FilenameFilter() {
        public boolean accept(File dir, String filename) {
            return filename.matches(SETTINGS_FILE_NAME_PATTERN);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        showMenuBackButton(true);

        ListView lv = (ListView) findViewById(R.id.lvList);

        mDispatcher = new ActivityDispatcher(this);

        // Each row is registered with either a callback or an activity class to open. The adapter
        // shows the dispatcher's item texts, and a tap hands the row position back to the
        // dispatcher.
        mDispatcher.addItem(R.string.config_import, mSettingsImportCB);
        mDispatcher.addItem(R.string.config_export, mSettingsExportCB);
        mDispatcher.addItem(R.string.sif_settings, SifSupportActivity.class);
        mDispatcher.addItem(R.string.app_server, AppServerSettingsActivity.class);

        lv.setAdapter(new ArrayAdapter(this, R.layout.row_simple, mDispatcher.getItems()));
        lv.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDispatcher.execute(position);
            }
        });

        // BIND_AUTO_CREATE starts the service if it is not running; the binder arrives later,
        // asynchronously, through mConnection.
        bindService(new Intent(DebugActivity.this, IXAppService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mCallService = ((IXAppServiceBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mCallService = null;
        }
    };

    /**
     * Import flow: on newer Android versions the storage write permission must already be granted,
     * because this code only shows a message and makes no request. External storage must then be
     * mounted and the ixapp_settings folder must already exist. The folder's .txt files are
     * offered sorted in a single-choice dialog with nothing preselected.
     */
    private ActivityDispatcher.Callback mSettingsImportCB = new ActivityDispatcher.Callback() {
        @Override
        public void execute(Activity ctx) {
            boolean permissionsCheckPassed = true;
            // Below API level 23 (M) storage permission is granted at install time, so the runtime
            // check is made only from M upward.
            if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                if (PermissionChecker.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED) {
                    permissionsCheckPassed = false;
                    Toast.makeText(getApplicationContext(), getString(R.string.settings_file_scr_toast_msg_permission_missing), Toast.LENGTH_LONG).show();
                }
            }
            if(permissionsCheckPassed) {
                boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                if (!isSDPresent) {
                    Toast.makeText(getApplicationContext(), getString(R.string.settings_file_scr_toast_msg_sd_card_missing), Toast.LENGTH_SHORT).show();
                } else {
                    String sdSettingsPath = Environment.getExternalStorageDirectory() + "/ixapp_settings";
                    File sdSettingsFolderFile = new File(sdSettingsPath);
                    if (!sdSettingsFolderFile.exists()) {
                        Toast.makeText(getApplicationContext(), getString(R.string.settings_file_scr_toast_msg_settings_folder_missing), Toast.LENGTH_SHORT).show();
                    } else {
                        // The list holds bare names, not paths; the full path is rebuilt from
                        // sdSettingsPath once a name is chosen. The sort uses String order, so
                        // upper-case names come before lower-case ones.
                        final String[] sdConfigFilesList = sdSettingsFolderFile.list(mFilenameFilter);
                        Arrays.sort(sdConfigFilesList);
                        AlertDialog.Builder builder = new AlertDialog.Builder(DebugActivity.this);
                        // -1 as the checked item means no row is preselected, and the null
                        // listener means tapping a row only marks it; the choice is read when OK
                        // is pressed.
                        builder.setTitle(getString(R.string.import_config_dlg_title))
                                .setSingleChoiceItems(sdConfigFilesList, -1, null)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        // This returns INVALID_POSITION when OK is pressed without
                                        // choosing a file, which leads to the invalid-selection
                                        // message.
                                        int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                        if(ListView.INVALID_POSITION != selectedPosition && selectedPosition<sdConfigFilesList.length) {
                                            String sdConfigFileName = sdSettingsPath + "/" + sdConfigFilesList[selectedPosition];
                                            File sdConfigFile = new File(sdConfigFileName);
                                            File appFolder = getApplicationContext().getFilesDir();
                                            String appSettingsPath = appFolder.getAbsolutePath() + "/ixapp_settings";
                                            String appConfigFileName = appSettingsPath + "/config.txt";
                                            File appConfigFile = new File(appConfigFileName);
                                            // The file is copied to config.txt in app storage
                                            // first; only then are recent calls cleared and
                                            // dumped, settings reloaded from the chosen file and
                                            // shortcuts emptied.
                                            try {
                                                if (!appConfigFile.exists()) appConfigFile.createNewFile();
                                                copySettingsFile(sdConfigFile, appConfigFile);
                                            } catch (Exception ex) {
                                                Toast.makeText(getApplicationContext(), getString(R.string.settings_file_scr_toast_msg_error_copying_settings_file), Toast.LENGTH_SHORT).show();
                                                // When the copy fails, nothing is changed and the
                                                // success toast and the service reload are skipped.
                                                return;
                                            }
                                            RecentCallsQueue.getInstance().clear();
                                            RecentCallsQueue.getInstance().dump();
                                            // reinitSettings receives the path of the chosen file
                                            // on external storage.
                                            Settings.getSettings().reinitSettings(sdConfigFileName);
                                            // After the new settings are loaded, the shortcuts are
                                            // reset to an empty list.
                                            Settings.getSettings().setShortcuts(new ArrayList<Shortcut>());
                                            Toast.makeText(getApplicationContext(), getString(R.string.settings_file_scr_toast_msg_new_configuration_applied), Toast.LENGTH_SHORT).show();
                                            // Without a bound service the new settings are stored
                                            // but the service is not told to reload; only a
                                            // warning is logged.
                                            if (null != mCallService) {
                                                mCallService.reloadSettings();
                                            } else
                                                Log.w(TAG, "Error: mCallService == null. Setting will not be resetted.");
                                        } else {
                                            Toast.makeText(getApplicationContext(), getString(R.string.settings_file_scr_toast_msg_invalid_selection), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }).show();
                    }
                }
            }
        }
    };

    /**
     * Byte copy in 1 KB chunks that overwrites dst. read() returns -1 at end of file, which ends
     * the loop. Both files are closed also when a read or write fails.
     */
    public void copySettingsFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            // The output stream is opened inside the input's try block, so if opening dst fails
            // the input stream is still closed.
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Export flow: the same permission and storage checks run as for import, but a missing
     * ixapp_settings folder is created with mkdir, which creates only that one level. Any previous
     * exported_config.txt is deleted before the configuration manager writes the current
     * configuration under that fixed name, so each export replaces the previous one.
     */
    private ActivityDispatcher.Callback mSettingsExportCB = new ActivityDispatcher.Callback() {
        @Override
        public void execute(Activity ctx) {
            boolean permissionsCheckPassed = true;
            if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                if (PermissionChecker.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED) {
                    permissionsCheckPassed = false;
                    Toast.makeText(getApplicationContext(), getString(R.string.settings_file_scr_toast_msg_permission_missing), Toast.LENGTH_LONG).show();
                }
            }
            if(permissionsCheckPassed) {
                boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                if (!isSDPresent) {
                    Toast.makeText(getApplicationContext(), getString(R.string.settings_file_scr_toast_msg_sd_card_missing), Toast.LENGTH_SHORT).show();
                } else {
                    String sdSettingsPath = Environment.getExternalStorageDirectory() + "/ixapp_settings";
                    File sdSettingsFolderFile = new File(sdSettingsPath);
                    // Short-circuit: mkdir is tried only when the folder is missing, and the error
                    // appears only when the folder is missing and creating it also fails.
                    if (!sdSettingsFolderFile.exists() && !sdSettingsFolderFile.mkdir()) {
                        Toast.makeText(getApplicationContext(), getString(R.string.settings_file_scr_toast_msg_cannot_create_settings_folder), Toast.LENGTH_SHORT).show();
                    } else {
                        final String sdExportedConfigFileName = sdSettingsPath + "/exported_config.txt";
                        File sdExportedConfigFile = new File(sdExportedConfigFileName);
                        // The same pattern applies here: deletion is tried only when the file
                        // exists, and the error appears only when that deletion fails.
                        if (sdExportedConfigFile.exists() && !sdExportedConfigFile.delete()) {
                            Toast.makeText(getApplicationContext(), getString(R.string.settings_file_scr_toast_msg_cannot_delete_existing_exported_file), Toast.LENGTH_SHORT).show();
                        } else {

                            try {
                                Settings.getSettings().getConfigurationManager().writeConfig(sdExportedConfigFileName);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), getString(R.string.settings_file_scr_toast_msg_error_copying_settings_file), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Log.v(TAG, "onItemClick ---" + sdExportedConfigFileName);
                            Toast.makeText(getApplicationContext(), getString(R.string.settings_file_scr_toast_msg_configuration_file_exported), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The connection bound in onCreate is released whether or not the service has connected.
        unbindService(mConnection);
    }
}
