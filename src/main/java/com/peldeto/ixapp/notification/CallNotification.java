package com.peldeto.ixapp.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.screencalls.CallActivity;
import com.peldeto.ixapp.interaction.CallCommand;
import com.peldeto.ixapp.interaction.CallState;
import com.peldeto.ixapp.interaction.MuteCommand;
import com.peldeto.ixapp.interaction.MuteState;
import com.peldeto.ixapp.service.Call;

/**
 * Status bar notification for the current call. Tapping it opens CallActivity; its actions
 * (answer, end, mute) are broadcast to CallNotificationBroadcastReceiver.
 */
public class CallNotification {

	private static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "ixapp_calls";

	private Call mCall;
	private Context mContext;
	private NotificationManager mNotificationManager;

	public CallNotification(Call call, Context ctx) {
		mCall = call;
		mContext = ctx;
		mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26; creating an existing one changes nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					ctx.getString(R.string.notification_channel_calls), NotificationManager.IMPORTANCE_HIGH));
		}
	}

	public void show() {
		mNotificationManager.notify(NOTIFICATION_ID, build());
	}

	public void setCall(Call call) {
		mCall = call;
	}

	public void invalidate() {
		mNotificationManager.notify(NOTIFICATION_ID, build());
	}

	public void cancel() {
		mNotificationManager.cancel(NOTIFICATION_ID);
	}

	private Notification build() {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new Notification.Builder(mContext, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(mContext);
		}

		int state = mCall.getCallState().getState();
		boolean incoming = mCall.getCallType() == Call.CallType.Incoming
				|| mCall.getCallType() == Call.CallType.IncomingPaging;

		Intent callScreen = new Intent(mContext, CallActivity.class);
		callScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		builder.setSmallIcon(incoming ? R.drawable.sym_call_incoming : R.drawable.sym_call_outgoing)
				.setContentTitle(getPeerName())
				.setContentText(getStateText(state))
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(mContext, 0, callScreen, 0));

		// Answer while ringing, and during monitoring (it turns the monitoring into a call).
		if (state == CallState.STATE_CALL_WAITING || mCall.getCallType() == Call.CallType.Monitoring) {
			builder.addAction(0, mContext.getString(R.string.notification_action_answer),
					buildAction(CallNotificationBroadcastReceiver.ACTION_CALL_CMD, CallCommand.ACTION_ESTABLISH_CALL));
		}
		if (state == CallState.STATE_CALL_ESTABLISHED && mCall.getCallType() != Call.CallType.Monitoring) {
			if (mCall.getMuteState().getState() == MuteState.STATE_ON) {
				builder.addAction(0, mContext.getString(R.string.notification_action_unmute),
						buildAction(CallNotificationBroadcastReceiver.ACTION_MUTE_CMD, MuteCommand.ACTION_MUTE_OFF));
			} else {
				builder.addAction(0, mContext.getString(R.string.notification_action_mute),
						buildAction(CallNotificationBroadcastReceiver.ACTION_MUTE_CMD, MuteCommand.ACTION_MUTE_ON));
			}
		}
		if (state < CallState.STATE_CALL_TERMINATION) {
			builder.addAction(0, mContext.getString(R.string.notification_action_end),
					buildAction(CallNotificationBroadcastReceiver.ACTION_CALL_CMD, CallCommand.ACTION_TERMINATE_CALL));
		}

		return builder.build();
	}

	/**
	 * The intent action and the command action together give each button its own request code,
	 * so the pending intents don't replace each other; FLAG_UPDATE_CURRENT keeps the call id
	 * current.
	 */
	private PendingIntent buildAction(String action, int cmdAction) {
		Intent intent = CallNotificationBroadcastReceiver.buildIntent(mContext, action, mCall.getCallId(), cmdAction);
		int requestCode = (CallNotificationBroadcastReceiver.ACTION_MUTE_CMD.equals(action) ? 10 : 0) + cmdAction;
		return PendingIntent.getBroadcast(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private String getPeerName() {
		String name = null;
		if (mCall.getStation() != null) {
			name = mCall.getStation().getStationName();
		} else if (mCall.getCallType() == Call.CallType.PageAll) {
			name = mContext.getString(R.string.call_scr_paging_group_all);
		} else if (mCall.getGroup() != null) {
			name = mCall.getGroup().getGroupName();
		}
		if (name == null || name.isEmpty()) {
			name = mContext.getString(R.string.app_name);
		}
		return name;
	}

	private String getStateText(int state) {
		switch (state) {
		case CallState.STATE_CALL_WAITING:
			return mContext.getString(R.string.call_scr_state_msg_incomming);
		case CallState.STATE_CALL_ESTABLISHED:
			return mContext.getString(R.string.call_scr_state_msg_established);
		case CallState.STATE_CALL_TERMINATION:
			return mContext.getString(R.string.call_scr_state_msg_terminating);
		case CallState.STATE_CALL_TERMINATED:
			return mContext.getString(R.string.call_scr_state_msg_terminated);
		default:
			return mContext.getString(R.string.call_scr_state_msg_establishing);
		}
	}
}
