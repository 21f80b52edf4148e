package com.peldeto.ixapp;

import static com.peldeto.ixapp.TransferTest.pickUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.peldeto.ixapp.activities.screenmain.MainActivity;
import com.peldeto.ixapp.host.Host;
import com.peldeto.ixapp.service.Call;
import com.peldeto.ixapp.settings.Shortcut;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

/** B18: the service's timers end calls that last too long, ring too long or carry no audio. */
public class CallTimersTest extends AppTest {

	/**
	 * Tones last a minute here: Robolectric's media player doubles its events on every loop of a
	 * looping tone, so a long jump of the clock over a short looping ringback would never end.
	 */
	@Before
	public void longTones() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	static void setPref(String key, int ms) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt(key, ms).commit();
	}

	/** The reason text of the failed-call panel, or null while it is hidden. */
	static String failure() {
		View panel = Host.top().findViewById(R.id.callFailedGroup);
		return panel.getVisibility() != View.VISIBLE ? null
				: ((TextView) panel.findViewById(R.id.lblCallFailedReason)).getText().toString();
	}

	@Test
	public void talkTimeoutEndsAnEstablishedCall() throws Exception {
		setPref("key_talk_timeout", 20000);
		MainActivity main = startWith(this, new Shortcut(1, 0, 0));
		try (Station master = new Station("0002", "Master Station", "127.0.0.2")) {
			tap(main, 0);
			pickUp(master);
			assertTrue(Host.runUntil(() -> state() == 3, 5000));
			Call call = Host.service().getCurrentCall();
			later(Duration.ofSeconds(19));
			assertEquals(3, state());
			later(Duration.ofSeconds(2));
			String bye = master.await("BYE", 5000);
			assertNotNull(bye);
			assertEquals("3", Station.header(bye, "X-Reason"));
			assertEquals(5, call.getCallState().getState());
			assertEquals(2, call.getCallState().getReason());
			assertEquals("Call failed: timeout", failure());
		}
	}

	@Test
	public void ringTimeoutTellsAnUnansweredCallFromASilentStation() throws Exception {
		setPref("key_outgoing_talk_timer", 10000);
		MainActivity main = startWith(this, new Shortcut(1, 0, 0), new Shortcut(1, 1, 0));
		try (Station master = new Station("0002", "Master Station", "127.0.0.2")) {
			// The station only says it is trying: after the ring time the call times out.
			tap(main, 0);
			String invite = master.await("INVITE", 5000);
			master.reply(invite, 100, "Trying");
			Host.run(100);
			later(Duration.ofSeconds(9));
			assertEquals(2, state());
			later(Duration.ofSeconds(2));
			assertNotNull(master.await("CANCEL", 5000));
			assertEquals("Call failed: timeout", failure());
			Host.top().findViewById(R.id.btnReEndCall).performClick();
			assertTrue(Host.runUntil(() -> Host.top() == main, 5000));
		}
		// A station that never replies (here: nobody on its address) is a communication error.
		tap(main, 1);
		assertEquals(2, state());
		later(Duration.ofSeconds(11));
		assertEquals("Call failed: communication error", failure());
	}

	@Test
	public void callWithoutIncomingAudioEndsAfterTheRtpIdleTime() throws Exception {
		startApp();
		try (Station master = new Station("0002", "Master Station", "127.0.0.2");
				DatagramSocket rtp = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0))) {
			ring(master, "X-Device-Kind: 0", "X-Call-Kind: 0");
			answer(master);
			Call call = Host.service().getCurrentCall();
			// No audio statistics yet: the call goes on.
			later(Duration.ofSeconds(31));
			assertEquals(3, state());
			// Audio arrives, then stops: the next check ends the call.
			for (int i = 0; i < 10; i++)
				rtp.send(new DatagramPacket(new byte[172], 172, InetAddress.getByName("127.0.0.1"), 20000));
			Host.run(200);
			later(Duration.ofSeconds(30));
			assertEquals(3, state());
			later(Duration.ofSeconds(30));
			String bye = master.await("BYE", 5000);
			assertNotNull(bye);
			assertEquals(3, call.getCallState().getReason());
			assertEquals("Call failed: communication error", failure());
		}
	}
}
