/*
 * Tests of door release, where the app and a station swap one-line text messages over TLS on port
 * 8620. DoorRelay plays the station's side: a server socket on the station's loopback address puts
 * the first line of each connection into a queue, and send connects from that same address to the
 * app's port. The tests drive the call screen's door button and then check both the messages the
 * station receives and the call's DoorState. Each relay is opened in try-with-resources, because
 * closing it frees port 8620 for the next relay.
 */
package com.peldeto.ixapp;

import static com.peldeto.ixapp.CallControlsTest.touch;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;

import com.peldeto.ixapp.activities.screenmain.MainActivity;
import com.peldeto.ixapp.host.Host;
import com.peldeto.ixapp.interaction.DoorState;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class DoorReleaseTest extends AppTest {

	/** A station's door-release side: TLS on its own address, port 8620, with the app's key pair. */
	static class DoorRelay implements AutoCloseable {
		/**
		 * A thread-safe queue, because the reader thread adds lines while the test thread takes
		 * them.
		 */
		final BlockingQueue<String> received = new LinkedBlockingQueue<>();
		final String ip;
		final ServerSocket server;
		final Thread reader;

		DoorRelay(String ip) throws Exception {
			this.ip = ip;
			server = tls().getServerSocketFactory().createServerSocket();
			// Lets a new relay bind port 8620 again soon after an earlier one has closed.
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(ip, 8620));
			reader = new Thread(() -> {
				// The loop ends once close has run; the accept blocked at that moment then throws
				// an IOException, which the empty catch swallows.
				while (!server.isClosed()) {
					try (Socket s = server.accept()) {
						// Only the first line of each connection is kept.
						received.add(new BufferedReader(new InputStreamReader(s.getInputStream(), US_ASCII)).readLine());
					} catch (IOException e) {
					}
				}
			});
			reader.start();
		}

		String next() throws Exception {
			// Host.runUntil keeps the app running while it waits, so the app can send; the
			// assertion fails if nothing arrives within 5 s.
			assertTrue(Host.runUntil(() -> !received.isEmpty(), 5000));
			return received.poll();
		}

		/** The station sends a message to the app's own port 8620. */
		void send(String msg) throws Exception {
			try (Socket s = tls().getSocketFactory().createSocket()) {
				// Binding to the station's address makes the connection appear to come from that
				// station.
				s.bind(new InetSocketAddress(ip, 0));
				s.connect(new InetSocketAddress("127.0.0.1", 8620), 3000);
				s.getOutputStream().write((msg + "\n").getBytes(US_ASCII));
			}
		}

		@Override
		public void close() throws Exception {
			server.close();
			// The port is free only once the pending accept has returned.
			reader.join(2000);
		}
	}

	static DoorState door() {
		// Needs a current call in the service.
		return Host.service().getCurrentCall().getDoorState();
	}

	@Test
	public void holdingDoorButtonReleasesDoorUntilLetGo() throws Exception {
		startApp();
		try (Station door = new Station("0003", "Audio Door", "127.0.0.3"); DoorRelay relay = new DoorRelay("127.0.0.3")) {
			String ringing = ring(door, "X-Device-Kind: 1", "X-Call-Kind: 0");
			View button = screen().findViewById(R.id.btnDoor);
			// Pressing sends UNLOCK with the door station's configured key, and the button stays
			// disabled until the station answers.
			touch(button, MotionEvent.ACTION_DOWN);
			assertFalse(button.isEnabled());
			assertEquals("UNLOCK:1234", relay.next());
			// The station confirms the door open.
			door.request("INFO", ringing, 2, "X-Electric-Key: 1");
			assertTrue(Host.runUntil(button::isEnabled, 5000));
			assertEquals(1, door().getState());
			assertEquals(R.drawable.btn_door_releaseed_1x2, shadowOf(button.getBackground()).getCreatedFromResId());
			touch(button, MotionEvent.ACTION_UP);
			// Letting go sends LOCK with the same key.
			assertEquals("LOCK:1234", relay.next());
			door.request("INFO", ringing, 3, "X-Electric-Key: 0");
			// X-Electric-Key: 0 brings the door to state 4, and the normal image returns.
			assertTrue(Host.runUntil(() -> door().getState() == 4 && button.isEnabled(), 5000));
			assertEquals(R.drawable.btn_door_release_1x2, shadowOf(button.getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void doorReleaseRequestFromAnotherStationIsRefused() throws Exception {
		MainActivity main = startApp();
		try (DoorRelay master = new DoorRelay("127.0.0.2")) {
			// No call is in progress, so the app answers ERR and the main screen stays on top.
			master.send("UNLOCK:1234");
			assertEquals("UNLOCKRESP:ERR", master.next());
			assertEquals(main, Host.top());
			// Anything else is no request: no answer.
			master.send("HELLO");
			// Waits 1.5 s so that a reply would have time to arrive.
			Host.run(1500);
			assertTrue(master.received.isEmpty());
		}
	}

	@Test
	public void errorReplyOrUnreachableStationRevertsDoorButton() throws Exception {
		startApp();
		try (Station master = new Station("0002", "Master Station", "127.0.0.2")) {
			ring(master, "X-Device-Kind: 0", "X-Call-Kind: 0");
			View button = screen().findViewById(R.id.btnDoor);
			try (DoorRelay relay = new DoorRelay("127.0.0.2")) {
				touch(button, MotionEvent.ACTION_DOWN);
				// The master station has no release key in the configuration: it is sent "-1" and refuses.
				assertEquals("UNLOCK:-1", relay.next());
				// An ERR reply brings state 4 and reason 3, which is not the reason given for a
				// network failure.
				relay.send("UNLOCKRESP:ERR");
				assertTrue(Host.runUntil(button::isEnabled, 5000));
				assertEquals(4, door().getState());
				// An error on the station, told apart from a network error.
				assertEquals(3, door().getReason());
				// After the failed release, letting go sends nothing to the station.
				touch(button, MotionEvent.ACTION_UP);
				Host.run(300);
				assertTrue(relay.received.isEmpty());
			}
			// Nothing listens on the station's port 8620 any more: sending fails and the button reverts.
			touch(button, MotionEvent.ACTION_DOWN);
			assertFalse(button.isEnabled());
			assertTrue(Host.runUntil(button::isEnabled, 5000));
			assertEquals(4, door().getState());
			assertEquals(2, door().getReason());
		}
	}
}
