package com.peldeto.ixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;

import com.peldeto.ixapp.amsip.AudioInput;
import com.peldeto.ixapp.amsip.AudioOutput;
import com.peldeto.ixapp.host.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

/** B19: call audio goes to the speaker, the earpiece, a wired or a Bluetooth headset. */
public class AudioRoutingTest extends AppTest {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static AudioManager audio() {
		return (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
	}

	/** The system reports a change of the audio hardware. */
	static void broadcast(Intent intent) {
		app().sendBroadcast(intent);
		Host.run(50);
	}

	static Intent headset(int state) {
		return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("name", "Headset");
	}

	@Test
	public void callAudioUsesTheSpeakerDuringTheCallOnly() throws Exception {
		startApp();
		PowerManager.WakeLock proximityLock = ShadowPowerManager.getLatestWakeLock();
		assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
		try (Station master = new Station("0002", "Master Station", "127.0.0.2")) {
			String ringing = ring(master, "X-Device-Kind: 0", "X-Call-Kind: 0");
			answer(master);
			assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio().getMode());
			assertTrue(audio().isSpeakerphoneOn());
			assertTrue(AudioInput.beready && AudioOutput.beready);
			assertTrue(proximityLock.isHeld());
			master.request("BYE", ringing, 2);
			Host.run(200);
			assertEquals(AudioManager.MODE_NORMAL, audio().getMode());
			assertFalse(audio().isSpeakerphoneOn());
			assertFalse(AudioInput.beready || AudioOutput.beready);
			assertFalse(proximityLock.isHeld());
		}
	}

	@Test
	public void headsetsAndProximityMoveTheAudioOffTheSpeaker() throws Exception {
		SensorManager sm = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(proximity).setMaximumRange(5);
		shadowOf(sm).addSensor(proximity);
		startApp();
		try (Station master = new Station("0002", "Master Station", "127.0.0.2");
				Station door = new Station("0003", "Audio Door", "127.0.0.3")) {
			// A headset plugged in before the call takes the audio; unplugged, the speaker does.
			broadcast(headset(1));
			assertFalse(audio().isSpeakerphoneOn());
			String ringing = ring(master, "X-Device-Kind: 0", "X-Call-Kind: 0");
			answer(master);
			assertFalse(audio().isSpeakerphoneOn());
			broadcast(headset(0));
			assertTrue(audio().isSpeakerphoneOn());
			// Near the ear the earpiece is used, away from it the speaker again.
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0 }).build());
			Host.run(50);
			assertFalse(audio().isSpeakerphoneOn());
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 5 }).build());
			Host.run(50);
			assertTrue(audio().isSpeakerphoneOn());
			// A sensor that reports a short distance rather than 0 when near.
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 3 }).build());
			Host.run(50);
			assertFalse(audio().isSpeakerphoneOn());
			shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 5 }).build());
			Host.run(50);
			master.request("BYE", ringing, 2);
			Host.run(200);

			// A connection report naming no device is ignored; a Bluetooth headset that connects
			// takes the next call over SCO, and audio is ready once SCO is up.
			shadowOf(audio()).setIsBluetoothScoAvailableOffCall(true);
			broadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
					.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
			broadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
					.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
			String doorRinging = ring(door, "X-Device-Kind: 1", "X-Call-Kind: 0");
			answer(door);
			assertFalse(audio().isSpeakerphoneOn());
			assertFalse(AudioInput.beready);
			broadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
					.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
			assertTrue(AudioInput.beready && AudioOutput.beready);
			// SCO lost: back to the speaker.
			broadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
					.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
			assertTrue(audio().isSpeakerphoneOn());
			door.request("BYE", doorRinging, 2);
			assertTrue(mainScreenBack());
			// SCO that fails before it connects: the speaker takes the next call, with its audio.
			ring(master, "X-Device-Kind: 0", "X-Call-Kind: 0");
			answer(master);
			broadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
					.putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED));
			assertTrue(audio().isSpeakerphoneOn());
			assertTrue(AudioInput.beready && AudioOutput.beready);
		}
	}
}
