/*
 * Edits the application server address and port. Both are loaded from the settings singleton into
 * their views during creation and written back to it from onBackPressed, so changes are stored
 * only through that path.
 */
package com.peldeto.ixapp.activities.screensettings;

import android.os.Bundle;
import android.widget.TextView;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.common.BaseActivity;
import com.peldeto.ixapp.controls.CompoundNumberPicker;
import com.peldeto.ixapp.controls.SifEditDestinationIp;
import com.peldeto.ixapp.settings.Settings;

public class AppServerSettingsActivity extends BaseActivity {

    private SifEditDestinationIp mServerIp;
    private CompoundNumberPicker mServerPort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_server_settings);
        showMenuBackButton(true);

        mServerIp = findViewById(R.id.app_server_settings_ip_view);
        TextView txtValue = mServerIp.findViewById(R.id.row_parameter_value_txtValue);
        txtValue.setText(Settings.getSettings().getAppServerIp());
        TextView txtParam = mServerIp.findViewById(R.id.row_parameter_value_txtParam);
        txtParam.setText(R.string.app_server_settings_ip_addr);

        mServerPort = findViewById(R.id.app_server_settings_port_view);
        mServerPort.setValue(String.valueOf(Settings.getSettings().getAppServerPort()));
    }

    @Override
    public void onBackPressed() {
        // Saving runs before super.onBackPressed so the values are stored before the activity
        // finishes.
        processBackButton();
        super.onBackPressed();
    }

    private void processBackButton() {
        TextView txtValue = mServerIp.findViewById(R.id.row_parameter_value_txtValue);
        Settings.getSettings().setAppServerIp((String)txtValue.getText());
        // The port comes back from the picker as text and is parsed as a decimal integer, so
        // "5060" is stored as 5060.
        Settings.getSettings().setAppServerPort(Integer.valueOf(mServerPort.getValue()));
    }
}
