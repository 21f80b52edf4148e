/*
 * Tests of the Logs settings screen and the two log files it controls: the IX log (names starting
 * "ixapp_") and the debug log (names starting "app_"), both found in the settings path. Logging is
 * turned on through the same preferences the screen writes, then the app is driven (calls, door
 * release, network loss) until messages reach the files. Further tests check file names and time
 * stamps in an afternoon hour, clearing, and sending the logs as a zipped mail attachment through
 * a chooser.
 */
package com.peldeto.ixapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Switch;

import com.peldeto.ixapp.activities.screensettings.LogActivity;
import com.peldeto.ixapp.host.Host;
import com.peldeto.ixapp.settings.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipFile;

public class LogsTest extends AppTest {

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Logging as LogActivity stores it: on, at level 0 (standard) or 1 (detailed). */
	static void logging(int type) {
		// commit writes at once, so the app reads these values when it starts.
		prefs().edit().putBoolean("key_log_enabled", true).putInt("key_log_type", type).commit();
	}

	/** Opens a screen the way the settings lists start it. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Class<T> cls) {
		// Starts the screen from the activity on top, then runs 100 ms so that the new screen is
		// on top when it is returned.
		Host.top().startActivity(new Intent(Host.top(), cls));
		Host.run(100);
		return (T) Host.top();
	}

	/** The log files named prefix* ("ixapp_" IX log, "app_" debug log). */
	static List<File> logs(String prefix) {
		List<File> r = new ArrayList<>();
		for (File f : new File(Settings.getSettingsPath()).listFiles())
			if (f.getName().startsWith(prefix) && f.getName().endsWith(".log"))
				r.add(f);
		return r;
	}

	static String read(String prefix) throws Exception {
		StringBuilder b = new StringBuilder();
		for (File f : logs(prefix))
			b.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		return b.toString();
	}

	/** Runs the app until the IX log holds text. */
	static void assertIxLog(String text) throws Exception {
		// The failure message is the whole IX log, so a missing text can be seen.
		assertTrue(read("ixapp_"), Host.runUntil(() -> read("ixapp_").contains(text), 5000));
	}

	static Intent chooser() {
		// Host.external records intents sent out of the app; the first chooser is returned, or
		// null when there is none.
		for (Intent i : Host.external)
			if (Intent.ACTION_CHOOSER.equals(i.getAction()))
				return i;
		return null;
	}

	/** Both logs on and written to (a lost network); returns the Logs screen. */
	LogActivity withLogs() throws Exception {
		logging(1);
		startApp();
		// Losing the network makes the app write a line into the IX log, which shows that logging
		// works.
		Host.networkLost();
		assertIxLog("Data communication error");
		return open(LogActivity.class);
	}

	@Test
	public void switchAndLevelChooseWhatIsLogged() throws Exception {
		startApp();
		LogActivity screen = open(LogActivity.class);
		Switch on = screen.findViewById(R.id.swLogOnOff);
		assertFalse(on.isChecked());
		// The level box is disabled while logging is off.
		assertFalse(screen.findViewById(R.id.ccbLogLevel).isEnabled());
		assertTrue(logs("").isEmpty());

		on.performClick();
		assertTrue(prefs().getBoolean("key_log_enabled", false));
		assertTrue(screen.findViewById(R.id.ccbLogLevel).isEnabled());
		screen.findViewById(R.id.ccbLogLevel).performClick();
		// Item 1 of the level list is the detailed level, stored as 1.
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvList)).performItemClick(1);
		assertEquals(1, prefs().getInt("key_log_type", 0));
		// On and detailed: the debug log starts with the next message (the app-server check's).
		Host.alarm(AppServerTest.CHECK);
		assertTrue(Host.runUntil(() -> !logs("app_").isEmpty(), 5000));

		on.performClick();
		assertFalse(prefs().getBoolean("key_log_enabled", true));
		assertFalse(screen.findViewById(R.id.ccbLogLevel).isEnabled());
	}

	@Test
	public void ixLogRecordsCallsAndDoorReleasesButNoDebugLogAtStandard() throws Exception {
		logging(0);
		startApp();
		try (Station master = new Station("0002", "Master Station", "127.0.0.2")) {
			missedCall(master);
			assertIxLog("Incoming call end");
			try (DoorReleaseTest.DoorRelay relay = new DoorReleaseTest.DoorRelay("127.0.0.2")) {
				relay.send("UNLOCK:1234");
			}
			// An unlock request from a station is written to the IX log even while no call is in
			// progress.
			assertIxLog("Door release relay state (source)");
		}
		assertTrue(read("ixapp_").contains("Incoming call start"));
		// At level 0 no debug log file is made.
		assertTrue(logs("app_").isEmpty());
	}

	@Test
	public void debugLogWritesTheAppMessagesInTenMinuteFiles() throws Exception {
		logging(1);
		startApp();
		assertTrue(Host.runUntil(() -> read("app_").contains(" | AppServerConnectivity | "), 5000));
		String name = logs("app_").get(0).getName();
		// The last field ends in 0, so debug files are named after ten-minute boundaries.
		assertTrue(name, name.matches("app_\\d\\d_\\d\\d_\\d\\d_\\d\\d_\\d0\\.log"));
	}

	@Test
	public void afternoonTimesAndNamesKeepTheirHour() throws Exception {
		// The phone's clock shows 15:xx: its time zone is set so.
		TimeZone zone = TimeZone.getDefault();
		// Moves the default zone so that local time is 15:xx; e.g. at 10:00 UTC, (39 - 10) % 24 =
		// 5 gives GMT+5, which is 15:00.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + (39 - LocalTime.now(ZoneOffset.UTC).getHour()) % 24));
		try {
			withLogs();
			// 16 is allowed too, in case the hour turns while the test runs.
			String pm = "1[56]";
			String name = logs("app_").get(0).getName();
			assertTrue(name, name.matches("app_\\d\\d_\\d\\d_\\d\\d_" + pm + "_\\d0\\.log"));
			String app = read("app_").split("\n")[0], ix = read("ixapp_").split("\n")[0];
			assertTrue(app, app.matches("\\d\\d/\\d\\d/\\d{4} " + pm + ":\\d\\d:\\d\\d\\.\\d{3} \\| .*"));
			// The IX line holds six digits, then the hour, then seven more digits before the
			// comma.
			assertTrue(ix, ix.matches("\\d{6}" + pm + "\\d{7}, .*"));
		} finally {
			// Restores the zone so that later tests run with the real one.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void clearDeletesBothLogsAndThenThereIsNothingToSend() throws Exception {
		LogActivity screen = withLogs();
		// Switches logging off before clearing.
		screen.findViewById(R.id.swLogOnOff).performClick();
		screen.findViewById(R.id.tvClearLogBtn).performClick();
		// The button stays disabled while clearing runs.
		assertFalse(screen.findViewById(R.id.tvClearLogBtn).isEnabled());
		assertTrue(Host.runUntil(() -> screen.findViewById(R.id.tvClearLogBtn).isEnabled(), 5000));
		assertTrue(logs("").isEmpty());
		screen.findViewById(R.id.tvSendLogBtn).performClick();
		assertTrue(Host.runUntil(() -> screen.findViewById(R.id.tvSendLogBtn).isEnabled(), 5000));
		// With no logs left there is nothing to send, so no chooser is started.
		assertNull(chooser());
	}

	@Test
	public void sendPacksBothLogsIntoAMailAttachment() throws Exception {
		withLogs().findViewById(R.id.tvSendLogBtn).performClick();
		assertTrue(Host.runUntil(() -> chooser() != null, 5000));
		// The chooser wraps the mail intent, which is read from its EXTRA_INTENT.
		Intent mail = chooser().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@vendor.example", Uri.decode(mail.getData().toString()));
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("IXApp Log Report: "));
		File zip = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		String names;
		try (ZipFile z = new ZipFile(zip)) {
			// Names are joined with a leading space, so " ixapp_" and " app_" match only at the
			// start of a name.
			names = z.stream().map(e -> e.getName()).reduce("", (a, b) -> a + " " + b);
		}
		assertTrue(names, names.contains(" ixapp_") && names.contains(" app_"));
		// The archive is removed when the screen goes.
		Host.back();
		// Leaving the Logs screen deletes the zip that was made for the mail.
		assertFalse(zip.exists());
	}
}
