/*
 * Shows and edits three timeout settings and a force push-to-talk flag. onCreate reads the current
 * values from the Settings singleton, and the listeners write each change back as soon as it
 * happens. Settings stores timeouts in milliseconds while the pickers show seconds, so setTimeout
 * divides by 1000 on load and the picker listener multiplies by 1000 on change. The value returned
 * by getInfinity is passed through unscaled in both directions.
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

public class UserSettingsCommunicationActitvity extends BaseActivity{

	private CompoundNumberPicker mTalkTimeout;
	private CompoundNumberPicker mOutgoingTalkTimeout;
	private CompoundNumberPicker mMonitorTimeout;
	private Switch mForcePushToTalk;

	/**
	 * One listener serves all three pickers and chooses the setting by comparing view references.
	 * Example: a value of "30" is stored as 30000 ms, while a value equal to getInfinity is stored
	 * unchanged. Integer.parseInt throws if the value is not a decimal integer.
	 */
	private CompoundNumberPicker.CompoundNumberPickerListener mViewListener = new CompoundNumberPicker.CompoundNumberPickerListener() {

		@Override
		public void onValueChanged(View v, String value) {
			int timeout;
			timeout = Integer.parseInt(value);
			if (timeout != CompoundNumberPicker.getInfinity()) {
				timeout = timeout * 1000;
			}
			if (v == mTalkTimeout) {
				Settings.getSettings().setCallTimeout(timeout);
			} else if (v == mOutgoingTalkTimeout) {
				Settings.getSettings().setOutgoingCallTimeout(timeout);
			}else if (v == mMonitorTimeout) {
				Settings.getSettings().setMonitorTimeout(timeout);
			}
		}
	};
	
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (buttonView == mForcePushToTalk) {
				Settings.getSettings().setForcePtt(isChecked);
			} 
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_user_settings_communication);

		mTalkTimeout = (CompoundNumberPicker) findViewById(R.id.tvTalkTimeout);
		mOutgoingTalkTimeout = (CompoundNumberPicker) findViewById(R.id.tvOutgoingTalkTimeout);
		mForcePushToTalk = (Switch) findViewById(R.id.swForcePushToTalk);
		mMonitorTimeout = (CompoundNumberPicker) findViewById(R.id.tvMonitorTimeout);
		
		// Initial values are set before the listeners are registered below, so loading them cannot
		// write back to Settings through these listeners.
		mForcePushToTalk.setChecked(Settings.getSettings().isForcePtt());
		setTimeout(mTalkTimeout, Settings.getSettings().getCallTimeout());
		setTimeout(mOutgoingTalkTimeout, Settings.getSettings().getOutgoingCallTimeout());
		setTimeout(mMonitorTimeout, Settings.getSettings().getMonitorTimeout());
		
		mTalkTimeout.setCompoundNumberPickerListener(mViewListener);
		mOutgoingTalkTimeout.setCompoundNumberPickerListener(mViewListener);
		mMonitorTimeout.setCompoundNumberPickerListener(mViewListener);
		
		mForcePushToTalk.setOnCheckedChangeListener(mOnCheckedChangeListener);
		
		showMenuBackButton(true);
	}

	/**
	 * Converts stored milliseconds to whole seconds, truncating: 1500 ms is shown as 1. The
	 * getInfinity value is shown unchanged.
	 */
	private void setTimeout(CompoundNumberPicker view, int ms){
		view.setValue(String.valueOf(ms != CompoundNumberPicker.getInfinity() ? (ms / 1000) : ms));
	}
}
