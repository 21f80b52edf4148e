/*
 * Checks how the app hands a call from one station to another. Each Station object stands for a
 * device on its own loopback address and exchanges SIP messages with the app. Each test starts the
 * app and sets up a call. It then sends or receives a REFER, or an INVITE carrying X-Transfer.
 * Finally it checks the replies, the service's current call, the toast and the station label on
 * the top activity. pickUp is the answering half of the handshake that every test shares.
 */
package com.peldeto.ixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.peldeto.ixapp.activities.screenmain.MainActivity;
import com.peldeto.ixapp.host.Host;
import com.peldeto.ixapp.settings.Shortcut;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** B10: the master station hands the call on to another station. */
public class TransferTest extends AppTest {

	/** The station answers the app's INVITE; returns that INVITE. */
	static String pickUp(Station s) throws Exception {
		String invite = s.await("INVITE", 5000);
		assertNotNull(invite);
		// Only number 0002 answers with device kind 0 and every other number answers with 1, so
		// the master replies 0 and the door stations reply 1.
		s.reply(invite, 200, "OK", "X-Device-Kind: " + (s.number.equals("0002") ? 0 : 1));
		// The answer is finished only after the app's ACK arrives within 5 s; a null here fails
		// the test.
		assertNotNull(s.await("ACK", 5000));
		return invite;
	}

	static String shownStation() {
		// Reads the label of whatever activity is on top of Host's stack. A top activity without
		// lblStationName gives a NullPointerException here.
		return ((TextView) Host.top().findViewById(R.id.lblStationName)).getText().toString();
	}

	@Test
	public void masterReferTransfersTheCallToTheDoor() throws Exception {
		startApp();
		try (Station master = new Station("0002", "Master Station", "127.0.0.2");
				Station door = new Station("0003", "Audio Door", "127.0.0.3")) {
			String ringing = ring(master, "X-Device-Kind: 0", "X-Call-Kind: 0");
			answer(master);
			// Sends the REFER inside the dialog of the master's ringing INVITE. Across the third
			// test this number rises from 2 to 5, one step per request in the same dialog.
			master.request("REFER", ringing, 2, "Refer-To: <sip:0003@127.0.0.3>", "Referred-By: <sip:0002@127.0.0.2>");
			assertNotNull(master.await("SIP/2.0 202", 5000));
			// The app accepts with 202 and then ends the master's leg with BYE before it invites
			// the door.
			assertNotNull(master.await("BYE", 5000));
			String invite = pickUp(door);
			assertEquals("2", Station.header(invite, "X-Transfer"));
			// Polls for up to 5 s, because the service switches its current call on the main
			// looper and not at once.
			assertTrue(Host.runUntil(() -> number(Host.service().getCurrentCall()).equals("0003"), 5000));
			assertEquals(3, state());
			assertTrue(ShadowToast.showedToast("The call was transferred"));
			assertEquals("0003 Audio Door", shownStation());
		}
	}

	@Test
	public void doorCallingByConnectTakesOverTheOutgoingCall() throws Exception {
		MainActivity main = startWith(this, new Shortcut(1, 0, 0));
		try (Station master = new Station("0002", "Master Station", "127.0.0.2");
				Station door = new Station("0003", "Audio Door", "127.0.0.3")) {
			tap(main, 0);
			pickUp(master);
			assertTrue(Host.runUntil(() -> state() == 3, 5000));
			// The door invites the app with the same X-Transfer: 2 header that the first test's
			// outgoing INVITE carried. The app must then drop the master with BYE.
			door.invite("X-Device-Kind: 1", "X-Call-Kind: 0", "X-Transfer: 2");
			assertNotNull(master.await("BYE", 5000));
			ack(door);
			assertEquals("0003", number(Host.service().getCurrentCall()));
			// After the takeover, no call is left waiting in the queue.
			assertTrue(Host.service().getCallQueue().isEmpty());
			assertTrue(ShadowToast.showedToast("The call was transferred"));
			assertEquals("0003 Audio Door", shownStation());
		}
	}

	@Test
	public void referIsRefusedWithoutCallOrTargetAndForAStationAlreadyInTheGroup() throws Exception {
		// Front Desk group (0002, 0003) is called; a REFER naming its own member is refused,
		// one naming another station replaces the referring member.
		MainActivity main = startWith(this, new Shortcut(2, 0, 0));
		try (Station master = new Station("0002", "Master Station", "127.0.0.2");
				Station audio = new Station("0003", "Audio Door", "127.0.0.3");
				Station video = new Station("0004", "Video Door", "127.0.0.4")) {
			// Tapping the group shortcut rings 0002 and 0003 together, so both await an INVITE.
			tap(main, 0);
			String invite = master.await("INVITE", 5000);
			assertNotNull(audio.await("INVITE", 5000));
			master.request("REFER", invite, 2, "Refer-To: <sip:0003@127.0.0.3>", "Referred-By: <sip:0002@127.0.0.2>");
			// 0003 is already ringing in this group, so the app answers 486 and the call stays as
			// it was.
			assertNotNull(master.await("SIP/2.0 486", 5000));
			// A REFER without Refer-To names no station.
			master.request("REFER", invite, 3, "Referred-By: <sip:0002@127.0.0.2>");
			assertNotNull(master.await("SIP/2.0 487", 5000));
			master.request("REFER", invite, 4, "Refer-To: <sip:0004@127.0.0.4>", "Referred-By: <sip:0002@127.0.0.2>");
			assertNotNull(master.await("SIP/2.0 202", 5000));
			// Accepting the REFER to 0004 cancels the master's INVITE. The audio door's CANCEL
			// follows only after the video door has picked up.
			assertNotNull(master.await("CANCEL", 5000));
			pickUp(video);
			assertTrue(Host.runUntil(() -> state() == 3 && number(Host.service().getCurrentCall()).equals("0004"), 5000));
			assertNotNull(audio.await("CANCEL", 5000));
			// Once the call is over, a REFER finds no call to transfer.
			Host.top().findViewById(R.id.btnEndCall).performClick();
			assertNotNull(video.await("BYE", 5000));
			master.request("REFER", invite, 5, "Refer-To: <sip:0003@127.0.0.3>");
			// Once the call has ended, a REFER gets the same 487 as one that names no station.
			assertNotNull(master.await("SIP/2.0 487", 5000));
			assertNull(Host.service().getCurrentCall());
		}
	}
}
