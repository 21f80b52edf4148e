/*
 * Tracks whether a wired headset, a Bluetooth headset or A2DP device, and Bluetooth SCO audio are
 * connected, and reports each change to a single listener. Two sources feed the same three flags.
 * The first is the system broadcasts this receiver gets once registerListener has run. The second
 * is the Bluetooth profile proxies that the constructor requests, which deliver an initial scan of
 * devices that are already connected. Every state change goes through a setter that stores the
 * flag first and then calls the listener, so the getters always match the most recent callback.
 */
package com.peldeto.ixapp.service;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.peldeto.ixapp.application.IXAppApplication;
import com.peldeto.ixapp.log.applog.Log;

import java.util.List;

/**
 * Audios route switcher - listens headset/microphone/BT devices
 * Informs listeners
 */
public class	AudioRouteManager extends BroadcastReceiver {

	/**
	 * Callbacks fire on every reported state, not only when it changes. For example, two CONNECTED
	 * broadcasts in a row give two onBluetoothHeadsetConnected calls.
	 */
	public interface AudioRouteListener {

		void onBluetoothScoConnected();

		void onBluetoothScoDisconnected();

		void onBluetoothHeadsetConnected();

		void onBluetoothHeadsetDisconnected();

		void onWiredHeadsetConnected();

		void onWiredHeadsetDisconnected();

		void onBluetoothButtonCallPressed();

	}

	private static final String TAG = "AudioRouteManager";
	/**
	 * Extra keys of ACTION_HEADSET_PLUG. The state extra holds 1 when the headset is plugged in
	 * and 0 when it is unplugged.
	 */
	private static final String EXTRA_WIRED_HEADSET_STATE = "state";
	private static final String EXTRA_WIRED_HEADSET_MIC = "microphone";
	private static final String EXTRA_WIRED_HEADSET_NAME = "name";
	private static final int EXTRA_WIRED_HEADSET_ENABLED = 1;
	private static final int EXTRA_WIRED_HEADSET_DISABLED = 0;

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothHeadset mBluetoothHeadset;
	private BluetoothA2dp mBluetoothA2dp;

	private AudioRouteListener mListener = null;
	/**
	 * These hold the last value passed to each setter and start false until a broadcast or the
	 * profile scan sets them.
	 */
	private boolean	mBluetoothConnected = false;
	private boolean mWiredConnected = false;
	private boolean mBluetoothScoConnected = false;

	/* PUBLIC INTERFACE */

	public AudioRouteManager() {
		initBluetoothAdapter();		// initialize bluetooth - we assume, that if you call this method, you want to use bluetooth devices!
	}

	/**
	 * The listener is replaced, not added to. Pair each call with unregisterListener, which
	 * unregisters the receiver and closes the profile proxies. The proxies are requested only in
	 * the constructor, so registering again later does not repeat the initial device scan.
	 */
	public void registerListener(AudioRouteListener listener) {
		mListener = listener;

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		// The call-button action is sent by MediaButtonReceiver, not by the system.
		intentFilter.addAction(MediaButtonReceiver.ACTION_BLUETOOTH_BUTTON_CALL);
		// The RECEIVER_NOT_EXPORTED flag exists only from API 33. It keeps the call-button action
		// from other apps out of this receiver; system broadcasts still arrive.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			IXAppApplication.getAppContext().registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			IXAppApplication.getAppContext().registerReceiver(this, intentFilter);
		}
	}

	public void	unregisterListener() {
		IXAppApplication.getAppContext().unregisterReceiver(this);
		mListener = null;
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
			mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
		}
	}

	public boolean isWiredHeadsetConnected() {
		return mWiredConnected;
	}

	public boolean isBluetoothHeadsetConnected() {
		return mBluetoothConnected;
	}

	public boolean isBluetoothScoConnected() {
		return mBluetoothScoConnected;
	}

	/* INIT METHODS */

	private void initBluetoothAdapter() {
		// If getting the adapter throws, the adapter stays null and no profile proxies are
		// requested, so only wired and SCO broadcasts can change state.
		try {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		} catch (Exception e) {
			Log.w(TAG, "Unable get bluetooth adapter - "+e.getMessage());
			mBluetoothAdapter = null;
			return;
		}

		if (mBluetoothAdapter == null) {
			Log.w(TAG, "This device does not have bluetooth adapter.");
		} else {
			// Establish connection to the proxy.
			BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {

				// This runs once for each requested profile, so checkBluetoothDeviceConnected may
				// run twice. On the first run only one proxy may be set. For example, a connected
				// A2DP device is reported as false after the HEADSET proxy arrives, then true
				// after the A2DP proxy arrives.
				public void onServiceConnected(int profile, BluetoothProfile proxy) {
					Log.i(TAG, "bluetooth: onServiceConnected");
					if (profile == BluetoothProfile.A2DP) {
						mBluetoothA2dp = (BluetoothA2dp) proxy;
						Log.i(TAG, "bluetooth: onServiceConnected BluetoothProfile.A2DP");

					}
					if (profile == BluetoothProfile.HEADSET) {
						mBluetoothHeadset = (BluetoothHeadset) proxy;
						Log.i(TAG, "bluetooth: onServiceConnected BluetoothProfile.HEADSET");
					}

					// at this point, we have 'devices' - may be some devices already connected
					checkBluetoothDeviceConnected();
				}

				// Only the proxy is cleared. mBluetoothConnected keeps its last value until the
				// next broadcast or scan.
				public void onServiceDisconnected(int profile) {
					Log.i(TAG, "bluetooth: onServiceDisconnected");
					if (profile == BluetoothProfile.A2DP) {
						mBluetoothA2dp = null;
						Log.i(TAG, "bluetooth: onServiceDisconnected BluetoothProfile.A2DP");
					} else if (profile == BluetoothProfile.HEADSET) {
						mBluetoothHeadset = null;
						Log.i(TAG, "bluetooth: onServiceDisconnected BluetoothProfile.HEADSET");
					}
				}
			};
			// Both requests are asynchronous; the results arrive in onServiceConnected above.
			mBluetoothAdapter.getProfileProxy(IXAppApplication.getAppContext(), profileListener, BluetoothProfile.HEADSET);
			mBluetoothAdapter.getProfileProxy(IXAppApplication.getAppContext(), profileListener, BluetoothProfile.A2DP);
		}
	}

	/* BROADCAST RECEIVER */

	@Override
	public void onReceive(Context context, Intent intent) {
		// While no listener is set, every broadcast is dropped and the flags are not updated.
		if (mListener != null) {
			String action = intent.getAction();
			if(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device == null) {
					Log.e(TAG, "BlueTooth device is connected, but it is Null.");
				} else {
					// A missing extra reads as DISCONNECTED and clears the flag. Intermediate
					// states such as connecting leave the flag unchanged.
					int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
					int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
					Log.i(TAG, "Bluetooth headset event: " + device.getName() + " state " + prevState + " -> " + state);
					if (state == BluetoothAdapter.STATE_CONNECTED)
						setBluetoothConnected(true);
					else if (state == BluetoothAdapter.STATE_DISCONNECTED)
						setBluetoothConnected(false);
				}
			} else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
				int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
				switch (state) {
					// Only the DISCONNECTED and CONNECTED states change the flag; any other state
					// is only logged.
					case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
						setBluetoothScoConnected(false);
						break;
					case AudioManager.SCO_AUDIO_STATE_CONNECTED:
						setBluetoothScoConnected(true);
						break;
					default:
						break;
				}
				Log.i(TAG, "Bluetooth SCO audio state: " + state);
			} else if (MediaButtonReceiver.ACTION_BLUETOOTH_BUTTON_CALL.equals(action)) {
				if (mListener != null) {
					mListener.onBluetoothButtonCallPressed();
				}
			} else if(Intent.ACTION_HEADSET_PLUG .equals(action)) {
				try {
					// A missing state extra reads as 0, which counts as unplugged. State values
					// other than 0 and 1 are ignored. The microphone and name extras are used only
					// for logging.
					int state = intent.getIntExtra(EXTRA_WIRED_HEADSET_STATE, EXTRA_WIRED_HEADSET_DISABLED);
					int microphone = intent.getIntExtra(EXTRA_WIRED_HEADSET_MIC, 0);
					String deviceName = intent.getStringExtra(EXTRA_WIRED_HEADSET_NAME);
					Log.i(TAG, "Wired headset event: state=" + state + " mic="+microphone+" name="+deviceName);

					if (state == EXTRA_WIRED_HEADSET_DISABLED) {
							setWiredHeadsetConnected(false);
					} else if (state == EXTRA_WIRED_HEADSET_ENABLED) {
						setWiredHeadsetConnected(true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/* HELP METHODS */
	private void checkBluetoothDeviceConnected() {
		// The result is true if either profile reports at least one connected device. For example,
		// no headset devices and one A2DP device give true.
		boolean anyDeviceConnected = false;
		// detect whether a bluetooth device is already connected
		if(	mBluetoothHeadset != null) {
			List<BluetoothDevice> devices = mBluetoothHeadset.getConnectedDevices();
			for (BluetoothDevice dev : devices) {
				if (mBluetoothHeadset.getConnectionState(dev) == BluetoothAdapter.STATE_CONNECTED) {
					Log.i(TAG, "bluetooth: headset device connected: " + dev);
					anyDeviceConnected = true;
				}
			}
		}
		if(	mBluetoothA2dp != null) {
			List<BluetoothDevice> devices = mBluetoothA2dp.getConnectedDevices();
			for (BluetoothDevice dev : devices) {
				if (mBluetoothA2dp.getConnectionState(dev) == BluetoothAdapter.STATE_CONNECTED) {
					Log.i(TAG, "bluetooth: A2dp device connected: " + dev);
					anyDeviceConnected = true;
				}
			}
		}
		setBluetoothConnected(anyDeviceConnected);
	}

	/**
	 * The flag is set before the listener runs, so a callback that calls
	 * isBluetoothHeadsetConnected sees the new value.
	 */
	private void setBluetoothConnected(boolean state) {
		mBluetoothConnected = state;
		if (mListener != null) {
			if (state) {
				mListener.onBluetoothHeadsetConnected();
			} else {
				mListener.onBluetoothHeadsetDisconnected();
			}
		}
	}

	private void setBluetoothScoConnected(boolean state) {
		mBluetoothScoConnected = state;
		if (mListener != null) {
			if (state) {
				mListener.onBluetoothScoConnected();
			} else {
				mListener.onBluetoothScoDisconnected();
			}
		}
	}

	private void setWiredHeadsetConnected(boolean state) {
		mWiredConnected = state;
		if (mListener != null) {
			if (state) {
				mListener.onWiredHeadsetConnected();
			} else {
				mListener.onWiredHeadsetDisconnected();
			}
		}
	}

}
