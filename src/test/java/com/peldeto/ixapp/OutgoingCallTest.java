/*
 * Drives the app's outgoing calls end to end: each test starts the main screen with one shortcut,
 * taps it, and plays the far side with Station objects that await the app's SIP requests and
 * answer with chosen status codes and headers. The assertions then check the headers the app sent,
 * the call screen's labels and buttons, and the service's current call. inState is shared with
 * PagingTest and polls the service until its current call reports a given state. The tests cover a
 * plain station call, a refused call, door monitoring turned into talk, and group calls.
 */
package com.peldeto.ixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.peldeto.ixapp.activities.screencalls.CallActivity;
import com.peldeto.ixapp.activities.screenmain.MainActivity;
import com.peldeto.ixapp.host.Host;
import com.peldeto.ixapp.service.Call;
import com.peldeto.ixapp.settings.Shortcut;

import org.junit.Test;

import java.util.function.IntSupplier;

/** Calls the tablet makes: to a station (B3), monitoring a door (B12, B13) and to a group (B14). */
public class OutgoingCallTest extends AppTest {

	/**
	 * Gives up and returns false after 3000; a null current call counts as not in the state, so
	 * the check never dereferences a missing call while the app is still setting one up.
	 */
	static boolean inState(int state) throws Exception {
		return Host.runUntil(() -> Host.service().getCurrentCall() != null
				&& Host.service().getCurrentCall().getCallState().getState() == state, 3000);
	}

	@Test
	public void callStationRingsThenCommunicates() throws Exception {
		IntSupplier players = unreleasedPlayers();
		MainActivity main = startWith(this, new Shortcut(1, 0, 1));
		// Counted after the main screen is up, so the equality below shows the ringback swapped
		// out the idle player instead of adding one.
		int idle = players.getAsInt();
		try (Station master = new Station("0002", "Master Station", "127.0.0.2")) {
			tap(main, 0);
			String inv = master.await("INVITE", 5000);
			assertTrue(Station.header(inv, "From").startsWith("Tablet<sip:0001@127.0.0.1>"));
			assertEquals("1", Station.header(inv, "X-Call-Kind"));
			assertEquals("Office", Station.header(inv, "X-Location"));
			master.reply(inv, 180, "Ringing");
			// Lets the app handle the 180 before the call screen's labels are read.
			Host.run(200);
			Activity screen = Host.top();
			assertEquals("Calling", text(screen, R.id.tvIncomingCallLbl));
			assertEquals("0002 Master Station", text(screen, R.id.lblStationName));
			// The ringback's player replaces the idle one.
			assertEquals(idle, players.getAsInt());
			// The app must ACK the 200 before the call can reach the state checked next.
			master.reply(inv, 200, "OK", "X-Device-Kind: 0");
			assertNotNull(master.await("ACK", 3000));
			assertTrue(inState(3));
			assertEquals("Communicating", text(screen, R.id.tvIncomingCallLbl));
			// Privacy is enabled in a station call; the monitoring test below expects it disabled.
			assertTrue(screen.findViewById(R.id.btnPrivacy).isEnabled());
		}
	}

	@Test
	public void refusedCallShowsFailedPanel() throws Exception {
		MainActivity main = startWith(this, new Shortcut(1, 0, 0));
		try (Station master = new Station("0002", "Master Station", "127.0.0.2")) {
			tap(main, 0);
			master.reply(master.await("INVITE", 5000), 486, "Busy Here");
			Activity screen = Host.top();
			// Polled because the failed panel appears only once the app has handled the 486; no
			// call remains afterwards.
			assertTrue(Host.runUntil(() -> screen.findViewById(R.id.callFailedGroup).getVisibility() == View.VISIBLE, 3000));
			assertNull(Host.service().getCurrentCall());
			assertEquals(View.GONE, screen.findViewById(R.id.callGroup).getVisibility());
			// Call again repeats the call.
			screen.findViewById(R.id.btnReCall).performClick();
			// The recall reaches the same station with a fresh INVITE.
			assertNotNull(master.await("INVITE", 3000));
		}
	}

	@Test
	public void monitorDoorThenTalk() throws Exception {
		MainActivity main = startWith(this, new Shortcut(0, 1, 0));
		try (Station door = new Station("0004", "Video Door", "127.0.0.4")) {
			tap(main, 0);
			String inv = door.await("INVITE", 5000);
			// A monitoring INVITE carries X-Monitor 1; the answer button's re-INVITE below carries
			// 0.
			assertEquals("1", Station.header(inv, "X-Monitor"));
			door.reply(inv, 200, "OK", "X-Device-Kind: 2");
			assertTrue(inState(3));
			Activity screen = Host.top();
			assertEquals("Monitoring", text(screen, R.id.tvIncomingCallLbl));
			assertEquals(View.VISIBLE, screen.findViewById(R.id.vVideoContent).getVisibility());
			assertFalse(screen.findViewById(R.id.btnPrivacy).isEnabled());

			// B13: the answer button turns monitoring into a call.
			screen.findViewById(R.id.btnAnswerCall).performClick();
			String reinv = door.await("INVITE", 3000);
			assertEquals("0", Station.header(reinv, "X-Monitor"));
			// An equal Call-ID shows the answer button upgrades the existing dialog instead of
			// placing a second call.
			assertEquals(Station.header(inv, "Call-ID"), Station.header(reinv, "Call-ID"));
			assertEquals(Call.CallType.Outgoing, Host.service().getCurrentCall().getCallType());
			door.reply(reinv, 200, "OK", "X-Device-Kind: 2");
			assertTrue(inState(3));
			assertEquals("Communicating", text(screen, R.id.tvIncomingCallLbl));

			// A call that comes while the door is monitored ends the monitoring and shows its own call screen.
			screen.findViewById(R.id.btnEndCall).performClick();
			// Ending the call returns to the main screen, so the same shortcut can start a new
			// monitoring.
			assertTrue(mainScreenBack());
			tap(main, 0);
			door.reply(door.await("INVITE", 5000), 200, "OK", "X-Device-Kind: 2");
			assertTrue(inState(3));
			Activity monitoring = Host.top();
			try (Station master = new Station("0002", "Master Station", "127.0.0.2")) {
				// While the door is monitored, the master calls in; the app must BYE the door and
				// ring back the master.
				master.invite("X-Device-Kind: 0", "X-Call-Kind: 0");
				assertNotNull(door.await("BYE", 5000));
				assertNotNull(master.await("SIP/2.0 180", 5000));
				// A new CallActivity instance, not the monitoring one, must come to the top.
				assertTrue(Host.runUntil(() -> Host.top() instanceof CallActivity && Host.top() != monitoring, 5000));
				assertEquals("0002 Master Station", text(Host.top(), R.id.lblStationName));
			}
		}
	}

	@Test
	public void groupCallGoesToFirstAnswer() throws Exception {
		MainActivity main = startWith(this, new Shortcut(2, 0, 0));
		try (Station master = new Station("0002", "Master Station", "127.0.0.2");
				Station door = new Station("0003", "Audio Door", "127.0.0.3")) {
			tap(main, 0);
			// Both group members get an INVITE; whichever answers first takes the call.
			String a = master.await("INVITE", 5000), b = door.await("INVITE", 5000);
			assertNotNull(a);
			assertEquals("Group call", text(Host.top(), R.id.tvIncomingCallLbl));
			door.reply(b, 200, "OK", "X-Device-Kind: 1");
			// The door's 200 makes the app cancel the invite still pending at the master.
			assertNotNull(master.await("CANCEL", 3000));
			assertTrue(inState(3));
			Call call = Host.service().getCurrentCall();
			assertEquals("0003", call.getStation().getStationNumber());
			assertEquals(Call.CallType.Outgoing, call.getCallType());
			assertEquals("0003 Audio Door", text(Host.top(), R.id.lblStationName));
		}
	}

	@Test
	public void groupCallEndsWhenAllRefuse() throws Exception {
		MainActivity main = startWith(this, new Shortcut(2, 0, 0));
		try (Station master = new Station("0002", "Master Station", "127.0.0.2");
				Station door = new Station("0003", "Audio Door", "127.0.0.3")) {
			tap(main, 0);
			String a = master.await("INVITE", 5000), b = door.await("INVITE", 5000);
			master.reply(a, 486, "Busy Here");
			// One refusal must leave the group call running while another member may still answer.
			Host.run(200);
			assertNotNull(Host.service().getCurrentCall());
			door.reply(b, 486, "Busy Here");
			Activity screen = Host.top();
			assertTrue(Host.runUntil(() -> screen.findViewById(R.id.callFailedGroup).getVisibility() == View.VISIBLE, 3000));
			assertNull(Host.service().getCurrentCall());
		}
	}
}
