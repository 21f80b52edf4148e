package com.peldeto.ixapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.peldeto.ixapp.log.applog.Log;
import com.peldeto.ixapp.settings.Settings;

public class AutoStartReceiver extends BroadcastReceiver {

	private static final String TAG = "AutoStartReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i(TAG,"AutoStart: Loading settings...");
		Settings.getSettings();

		// initialize more classes, which must be initialized
		RecentCallsQueue.getInstance();

		// prepare model for autostart - signalize that check permission is not necessary
		Settings.getSettings().setPermissionCheck(true);

		// start service
		Intent intentCreateService = new Intent();
		intentCreateService.setClass(context, IXAppService.class);
		context.startService(intentCreateService);

		Log.i(TAG,"AutoStart completed.");
	}
}
