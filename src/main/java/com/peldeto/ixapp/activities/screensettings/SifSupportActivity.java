/*
 * Screen for the SIF on/off switch and the periodic transmission interval, both written to
 * Settings as soon as the user changes them. The stored period is in milliseconds while the picker
 * shows minutes, so the value is converted in both directions. The picker's infinity value is
 * passed through unchanged. Listeners are attached only after the initial values are set, so
 * loading the switch state does not write it back. Leaving with back saves the destination list,
 * which is edited in SifDestinationsActivity opened from this screen.
 */
package com.peldeto.ixapp.activities.screensettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.common.BaseActivity;
import com.peldeto.ixapp.controls.CompoundNumberPicker;
import com.peldeto.ixapp.settings.Settings;

public class SifSupportActivity extends BaseActivity
{

    private Switch mSifEnabled;

    private CompoundNumberPicker mSifPeriodicTransmission;

    private CompoundNumberPicker.CompoundNumberPickerListener mViewListener = 
            new CompoundNumberPicker.CompoundNumberPickerListener()
        {
            @Override
            public void onValueChanged(final View v, String value)
            {
                // The period is read from the picker itself rather than the value argument; 5
                // minutes becomes 5 * 1000 * 60 = 300000 ms.
                int period =
                        Integer.parseInt(mSifPeriodicTransmission.getValue());
                if (period != CompoundNumberPicker.getInfinity())
                    period = period * 1000 * 60;

                // The listener is shared by type, so only changes from the period picker are
                // stored.
                if (v == mSifPeriodicTransmission)
                {
                    Settings.getSettings().setSifPeriodicTransmission(period);
                }
            }
        };

    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
    {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            if (buttonView == mSifEnabled)
            {
                Settings.getSettings().setSifEnabled(isChecked);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sif_support);
        showMenuBackButton(true);

        mSifEnabled = (Switch)findViewById(R.id.sif_support_switch);
        mSifPeriodicTransmission =
                (CompoundNumberPicker)findViewById(R.id.sif_support_custom_textview);
        mSifEnabled.setChecked(Settings.getSettings().isSifEnabled());

        int period = Settings.getSettings().getSifPeriodicTransmission();

        // Stored milliseconds become minutes by integer division, for example 300000 / 60000 = 5,
        // and leftover seconds are dropped.
        if (period != CompoundNumberPicker.getInfinity())
            period = period / (1000 * 60);
        
        mSifPeriodicTransmission.setValue(String.valueOf(period));
        mSifEnabled.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mSifPeriodicTransmission.setCompoundNumberPickerListener(mViewListener);

        TextView textView = (TextView)findViewById(R.id.sif_support_textview);
        textView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(SifSupportActivity.this, SifDestinationsActivity.class));
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // The destination list edited in the destination screens is persisted here, on leaving
        // with back.
        Settings.getSettings().saveSifDestinations();
        super.onBackPressed();
    }

}
