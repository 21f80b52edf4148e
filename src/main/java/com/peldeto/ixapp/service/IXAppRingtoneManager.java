/*
 * Plays ringtone, ringback and beep through one shared MediaPlayer, mPlayer. Each of these
 * releases the previous player and builds a new one, so starting one of them ends the others.
 * mIsRingtonePlaying, mIsRingbackPlaying and mIsVibrating record what is active, and playBeep
 * stays silent while any of them is set. Paging uses a separate player and reports its end through
 * the registered listener. The priority passed to playRingtone picks both the ringtone and its
 * vibration pattern.
 */
package com.peldeto.ixapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import com.peldeto.ixapp.amsip.XHeaderConstants;
import com.peldeto.ixapp.log.applog.Log;
import com.peldeto.ixapp.settings.Settings;

/**
 * Plays ringtone, ringback, paging and beep sounds, with matching vibration. Registers itself in
 * the constructor for ringer mode changes, so vibration follows the mode while a ringtone plays,
 * until unregisterReceiver.
 */
public class IXAppRingtoneManager extends BroadcastReceiver {

	private static final String TAG = "IXAppRingtoneManager";
	
	/**
	 * Used both as the leading delay in every pattern and as the repeat index. Ringtone vibration
	 * therefore loops from the start of its pattern until it is cancelled.
	 */
	private static final int VIBRATE_START_POSITION = 0;
	/**
	 * A repeat index of -1 makes the pattern play once.
	 */
	private static final int VIBRATE_NOTIFY_START_POSITION = -1;
	
	/**
	 * Values alternate off and on in milliseconds, starting with the delay. For example, NORMAL
	 * waits 0, vibrates 600, pauses 400, vibrates 600, then pauses 1200 before repeating.
	 */
	private static final long[] VIBRATE_PATTERN_NORMAL = {VIBRATE_START_POSITION, 600, 400, 600, 1200};
	private static final long[] VIBRATE_PATTERN_PRIORITY = {VIBRATE_START_POSITION, 400, 250, 400, 250, 400, 1000};
	private static final long[] VIBRATE_PATTERN_URGENT = {VIBRATE_START_POSITION, 250, 200};
	private static final long[] VIBRATE_PATTERN_NOTIFY_CALL_QUEUE = {VIBRATE_START_POSITION, 300, 200, 300};
	private static final long[] VIBRATE_PATTERN_BEEP = {VIBRATE_START_POSITION, 400, 300, 400};
		
	public interface RingtoneManagerListener {
		public void onPagingRingtoneCompletion();
	}
	
	private RingtoneManagerListener mListener;
	
	private Context mAppContext;
	private AudioManager mAudioManager;
	private MediaPlayer mPlayer;
	private Vibrator mVibrator;
	
	private boolean mIsRingtonePlaying;
	private boolean mIsRingbackPlaying;
	private boolean mIsVibrating;
	
	/**
	 * Priority of the current ringtone, -1 until the first one plays. playRingtone compares it to
	 * skip a restart, and onReceive reuses it to start vibration.
	 */
	private int mRingtonePriority;
	
	public IXAppRingtoneManager(Context context, AudioManager aManager) {
		mAppContext = context;
		mAudioManager = aManager;
		mPlayer = new MediaPlayer();
		mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		
		mIsRingtonePlaying = false;
		mIsRingbackPlaying = false;
		mIsVibrating = false;
		mRingtonePriority = -1;
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
		// Stays registered until unregisterReceiver is called, so the owner must call it before
		// dropping this object.
		context.registerReceiver(this, intentFilter);
	}

	public void registerRingtoneManagerListener(RingtoneManagerListener listener)
	{
		mListener = listener;
	}
	
	public void unregisterReceiver()
	{
		mAppContext.unregisterReceiver(this);
	}
	
	
	public void playRingtone(int priority) {
		
		if (mIsRingtonePlaying) 
		{
			// If the same priority is already ringing, it is left running. A different priority
			// stops the current ringtone and its vibration, then restarts with the new one.
			if (mRingtonePriority == priority) 
			{
				return;
			}
			
			stopRingtone();
			stopVibrate();
		}
		
		mRingtonePriority = priority;
		
		// Ringtone and ringback share mPlayer, so ringback must stop before mPlayer is replaced.
		// Any other previous player (the first, a beep's or a failed one) is released here.
		stopRingback();
				
		Uri ringtoneUri = getRingtoneUri(priority);
		
		try
		{
			mPlayer.release();
			mPlayer = new MediaPlayer();
			mPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			mPlayer.setDataSource(mAppContext, ringtoneUri);
			// prepare blocks until the source is ready. Any failure here leaves mIsRingtonePlaying
			// false, but vibration below still starts, so vibrate mode alerts even without sound.
			mPlayer.prepare();			
			mPlayer.setLooping(true);
			mPlayer.start();
			mIsRingtonePlaying = true;
		}
		catch (Exception e)
		{
			Log.e(TAG,"Error: We can't play a ringtone!");
			e.printStackTrace();
			mIsRingtonePlaying = false;
		}
		
		startVibrate(priority);
	}
	
	public void playRingback()
	{
		// A repeat call while ringback plays does nothing, so the tone is not restarted from its
		// beginning.
		if (!mIsRingbackPlaying) {
			
			// Shared mPlayer: the ringtone is stopped, and any other previous player released,
			// before being replaced.
			stopRingtone();
			stopVibrate();
			
			Uri pretoneUri = Settings.getSettings().getRingbackUri();
			
			try
			{
				mPlayer.release();
				mPlayer = new MediaPlayer();
				// Ringback uses the music stream while the ringtone uses the ring stream, so each
				// follows its own volume.
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mPlayer.setDataSource(mAppContext, pretoneUri);
				mPlayer.prepare();			
				mPlayer.setLooping(true);
				mPlayer.start();
				mIsRingbackPlaying = true;
			}
			catch (Exception e)
			{
				Log.e(TAG,"Error: We can't play a pre-tone!");
				e.printStackTrace();
				mIsRingbackPlaying = false;
			}
		}		
	}
	
	public void stopRingback() {
		// Acts only when the flag is set, so a call with nothing playing leaves mPlayer untouched.
		if (mIsRingbackPlaying) {
			mPlayer.stop();
			mPlayer.reset();
			mPlayer.release();
			mIsRingbackPlaying = false;
		} 	
	}
	
	public void stopRingtone() 
	{
		if (mIsRingtonePlaying) 
		{
			mPlayer.stop();
			mPlayer.reset();
			mPlayer.release();
			mIsRingtonePlaying = false;
		}
		// Vibration stops even if no ringtone was playing. This also ends vibration left over
		// after a failed ringtone start.
		stopVibrate();
	}
	
	private Uri getRingtoneUri(int priority) 
	{
		Uri ringTone;
		
		if (priority == XHeaderConstants.NORMAL_CALL_KIND) // normal call
		{
			ringTone = Settings.getSettings().getNormalRingtone();
		}
		else if (priority == XHeaderConstants.PRIORITY_CALL_KIND)  // priority call
		{
			ringTone = Settings.getSettings().getPriorityRingtone();
		}
		else  // assume all other values are urgent
		{
			ringTone = Settings.getSettings().getUrgentRingtone();
		}
		
		return ringTone;
	}
	
	private void startVibrate(int priority) 
	{
		if (!mIsVibrating)
		{
			// Vibrate if the phone is in vibrate mode and isn't vibrating
			
			if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
			{
				mVibrator.vibrate(getVibratePattern(priority), VIBRATE_START_POSITION);
				mIsVibrating = true;
			}
		}
	}
	
	private void stopVibrate() {
		if (mIsVibrating) {
			mVibrator.cancel();
			mIsVibrating = false;
		}
	}
	
	private long[] getVibratePattern(int priority)
	{
		long[] pattern;
		
		switch (priority)
		{
		case XHeaderConstants.NORMAL_CALL_KIND:
			pattern = VIBRATE_PATTERN_NORMAL;
			break;
		case XHeaderConstants.PRIORITY_CALL_KIND:
			pattern = VIBRATE_PATTERN_PRIORITY;
			break;
		case XHeaderConstants.URGENT_CALL_KIND:
			pattern = VIBRATE_PATTERN_URGENT;
			break;
		default:
			pattern = VIBRATE_PATTERN_NORMAL;
		}
		return pattern;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Switching to normal or silent ends vibration but leaves the ringtone playing. Switching
		// to vibrate starts vibration only while a ringtone plays, using that ringtone's priority.
		// A missing mode extra counts as normal.
		if (intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
					
			int mode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
			
			switch (mode)
			{
			case AudioManager.RINGER_MODE_NORMAL :
				stopVibrate();
				break;
			
			case AudioManager.RINGER_MODE_SILENT :
				stopVibrate();
				break;
				
			case AudioManager.RINGER_MODE_VIBRATE :
				if (mIsRingtonePlaying)
				{
					startVibrate(mRingtonePriority);
				}
				break;				
			}
		}
	}
	
	/**
	 * Plays the queue pattern once unless ringtone vibration is running. Unlike startVibrate, it
	 * ignores the ringer mode.
	 */
	public void vibrateCallQueueUpdated()
	{
		if (!mIsVibrating)
		{			
			mVibrator.vibrate(VIBRATE_PATTERN_NOTIFY_CALL_QUEUE, VIBRATE_NOTIFY_START_POSITION);
		}
	}
	
	/**
	 * Returns true once playback has started and false if setup or start threw. Either way the
	 * player is released later: on completion, on error or in the catch block.
	 */
	public boolean playPagingRingtone()
	{
		boolean result = true;
		// A local player, so paging never touches mPlayer or the ringtone and ringback flags. It is
		// released when it completes, fails or can't start.
		MediaPlayer pagingPlayer;
		pagingPlayer = new MediaPlayer();
		
		try
		{
			pagingPlayer.setDataSource(mAppContext, Settings.getSettings().getPagingRingtoneUri());
			pagingPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			pagingPlayer.prepare();
			pagingPlayer.setLooping(false);
			pagingPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					if (mListener != null) {
						mListener.onPagingRingtoneCompletion();
					}
				}
			});
			
			pagingPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) 
				{
					mp.release();
					if (mListener != null) {
						mListener.onPagingRingtoneCompletion();
					}
					// Returning true keeps MediaPlayer from also calling the completion listener, so
					// the listener is notified once for one error.
					return true;
				}
			});
			
			pagingPlayer.start();
		}
		catch (Exception e)
		{
			result = false;
			pagingPlayer.release();
			Log.e(TAG,"playPagingRingtone Failed! exception: " + e.getMessage());
			e.printStackTrace();
		}
		return result;
	}
	
	public void playBeepNormal() {
		
		playBeep(Settings.getSettings().getAppServerBeepNormal());
	}
	
	public void playBeepSilent() {
		
		playBeep(Settings.getSettings().getAppServerBeepSilent());
	}
	
	private void playBeep(Uri beepUri) {		
		// No beep while ringtone, ringback or ringtone vibration is active, because replacing
		// mPlayer would cut off that sound.
		if (mIsRingtonePlaying || mIsRingbackPlaying || mIsVibrating) {
			return;
		}
		// The old player may be in any state, including already released by a stop method.
		// Exceptions from reset and release are therefore caught so that the beep still plays.
		if (mPlayer != null) {
			try {
				mPlayer.reset();
				mPlayer.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		try
		{
			mPlayer = new MediaPlayer();
			mPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			mPlayer.setDataSource(mAppContext, beepUri);
			mPlayer.prepare();			
			mPlayer.setLooping(false);
			mPlayer.start();
		}
		catch (Exception e)
		{
			Log.e(TAG,"Error: We can't play a Beep!");
			e.printStackTrace();
		}
		
		// The beep vibration runs even if the sound failed to start.
		vibrateBeep();
	}
	
	private void vibrateBeep() {		
		
		if (!mIsVibrating)
		{
			// Vibrate if the phone is in vibrate mode and isn't vibrating
			
			if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
			{							
				// Plays once, and only in vibrate mode. vibrateNotification plays the same pattern
				// regardless of the ringer mode.
				mVibrator.vibrate(VIBRATE_PATTERN_BEEP, VIBRATE_NOTIFY_START_POSITION);											
			}
		}
		
	}
	
	public void vibrateNotification()
	{
		if (!mIsVibrating)
		{
			mVibrator.vibrate(VIBRATE_PATTERN_BEEP, VIBRATE_NOTIFY_START_POSITION);
		}
	}

}
