package com.peldeto.ixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;

import com.peldeto.ixapp.activities.screenmain.MainActivity;
import com.peldeto.ixapp.host.Host;
import com.peldeto.ixapp.stubs.AppServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private AppServerStandIn appServer;

	@Before
	public void setUp() throws Exception {
		appServer = new AppServerStandIn(5061);
		appServer.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("key_app_server_ip", "127.0.0.1").putInt("key_app_server_port", 5061).commit();
		Host.network("127.0.0.1");
	}

	@After
	public void tearDown() {
		Host.shutdown();
		appServer.stop();
	}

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
