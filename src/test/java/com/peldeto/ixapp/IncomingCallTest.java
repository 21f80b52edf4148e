/*
 * Tests of incoming calls from simulated SIP stations: the ringing call screen and its buttons,
 * ringtone, notification and app lock, then answering normally or with push-to-talk, rejecting,
 * and the calls the station or the app ends. Each Station acts as a SIP peer on its own loopback
 * address, and AppTest's ring, answer, ack and screen helpers carry a call to the state each test
 * checks. A caller unknown to the address book and a caller using the app's own URI are covered as
 * well.
 */
package com.peldeto.ixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import com.peldeto.ixapp.activities.screencalls.CallActivity;
import com.peldeto.ixapp.activities.screenmain.MainActivity;
import com.peldeto.ixapp.amsip.AudioInput;
import com.peldeto.ixapp.amsip.AudioOutput;
import com.peldeto.ixapp.host.Host;
import com.peldeto.ixapp.settings.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntSupplier;

public class IncomingCallTest extends AppTest {

	@Test
	public void masterStationCallRingsAndShowsCallScreen() throws Exception {
		final List<DataSource> played = new ArrayList<>();
		// unreleasedPlayers counts media players not yet released; its value after start is the
		// baseline used in the check below.
		IntSupplier players = unreleasedPlayers();
		startApp();
		int idle = players.getAsInt();
		// The provider records every source played and reports a 500 ms clip, so the shadow player
		// can play the ringtone.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(500, 0);
		});
		try (Station master = new Station("0002", "Master Station", "127.0.0.2")) {
			ring(master, "X-Device-Kind: 0", "X-Call-Kind: 1", "X-Location: Reception");
			CallActivity call = screen();
			// State 1 is what the service reports while the call rings.
			assertEquals(1, Host.service().getCurrentCall().getCallState().getState());
			assertEquals("Incoming call", text(call, R.id.tvIncomingCallLbl));
			assertEquals("0002 Master Station", text(call, R.id.lblStationName));
			assertEquals("Reception", text(call, R.id.lblStationLocation));
			// Index 2 of getCompoundDrawables is the right-hand drawable.
			assertNotNull(((TextView) call.findViewById(R.id.tvIncomingCallLbl)).getCompoundDrawables()[2]);
			assertTrue(call.findViewById(R.id.btnAnswerCall).isEnabled());
			assertTrue(call.findViewById(R.id.btnDoor).isEnabled());
			assertTrue(call.findViewById(R.id.btnEndCall).isEnabled());
			// Privacy stays disabled until the call connects, as answerButtonConnectsCall checks.
			assertFalse(call.findViewById(R.id.btnPrivacy).isEnabled());
			Context app = RuntimeEnvironment.getApplication();
			// Exactly one source, the default priority ringtone, is played for the master
			// station's call.
			assertEquals(Arrays.asList(DataSource.toDataSource(app, Settings.getSettings().getDefaultPriorityRingtone())), played);
			// The ringtone's player replaces the idle one.
			assertEquals(idle, players.getAsInt());
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			List<Notification> shown = shadowOf(nm).getAllNotifications();
			// Exactly one notification, titled with the caller's station name.
			assertEquals(1, shown.size());
			assertEquals("Master Station", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		}
	}

	@Test
	public void masterStationCallLiftsAppLock() throws Exception {
		MainActivity main = startApp();
		// The app starts with its lock view shown.
		assertEquals(View.VISIBLE, main.findViewById(R.id.locker).getVisibility());
		try (Station door = new Station("0003", "Audio Door", "127.0.0.3");
				Station master = new Station("0002", "Master Station", "127.0.0.2")) {
			// A door station's call leaves the app locked.
			door.request("CANCEL", ring(door, "X-Device-Kind: 1", "X-Call-Kind: 0"), 1);
			assertTrue(mainScreenBack());
			assertEquals(View.VISIBLE, main.findViewById(R.id.locker).getVisibility());
			// A missed call from the master station does hide the lock.
			missedCall(master);
			assertEquals(View.GONE, main.findViewById(R.id.locker).getVisibility());
			assertTrue(Settings.getSettings().isAppUnlocked());
		}
	}

	@Test
	public void callFromUnknownStationShowsWhatItSentAndOwnAddressIsBusy() throws Exception {
		startApp();
		try (Station visitor = new Station("0009", "Side Door", "127.0.0.9")) {
			ring(visitor, "X-Device-Kind: 1", "X-Call-Kind: 0", "X-Location: Back Yard");
			// The unknown caller is shown with the number, name and location that its INVITE
			// carries.
			assertEquals("0009 Side Door", text(screen(), R.id.lblStationName));
			assertEquals("Back Yard", text(screen(), R.id.lblStationLocation));
			// A caller claiming this phone's own address is answered busy.
			visitor.send("INVITE sip:0001@127.0.0.1 SIP/2.0\nVia: SIP/2.0/UDP 127.0.0.9:5060;branch=z9hG4bKself\n"
					+ "From: \"Tablet\" <sip:0001@127.0.0.1>;tag=self\nTo: <sip:0001@127.0.0.1>\nCall-ID: self@127.0.0.9\n"
					+ "CSeq: 1 INVITE\nX-Device-Kind: 1\nContent-Length: 0\n\n");
			// 486 Busy answers the second INVITE, and the call in progress is still the one from
			// 0009.
			assertNotNull(visitor.await("SIP/2.0 486", 5000));
			assertEquals("0009", Host.service().getCurrentCall().getStation().getStationNumber());
		}
	}

	@Test
	public void answerButtonConnectsCall() throws Exception {
		startApp();
		try (Station door = new Station("0003", "Audio Door", "127.0.0.3")) {
			ring(door, "X-Device-Kind: 1", "X-Call-Kind: 0", "X-Location: Entrance");
			screen().findViewById(R.id.btnAnswerCall).performClick();
			String ok = door.await("SIP/2.0 200", 5000);
			// The 200 OK's Contact carries the app's own URI.
			assertTrue(ok, Station.header(ok, "Contact").contains("sip:0001@127.0.0.1"));
			// The call only becomes Communicating after the station's ACK.
			door.request("ACK", ok, 1);
			assertTrue(Host.runUntil(() -> "Communicating".equals(text(screen(), R.id.tvIncomingCallLbl)), 5000));
			assertTrue(screen().findViewById(R.id.btnPrivacy).isEnabled());
			assertFalse(AudioInput.muted);
			AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
			// An answered call puts the audio into communication mode.
			assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
		}
	}

	@Test
	public void longPressAnswersWithPushToTalk() throws Exception {
		startApp();
		try (Station door = new Station("0003", "Audio Door", "127.0.0.3")) {
			ring(door, "X-Device-Kind: 1", "X-Call-Kind: 0", "X-Location: Entrance");
			// A long press answers the call in push-to-talk mode.
			screen().findViewById(R.id.btnAnswerCall).performLongClick();
			ack(door);
			Host.run(100);
			// Push-to-talk mode, listening until the button is held: microphone off, speaker on.
			assertTrue(Host.service().getCurrentCall().isPttModeEnabled());
			assertTrue(AudioInput.muted);
			assertFalse(AudioOutput.muted);
			assertFalse(screen().findViewById(R.id.btnPrivacy).isEnabled());
		}
	}

	@Test
	public void endButtonEndsCallAndBackKeyRejectsRinging() throws Exception {
		startApp();
		try (Station door = new Station("0003", "Audio Door", "127.0.0.3")) {
			ring(door, "X-Device-Kind: 1", "X-Call-Kind: 0");
			answer(door);
			// Ending an answered call sends BYE to the station.
			screen().findViewById(R.id.btnEndCall).performClick();
			assertNotNull(door.await("BYE", 5000));
			assertTrue(mainScreenBack());
			ring(door, "X-Device-Kind: 1", "X-Call-Kind: 0");
			// Back while the call rings rejects it with 603 Decline.
			Host.back();
			assertNotNull(door.await("SIP/2.0 603", 5000));
			assertTrue(mainScreenBack());
		}
	}

	@Test
	public void stationByeOrCancelEndsCall() throws Exception {
		startApp();
		try (Station master = new Station("0002", "Master Station", "127.0.0.2")) {
			ring(master, "X-Device-Kind: 0", "X-Call-Kind: 0");
			screen().findViewById(R.id.btnAnswerCall).performClick();
			String ok = ack(master);
			master.request("BYE", ok, 2);
			// The app answers the station's BYE with 200 OK.
			assertNotNull(master.await("SIP/2.0 200", 5000));
			assertTrue(mainScreenBack());
			master.request("CANCEL", ring(master, "X-Device-Kind: 0", "X-Call-Kind: 0"), 1);
			// A CANCEL while ringing is answered with 487 Request Terminated.
			assertNotNull(master.await("SIP/2.0 487", 5000));
			assertTrue(mainScreenBack());
		}
	}
}
