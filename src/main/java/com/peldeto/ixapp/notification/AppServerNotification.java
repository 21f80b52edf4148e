package com.peldeto.ixapp.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.screenmain.MainActivity;
import com.peldeto.ixapp.service.AppServerConnectivity;
import com.peldeto.ixapp.service.AudioEngine;

/**
 * Notification shown while the app is in background, telling whether the App Server is
 * reachable. While it is not, the notification offers the mute and shutdown buttons of the main
 * screen's App Server overlay; they are broadcast to AppServerNotificationBroadcastReceiver.
 */
public class AppServerNotification {

	private static final int NOTIFICATION_ID = 2;
	private static final String CHANNEL_ID = "ixapp_app_server";

	/**
	 * Set once the loss of the App Server has been signalled by a vibration; resetShowFlag() re-arms
	 * it when the App Server is lost again.
	 */
	private static volatile boolean mIsShown = false;

	private AppServerConnectivity mConnectivity;
	private AudioEngine mAudioEngine;
	private Context mContext;
	private NotificationManager mNotificationManager;

	public AppServerNotification(AppServerConnectivity connectivity, AudioEngine audioEngine, Context ctx) {
		mConnectivity = connectivity;
		mAudioEngine = audioEngine;
		mContext = ctx;
		mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26; creating an existing one changes nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					ctx.getString(R.string.notification_channel_app_server), NotificationManager.IMPORTANCE_DEFAULT));
		}
	}

	public void invalidate() {
		boolean connected = mConnectivity.isConnectionOk();

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new Notification.Builder(mContext, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(mContext);
		}

		Intent mainScreen = new Intent(mContext, MainActivity.class);
		mainScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		builder.setSmallIcon(R.drawable.master_station)
				.setContentTitle(mContext.getString(R.string.app_name))
				.setContentText(mContext.getString(connected ? R.string.service_app_server_connected
						: R.string.service_app_server_disconnected))
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(mContext, 0, mainScreen, 0));

		if (!connected) {
			// Like the overlay's mute button, offered only until muted.
			if (!mConnectivity.isMute()) {
				builder.addAction(0, mContext.getString(R.string.notification_action_mute),
						buildAction(AppServerNotificationBroadcastReceiver.ACTION_MUTE));
			}
			builder.addAction(0, mContext.getString(R.string.notification_action_shutdown),
					buildAction(AppServerNotificationBroadcastReceiver.ACTION_SHUTDOWN));

			if (!mIsShown) {
				mIsShown = true;
				mAudioEngine.vibrateNotification();
			}
		}

		mNotificationManager.notify(NOTIFICATION_ID, builder.build());
	}

	public void cancel() {
		mNotificationManager.cancel(NOTIFICATION_ID);
	}

	/**
	 * Called last when the service is destroyed: the next service starts with no alert given.
	 */
	public static void shutdownApp() {
		mIsShown = false;
	}

	public static void resetShowFlag() {
		mIsShown = false;
	}

	private PendingIntent buildAction(String action) {
		return PendingIntent.getBroadcast(mContext, 0, AppServerNotificationBroadcastReceiver.buildIntent(action), 0);
	}
}
