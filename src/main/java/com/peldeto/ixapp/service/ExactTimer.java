/*
 * Schedules two independent one-shot wake-up alarms, one for the ringtone beep and one for a
 * connection timeout, through AlarmManager. Each alarm is delivered as a broadcast back to this
 * same receiver, which forwards it to the listener. registerListener must run before an alarm
 * fires, or its broadcast is not received. Starting a timer cancels any earlier alarm of the same
 * kind, so at most one of each kind is pending. unregisterListener cancels both timers and then
 * unregisters the receiver.
 */
package com.peldeto.ixapp.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.peldeto.ixapp.log.applog.Log;

/**
 * Wrapper over the AlarmManager class - easier implementation of ringing with exact timer
 */
public class ExactTimer
    extends BroadcastReceiver
{
    /**
     * Both callbacks run from onReceive, on the main thread, because the receiver is registered
     * without a handler.
     */
    public interface ExactTimerListener {
        void onExactTimerRingtone();
        void onExactTimerConnection();
    }

    private static final String TAG = "ExactTimer";
    private static final String ACTION_APP_EXACT_TIMER_BEEP = "ACTION_APP_EXACT_TIMER_BEEP";
    private static final String ACTION_APP_EXACT_TIMER_CONNECTION = "ACTION_APP_EXACT_TIMER_CONNECTION";

    private ExactTimerListener mListener;

    private Context mContext = null;
    private AlarmManager mAlarmMgr = null;
    /**
     * Both fields stay null until the first start call. After a cancel they still hold the old
     * intent.
     */
    private PendingIntent mAlarmIntentRingtone = null;
    private PendingIntent mAlarmIntentConnection = null;

    public ExactTimer(Context context) {
        mContext = context;
        mAlarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /* BROADCASTER */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive: "+intent.getAction());
        if(intent.getAction().equals(ACTION_APP_EXACT_TIMER_CONNECTION)) {
            if (mListener != null)
                mListener.onExactTimerConnection();
        } else if (intent.getAction().equals(ACTION_APP_EXACT_TIMER_BEEP)) {
            // alert icon/ringtone
            if (mListener != null)
                mListener.onExactTimerRingtone();
        }
    }

    public void    registerListener(ExactTimerListener listener)     {
        mListener = listener;
        mContext.registerReceiver(this, buildIntentFilter());
    }

    /**
     * The timers are cancelled before unregistering so that no alarm outlives the registration.
     */
    public void    unregisterListener()     {
        Log.i(TAG,"unregisterListener, timers are cancelled.");
        cancelConnectionTimer();
        cancelBeepTimer();
        mContext.unregisterReceiver(this);
        mListener = null;
    }

    public void    startBeepTimer(long intervalInMsecs) {
        cancelBeepTimer();
        // Both timers use request code 0, but their pending intents stay distinct because the
        // actions differ.
        mAlarmIntentRingtone = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_APP_EXACT_TIMER_BEEP), 0);
        // This is a wall-clock deadline that wakes the device. For example, an interval of 5000
        // fires about 5 s after this call.
        mAlarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalInMsecs, mAlarmIntentRingtone);
    }

    public void    startConnectionTimer(long intervalInMsecs) {
        cancelConnectionTimer();
        mAlarmIntentConnection = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_APP_EXACT_TIMER_CONNECTION), 0);
        mAlarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalInMsecs, mAlarmIntentConnection);
    }

    public void    cancelBeepTimer() {
        if (mAlarmIntentRingtone != null)
            mAlarmMgr.cancel(mAlarmIntentRingtone);
    }

    public void    cancelConnectionTimer() {
        if (mAlarmIntentConnection != null)
            mAlarmMgr.cancel(mAlarmIntentConnection);
    }

    /* HELP METHODS */

    private IntentFilter buildIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_APP_EXACT_TIMER_CONNECTION);
        intentFilter.addAction(ACTION_APP_EXACT_TIMER_BEEP);
        return intentFilter;
    }

}
