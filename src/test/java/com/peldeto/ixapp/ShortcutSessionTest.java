/*
 * Drives shortcut and recent-call sessions against fake stations and checks the priority the app
 * sends, then round-trips shortcuts through a Parcel. Each session test starts the app with given
 * shortcuts through startWith, opens a Station on its own loopback address, taps a row, answers
 * the priority dialog with pickPriority, and then waits for the INVITE that the station receives
 * so it can read its headers. Host.run and Host.runUntil let the app work between UI steps, so the
 * app's reaction is in place before the next assertion.
 */
package com.peldeto.ixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.peldeto.ixapp.activities.screencalls.CallActivity;
import com.peldeto.ixapp.activities.screenmain.MainActivity;
import com.peldeto.ixapp.activities.screenmain.RecentCallsActivity;
import com.peldeto.ixapp.host.Host;
import com.peldeto.ixapp.settings.Settings;
import com.peldeto.ixapp.settings.Shortcut;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

public class ShortcutSessionTest extends AppTest {

	/** Picks row pos of the priority dialog on screen; returns the dialog's title. */
	static String pickPriority(int pos) {
		// Takes the most recent dialog, so call it right after the action that opened the priority
		// dialog.
		Dialog d = ShadowDialog.getLatestDialog();
		ListView list = d.findViewById(R.id.lvList);
		// The row count is appended to the title, so a value such as "Set call priority 3" checks
		// the dialog's name and also that it offers three rows.
		String title = ((TextView) d.findViewById(R.id.tvTitle)).getText() + " " + list.getCount();
		// The row view comes from the adapter rather than from the list's children, so the click
		// works even if the list was never laid out. Position and id are both pos.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		// Lets the app act on the choice before the caller starts waiting for network traffic.
		Host.run(100);
		return title;
	}

	@Test
	public void askingShortcutsGoThroughPriorityDialog() throws Exception {
		// The third shortcut names a station the address book lacks: setShortcuts drops it.
		MainActivity main = startWith(this, new Shortcut(1, 0, -1), new Shortcut(3, 1, 3), new Shortcut(1, 7, 0));
		// Only two rows are on the main screen, so the third shortcut never got that far.
		assertEquals(2, ((ViewGroup) main.findViewById(R.id.activity_main_shortcut_container)).getChildCount());
		try (Station master = new Station("0002", "Master Station", "127.0.0.2");
				Station door = new Station("0003", "Audio Door", "127.0.0.3")) {
			tap(main, 0);
			assertEquals("Set call priority 3", pickPriority(2));
			String inv = master.await("INVITE", 5000);
			// For a call, the row picked in the dialog shows up unchanged as X-Call-Kind: row 2
			// here, and row 1 in the recent-call test below.
			assertEquals("2", Station.header(inv, "X-Call-Kind"));
			assertTrue(Host.top() instanceof CallActivity);
			// Leaving a call that is still ringing makes the app send CANCEL. After that the main
			// screen has to come back within 8 s.
			Host.back();
			assertNotNull(master.await("CANCEL", 3000));
			assertTrue(Host.runUntil(() -> Host.top() instanceof MainActivity, 8000));
			// The saved shortcut still asks.
			assertEquals(-1, Settings.getSettings().getShortcuts().get(0).getPriority());

			// A paging shortcut offers the paging priorities: the second row means urgent (2).
			tap(main, 1);
			assertEquals("Set page priority 3", pickPriority(1));
			String page = door.await("INVITE", 5000);
			assertEquals("unicast", Station.header(page, "X-Paging"));
			assertEquals("2", Station.header(page, "X-Call-Kind"));
		}
	}

	@Test
	public void recentCallIsCalledBackWithChosenPriority() throws Exception {
		// A fixed priority (0, not -1), so the tap sends the INVITE with no dialog.
		MainActivity main = startWith(this, new Shortcut(1, 0, 0));
		try (Station master = new Station("0002", "Master Station", "127.0.0.2")) {
			tap(main, 0);
			// A 486 answer makes the call fail. The test waits for the failure panel and ends it,
			// which leaves the call in the recent list.
			master.reply(master.await("INVITE", 5000), 486, "Busy Here");
			assertTrue(Host.runUntil(() -> Host.top().findViewById(R.id.callFailedGroup).getVisibility() == View.VISIBLE, 3000));
			Host.top().findViewById(R.id.btnReEndCall).performClick();
			Host.run(100);

			main.findViewById(R.id.btnRecentButton).performClick();
			Host.run(200);
			Activity recent = Host.top();
			assertTrue(recent instanceof RecentCallsActivity);
			ListView list = recent.findViewById(R.id.lvCallsList);
			View row = list.getChildAt(0);
			assertEquals("0002", ((TextView) row.findViewById(R.id.lblStationNumber)).getText().toString());
			// The row is reached through a real down/up touch pair rather than through
			// performItemClick.
			touch(list, row);
			// Calling back from the recent list asks for a priority, even though the shortcut that
			// made the call had a fixed one.
			assertEquals("Set call priority 3", pickPriority(1));
			String inv = master.await("INVITE", 5000);
			assertEquals("1", Station.header(inv, "X-Call-Kind"));
			assertTrue(Host.top() instanceof CallActivity);
		}
	}

	/**
	 * Both events share the down time t, and the up event comes 50 ms later at the same point. y
	 * is measured in the list's coordinates through row.getTop().
	 */
	private static void touch(View list, View row) {
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		Host.run(100);
	}

	@Test
	public void shortcutsReadBackWhatTheyWriteToAParcel() {
		// Sets up the settings before any Shortcut is built or resolved.
		Settings.getSettings();
		Shortcut call = new Shortcut(1, 1, 2), monitor = new Shortcut(0, 1, 0);
		call.getAddressBookType();
		monitor.getAddressBookType();
		Parcel p = Parcel.obtain();
		p.writeTypedList(Arrays.asList(call, monitor));
		// Rewinds the parcel. Without this, the read would start at the end of what was written.
		p.setDataPosition(0);
		List<Shortcut> back = p.createTypedArrayList(Shortcut.CREATOR);
		assertEquals(2, back.size());
		// The same index 1 resolves to 0003 for a call shortcut and to 0004 for a monitor
		// shortcut, so the session type picks the station list.
		assertEquals("0003", back.get(0).getAddressBookType().getStationNumber());
		assertEquals(2, back.get(0).getPriority());
		assertEquals(0, back.get(1).getSessionType());
		assertEquals("0004", back.get(1).getAddressBookType().getStationNumber());
		// A group shortcut naming a group past the list (one since deleted) has no group.
		assertNull(new Shortcut(2, 5, 0).getGroup());
	}
}
