package com.peldeto.ixapp.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Receives the action intents of the call notification and passes them to the listener.
 * ACTION_CALL_CMD carries a CallCommand action, ACTION_MUTE_CMD a MuteCommand action, both in
 * EXTRA_ACTION, with the call id in EXTRA_CALL_ID.
 */
public class CallNotificationBroadcastReceiver extends BroadcastReceiver {

	public interface CallNotificationListener {
		void onCallCmdReceived(int callId, int action);
		void onMuteCmdReceived(int callId, int action);
	}

	public static final String ACTION_CALL_CMD = "com.peldeto.ixapp.notification.CALL_CMD";
	public static final String ACTION_MUTE_CMD = "com.peldeto.ixapp.notification.MUTE_CMD";
	public static final String EXTRA_CALL_ID = "com.peldeto.ixapp.notification.EXTRA_CALL_ID";
	public static final String EXTRA_ACTION = "com.peldeto.ixapp.notification.EXTRA_ACTION";

	private Context mContext;
	private CallNotificationListener mListener;

	private CallNotificationBroadcastReceiver(Context context, CallNotificationListener listener) {
		mContext = context;
		mListener = listener;
	}

	public static CallNotificationBroadcastReceiver registerBroadcastReceiver(Context context,
			CallNotificationListener listener) {
		CallNotificationBroadcastReceiver receiver = new CallNotificationBroadcastReceiver(context, listener);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_CALL_CMD);
		filter.addAction(ACTION_MUTE_CMD);
		// The RECEIVER_NOT_EXPORTED flag exists only from API 33. It keeps broadcasts from other
		// apps out of this receiver.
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

	/**
	 * Builds the intent that a notification action broadcasts to this receiver.
	 */
	static Intent buildIntent(Context context, String action, int callId, int cmdAction) {
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_CALL_ID, callId);
		intent.putExtra(EXTRA_ACTION, cmdAction);
		// Limits delivery to receivers inside this app.
		intent.setPackage(context.getPackageName());
		return intent;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int callId = intent.getIntExtra(EXTRA_CALL_ID, 0);
		int action = intent.getIntExtra(EXTRA_ACTION, 0);

		if (ACTION_CALL_CMD.equals(intent.getAction())) {
			mListener.onCallCmdReceived(callId, action);
		} else if (ACTION_MUTE_CMD.equals(intent.getAction())) {
			mListener.onMuteCmdReceived(callId, action);
		}
	}
}
