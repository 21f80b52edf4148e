/*
 * Tests of the network the SIP stack runs on: moving to a new address, losing the network, the
 * Wi-Fi/VPN preference, the network info screen and the VPN monitor. rings is the probe the tests
 * use: it points a station at one app address, sends an INVITE and reports whether 180 Ringing
 * came back, cancelling that call so the next probe starts without one in progress. rows and
 * choose read and drive the app's list dialogs and parameter lists.
 */
package com.peldeto.ixapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peldeto.ixapp.activities.screensettings.NetworkInfoActivity;
import com.peldeto.ixapp.activities.screensettings.NetworkPreferencesActivity;
import com.peldeto.ixapp.controls.CompoundComboBox;
import com.peldeto.ixapp.host.Host;
import com.peldeto.ixapp.network.NetworkHelper;
import com.peldeto.ixapp.network.NetworkManager;
import com.peldeto.ixapp.network.VpnNetworkMonitor;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class NetworkTest extends AppTest {

	/** Whether the app's SIP stack at app answers a call from station s with 180 Ringing. */
	static boolean rings(Station s, String app, long ms) throws Exception {
		// The station sends its INVITE to this address.
		s.app = app;
		s.invite("X-Device-Kind: 0", "X-Call-Kind: 0");
		String r = s.await("SIP/2.0 180", ms);
		// Cancelling leaves no ringing call behind for the next probe.
		if (r != null)
			s.request("CANCEL", r, 1);
		Host.run(200);
		return r != null;
	}

	/** The text of the rows of a list (combo-box choices, parameter rows). */
	static String rows(ListView list, int id) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row view is built from the adapter, the same way the list builds it.
			View row = list.getAdapter().getView(i, null, list);
			b.append('[').append(((TextView) row.findViewById(id)).getText());
			// Parameter rows also show a value, giving "[name=value]".
			if (id == R.id.row_parameter_value_txtParam)
				b.append('=').append(((TextView) row.findViewById(R.id.row_parameter_value_txtValue)).getText());
			b.append(']');
		}
		return b.toString();
	}

	/** Opens the combo box, checks its choices, picks choice i. */
	static void choose(CompoundComboBox box, String choices, int i) {
		box.performClick();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lvList);
		// The choices are checked before one is picked.
		assertEquals(choices, rows(list, R.id.tvText));
		shadowOf(list).performItemClick(i);
		Host.run(300);
	}

	@Test
	public void sipMovesToTheNewAddressAndALostNetworkIsLogged() throws Exception {
		LogsTest.logging(0);
		startApp();
		// Baseline for the app-server request count checked after the address change.
		int checks = appServer.getRequests();
		try (Station master = new Station("0002", "Master Station", "127.0.0.2")) {
			Host.network("127.0.0.5");
			Host.run(300);
			assertTrue(rings(master, "127.0.0.5", 5000));
			// The old address must no longer answer; a 1 s wait is enough when no answer is
			// expected.
			assertFalse(rings(master, "127.0.0.1", 1000));
			// The app-server check is made again at once on the new network.
			assertTrue(Host.runUntil(() -> appServer.getRequests() > checks, 5000));

			Host.networkLost();
			LogsTest.assertIxLog("Data communication error");
			// With the network lost, even the new address no longer answers.
			assertFalse(rings(master, "127.0.0.5", 1000));
		}
	}

	@Test
	public void preferenceChoosesTheNetworkSipRunsOn() throws Exception {
		startApp();
		CompoundComboBox box = LogsTest.open(NetworkPreferencesActivity.class).findViewById(R.id.ccbNetworkInterface);
		assertEquals(0, box.getCurrentItem());
		choose(box, "[Wi-Fi][VPN]", 1);
		// The choice index is not what is stored: item 1 (VPN) stores 3, item 0 (Wi-Fi) stores 1.
		assertEquals(3, LogsTest.prefs().getInt("key_network_preferences", -1));
		try (Station master = new Station("0002", "Master Station", "127.0.0.2")) {
			// The phone has Wi-Fi only: with VPN preferred the app is off the network.
			assertFalse(rings(master, "127.0.0.1", 1000));
			choose(box, "[Wi-Fi][VPN]", 0);
			assertEquals(1, LogsTest.prefs().getInt("key_network_preferences", -1));
			assertTrue(rings(master, "127.0.0.1", 5000));
		}
	}

	@Test
	public void withoutItsNetworkTheAppHasNoAddressAndNoMobileRoute() throws Exception {
		// No preference is set until the service registers for the network: the address is unknown.
		assertEquals(NetworkManager.UNKNOWN_ADDR, NetworkManager.getNetworkManager().getLocalIpAddress());
		// The phone has no high-priority mobile network to force.
		assertFalse(NetworkHelper.forceMobileConnectionForAddress(RuntimeEnvironment.getApplication(), "127.0.0.2"));
	}

	@Test
	public void vpnMonitorStartedAgainKeepsWatching() throws Exception {
		List<Boolean> seen = new ArrayList<>();
		// Every value the monitor reports is added to seen.
		VpnNetworkMonitor monitor = new VpnNetworkMonitor(seen::add);
		monitor.start();
		// Started twice in a row, the monitor must still report a VPN that connects afterwards.
		monitor.start();
		Host.run(1500);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Adds a connected VPN network to the shadow connectivity manager.
		shadowOf(cm).addNetwork(ShadowNetwork.newInstance(7), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(Host.runUntil(() -> seen.contains(true), 5000));
		monitor.stop();
	}

	@Test
	public void networkInfoShowsTheCurrentAddressesAndPorts() throws Exception {
		startApp();
		Host.network("127.0.0.5");
		Host.run(300);
		String rows = rows(LogsTest.open(NetworkInfoActivity.class).findViewById(R.id.lvList), R.id.row_parameter_value_txtParam);
		String ip = "\\d+\\.\\d+\\.\\d+\\.\\d+";
		// The mask and gateway are only checked to be dotted quads, while the address, SIP port
		// and multicast address are matched exactly.
		assertTrue(rows, rows.matches("\\[IP address=127\\.0\\.0\\.5\\]\\[Subnet mask=" + ip + "\\]\\[Default gateway=" + ip
				+ "\\]\\[SIP port=5060\\]\\[Multicast address=127\\.0\\.0\\.250\\]"));
	}
}
