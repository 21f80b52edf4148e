package com.peldeto.ixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.peldeto.ixapp.activities.screencalls.CallActivity;
import com.peldeto.ixapp.controls.Slider;
import com.peldeto.ixapp.host.Host;
import com.peldeto.ixapp.service.Call;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** B11: calls arriving while busy wait in the queue; the call screen answers or dismisses them. */
public class CallQueueTest extends AppTest {

	/** A finger on a row of the list: a tap (dx 0) or a move of dx to the left, then a second of the app's time. */
	static void touch(ListView list, int row, float dx) {
		View v = list.getChildAt(row - list.getFirstVisiblePosition());
		float x = v.getWidth() - 10, y = v.getTop() + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		if (dx != 0) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 40, y, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x - dx, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - dx, y, 0));
		Host.run(1100);
	}

	static String badge(CallActivity screen) {
		return ((TextView) ((Slider) screen.findViewById(R.id.slRecentCallsSlider)).getTongueView()).getText().toString();
	}

	@Test
	public void callsWaitingWhileBusyAreAnsweredOrDismissedFromTheQueue() throws Exception {
		startApp();
		try (Station master = new Station("0002", "Master Station", "127.0.0.2");
				Station audio = new Station("0003", "Audio Door", "127.0.0.3");
				Station video = new Station("0004", "Video Door", "127.0.0.4")) {
			ring(master, "X-Device-Kind: 0", "X-Call-Kind: 0");
			CallActivity screen = answer(master);
			ring(audio, "X-Device-Kind: 1", "X-Call-Kind: 0");
			ring(video, "X-Device-Kind: 2", "X-Call-Kind: 2");
			Host.run(100);
			// The urgent call waits ahead of the older normal one; the badge counts both.
			List<Call> queue = Host.service().getCallQueue().getCallsList();
			assertEquals("0004", number(queue.get(0)));
			assertEquals("0003", number(queue.get(1)));
			assertEquals("2", badge(screen));
			ListView list = (ListView) screen.findViewById(R.id.lvCallsList);
			assertEquals("0004", ((TextView) list.getChildAt(0).findViewById(R.id.lblStationNumber)).getText().toString());

			// A tap answers the urgent call: the master call ends first.
			touch(list, 0, 0);
			assertNotNull(master.await("BYE", 5000));
			ack(video);
			assertEquals("0004", number(Host.service().getCurrentCall()));
			assertEquals("1", badge(screen));
			// The queue's slider, closed before, stays closed.
			assertEquals(Slider.State.Closed, ((Slider) screen.findViewById(R.id.slRecentCallsSlider)).getState());

			// A short swipe springs back; a swipe over half the row dismisses the call.
			touch(list, 0, 60);
			assertEquals(1, Host.service().getCallQueue().getSize());
			touch(list, 0, list.getWidth() / 2f);
			assertNotNull(audio.await("SIP/2.0 603", 5000));
			assertTrue(Host.service().getCallQueue().isEmpty());
			assertEquals("0", badge(screen));
			assertEquals(3, state());
		}
	}

	/** A slider opening downward: closed, only its tongue shows at the top edge; opened, all of it. */
	@Test
	public void sliderOpensDownward() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Slider s = new Slider(a, Robolectric.buildAttributeSet().addAttribute(R.attr.sl00_contentLayout, "@layout/slider_adjust_content")
				.addAttribute(R.attr.sl10_direction, "topToBottom").build());
		a.setContentView(s, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Host.run(100);
		assertEquals(s.getTongueView().getHeight(), (int) s.getY() + s.getHeight());
		s.open(false);
		assertEquals(0, (int) s.getY() + ((View) s.getContentView().getParent()).getTop());
	}

	@Test
	public void higherPriorityReplacesRingingCallAndFullQueueAnswersBusy() throws Exception {
		startApp();
		try (Station master = new Station("0002", "Master Station", "127.0.0.2");
				Station audio = new Station("0003", "Audio Door", "127.0.0.3")) {
			ring(master, "X-Device-Kind: 0", "X-Call-Kind: 0");
			// A priority call takes the place of the ringing normal one, which waits.
			String ringing = ring(audio, "X-Device-Kind: 1", "X-Call-Kind: 1");
			Host.run(100);
			assertEquals("0003", number(Host.service().getCurrentCall()));
			assertEquals("0002", number(Host.service().getCallQueue().getNextCall()));
			CallActivity screen = (CallActivity) Host.top();
			assertTrue(((TextView) screen.findViewById(R.id.lblStationName)).getText().toString().endsWith("Audio Door"));
			assertEquals("1", badge(screen));

			// When it hangs up, the waiting call rings again.
			audio.request("CANCEL", ringing, 1);
			assertTrue(Host.runUntil(() -> Host.service().getCallQueue().isEmpty() && state() == 1
					&& number(Host.service().getCurrentCall()).equals("0002"), 5000));
			assertTrue(((TextView) screen.findViewById(R.id.lblStationName)).getText().toString().endsWith("Master Station"));

			// Twenty calls fill the queue; one more of no higher priority is answered busy,
			// an urgent one pushes out the last one and rings in place of the master call.
			for (int i = 0; i < 20; i++)
				ring(audio, "X-Device-Kind: 1", "X-Call-Kind: 0");
			audio.invite("X-Device-Kind: 1", "X-Call-Kind: 0", "X-Location: Entrance");
			assertNotNull(audio.await("SIP/2.0 486", 5000));
			assertEquals(20, Host.service().getCallQueue().getSize());
			Call last = Host.service().getCallQueue().getLastCall();
			audio.invite("X-Device-Kind: 1", "X-Call-Kind: 2", "X-Location: Entrance");
			assertNotNull(audio.await("SIP/2.0 603", 5000));
			assertNotNull(audio.await("SIP/2.0 180", 5000));
			assertEquals(20, Host.service().getCallQueue().getSize());
			assertEquals(5, last.getCallState().getState());
			assertEquals(2, Host.service().getCurrentCall().getPriority());
			assertEquals("0002", number(Host.service().getCallQueue().getNextCall()));
			assertEquals("20", badge(screen));
			// Answering a waiting call while another rings puts the ringing one in the queue.
			touch((ListView) screen.findViewById(R.id.lvCallsList), 0, 0);
			assertNotNull(master.await("SIP/2.0 200", 5000));
			assertEquals("0002", number(Host.service().getCurrentCall()));
			assertEquals(2, Host.service().getCallQueue().getNextCall().getPriority());
		}
	}
}
