package com.peldeto.ixapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.peldeto.ixapp.activities.screenmain.MainActivity;
import com.peldeto.ixapp.activities.screensettings.AppServerSettingsActivity;
import com.peldeto.ixapp.host.Host;
import com.peldeto.ixapp.settings.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.*;
import java.util.ArrayList;
import java.util.List;

public class AppServerTest extends AppTest {

	static final String CHECK = "ACTION_APP_EXACT_TIMER_CONNECTION";
	static final String BEEP = "ACTION_APP_EXACT_TIMER_BEEP";

	/** Milliseconds until the alarm set for action goes off. */
	static long alarmIn(String action) {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
				return a.triggerAtTime - System.currentTimeMillis();
		return -1;
	}

	/** The app-server beeps ("normal", "silent") the app plays from now on. */
	static List<String> beeps() {
		List<String> played = new ArrayList<>();
		Uri normal = Settings.getSettings().getAppServerBeepNormal();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source.equals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), normal)) ? "normal" : "silent");
			return new ShadowMediaPlayer.MediaInfo(300, 0);
		});
		return played;
	}

	static Notification warning() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(2);
	}

	static String actions(Notification n) {
		String r = n.extras.getString(Notification.EXTRA_TEXT);
		for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions)
			r += " [" + a.title + "]";
		return r;
	}

	/** The check's alarm goes off; waits until the app took the result of that many requests. */
	void check(int requests) throws Exception {
		int before = appServer.getRequests();
		assertTrue(Host.alarm(CHECK));
		assertTrue(Host.runUntil(() -> appServer.getRequests() == before + requests, 15000));
		Host.run(300);
		assertEquals(before + requests, appServer.getRequests());
	}

	MainActivity unlockedStart() throws Exception {
		MainActivity main = startApp();
		unlock();
		return main;
	}

	@Test
	public void checkRunsOnItsTimerWithFewerTriesInForeground() throws Exception {
		MainActivity main = startApp();
		List<String> beeps = beeps();
		check(1);
		assertTrue(Host.service().getAppServerConnectivity().isConnectionOk());
		// Re-armed at once for 8 s +- 0.5 s.
		long in = alarmIn(CHECK);
		assertTrue("" + in, in > 6500 && in <= 8500);
		appServer.setAnswering(false);
		check(2);
		assertFalse(Host.service().getAppServerConnectivity().isConnectionOk());
		// The app is still locked: no overlay, toast or beep about the server.
		assertEquals(View.GONE, main.findViewById(R.id.appServerLocker).getVisibility());
		assertTrue(Host.alarm(BEEP));
		assertTrue(beeps.isEmpty() && ShadowToast.shownToastCount() == 0);

		Host.home();
		in = alarmIn(CHECK);
		assertTrue("" + in, in > 165000 && in <= 170000);
		check(5);
		appServer.setAnswering(true);
		check(1);
		assertTrue(Host.service().getAppServerConnectivity().isConnectionOk());
	}

	@Test
	public void lostServerWarnsAndBeepsUntilItAnswersAgain() throws Exception {
		View overlay = unlockedStart().findViewById(R.id.appServerLocker);
		assertEquals(View.GONE, overlay.getVisibility());
		List<String> beeps = beeps();
		appServer.setAnswering(false);
		check(2);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals("App server disconnected", ShadowToast.getTextOfLatestToast());
		assertEquals("[normal]", beeps.toString());
		assertTrue(alarmIn(BEEP) > 179000);
		assertTrue(Host.alarm(BEEP));
		assertEquals("[normal, normal]", beeps.toString());

		appServer.setAnswering(true);
		check(1);
		assertEquals(View.GONE, overlay.getVisibility());
		assertEquals("App server connected", ShadowToast.getTextOfLatestToast());
		assertTrue(Host.alarm(BEEP));
		assertEquals(2, beeps.size());
		assertNull(warning());
	}

	@Test
	public void overlayMuteTurnsTheBeepSilent() throws Exception {
		View mute = unlockedStart().findViewById(R.id.appServerMuteBtn);
		appServer.setAnswering(false);
		check(2);
		List<String> beeps = beeps();
		assertTrue(mute.isEnabled());
		mute.performClick();
		Host.run(100);
		assertFalse(mute.isEnabled());
		assertTrue(Host.alarm(BEEP));
		assertEquals("[silent]", beeps.toString());
	}

	@Test
	public void backgroundNotificationWarnsAndItsMuteSilencesTheBeep() throws Exception {
		unlockedStart();
		assertNull(warning());
		Host.home();
		assertEquals("App server connected", actions(warning()));
		appServer.setAnswering(false);
		check(5);
		assertEquals("App server disconnected [Mute] [Shut down]", actions(warning()));
		List<String> beeps = beeps();
		warning().actions[0].actionIntent.send();
		Host.run(100);
		assertEquals("App server disconnected [Shut down]", actions(warning()));
		assertTrue(Host.alarm(BEEP));
		assertEquals("[silent]", beeps.toString());
		// Back in front, the overlay takes over from the notification.
		Host.launch();
		assertNull(warning());
	}

	@Test
	public void serverAddressAndPortAreSetInTheirScreen() throws Exception {
		startApp();
		AppServerSettingsActivity screen = LogsTest.open(AppServerSettingsActivity.class);
		View ip = screen.findViewById(R.id.app_server_settings_ip_view);
		TextView value = ip.findViewById(R.id.row_parameter_value_txtValue);
		// An address cut short is not taken; letters can't be typed at all.
		for (String typed : new String[] { "127.0.0", "127.0.0.x", "127.0.0.7" }) {
			SifTest.set(ip, typed);
			assertEquals(typed.endsWith("7") ? "127.0.0.7" : "127.0.0.1", value.getText().toString());
		}
		SifTest.set(screen.findViewById(R.id.app_server_settings_port_view), 5071);
		Host.back();
		assertEquals("127.0.0.7", LogsTest.prefs().getString("key_app_server_ip", null));
		assertEquals(5071, LogsTest.prefs().getInt("key_app_server_port", 0));
		// The next check goes to the new address.
		try (ServerSocket moved = new ServerSocket(5071, 5, InetAddress.getByName("127.0.0.7"))) {
			moved.setSoTimeout(10);
			assertTrue(Host.alarm(CHECK));
			assertTrue(Host.runUntil(() -> {
				try (Socket s = moved.accept()) {
					return true;
				} catch (SocketTimeoutException e) {
					return false;
				}
			}, 5000));
		}
	}
}
