package com.peldeto.ixapp;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.peldeto.ixapp.activities.screenmain.MainActivity;
import com.peldeto.ixapp.host.Host;
import com.peldeto.ixapp.stubs.AppServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Base of the job tests: the phone on 127.0.0.1, the app-server stand-in, and the app started from its icon. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected AppServerStandIn appServer;

	@Before
	public void setUpHost() throws Exception {
		appServer = new AppServerStandIn(5061);
		appServer.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("key_app_server_ip", "127.0.0.1").putInt("key_app_server_port", 5061).commit();
		Host.network("127.0.0.1");
	}

	@After
	public void tearDownHost() {
		Host.shutdown();
		appServer.stop();
	}

	/** Starts the app from its icon and waits for the main screen with the service running. */
	protected MainActivity startApp() throws Exception {
		Host.launch();
		assertTrue(Host.runUntil(() -> Host.top() instanceof MainActivity && Host.service() != null, 10000));
		Host.run(300);
		return (MainActivity) Host.top();
	}
}
