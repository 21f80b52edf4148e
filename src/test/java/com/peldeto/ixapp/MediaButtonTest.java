package com.peldeto.ixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.KeyEvent;

import com.peldeto.ixapp.host.Host;

import org.junit.Test;

/** N1: the headset button answers a ringing call and ends an established one. */
public class MediaButtonTest extends AppTest {

	/** The system hands a media-button key event to the app's manifest receivers. */
	static void press(int action, int keyCode) {
		Host.deliver(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
	}

	@Test
	public void headsetButtonAnswersThenHangsUp() throws Exception {
		startApp();
		try (Station master = new Station("0002", "Master Station", "127.0.0.2")) {
			ring(master, "X-Device-Kind: 0", "X-Call-Kind: 0");
			// Key releases and other keys are ignored.
			press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
			press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
			assertNull(master.await("SIP/2.0 200", 300));
			assertEquals(1, state());
			press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
			ack(master);
			press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
			assertNotNull(master.await("BYE", 5000));
			assertNull(Host.service().getCurrentCall());
		}
	}
}
