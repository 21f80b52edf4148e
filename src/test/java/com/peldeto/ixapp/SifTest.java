/*
 * Tests the SIF output from start to finish. Settings are written before the app starts, a Sink
 * plays the SIF destination, and each test waits for the lines the app sends to it. sif() saves
 * the switch and the interval in preferences and the destinations in sif.ini. later() moves time
 * forward so periodic sends fire, while set() and button() work the picker and IP dialogs on the
 * settings screens. Sent lines are pipe-separated, and they are matched with patterns because the
 * last field changes from run to run.
 */
package com.peldeto.ixapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.*;
import android.widget.*;

import com.peldeto.ixapp.activities.screenmain.MainActivity;
import com.peldeto.ixapp.activities.screensettings.SifSupportActivity;
import com.peldeto.ixapp.controls.EditBox;
import com.peldeto.ixapp.host.Host;
import com.peldeto.ixapp.settings.Settings;
import com.peldeto.ixapp.settings.Shortcut;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SifTest extends AppTest {

	/** A SIF destination: a TCP server on 127.0.0.6:9001 taking the lines sent to it. */
	static class Sink implements AutoCloseable {
		/**
		 * Binds a fixed port on a loopback address with a backlog of 10. Because the port is
		 * fixed, a second Sink open at the same time would fail in its constructor.
		 */
		final ServerSocket server = new ServerSocket(9001, 10, InetAddress.getByName("127.0.0.6"));
		/**
		 * Filled by the accept thread and drained by next() on the test thread, so a blocking
		 * queue hands the lines across.
		 */
		final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();

		Sink() throws Exception {
			// Serves one connection at a time and reads its lines until the sender closes it.
			// Closing the server makes accept throw, the exception is ignored, and isClosed() then
			// ends the loop.
			new Thread(() -> {
				while (!server.isClosed()) {
					try (Socket s = server.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
						for (String l; (l = in.readLine()) != null;)
							lines.add(l);
					} catch (Exception e) {
					}
				}
			}).start();
		}

		/** Runs the app until the next line arrives; returns it ("" after ms). */
		String next(long ms) throws Exception {
			long end = System.currentTimeMillis() + ms;
			String l;
			// Polls for 20 ms and then runs the app for 20 ms, in turns, since the app only sends
			// while it runs. The loop stops at the first line or once ms have passed.
			while ((l = lines.poll(20, TimeUnit.MILLISECONDS)) == null && System.currentTimeMillis() < end)
				Host.run(20);
			// Returns "" instead of null, so assertEquals("", ...) can state that nothing arrived.
			return l == null ? "" : l;
		}

		@Override
		public void close() throws Exception {
			server.close();
		}
	}

	static File ini() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "ixapp_settings/sif.ini");
	}

	/** SIF as saved before the start: on or off, the interval in ms, sif.ini lines. */
	static void sif(boolean on, int interval, String... ini) throws Exception {
		// commit() writes synchronously, so the values are stored before the app reads them at
		// start.
		LogsTest.prefs().edit().putBoolean("key_sif_support", on).putInt("key_sif_periodic_transmission", interval).commit();
		ini().getParentFile().mkdirs();
		// Joins the lines with newlines and adds a final one. The directory is made first because
		// the settings folder may not exist yet.
		Files.write(ini().toPath(), (String.join("\n", ini) + "\n").getBytes("UTF-8"));
	}

	/** Opens the picker or IP row v and sets it: a picker index, or the text typed for an IP. */
	static void set(View v, Object value) {
		v.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// An Integer goes to the number picker. Any other value is typed into the dialog's view,
		// which must be an EditText for the cast to hold.
		if (value instanceof Integer)
			((NumberPicker) d.findViewById(R.id.npPicker)).setValue((Integer) value);
		else
			((EditText) shadowOf(d).getView()).setText((String) value);
		button(-1);
	}

	/** Taps a button of the dialog on top (-1 positive, -2 negative). */
	static void button(int which) {
		// -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		Host.run(100);
	}

	@Test
	public void switchAndIntervalApplyWhenLeavingTheScreen() throws Exception {
		sif(false, 0, "0100,127.0.0.6,9001,0");
		startApp();
		try (Sink sink = new Sink()) {
			LogsTest.open(SifSupportActivity.class).findViewById(R.id.sif_support_switch).performClick();
			// Turning the switch on takes effect in the settings at once. The interval's timer
			// only starts once the screen is left, as the next steps show.
			assertTrue(Settings.getSettings().isSifEnabled());
			// On, but no interval: nothing is sent periodically.
			Host.back();
			// With no interval set, not a single line arrives in over an hour.
			later(Duration.ofMinutes(61));
			assertEquals("", sink.next(300));

			set(LogsTest.open(SifSupportActivity.class).findViewById(R.id.sif_support_custom_textview), 1);
			// Picker index 1 stands for 5 × 60000 ms.
			assertEquals(5 * 60000, Settings.getSettings().getSifPeriodicTransmission());
			// Six minutes pass while the screen is still open and nothing is sent. The five-minute
			// timer only starts after Back.
			later(Duration.ofMinutes(6));
			assertEquals("", sink.next(300));
			Host.back();
			later(Duration.ofMinutes(5));
			assertTrue(sink.next(3000).startsWith("0101|0100|0001|"));
		}
	}

	@Test
	public void destinationsAreAddedEditedAndDeletedThenSaved() throws Exception {
		startApp();
		LogsTest.open(SifSupportActivity.class).findViewById(R.id.sif_support_textview).performClick();
		Host.run(100);
		android.app.Activity list = Host.top();
		// Adds three destinations. The second repeats the first one's address and port, so it
		// should be refused. The port picker's value is the port number itself.
		for (int port : new int[] { 9001, 9001, 9002 }) {
			list.onOptionsItemSelected(new RoboMenuItem(R.id.action_sif_destination_add));
			Host.run(100);
			android.app.Activity edit = Host.top();
			set(edit.findViewById(R.id.sif_edit_destination_ip_view), "127.0.0.6");
			set(edit.findViewById(R.id.sif_edit_destination_port_view), port);
			set(edit.findViewById(R.id.sif_edit_destination_program_type), 11);
			edit.findViewById(R.id.sif_edit_destination_ssl_view).performClick();
			Host.back();
			// Only the duplicate keeps the editor on top after Back, because its warning dialog
			// stays open.
			if (Host.top() == edit) {
				// The second 127.0.0.6:9001 is refused: Cancel stays, Discard drops it.
				assertEquals("Destination exists", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
				// Cancel keeps the editor open. A second Back brings the warning back, and its
				// positive button throws the entry away.
				button(-2);
				assertEquals(edit, Host.top());
				Host.back();
				button(-1);
			}
			assertEquals(list, Host.top());
		}
		ListView rows = list.findViewById(R.id.activity_sif_destanation_listView);
		assertEquals("[127.0.0.6:9001][127.0.0.6:9002]", NetworkTest.rows(rows, R.id.row_sif_destination_address));
		// The first goes to 9003, the second is deleted.
		shadowOf(rows).performItemClick(0);
		Host.run(100);
		set(Host.top().findViewById(R.id.sif_edit_destination_port_view), 9003);
		Host.back();
		shadowOf(rows).performItemClick(1);
		Host.run(100);
		Host.top().findViewById(R.id.sif_edit_destination_delete_entry).performClick();
		Host.run(100);
		assertEquals("[127.0.0.6:9003]", NetworkTest.rows(rows, R.id.row_sif_destination_address));
		Host.back();
		// Leaving the destination list writes nothing yet. sif.ini is written only when the SIF
		// screen itself is left, with the edited port and the SSL switch.
		assertFalse(ini().exists());
		Host.back();
		assertEquals("1111,127.0.0.6,9003,1\n", new String(Files.readAllBytes(ini().toPath()), "UTF-8"));

		// The address box: a filter set twice, then removed, filters nothing; an edit clears an error marked by its icon.
		EditBox box = new EditBox(Host.top());
		box.setFilter("[0-9]*");
		box.setFilter("[0-9.]*");
		box.removeFilter();
		box.setText("a");
		assertEquals("a", box.getText().toString());
		// An empty message together with an icon. Typing afterwards has to remove the icon, which
		// is checked at the right-hand drawable slot.
		box.setError("", new android.graphics.drawable.ColorDrawable());
		box.setText("b");
		assertNull(box.getCompoundDrawables()[2]);
	}

	@Test
	public void callsPagingAndDoorReleasesAreReported() throws Exception {
		sif(true, 0, "0100,127.0.0.6,9001,0");
		// Shortcuts are saved before the start: a call to one station, and a paging shortcut.
		Settings.getSettings().setShortcuts(Arrays.asList(new Shortcut(1, 1, 0), new Shortcut(3, 1, 2)));
		try (Sink sink = new Sink(); Station door = new Station("0003", "Audio Door", "127.0.0.3");
				Station video = new Station("0004", "Video Door", "127.0.0.4")) {
			MainActivity main = startApp();
			// The start-up line comes before any session line.
			assertTrue(sink.next(3000).startsWith("1111|"));
			ViewGroup shortcuts = main.findViewById(R.id.activity_main_shortcut_container);
			shortcuts.getChildAt(0).performClick();
			String inv = door.await("INVITE", 5000);
			// The call's line is sent when the INVITE goes out, before any answer.
			assertTrue(sink.next(3000).matches("0000\\|0100\\|1\\|0001\\|0003\\|1\\|\\d+"));
			door.reply(inv, 200, "OK", "X-Device-Kind: 1");
			assertTrue(sink.next(3000).matches("1000\\|0100\\|1\\|0001\\|0003\\|\\d+"));
			// A single ACTION_DOWN on the door button is enough for its line to be sent.
			Host.top().findViewById(R.id.btnDoor).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
			assertTrue(sink.next(3000).matches("0100\\|0100\\|0001\\|0003\\|\\d+"));
			Host.top().findViewById(R.id.btnEndCall).performClick();
			assertTrue(sink.next(3000).matches("1100\\|0100\\|0001\\|0003\\|\\d+"));

			assertTrue(Host.runUntil(() -> Host.top() == main, 5000));
			// The paging shortcut invites both door stations, and each has to answer before the
			// paging line arrives five seconds later.
			shortcuts.getChildAt(1).performClick();
			door.reply(door.await("INVITE", 5000), 200, "OK");
			video.reply(video.await("INVITE", 5000), 200, "OK");
			Host.run(200);
			later(Duration.ofSeconds(5));
			assertTrue(sink.next(3000).matches("0110\\|0100\\|0001\\|\\d+\\|3"));
			Host.top().findViewById(R.id.btnEndCall).performClick();
			assertTrue(sink.next(3000).matches("1110\\|0100\\|0001\\|\\d+"));
		}
	}

	@Test
	public void startUpNoticeThenPeriodicTransmission() throws Exception {
		sif(true, 2 * 60000, "0100,127.0.0.6,9001,0");
		try (Sink sink = new Sink()) {
			startApp();
			assertTrue(sink.next(3000).matches("1111\\|0100\\|0001\\|\\d+"));
			later(Duration.ofMinutes(2));
			String first = sink.next(3000);
			assertTrue(first, first.matches("0101\\|0100\\|0001\\|\\d+"));
			later(Duration.ofMinutes(2));
			// The first 15 characters are the three fixed fields with their separators
			// (4+1+4+1+4+1), and the rest is a number. Two minutes apart it grows by 120, so it
			// counts seconds.
			assertEquals(120, Long.parseLong(sink.next(3000).substring(15)) - Long.parseLong(first.substring(15)));
		}
	}

	@Test
	public void eachDeliveryResultIsWrittenToTheIxLog() throws Exception {
		LogsTest.logging(0);
		// Nothing listens at the second destination.
		sif(true, 0, "0100,127.0.0.6,9001,0", "0100,127.0.0.8,9001,0");
		try (Sink sink = new Sink()) {
			startApp();
			// The first destination still gets its line while the second connection fails.
			assertNotEquals("", sink.next(3000));
			// Each destination gets its own log entry: one success and one failure.
			LogsTest.assertIxLog("SIF output, Initialization notice, Transmission succeeded");
			LogsTest.assertIxLog("SIF output, Initialization notice, Connection failed");
		}
	}
}
