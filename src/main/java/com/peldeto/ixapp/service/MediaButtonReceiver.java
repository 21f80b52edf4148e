/*
 * Turns a press of a media play or headset hook button into an ACTION_BLUETOOTH_BUTTON_CALL
 * broadcast. Other keys, and intents without a key event, are ignored.
 */
package com.peldeto.ixapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.peldeto.ixapp.log.applog.Log;

public class MediaButtonReceiver extends BroadcastReceiver
{
	private static final String TAG = "MediaButtonReceiver";
	
	public static final String ACTION_BLUETOOTH_BUTTON_CALL = "ixapp.intent.action.ACTION_BLUETOOTH_BUTTON_CALL";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()))
		{		
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT); 
			if (event == null) {
				return;
			}
			int action = event.getAction();
			int code = event.getKeyCode();
			Log.i(TAG, "Media Button event. Code: " + code + ", action: " + action);
			// Only the press is used, so one button press sends one broadcast and not one for
			// press plus one for release.
			if (action == KeyEvent.ACTION_DOWN) 
			{
				if (code == KeyEvent.KEYCODE_MEDIA_PLAY || code == KeyEvent.KEYCODE_HEADSETHOOK) 
				{
					context.sendBroadcast(new Intent(ACTION_BLUETOOTH_BUTTON_CALL));
				}
			}
		}
	}
}
