/*
 * Maps each received action to one call on the listener and keeps a static screen-off flag that
 * other code reads through isScreenOff(). registerBroadcastReceiver sets that flag from
 * PowerManager before registering, so it holds the right value before any screen broadcast
 * arrives. The app's own action intents are limited to its package by buildIntent, which reads
 * IXAppApplication's context, so the application must already be created. Each receiver must be
 * released through unregisterBroadcastReceiver, which uses the context it was registered with.
 */
package com.peldeto.ixapp.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import com.peldeto.ixapp.activities.common.BaseActivity;
import com.peldeto.ixapp.application.IXAppApplication;

/**
 * One receiver for the App Server notification actions (mute, shutdown), the foreground and
 * background intents sent by BaseActivity, and the screen on/off broadcasts of the system.
 */
public class AppServerNotificationBroadcastReceiver extends BroadcastReceiver {

	public interface AppServerNotificationListener {
		void onAppServerNotificationMute();
		void onAppServerNotificationShutdown();
		void onAppServerNotificationForeground();
		void onAppServerNotificationBackground();
	}

	/**
	 * onReceive matches these strings with equals, and AppServerNotification's buttons send the
	 * first two.
	 */
	public static final String ACTION_MUTE = "com.peldeto.ixapp.notification.APP_SERVER_MUTE";
	public static final String ACTION_SHUTDOWN = "com.peldeto.ixapp.notification.APP_SERVER_SHUTDOWN";
	public static final String ACTION_FOREGROUND = "com.peldeto.ixapp.notification.APP_FOREGROUND";
	public static final String ACTION_BACKGROUND = "com.peldeto.ixapp.notification.APP_BACKGROUND";

	/**
	 * Static, like the foreground count in BaseActivity; set from the screen broadcasts.
	 */
	private static volatile boolean mIsScreenOff = false;

	private Context mContext;
	private AppServerNotificationListener mListener;

	/**
	 * Private, so every instance comes from registerBroadcastReceiver and is already registered.
	 */
	private AppServerNotificationBroadcastReceiver(Context context, AppServerNotificationListener listener) {
		mContext = context;
		mListener = listener;
	}

	public static AppServerNotificationBroadcastReceiver registerBroadcastReceiver(Context context,
			AppServerNotificationListener listener) {
		AppServerNotificationBroadcastReceiver receiver = new AppServerNotificationBroadcastReceiver(context, listener);
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Screen broadcasts report only later changes, so the current state is read here; with the
		// screen off at registration the flag starts true.
		mIsScreenOff = !pm.isScreenOn();

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_MUTE);
		filter.addAction(ACTION_SHUTDOWN);
		filter.addAction(ACTION_FOREGROUND);
		filter.addAction(ACTION_BACKGROUND);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// The RECEIVER_NOT_EXPORTED flag exists only from API 33. System broadcasts still reach
		// the receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
		return receiver;
	}

	public void unregisterBroadcastReceiver() {
		mContext.unregisterReceiver(this);
	}

	public static boolean isScreenOff() {
		return mIsScreenOff;
	}

	public static Intent buildForegroundIntent() {
		return buildIntent(ACTION_FOREGROUND);
	}

	public static Intent buildBackgroundIntent() {
		return buildIntent(ACTION_BACKGROUND);
	}

	/**
	 * Package-private so AppServerNotification can build its button intents; setPackage keeps
	 * delivery inside this app.
	 */
	static Intent buildIntent(String action) {
		Intent intent = new Intent(action);
		intent.setPackage(IXAppApplication.getAppContext().getPackageName());
		return intent;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// An action outside the filter's six matches no branch and is ignored.
		String action = intent.getAction();

		if (ACTION_MUTE.equals(action)) {
			mListener.onAppServerNotificationMute();
		} else if (ACTION_SHUTDOWN.equals(action)) {
			mListener.onAppServerNotificationShutdown();
		} else if (ACTION_FOREGROUND.equals(action)) {
			mListener.onAppServerNotificationForeground();
		} else if (ACTION_BACKGROUND.equals(action)) {
			mListener.onAppServerNotificationBackground();
		} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			// The flag is set before the listener runs, so the listener already sees the new state
			// through isScreenOff().
			mIsScreenOff = true;
			// With no activity started the app is already in background.
			if (!BaseActivity.isBackground()) {
				mListener.onAppServerNotificationBackground();
			}
		} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
			mIsScreenOff = false;
			// Mirrors the screen-off case: while the app is in background, turning the screen on
			// does not tell the listener it is in foreground.
			if (!BaseActivity.isBackground()) {
				mListener.onAppServerNotificationForeground();
			}
		}
	}
}
