package com.peldeto.ixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.peldeto.ixapp.activities.screenmain.MainActivity;
import com.peldeto.ixapp.host.Host;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void firstStartShowsSplashThenLockedMainScreen() throws Exception {
		Host.launch();
		assertEquals("SplashScreen", Host.top().getClass().getSimpleName());
		assertTrue(Host.runUntil(() -> Host.top() instanceof MainActivity, 10000));
		assertNotNull(Host.service());
		assertTrue(Host.runUntil(() -> Host.service().getAppServerConnectivity().isConnectionOk(), 5000));
		assertEquals(View.VISIBLE, Host.top().findViewById(R.id.locker).getVisibility());
		assertEquals(View.GONE, Host.top().findViewById(R.id.appServerLocker).getVisibility());
		// The service's parts are up: app-server check answered and counted.
		assertTrue(appServer.getRequests() > 0);
	}
}
