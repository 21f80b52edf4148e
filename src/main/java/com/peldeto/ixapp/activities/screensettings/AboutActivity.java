/*
 * Shows a read-only about screen: the version text from the settings singleton goes into a
 * labelled value view, and tapping the licences view opens the licences screen.
 */
package com.peldeto.ixapp.activities.screensettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.common.BaseActivity;
import com.peldeto.ixapp.controls.CompoundTextView;
import com.peldeto.ixapp.settings.Settings;

public class AboutActivity extends BaseActivity {

    private CompoundTextView mAppVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        showMenuBackButton(true);

        mAppVersion = (CompoundTextView)findViewById(R.id.activity_system_info_version);
        // The version is read once, during creation, so a change made while the screen is open
        // shows only after the activity is recreated.
        mAppVersion.setValue(Settings.getSettings().getVersionInfo());

        findViewById(R.id.licences).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.this.startActivity(new Intent(AboutActivity.this, LicencesActivity.class));
            }
        });
    }
}
