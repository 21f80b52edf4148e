/*
 * Screen for log settings: a switch turns logging on or off, a combo box picks the log type, and
 * two buttons clear the logs or archive them and pass the archive to sendEmail. Both controls
 * write straight to Log, and updateView reads Log back so the widgets mirror it. The button
 * actions run as AsyncCommands whose onPostExecute re-enables the tapped button. Archive paths are
 * remembered and the files are deleted when the activity is destroyed.
 */
package com.peldeto.ixapp.activities.screensettings;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.common.AsyncCommand;
import com.peldeto.ixapp.activities.common.BaseActivity;
import com.peldeto.ixapp.controls.ComboBoxDecorator;
import com.peldeto.ixapp.controls.CompoundComboBox;
import com.peldeto.ixapp.log.LogManager;
import com.peldeto.ixapp.log.applog.Log;
import com.peldeto.ixapp.settings.LogType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LogActivity extends BaseActivity {
    private Switch mEnableLog;
    private CompoundComboBox mLogLevel;
    private View mClearLogBtn;
    private View mSendBtn;
    /**
     * Absolute paths of archives passed to sendEmail; onDestroy deletes each one, so the files
     * stay on disk while the activity lives.
     */
    private ArrayList<String> mTempFiles = new ArrayList<>();


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_log_settings);

        mClearLogBtn = findViewById(R.id.tvClearLogBtn);
        mSendBtn = findViewById(R.id.tvSendLogBtn);
        mEnableLog = (Switch)findViewById(R.id.swLogOnOff);
        mEnableLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.setLogEnabled(isChecked);
                // Re-syncs the level combo's enabled state; setChecked inside updateView does not
                // fire this listener again because the value already matches.
                updateView();
            }
        });

        mLogLevel = (CompoundComboBox)findViewById(R.id.ccbLogLevel);
        // The adapter lists every LogType, so the index given to the selection listener maps
        // straight to a LogType.
        mLogLevel.setAdapter(new LoggingTypeAdapter(this, mLogLevel.getTitle()));
        mLogLevel.setOnItemSelectedListener(new  ComboBoxDecorator.ComboBoxListener() {
            @Override
            public void onItemSelected(ComboBoxDecorator.ComboBoxAdapter<?> v, int cur, int prev) {
                Log.setLogType((LogType)v.getItem(cur));
            }
        });

        // Runs after the switch listener is attached, so when logging is already on, the initial
        // check calls Log.setLogEnabled(true) once more with the value Log already holds.
        updateView();

        mClearLogBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled until onPostExecute re-enables it, so another clear can't be
                // started while one is pending.
                mClearLogBtn.setEnabled(false);
                execAsyncCommand(new AsyncCommand() {
                    @Override
                    protected void onPostExecute() { mClearLogBtn.setEnabled(true); }
                    @Override
                    protected void execInBackground() { LogManager.clearLogs(); }

                });
            }
        });

        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSendBtn.setEnabled(false);
                execAsyncCommand(new AsyncCommand() {
                    // Written by execInBackground and read by onPostExecute; if archiveLogs
                    // returns null, only the button is re-enabled and no email is sent.
                    File zip;
                    @Override
                    protected void onPostExecute() {
                        mSendBtn.setEnabled(true);
                        if (zip != null) {
                            mTempFiles.add(zip.getAbsolutePath());
                            // Initial capacity only; the builder grows as the device strings are
                            // appended.
                            StringBuilder builder = new StringBuilder(32);
                            builder.append("IXApp Log Report")
                                    .append(": ")
                                    .append(Build.MANUFACTURER)
                                    .append(" ")
                                    .append(Build.MODEL)
                                    .append("(Android v.")
                                    .append(Build.VERSION.RELEASE)
                                    .append(")");
                            sendEmail("support@vendor.example", builder.toString(), zip);
                        }
                    }

                    @Override
                    protected void execInBackground() { zip = LogManager.archiveLogs(); }
                });
            }
        });
        showMenuBackButton(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Deletes every archive collected by the send button; delete's result is ignored, so a
        // file that is already gone is skipped silently.
        for (String fn : mTempFiles)
            (new File(fn)).delete();
    }

    private void updateView() {
        if (Log.isLogEnabled()) {
            mEnableLog.setChecked(true);
            mLogLevel.setEnabled(true);
        } else {
            mEnableLog.setChecked(false);
            mLogLevel.setEnabled(false);
        }
        // Selects by display text, the same string LoggingTypeAdapter.getText returns for each
        // LogType row.
        mLogLevel.setCurrentItem(Log.getLogType().getText());
    }

    private class LoggingTypeAdapter extends CompoundComboBox.CompoundComboBoxAdapter<LogType> {
        public LoggingTypeAdapter(Context context, String title) {
            super(context, title, null);
            // The base class gets null, then mData is filled with all LogType values in
            // declaration order, so a row index equals the enum ordinal.
            mData = new ArrayList<>(LogType.values().length);
            for (LogType opt : LogType.values()) { mData.add(opt); }
        }
        public LoggingTypeAdapter(Context context, String title, List<LogType> v) {
            super(context, title, v);
        }
        @Override
        public String getText(int position) {
            return mData.get(position).getText();
        }
    }
}
