package com.peldeto.ixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldeto.ixapp.activities.screenmain.MainActivity;
import com.peldeto.ixapp.activities.screenmain.RecentCallsActivity;
import com.peldeto.ixapp.activities.screenmain.RecentCallsList;
import com.peldeto.ixapp.host.Host;
import com.peldeto.ixapp.settings.Shortcut;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecentCallsTest extends AppTest {

	/** The user taps shortcut i of the main screen and ends the call on the call screen. */
	static void callAndEnd(MainActivity main, int i) throws Exception {
		tap(main, i);
		Host.top().findViewById(R.id.btnEndCall).performClick();
		assertTrue(mainScreenBack());
	}

	static RecentCallsList openRecentCalls() {
		Host.top().findViewById(R.id.btnRecentButton).performClick();
		Host.run(50);
		assertTrue(Host.top() instanceof RecentCallsActivity);
		return (RecentCallsList) Host.top().findViewById(R.id.lvCallsList);
	}

	/** The texts of the views ids in a row, '|' between them. */
	static String text(View row, int... ids) {
		StringBuilder b = new StringBuilder();
		for (int id : ids)
			b.append(b.length() > 0 ? "|" : "").append(((TextView) row.findViewById(id)).getText());
		return b.toString();
	}

	/** Whether the image view shows the given (plain colour) drawable. */
	static boolean shows(View row, int imageId, int drawableId) {
		GradientDrawable shown = (GradientDrawable) ((ImageView) row.findViewById(imageId)).getDrawable();
		return shown.getColor().getDefaultColor() == ((GradientDrawable) row.getContext().getDrawable(drawableId)).getColor().getDefaultColor();
	}

	@Test
	public void recentCallsNewestFirst() throws Exception {
		// Shortcuts: call the audio door, monitor the video door, call group Front Desk, page all.
		MainActivity main = startWith(this, new Shortcut(1, 1, 0), new Shortcut(0, 1, 0), new Shortcut(2, 0, 0), new Shortcut(4, -1, 0));
		Date first = new Date();
		try (Station master = new Station("0002", "Master Station", "127.0.0.2")) {
			missedCall(master);
		}
		for (int i = 0; i < 4; i++)
			callAndEnd(main, i);

		// Monitoring is no recent call; the others come newest first with their icon, station or group and time.
		RecentCallsList list = openRecentCalls();
		assertEquals(4, list.getChildCount());
		String[] expected = { "All|All stations|", "01|Front Desk|", "0003|Audio Door|Entrance", "0002|Master Station|Reception" };
		int[] icons = { R.drawable.paging_outgoing, R.drawable.sym_call_outgoing, R.drawable.sym_call_outgoing, R.drawable.sym_call_incoming };
		for (int i = 0; i < 4; i++) {
			View row = list.getChildAt(i);
			assertEquals(expected[i], text(row, R.id.lblStationNumber, R.id.lblStationName, R.id.lblStationLoc));
			assertTrue(shows(row, R.id.ivCallIcon, icons[i]));
		}
		// Twelve-hour time without AM/PM, then day and month.
		SimpleDateFormat format = new SimpleDateFormat("hh:mm/dd MMM", Locale.US);
		String shown = text(list.getChildAt(3), R.id.lblDate);
		assertTrue(shown, shown.equals(format.format(first)) || shown.equals(format.format(new Date())));
	}

	/** A finger on row pos moves left by 40 and then by distance, and lifts. */
	static void swipe(RecentCallsList list, int pos, float distance) {
		View row = list.getChildAt(pos);
		float x = row.getWidth() * 0.8f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		float[] xs = distance > 40 ? new float[] { x, x - 40, x - distance, x - distance } : new float[] { x, x - 40, x - 40 };
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent ev = MotionEvent.obtain(t, t + i * 20, action, xs[i], y, 0);
			list.dispatchTouchEvent(ev);
			ev.recycle();
		}
	}

	@Test
	public void swipeDeletesRecentCallForGood() throws Exception {
		MainActivity main = startWith(this, new Shortcut(1, 1, 0));
		try (Station master = new Station("0002", "Master Station", "127.0.0.2")) {
			missedCall(master);
		}
		callAndEnd(main, 0);
		RecentCallsList list = openRecentCalls();
		assertEquals(2, list.getChildCount());

		// A short swipe springs back.
		swipe(list, 0, 40);
		Host.run(1100);
		assertEquals(2, list.getChildCount());

		// Swiped open past a third: marked at once, gone a second later.
		swipe(list, 0, list.getWidth() / 2);
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.lblDismissLbl).getVisibility());
		Host.run(1100);
		assertEquals(1, list.getChildCount());
		assertEquals("0002", text(list.getChildAt(0), R.id.lblStationNumber));

		// Leaving the screen before the second is up still deletes the swiped call.
		swipe(list, 0, list.getWidth() / 2);
		Host.back();
		Host.shutdown();
		startApp();
		assertEquals(0, openRecentCalls().getAdapter().getCount());
	}
}
