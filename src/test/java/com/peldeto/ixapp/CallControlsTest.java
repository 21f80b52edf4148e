/*
 * Tests the in-call controls on an answered door call: the privacy button, push-to-talk on the
 * answer button, and the compensation checkbox of a video station. Each test starts the app, rings
 * and answers from a Station, then drives views on the call screen. It checks the static mute
 * flags of AudioInput and AudioOutput and the current call's state in the service. The forced
 * push-to-talk test writes its preference before startApp so the app starts with it already set.
 */
package com.peldeto.ixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.peldeto.ixapp.amsip.AudioInput;
import com.peldeto.ixapp.amsip.AudioOutput;
import com.peldeto.ixapp.host.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** In-call controls: privacy (mute), push-to-talk, camera compensation. */
public class CallControlsTest extends AppTest {

	/**
	 * Sends a single touch event of the given action straight to the view, with zero times and
	 * coordinates, so the test controls press and release separately.
	 */
	static void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	@Test
	public void privacyButtonMutesAndUnmutesMicrophone() throws Exception {
		startApp();
		try (Station door = new Station("0003", "Audio Door", "127.0.0.3")) {
			ring(door, "X-Device-Kind: 1", "X-Call-Kind: 0");
			answer(door);
			View privacy = screen().findViewById(R.id.btnPrivacy);
			privacy.performClick();
			assertTrue(AudioInput.muted);
			// While muted the call's mute state reads 1; after unmuting it reads 4, not its
			// earlier value.
			assertEquals(1, Host.service().getCurrentCall().getMuteState().getState());
			// Outside push-to-talk the privacy button stays enabled while muted.
			assertTrue(privacy.isEnabled());
			privacy.performClick();
			assertFalse(AudioInput.muted);
			assertEquals(4, Host.service().getCurrentCall().getMuteState().getState());
		}
	}

	@Test
	public void pushToTalkModeTalksOnlyWhileHeld() throws Exception {
		startApp();
		try (Station door = new Station("0003", "Audio Door", "127.0.0.3")) {
			ring(door, "X-Device-Kind: 1", "X-Call-Kind: 0");
			answer(door);
			View talk = screen().findViewById(R.id.btnAnswerCall);
			// A long press turns push-to-talk on; letting go stops talking.
			talk.performLongClick();
			// Running the host lets the long press take effect before the release; after ACTION_UP
			// the call is in push-to-talk mode and listening.
			Host.run(50);
			touch(talk, MotionEvent.ACTION_UP);
			assertTrue(Host.service().getCurrentCall().isPttModeEnabled());
			// In push-to-talk mode the privacy button is disabled, so it cannot unmute the
			// microphone behind the talk button's back.
			assertFalse(screen().findViewById(R.id.btnPrivacy).isEnabled());
			assertTrue(AudioInput.muted);
			assertFalse(AudioOutput.muted);
			// Pressing swaps the direction: microphone open and output muted; in each step checked
			// here exactly one of the two is muted.
			touch(talk, MotionEvent.ACTION_DOWN);
			assertFalse(AudioInput.muted);
			assertTrue(AudioOutput.muted);
			touch(talk, MotionEvent.ACTION_UP);
			assertTrue(AudioInput.muted);
			assertFalse(AudioOutput.muted);
		}
	}

	@Test
	public void forcedPushToTalkStartsAnsweredCallListening() throws Exception {
		// commit() writes the preference synchronously, so it is in place before startApp reads
		// settings.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("key_force_push_to_talk", true).commit();
		startApp();
		try (Station door = new Station("0003", "Audio Door", "127.0.0.3")) {
			ring(door, "X-Device-Kind: 1", "X-Call-Kind: 0");
			answer(door);
			// The answered call enters push-to-talk mode with no long press, starting in the
			// listening state.
			Host.run(100);
			assertTrue(Host.service().getCurrentCall().isPttModeEnabled());
			assertTrue(AudioInput.muted);
			assertFalse(AudioOutput.muted);
		}
	}

	@Test
	public void compensationCheckboxAsksVideoStationAndShowsItsMode() throws Exception {
		startApp();
		try (Station door = new Station("0004", "Video Door", "127.0.0.4")) {
			String ringing = ring(door, "X-Device-Kind: 2", "X-Call-Kind: 0", "X-Location: Gate");
			answer(door);
			// With device kind 2 the call screen shows the adjust slider that holds the
			// compensation checkbox.
			assertEquals(View.VISIBLE, screen().findViewById(R.id.slAdjustSlider).getVisibility());
			CheckBox compensation = screen().findViewById(R.id.chbCompensation);
			compensation.performClick();
			// The click sends an INFO whose body ends with "compensationpressed"; the checkbox
			// stays disabled until the station reports its mode.
			String info = door.await("INFO", 5000);
			assertNotNull(info);
			assertTrue(info, info.endsWith("compensationpressed"));
			assertFalse(compensation.isEnabled());
			door.reply(info, 200, "OK");
			// The station reports backlight compensation on.
			door.request("INFO", ringing, 2, "X-Backlight: 1");
			// Only the station's own INFO with X-Backlight: 1 re-enables the checkbox, which then
			// shows checked with the backlight label.
			assertTrue(Host.runUntil(compensation::isEnabled, 5000));
			assertTrue(compensation.isChecked());
			assertEquals("Backlight compensation", compensation.getText().toString());
		}
	}
}
