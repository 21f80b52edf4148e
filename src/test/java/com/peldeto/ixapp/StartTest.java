/*
 * Checks app start-up: a first launch through the splash screen to a locked main screen with its
 * service running, a relaunch while the service is already up, and saved shortcuts drawn on the
 * main screen.
 */
package com.peldeto.ixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldeto.ixapp.activities.screenmain.MainActivity;
import com.peldeto.ixapp.host.Host;
import com.peldeto.ixapp.settings.Settings;
import com.peldeto.ixapp.settings.Shortcut;

import org.junit.Test;

import java.util.Arrays;

public class StartTest extends AppTest {

	@Test
	public void firstStartShowsSplashThenLockedMainScreen() throws Exception {
		Host.launch();
		// The splash screen is checked by its simple class name.
		assertEquals("SplashScreen", Host.top().getClass().getSimpleName());
		assertTrue(Host.runUntil(() -> Host.top() instanceof MainActivity, 10000));
		assertNotNull(Host.service());
		// Waits for the service's app-server check to report a working connection, which leaves
		// the app-server lock hidden.
		assertTrue(Host.runUntil(() -> Host.service().getAppServerConnectivity().isConnectionOk(), 5000));
		assertEquals(View.VISIBLE, Host.top().findViewById(R.id.locker).getVisibility());
		assertEquals(View.GONE, Host.top().findViewById(R.id.appServerLocker).getVisibility());
		// The service's parts are up: app-server check answered and counted.
		assertTrue(appServer.getRequests() > 0);
		// A4: the first start asks for the microphone and storage, once.
		assertEquals(1, Host.prompted.size());
		// The single permission prompt has to include the microphone.
		assertTrue(Arrays.asList(Host.prompted.iterator().next().requestedPermissions)
				.contains(Manifest.permission.RECORD_AUDIO));
	}

	@Test
	public void launchWithServiceRunningRoutesToMainScreen() throws Exception {
		startApp();
		// Back from the main screen empties the stack. The relaunch then reaches the main screen
		// with exactly one activity, so the splash is not left underneath it.
		Host.back();
		assertTrue(Host.stack.isEmpty());
		Host.launch();
		assertTrue(Host.runUntil(() -> Host.top() instanceof MainActivity, 3000));
		assertEquals(1, Host.stack.size());
	}

	@Test
	public void mainScreenShowsSavedShortcuts() throws Exception {
		// The shortcuts are saved before the start. The first row shows number and name in one
		// view and the location in another.
		Settings.getSettings().setShortcuts(Arrays.asList(new Shortcut(1, 0, 2), new Shortcut(4, -1, 0)));
		MainActivity main = startApp();
		ViewGroup rows = main.findViewById(R.id.activity_main_shortcut_container);
		assertEquals(2, rows.getChildCount());
		String first = ((TextView) rows.getChildAt(0).findViewById(R.id.row_shortcut_destination_name)).getText().toString();
		assertTrue(first, first.contains("0002") && first.contains("Master Station"));
		assertEquals("Reception", ((TextView) rows.getChildAt(0).findViewById(R.id.row_shortcut_destination_location)).getText().toString());
	}
}
