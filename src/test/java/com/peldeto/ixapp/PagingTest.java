/*
 * Exercises paging: pages the tablet sends from shortcuts to a group and to all stations, pages it
 * receives from a master station, and the turning of a page into a call from either side. Outgoing
 * tests check the X-Paging headers on each member's INVITE and move the clock with later to pass
 * the app's waits. receivePage plays a master station that invites the tablet, ACKs its 200 OK and
 * pushes audio datagrams; three tests share it, with PAGE as its headers. inState, imported from
 * OutgoingCallTest, polls the current call's state.
 */
package com.peldeto.ixapp;

import static com.peldeto.ixapp.OutgoingCallTest.inState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.peldeto.ixapp.activities.screencalls.CallActivity;
import com.peldeto.ixapp.activities.screenmain.MainActivity;
import com.peldeto.ixapp.host.Host;
import com.peldeto.ixapp.service.Call;
import com.peldeto.ixapp.settings.Settings;
import com.peldeto.ixapp.settings.Shortcut;

import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.IntSupplier;

/** Pages the tablet sends (B15) and receives (B16), and a reply to a page (B17). */
public class PagingTest extends AppTest {

	@Test
	public void pageGroupReachesUnicastAndMulticastMembers() throws Exception {
		MainActivity main = startWith(this, new Shortcut(3, 1, 0));
		try (Station door = new Station("0003", "Audio Door", "127.0.0.3");
				Station video = new Station("0004", "Video Door", "127.0.0.4")) {
			tap(main, 0);
			String a = door.await("INVITE", 5000), b = video.await("INVITE", 5000);
			// The audio door is paged by unicast, with the port, the tablet's number and the codec
			// in its own headers.
			assertEquals("unicast", Station.header(a, "X-Paging"));
			assertEquals("55552", Station.header(a, "X-Paging-Port"));
			assertEquals("0001", Station.header(a, "X-Paging-Station-Number"));
			assertEquals("uLaw", Station.header(a, "X-Paging-Codec"));
			// The video door is paged by multicast and gets the group address and port in one
			// header instead.
			assertEquals("multicast", Station.header(b, "X-Paging"));
			assertEquals("127.0.0.250:65000", Station.header(b, "X-Paging-Multicast"));
			Activity screen = Host.top();
			assertEquals("Paging group", text(screen, R.id.tvIncomingCallLbl));
			door.reply(a, 200, "OK");
			video.reply(b, 200, "OK");
			assertNotNull(video.await("ACK", 3000));
			// Both members answered, yet the call stays in state 2 until the clock is moved on
			// five seconds; only then does inState(3) hold.
			assertEquals(2, Host.service().getCurrentCall().getCallState().getState());
			later(Duration.ofSeconds(5));
			assertTrue(inState(3));
			// An outgoing page disables answering and the door button but keeps privacy enabled.
			assertFalse(screen.findViewById(R.id.btnAnswerCall).isEnabled());
			assertFalse(screen.findViewById(R.id.btnDoor).isEnabled());
			assertTrue(screen.findViewById(R.id.btnPrivacy).isEnabled());
		}
	}

	@Test
	public void pageAllDropsSilentDestination() throws Exception {
		MainActivity main = startWith(this, new Shortcut(4, -1, 0));
		try (Station master = new Station("0002", "Master Station", "127.0.0.2");
				Station door = new Station("0003", "Audio Door", "127.0.0.3");
				Station video = new Station("0004", "Video Door", "127.0.0.4")) {
			tap(main, 0);
			// Master and audio door answer; the video door gets its multicast INVITE but never
			// replies.
			master.reply(master.await("INVITE", 5000), 200, "OK");
			door.reply(door.await("INVITE", 5000), 200, "OK");
			assertEquals("multicast", Station.header(video.await("INVITE", 5000), "X-Paging"));
			assertEquals("Paging all", text(Host.top(), R.id.tvIncomingCallLbl));
			Host.run(200);
			// Six seconds after the start, the app gives up on the silent member and cancels it;
			// three more seconds bring the page to state 3 without it.
			later(Duration.ofSeconds(6));
			assertNotNull(video.await("CANCEL", 3000));
			later(Duration.ofSeconds(3));
			assertTrue(inState(3));
		}
	}

	@Test
	public void stationAnsweringPageTurnsItIntoCall() throws Exception {
		MainActivity main = startWith(this, new Shortcut(3, 1, 0));
		try (Station door = new Station("0003", "Audio Door", "127.0.0.3");
				Station video = new Station("0004", "Video Door", "127.0.0.4")) {
			tap(main, 0);
			String a = door.await("INVITE", 5000), b = video.await("INVITE", 5000);
			door.reply(a, 200, "OK");
			video.reply(b, 200, "OK");
			Host.run(200);
			// The door sends a second INVITE within its page's dialog, marked to-call with its
			// identity, asking to turn the page into a call.
			door.request("INVITE", a, 2, "X-Paging: to-call", "X-Paging-Station-Number: 0003",
					"X-Paging-Station-Name: Audio Door", "X-Paging-Station-Location: Entrance");
			assertNotNull(door.await("SIP/2.0 200", 3000));
			// The app accepts the door and ends the other member with a BYE, leaving one incoming
			// call with 0003.
			assertNotNull(video.await("BYE", 3000));
			assertTrue(inState(3));
			Call call = Host.service().getCurrentCall();
			assertEquals(Call.CallType.Incoming, call.getCallType());
			assertEquals("0003", call.getStation().getStationNumber());
			assertEquals("Communicating", text(Host.top(), R.id.tvIncomingCallLbl));
		}
	}

	/**
	 * Headers of a unicast page from the master station, shared by receivePage and the refusal
	 * test.
	 */
	static final String[] PAGE = { "X-Paging: unicast", "X-Paging-Station-Number: 0002", "X-Paging-Station-Name: Master Station",
			"X-Paging-Station-Location: Reception", "X-Paging-Station-Ip: 127.0.0.2", "X-Call-Kind: 0" };

	/** The master station pages the tablet and sends its audio; returns the app's 200 OK. */
	static String receivePage(Station master) throws Exception {
		// The master's INVITE, then the app's 200 OK, then the master's ACK; the audio comes only
		// after the page is set up.
		master.invite(PAGE);
		String ok = master.await("SIP/2.0 200", 3000);
		master.request("ACK", ok, 1);
		// Bound to the master's address on a free port, so the datagrams come from the master's
		// IP; try-with-resources closes the socket after the ten sends to port 20000 on the
		// tablet's address.
		try (DatagramSocket rtp = new DatagramSocket(new InetSocketAddress(master.ip, 0))) {
			for (int i = 0; i < 10; i++)
				rtp.send(new DatagramPacket(new byte[172], 172, new InetSocketAddress("127.0.0.1", 20000)));
		}
		return ok;
	}

	@Test
	public void incomingPageChimesThenPlays() throws Exception {
		// The page comes while the video door is monitored: the monitoring ends.
		MainActivity main = startWith(this, new Shortcut(0, 1, 0));
		try (Station master = new Station("0002", "Master Station", "127.0.0.2");
				Station door = new Station("0004", "Video Door", "127.0.0.4")) {
			tap(main, 0);
			door.reply(door.await("INVITE", 5000), 200, "OK", "X-Device-Kind: 2");
			assertTrue(inState(3));
			Activity monitoring = Host.top();
			IntSupplier players = unreleasedPlayers();
			// Read from the app's 200 OK to the page.
			assertEquals("0", Station.header(receivePage(master), "X-Paging-Status"));
			// Accepting the page ends the running door monitoring with a BYE.
			assertNotNull(door.await("BYE", 3000));
			assertTrue(Host.runUntil(() -> Host.top() instanceof CallActivity && Host.top() != monitoring, 3000));
			Activity screen = Host.top();
			assertEquals("Incoming paging", text(screen, R.id.tvIncomingCallLbl));
			assertEquals("0002 Master Station", text(screen, R.id.lblStationName));
			assertEquals(Call.CallType.IncomingPaging, Host.service().getCurrentCall().getCallType());
			// The paging chime plays once audio comes, then the page is established.
			assertTrue(inState(3));
			// Read only once the page has reached state 3, after the chime.
			assertEquals(0, players.getAsInt());
			// On an incoming page the answer button is enabled, so the user can reply to it, while
			// privacy is disabled.
			assertTrue(screen.findViewById(R.id.btnAnswerCall).isEnabled());
			assertFalse(screen.findViewById(R.id.btnPrivacy).isEnabled());
		}
	}

	@Test
	public void replyToPageTurnsItIntoCall() throws Exception {
		startApp();
		try (Station master = new Station("0002", "Master Station", "127.0.0.2")) {
			receivePage(master);
			assertTrue(inState(3));
			Activity screen = Host.top();
			screen.findViewById(R.id.btnAnswerCall).performClick();
			String reinv = master.await("INVITE", 3000);
			// The reply goes as a re-INVITE marked to-call, naming the tablet and a timer of 60.
			assertEquals("to-call", Station.header(reinv, "X-Paging"));
			assertEquals("0001", Station.header(reinv, "X-Paging-Station-Number"));
			assertEquals("60", Station.header(reinv, "X-Paging-Timer"));
			assertEquals("Calling", text(screen, R.id.tvIncomingCallLbl));
			master.reply(reinv, 200, "OK");
			assertTrue(inState(3));
			assertEquals(Call.CallType.Outgoing, Host.service().getCurrentCall().getCallType());
			assertEquals("Communicating", text(screen, R.id.tvIncomingCallLbl));
		}
	}

	@Test
	public void incomingPageRefusedWhenSwitchedOff() throws Exception {
		// Switched off before the app starts, so the app is already running with incoming paging
		// off when the page arrives.
		Settings.getSettings().setIncomingPagingEnabled(false);
		startApp();
		try (Station master = new Station("0002", "Master Station", "127.0.0.2")) {
			master.invite(PAGE);
			// The page is declined with 603, no call is created and the main screen stays on top.
			assertNotNull(master.await("SIP/2.0 603", 3000));
			Host.run(200);
			assertNull(Host.service().getCurrentCall());
			assertTrue(Host.top() instanceof MainActivity);
		}
	}
}
