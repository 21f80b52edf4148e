/*
 * The start command (see README): runs the app under Robolectric as Android would start it from
 * its icon, with the stand-ins of stubs/ (app server on 127.0.0.1:5061, the phone's own address
 * 127.0.0.1), and prints what the main screen shows. Not a test: surefire runs it only by name.
 */
package com.peldeto.ixapp.host;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.stubs.AppServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppServerStandIn appServer = new AppServerStandIn(5061);
		appServer.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("key_app_server_ip", "127.0.0.1").putInt("key_app_server_port", 5061).commit();
		Host.network("127.0.0.1");
		Host.launch();
		Host.runUntil(() -> !Host.top().getClass().getSimpleName().equals("SplashScreen"), 10000);
		Host.run(2000);
		System.out.println(describe());
		Host.shutdown();
		appServer.stop();
	}

	static String describe() {
		StringBuilder out = new StringBuilder();
		android.app.Activity activity = Host.top();
		out.append("Screen: ").append(activity.getClass().getSimpleName()).append(" - ").append(activity.getTitle()).append('\n');
		out.append("Service running: ").append(Host.service() != null).append('\n');
		ViewGroup rows = activity.findViewById(R.id.activity_main_shortcut_container);
		if (rows != null) {
			out.append("Shortcuts: ").append(rows.getChildCount()).append('\n');
			for (int i = 0; i < rows.getChildCount(); i++) {
				View row = rows.getChildAt(i);
				out.append("  ").append(text(row, R.id.row_shortcut_call_type)).append(" | ")
						.append(text(row, R.id.row_shortcut_urgency)).append(" | ")
						.append(text(row, R.id.row_shortcut_destination_name)).append(" | ")
						.append(text(row, R.id.row_shortcut_destination_location)).append('\n');
			}
			out.append("App lock shown: ").append(shown(activity.findViewById(R.id.locker))).append('\n');
			out.append("App-server lock shown: ").append(shown(activity.findViewById(R.id.appServerLocker))).append('\n');
		}
		return out.toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static boolean shown(View v) {
		return v != null && v.getVisibility() == View.VISIBLE;
	}
}
