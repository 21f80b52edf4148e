/*
 * Lets the user toggle incoming paging and set the paging timeout. Both values are loaded from the
 * Settings singleton in onCreate and saved through listeners as each one changes. The timeout is
 * stored in milliseconds and displayed in seconds, and the getInfinity value is left unscaled both
 * ways.
 */
package com.peldeto.ixapp.activities.screensettings;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.common.BaseActivity;
import com.peldeto.ixapp.controls.CompoundNumberPicker;
import com.peldeto.ixapp.settings.Settings;

public class UserSettingsPagingActitvity extends BaseActivity {

	private Switch mIncomingPagingEnabled;
	private CompoundNumberPicker mPagingTimeout;

	/**
	 * Reads the number from mPagingTimeout itself rather than from the value argument. It saves
	 * only when the event came from that picker; for example, 45 is stored as 45000.
	 */
	private CompoundNumberPicker.CompoundNumberPickerListener mViewListener = new CompoundNumberPicker.CompoundNumberPickerListener() {

		@Override
		public void onValueChanged(View v, String value) {
			int timeout = Integer.parseInt(mPagingTimeout.getValue());
			if (timeout != CompoundNumberPicker.getInfinity()) {
				timeout = timeout * 1000;
			}

			if (v == mPagingTimeout) {
				Settings.getSettings().setPagingTimeout(timeout);
			} 
		}
	};

	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (buttonView == mIncomingPagingEnabled) {
				Settings.getSettings().setIncomingPagingEnabled(isChecked);
			} 
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.activity_user_settings_paging);

		mIncomingPagingEnabled = (Switch) findViewById(R.id.swIncommingPagingEnabled);
		mPagingTimeout = (CompoundNumberPicker) findViewById(R.id.tvPagingTimeout);
		
		mIncomingPagingEnabled.setChecked(Settings.getSettings().isIncomingPagingEnabled());
		
		// Integer division truncates, so a stored 2500 is shown as 2, and any later change is
		// saved from the whole seconds shown.
		int timeout = Settings.getSettings().getPagingTimeout();
		if (timeout != CompoundNumberPicker.getInfinity()) {
			timeout /= 1000;
		}
		mPagingTimeout.setValue(String.valueOf(timeout));
		
		// Listeners are attached only after the initial values are set, so loading them does not
		// pass through these handlers.
		mPagingTimeout.setCompoundNumberPickerListener(mViewListener);
		
		mIncomingPagingEnabled.setOnCheckedChangeListener(mOnCheckedChangeListener);
		
		showMenuBackButton(true);
	}
	
}
