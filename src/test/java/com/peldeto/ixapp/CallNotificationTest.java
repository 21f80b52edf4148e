/*
 * Tests the notification that follows a call: its text and actions while ringing and once
 * connected, and its actions answering, muting and ending the call. shown() asserts that at most
 * one notification exists and returns it or null. summary() flattens the title, text and action
 * titles into one string, e.g. "Master Station, Incoming call: Answer End" while ringing. tap()
 * sends every action with a matching title and then gives the app 100 ms.
 */
package com.peldeto.ixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.peldeto.ixapp.amsip.AudioInput;
import com.peldeto.ixapp.host.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** L1, L2: the ongoing-call notification and its actions. */
public class CallNotificationTest extends AppTest {

	static Notification shown() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		// A second notification of any kind fails every test that uses these helpers.
		assertTrue(all.size() <= 1);
		return all.isEmpty() ? null : all.get(0);
	}

	/** "text: action action ..." of the call notification. */
	static String summary() {
		Notification n = shown();
		// Assumes a notification is shown; with none, shown() returns null and this line throws.
		StringBuilder b = new StringBuilder(n.extras.getString(Notification.EXTRA_TITLE)).append(", ")
				.append(n.extras.getString(Notification.EXTRA_TEXT)).append(":");
		for (Notification.Action a : n.actions)
			b.append(' ').append(a.title);
		return b.toString();
	}

	/** The user taps the notification's action with this title. */
	static void tap(String title) throws Exception {
		// If no action matches the title nothing is sent, and the test fails later on a state
		// assertion instead.
		for (Notification.Action a : shown().actions)
			if (a.title.toString().equals(title))
				a.actionIntent.send();
		Host.run(100);
	}

	@Test
	public void notificationFollowsTheCallUntilItEnds() throws Exception {
		startApp();
		try (Station master = new Station("0002", "Master Station", "127.0.0.2")) {
			String ringing = ring(master, "X-Device-Kind: 0", "X-Call-Kind: 0");
			Host.run(100);
			assertEquals("Master Station, Incoming call: Answer End", summary());
			// The ongoing flag keeps the user from swiping the notification away while the call
			// lasts.
			assertTrue((shown().flags & Notification.FLAG_ONGOING_EVENT) != 0);
			answer(master);
			assertEquals("Master Station, Call connected: Mute End", summary());
			master.request("BYE", ringing, 2);
			// The notification is checked only after the service has dropped the call.
			assertTrue(Host.runUntil(() -> Host.service().getCurrentCall() == null, 5000));
			assertNull(shown());
		}
	}

	@Test
	public void notificationActionsAnswerMuteAndEndTheCall() throws Exception {
		startApp();
		try (Station master = new Station("0002", "Master Station", "127.0.0.2")) {
			ring(master, "X-Device-Kind: 0", "X-Call-Kind: 0");
			Host.run(100);
			// The ringing notification's actions are copied now, because shown() returns the
			// updated connected notification after answering.
			List<Notification.Action> ringingActions = new ArrayList<>();
			for (Notification.Action a : shown().actions)
				ringingActions.add(a);
			tap("Answer");
			ack(master);
			// Mute works from the notification as from the screen: same muted flag and mute state
			// 1, and the action is retitled Unmute.
			tap("Mute");
			assertTrue(AudioInput.muted);
			assertEquals(1, Host.service().getCurrentCall().getMuteState().getState());
			assertEquals("Master Station, Call connected: Unmute End", summary());
			tap("Unmute");
			assertFalse(AudioInput.muted);
			tap("End");
			assertNotNull(master.await("BYE", 5000));
			assertNull(Host.service().getCurrentCall());
			assertNull(shown());
			// An action left over from the ringing notification finds no call and does nothing.
			ringingActions.get(0).actionIntent.send();
			Host.run(100);
			assertNull(Host.service().getCurrentCall());
			// No SIP message within 300 ms shows that the stale action sent nothing to the
			// station.
			assertNull(master.await("SIP/2.0", 300));
		}
	}
}
