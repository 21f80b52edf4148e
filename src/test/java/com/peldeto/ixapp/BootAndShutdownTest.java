/*
 * Tests that a boot brings up the app's service with no screen open and that the service still
 * takes a call, then tests both ways to shut down after the app server is lost. Both shutdown
 * tests first go through lostServer. It leaves the app unlocked, with the server silent and the
 * overlay showing. They then press the overlay's button or send the warning notification's action,
 * and check that the service, the screens and the registered receivers are all gone.
 */
package com.peldeto.ixapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.view.View;

import com.peldeto.ixapp.activities.screenmain.MainActivity;
import com.peldeto.ixapp.host.Host;
import com.peldeto.ixapp.service.IXAppRingtoneManager;
import com.peldeto.ixapp.service.IXAppService;
import com.peldeto.ixapp.settings.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BootAndShutdownTest extends AppTest {

	@Test
	public void serviceStartsAtBootAndTakesCalls() throws Exception {
		// A boot starts only the service: the screen stack is asserted empty once the service
		// exists.
		Host.boot();
		assertTrue(Host.runUntil(() -> Host.service() != null, 5000));
		assertTrue(Host.stack.isEmpty());
		assertTrue(Settings.getSettings().isPermissionCheck());
		// Waiting for at least one request at the app server puts the ring below after the service
		// has reached it.
		assertTrue(Host.runUntil(() -> appServer.getRequests() > 0, 5000));
		try (Station master = new Station("0002", "Master Station", "127.0.0.2")) {
			ring(master, "X-Device-Kind: 0", "X-Call-Kind: 0");
		}
	}

	/** The app is unlocked and has lost its app server; returns the main screen showing the overlay. */
	MainActivity lostServer() throws Exception {
		MainActivity main = startApp();
		unlock();
		// With the server no longer answering, firing the check alarm makes the next check fail;
		// the overlay can take several seconds to appear, hence the 8000 ms wait.
		appServer.setAnswering(false);
		assertTrue(Host.alarm(AppServerTest.CHECK));
		assertTrue(Host.runUntil(() -> main.findViewById(R.id.appServerLocker).getVisibility() == View.VISIBLE, 8000));
		return main;
	}

	@Test
	public void shutdownFromTheOverlayClosesTheAppAndStopsTheService() throws Exception {
		MainActivity main = lostServer();
		main.findViewById(R.id.appServerShutdownBtn).performClick();
		assertTrue(Host.runUntil(() -> Host.service() == null, 5000));
		assertTrue(Host.stack.isEmpty());
		assertTrue(main.isDestroyed());
		assertTrue(!IXAppService.isStarted());
		// No receiver of the ringtone manager's type may remain registered once the service has
		// stopped.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.noneMatch(r -> r.broadcastReceiver instanceof IXAppRingtoneManager));
	}

	@Test
	public void shutdownFromTheNotificationClosesTheAppAndStopsTheService() throws Exception {
		lostServer();
		// Going home hides the screens, so the warning notification is the way to reach the
		// shutdown action; its title is checked before sending so that a moved action fails on the
		// title instead.
		Host.home();
		Notification n = AppServerTest.warning();
		assertEquals("Shut down", n.actions[1].title.toString());
		n.actions[1].actionIntent.send();
		assertTrue(Host.runUntil(() -> Host.service() == null, 5000));
		assertTrue(Host.stack.isEmpty());
		// The warning notification goes away together with the service.
		assertNull(AppServerTest.warning());
	}
}
