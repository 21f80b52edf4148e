package com.peldeto.ixapp;

import static org.junit.Assert.*;

import android.view.MotionEvent;

import com.peldeto.ixapp.activities.screencalls.CallActivity;
import com.peldeto.ixapp.host.Host;
import com.peldeto.ixapp.interaction.DoorState;

import org.junit.Test;

import java.io.*;
import java.net.*;
import java.security.cert.*;

import javax.net.ssl.*;

public class SslMessagesTest extends AppTest {

	/** The station at from sends one message line to the app's listener; returns the app's certificate. */
	static X509Certificate tlsSend(String from, String msg) throws Exception {
		try (SSLSocket s = (SSLSocket) tls().getSocketFactory().createSocket(InetAddress.getByName("127.0.0.1"), 8620,
				InetAddress.getByName(from), 0)) {
			s.startHandshake();
			s.getOutputStream().write((msg + "\n").getBytes("US-ASCII"));
			s.getOutputStream().flush();
			return (X509Certificate) s.getSession().getPeerCertificates()[0];
		}
	}

	/** A station's TLS listener on ip:8620. */
	static class TlsPeer implements AutoCloseable {
		final SSLServerSocket server;

		TlsPeer(String ip) throws Exception {
			server = (SSLServerSocket) tls().getServerSocketFactory().createServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(ip, 8620));
			server.setSoTimeout(20);
		}

		/** Runs the app until a message arrives; returns it, or null after ms. */
		String await(long ms) throws Exception {
			long end = System.currentTimeMillis() + ms;
			while (System.currentTimeMillis() < end) {
				try (Socket s = server.accept()) {
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					InputStream in = s.getInputStream();
					s.setSoTimeout(3000);
					for (int c; (c = in.read()) >= 0;)
						b.write(c);
					return b.toString("US-ASCII");
				} catch (SocketTimeoutException e) {
					Host.run(20);
				}
			}
			return null;
		}

		@Override
		public void close() throws Exception {
			server.close();
		}
	}

	@Test
	public void listenerTakesTlsMessagesWithTheAppsCertificate() throws Exception {
		startApp();
		try (TlsPeer door = new TlsPeer("127.0.0.4")) {
			X509Certificate served = tlsSend("127.0.0.4", "LOCK:5678");
			assertTrue(served.getSubjectX500Principal().getName().contains("CN=ixapp"));
			assertEquals("UNLOCKRESP:ERR", door.await(5000));
			// The same text in plain TCP is no TLS record: nothing is taken from it.
			try (Socket plain = new Socket(InetAddress.getByName("127.0.0.1"), 8620, InetAddress.getByName("127.0.0.4"), 0)) {
				plain.getOutputStream().write("UNLOCK:5678\n".getBytes("US-ASCII"));
			}
			assertNull(door.await(1500));
		}
	}

	@Test
	public void doorReleaseRequestFromAnotherStationIsRefused() throws Exception {
		android.app.Activity main = startApp();
		try (TlsPeer master = new TlsPeer("127.0.0.2")) {
			tlsSend("127.0.0.2", "UNLOCK:1234");
			assertEquals("UNLOCKRESP:ERR", master.await(5000));
			assertEquals(main, Host.top());
			// Anything else is no request: no answer.
			tlsSend("127.0.0.2", "HELLO");
			assertNull(master.await(1500));
		}
	}

	@Test
	public void errorReplyFromTheDoorStationRevertsTheDoorButton() throws Exception {
		startApp();
		try (Station door = new Station("0003", "Audio Door", "127.0.0.3"); TlsPeer relay = new TlsPeer("127.0.0.3")) {
			door.invite("X-Device-Kind: 1", "X-Call-Kind: 0");
			assertNotNull(door.await("SIP/2.0 180", 5000));
			assertTrue(Host.runUntil(() -> Host.top() instanceof CallActivity, 5000));
			CallActivity call = (CallActivity) Host.top();
			DoorState state = Host.service().getCurrentCall().getDoorState();
			call.findViewById(R.id.btnDoor).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			assertEquals("UNLOCK:1234", relay.await(5000));
			assertEquals(2, state.getState());
			tlsSend("127.0.0.3", "UNLOCKRESP:ERR");
			assertTrue(Host.runUntil(() -> state.getState() == 4, 5000));
			assertEquals(2, state.getReason());
			assertTrue(call.findViewById(R.id.btnDoor).isEnabled());
		}
	}
}
