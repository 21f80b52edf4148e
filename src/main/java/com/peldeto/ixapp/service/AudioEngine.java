/*
 * Drives call audio: tones, vibration and ringtones go to IXAppRingtoneManager, while this class
 * picks the output route when a call starts and re-routes on events from AudioRouteManager and
 * ProximitySensor. mInCallAudioMode gates both sides: routing callbacks act only inside a call,
 * and beeps and notification vibration are skipped during one. The routing rule throughout is
 * speaker when the proximity sensor reads far and no headset carries audio, otherwise earpiece or
 * headset. Mic and speaker muting and the readiness flags go through static fields of AudioInput
 * and AudioOutput.
 */
package com.peldeto.ixapp.service;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import com.peldeto.ixapp.amsip.AudioInput;
import com.peldeto.ixapp.amsip.AudioOutput;
import com.peldeto.ixapp.log.applog.Log;

public class AudioEngine implements AudioRouteManager.AudioRouteListener, ProximitySensor.ProximityListener,
		IXAppRingtoneManager.RingtoneManagerListener {

	private static final int PAGING_RINGTONE_ERROR_TIMER = 3000;

	private static final String TAG = "AudioEngine";

	/**
	 * Created with the constructing thread's Looper, on which the paging fallback timer runs.
	 */
	private Handler timerHandler = new Handler();

	private AudioEngineListener mListener;
	private IXAppRingtoneManager mRingtoneManager;
	private AudioRouteManager mAudioRouteManager;
	private ProximitySensor mProximitySensor;
	private AudioManager mAudioManager;
	/**
	 * True between turnOnCommunicationMode and turnOffCommunicationMode; both methods check it, so
	 * repeated calls do nothing.
	 */
	private boolean mInCallAudioMode;

	public AudioEngine(Context context) {
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mRingtoneManager = new IXAppRingtoneManager(context, mAudioManager);
		mRingtoneManager.registerRingtoneManagerListener(this);
		mInCallAudioMode = false;
		mAudioRouteManager = new AudioRouteManager();
		mAudioRouteManager.registerListener(this);
		mProximitySensor = new ProximitySensor();
		mProximitySensor.registerListener(this);
	}

	public void registerAudioEngineListener(AudioEngineListener listener) {
		// Holds a single listener; a new registration replaces the old one, and callbacks are
		// skipped while it is null.
		mListener = listener;
	}

	/**
	 * Detaches from the route manager, the sensor and the ringtone receiver; the engine listener
	 * is kept.
	 */
	public void unregisterListeners() {
		mAudioRouteManager.unregisterListener();
		mProximitySensor.unregisterListener();
		mRingtoneManager.unregisterReceiver();
	}

	public void notifyCallQueueUpdated() {
		mRingtoneManager.vibrateCallQueueUpdated();
	}

	public boolean playPagingRingtone() {
		// The timer starts before playback, so even when playPagingRingtone returns false the
		// listener gets onPagingRingtoneFinished after 3000 ms.
		startPagingRingtoneErrorTimer();
		return mRingtoneManager.playPagingRingtone();
	}

	public void startPlayingRingtone(int priority) {
		mRingtoneManager.playRingtone(priority);
	}

	public void stopPlayingRingtone() {
		mRingtoneManager.stopRingtone();
	}

	public void startPlayingRingback() {
		mRingtoneManager.playRingback();
	}

	public void stopPlayingRingback() {
		mRingtoneManager.stopRingback();
	}

	public void beepNormal() {
		if (!mInCallAudioMode) {
			mRingtoneManager.playBeepNormal();
		}
	}

	public void beepSilent() {
		if (!mInCallAudioMode) {
			mRingtoneManager.playBeepSilent();
		}
	}

	public void vibrateNotification() {
		if (!mInCallAudioMode) {
			mRingtoneManager.vibrateNotification();
		}
	}

	public void setMicEnabled(boolean enabled) {
		// A static flag, so muting applies to every user of AudioInput and not only to this
		// engine.
		AudioInput.muted = !enabled;
	}

	public void setSpeakerEnabled(boolean enabled) {
		AudioOutput.muted = !enabled;
	}

	public void turnOnCommunicationMode() {
		if (!mInCallAudioMode) {
			mInCallAudioMode = true;
			mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			// Soloing the voice call stream mutes the other streams during the call;
			// turnOffCommunicationMode undoes it.
			mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
			// With a Bluetooth headset and off-call SCO support, audio goes to SCO, and beready
			// stays false until onBluetoothScoConnected sets it.
			if (mAudioRouteManager.isBluetoothHeadsetConnected() && mAudioManager.isBluetoothScoAvailableOffCall()) {
				mAudioManager.setSpeakerphoneOn(false);
				mAudioManager.startBluetoothSco();
			} else {
				// Example: sensor far and no wired headset gives the speaker; phone at the ear or
				// a headset plugged in gives earpiece or headset.
				if (!mProximitySensor.isNear() && !mAudioRouteManager.isWiredHeadsetConnected()) {
					mAudioManager.setSpeakerphoneOn(true);
				} else {
					mAudioManager.setSpeakerphoneOn(false);
				}

				AudioOutput.beready = true;
				AudioInput.beready = true;
			}
			mProximitySensor.enableProximityScreen();
		}
	}

	public void turnOffCommunicationMode() {
		if (mInCallAudioMode) {
			mInCallAudioMode = false;
			// SCO is stopped before the mode returns to normal, then each setting made by
			// turnOnCommunicationMode is undone.
			if (mAudioManager.isBluetoothScoOn())
				mAudioManager.stopBluetoothSco();
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
			mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
			mAudioManager.setSpeakerphoneOn(false);
			mProximitySensor.disableProximityScreen();
			AudioOutput.beready = false;
			AudioInput.beready = false;
		}
	}

	@Override
	public void onBluetoothHeadsetConnected() {
	}

	@Override
	public void onBluetoothHeadsetDisconnected() {
	}

	@Override
	public void onBluetoothScoConnected() {
		if (mInCallAudioMode) {
			AudioOutput.beready = true;
			AudioInput.beready = true;
			// With audio on the Bluetooth headset, the proximity screen that
			// turnOnCommunicationMode turned on is turned off again.
			mProximitySensor.disableProximityScreen();
		}
	}

	@Override
	public void onBluetoothScoDisconnected() {
		// SCO is stopped even outside a call. Within a call, routing falls back to the same
		// speaker or earpiece rule used at call start, and the audio is made ready as there.
		mAudioManager.stopBluetoothSco();
		if (mInCallAudioMode) {
			if (!mProximitySensor.isNear() && !mAudioRouteManager.isWiredHeadsetConnected()) {
				mAudioManager.setSpeakerphoneOn(true);
			} else {
				mAudioManager.setSpeakerphoneOn(false);
			}
			AudioOutput.beready = true;
			AudioInput.beready = true;
			mProximitySensor.enableProximityScreen();
		}
	}

	@Override
	public void onBluetoothButtonCallPressed() {
		Log.i(TAG, "onBluetoothButtonCallPressed");
		if (mListener != null) {
			mListener.onMediaButtonPressed();
		}
	}

	@Override
	public void onWiredHeadsetConnected() {
		if (mInCallAudioMode) {
			// Active SCO keeps priority; otherwise the new wired headset takes the audio from the
			// speaker.
			if (!mAudioManager.isBluetoothScoOn()) {
				mAudioManager.setSpeakerphoneOn(false);
			}
		}
	}

	@Override
	public void onWiredHeadsetDisconnected() {
		if (mInCallAudioMode) {
			// Audio goes back to the speaker only if the sensor reads far and SCO is off.
			if (!mProximitySensor.isNear() && !mAudioManager.isBluetoothScoOn()) {
				mAudioManager.setSpeakerphoneOn(true);
			} else {
				mAudioManager.setSpeakerphoneOn(false);
			}
		}
	}

	@Override
	public void onProximityNear() {
		// Proximity switches between earpiece and speaker only when no headset of either kind
		// carries the audio.
		if (mInCallAudioMode && !mAudioRouteManager.isWiredHeadsetConnected() && !mAudioManager.isBluetoothScoOn()) {
			mAudioManager.setSpeakerphoneOn(false);
		}
	}

	@Override
	public void onProximityFar() {
		if (mInCallAudioMode && !mAudioRouteManager.isWiredHeadsetConnected() && !mAudioManager.isBluetoothScoOn()) {
			mAudioManager.setSpeakerphoneOn(true);
		}
	}

	public interface AudioEngineListener {
		void onMediaButtonPressed();

		void onPagingRingtoneFinished();
	}

	@Override
	public void onPagingRingtoneCompletion() {
		// Cancels the fallback, so a real completion is not reported a second time by the timer.
		timerHandler.removeCallbacks(pagingRingtoneErrorTimer);
		if (mListener != null) {
			mListener.onPagingRingtoneFinished();
		}
	}

	/**
	 * Reports the paging ringtone as finished after 3000 ms unless playback completed first.
	 * Removing the old callback first keeps a single pending timer when paging is replayed.
	 */
	private void startPagingRingtoneErrorTimer() {
		timerHandler.removeCallbacks(pagingRingtoneErrorTimer);
		timerHandler.postDelayed(pagingRingtoneErrorTimer, PAGING_RINGTONE_ERROR_TIMER);
	}

	/**
	 * The fallback reuses the completion handler, so listeners cannot tell a timeout from a real
	 * completion.
	 */
	private void onPagingRingtoneErrorTimer() {
		onPagingRingtoneCompletion();
	}

	private Runnable pagingRingtoneErrorTimer = new Runnable() {
		@Override
		public void run() {
			onPagingRingtoneErrorTimer();
		}
	};

}
