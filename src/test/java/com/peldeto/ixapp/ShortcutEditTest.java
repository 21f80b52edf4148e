package com.peldeto.ixapp;

import static com.peldeto.ixapp.SettingsScreensTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.peldeto.ixapp.activities.screenmain.MainActivity;
import com.peldeto.ixapp.activities.screenshortcuts.CallStationActivity;
import com.peldeto.ixapp.activities.screenshortcuts.ShortcutActivity;
import com.peldeto.ixapp.controls.PriorityComboBox;
import com.peldeto.ixapp.host.Host;
import com.peldeto.ixapp.settings.Settings;
import com.peldeto.ixapp.settings.Shortcut;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ShortcutEditTest extends AppTest {

	static File shortcutsFile() {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "ixapp_settings/shortcuts.bin");
	}

	/** Shortcuts saved by an earlier run: session type, destination and priority of each. */
	static void saveShortcuts(int... values) throws Exception {
		shortcutsFile().getParentFile().mkdirs();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(shortcutsFile()))) {
			out.writeInt(values.length / 3);
			for (int v : values)
				out.writeInt(v);
		}
	}

	static String savedShortcuts() throws Exception {
		StringBuilder b = new StringBuilder();
		try (DataInputStream in = new DataInputStream(new FileInputStream(shortcutsFile()))) {
			for (int n = in.readInt() * 3; n > 0; n--)
				b.append(in.readInt()).append(n % 3 == 1 ? " " : ",");
		}
		return b.toString().trim();
	}

	/** The shortcut rows of the list on top (its container id): type|priority|destination|location; ... */
	static String rows(int containerId) {
		ViewGroup list = (ViewGroup) Host.top().findViewById(containerId);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.findViewById(R.id.row_shortcut_call_type) != null)
				b.append(RecentCallsTest.text(row, R.id.row_shortcut_call_type, R.id.row_shortcut_urgency, R.id.row_shortcut_destination_name,
						R.id.row_shortcut_destination_location) + "; ");
		}
		return b.toString();
	}

	static final int EDITOR = R.id.activity_shortcut_container, MAIN = R.id.activity_main_shortcut_container;

	static void menu(int id) {
		Host.top().onOptionsItemSelected(new RoboMenuItem(id));
		Host.run(50);
	}

	static void click(int id) {
		Host.top().findViewById(id).performClick();
		Host.run(50);
	}

	/** Opens a priority combo box (by id) or takes the dialog shown (0), and picks row pos. */
	static void pickPriority(int comboId, int pos) {
		if (comboId != 0)
			click(comboId);
		tapRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvList), pos);
	}

	/** Main screen → Settings → User settings → Shortcuts. */
	static void openShortcuts() {
		SettingsScreensTest.openUserSettings((MainActivity) Host.top());
		tapRow(R.id.lvList, 0);
		assertTrue(Host.top() instanceof ShortcutActivity);
	}

	static void backToMain() {
		while (!(Host.top() instanceof MainActivity))
			Host.back();
	}

	@Test
	public void createAndEditShortcutsOfEveryType() throws Exception {
		startApp();
		openShortcuts();
		assertEquals("", rows(EDITOR));

		// Call a station: Done without a station is refused with a warning.
		click(R.id.activity_shortcut_add_button);
		tapRow(R.id.lvList, 1);
		menu(R.id.action_shortcut_done);
		assertEquals("Please assign a station.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertTrue(Host.top() instanceof CallStationActivity);
		click(R.id.activity_shortcut_call_station_comboStation);
		tapRow(R.id.activity_stations_listView, 1);
		pickPriority(R.id.activity_shortcut_call_station_priorityCombo, 2);
		menu(R.id.action_shortcut_done);

		// Monitor: only the door stations are offered.
		click(R.id.activity_shortcut_add_button);
		tapRow(R.id.lvList, 0);
		assertEquals(2, ((ListView) Host.top().findViewById(R.id.activity_stations_listView)).getAdapter().getCount());
		tapRow(R.id.activity_stations_listView, 1);

		// Call group and page group: the group, its priority, Save. Page all: only the paging priority.
		for (int type = 2; type <= 3; type++) {
			click(R.id.activity_shortcut_add_button);
			tapRow(R.id.lvList, type);
			tapRow(R.id.lvList, type - 2);
			pickPriority(R.id.activity_shortcut_group_priorityCombo, 1);
			menu(R.id.action_shortcut_save);
		}
		click(R.id.activity_shortcut_add_button);
		tapRow(R.id.lvList, 4);
		pickPriority(0, 0);

		// Edit the first one: another station. The screen turns meanwhile, so the list is made again
		// before the editor's result comes back (handed on here: the host keeps the old list's place).
		((ViewGroup) Host.top().findViewById(EDITOR)).getChildAt(0).performClick();
		Host.run(50);
		ActivityController<? extends Activity> shortcuts = Host.stack.get(Host.stack.size() - 2);
		shortcuts.recreate();
		Activity session = Host.top();
		tapRow(R.id.lvList, 1);
		click(R.id.activity_shortcut_call_station_comboStation);
		tapRow(R.id.activity_stations_listView, 0);
		menu(R.id.action_shortcut_done);
		shadowOf(shortcuts.get()).callOnActivityResult(1, Activity.RESULT_OK, shadowOf(session).getResultIntent());
		Host.home();
		Host.launch();

		String expected = "Call station|URGENT|0002 Master Station|Reception; Monitor|NORMAL|0004 Video Door|Gate; "
				+ "Call group|PRIORITY|01 Front Desk|; Page group|URGENT|02 Doors|; Page all|NORMAL||; ";
		assertEquals(expected, rows(EDITOR));
		menu(R.id.action_shortcut_done);
		backToMain();
		assertEquals(expected, rows(MAIN));
	}

	@Test
	public void priorityDialogComesBackAfterProcessDeath() throws Exception {
		startApp();
		openShortcuts();
		click(R.id.activity_shortcut_add_button);
		tapRow(R.id.lvList, 4);
		// The system ends the process while page all's priority is asked; the user comes back to it.
		Activity again = remakeTop();
		assertEquals("Set page priority", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvTitle)).getText().toString());
		pickPriority(0, 1);
		Shortcut picked = shadowOf(again).getResultIntent().getParcelableExtra("key_shortcut");
		assertEquals("4 2", picked.getSessionType() + " " + picked.getPriority());
	}

	/** A priority combo box made in code, clickable as in the layouts, lists and takes a priority too. */
	@Test
	public void priorityComboBoxMadeInCode() throws Exception {
		PriorityComboBox box = new PriorityComboBox(startApp());
		box.setAdapter(new PriorityComboBox.PriorityComboBoxAdapter(Host.top(), "x", false));
		box.setClickable(true);
		box.performClick();
		pickPriority(0, 2);
		assertEquals(2, box.getCurrentItem());
	}

	/** The system delivers a drag event at (x, y) of the shortcut list. */
	static void drag(int action, float x, float y, Object dragged) {
		DragEvent e = DragEvent.obtain(action, x, y, 0, 0, 0, dragged, null, null, null, null, action == DragEvent.ACTION_DROP);
		Host.top().findViewById(EDITOR).dispatchDragEvent(e);
		e.recycle();
		Host.run(20);
	}

	@Test
	public void deleteReorderSaveOrDiscard() throws Exception {
		saveShortcuts(1, 0, 0, 0, 0, 1, 4, -1, 3); // call 0002 normal, monitor 0003 priority, page all (ask)
		startApp();
		// Saving and loading the shortcuts leave no file open.
		Settings settings = Settings.getSettings();
		int open = openFiles();
		for (int i = 0; i < 10; i++) {
			settings.setShortcuts(new ArrayList<Shortcut>(settings.getShortcuts()));
			settings.reloadShortcuts();
		}
		assertEquals(open, openFiles());
		assertEquals("1,0,0 0,0,1 4,-1,3", savedShortcuts());
		openShortcuts();
		ViewGroup list = (ViewGroup) Host.top().findViewById(EDITOR);
		assertEquals("Call station|NORMAL|0002 Master Station|Reception; Monitor|PRIORITY|0003 Audio Door|Entrance; Page all|ASK||; ",
				rows(EDITOR));

		// Delete the monitor; long-press page all and drag it onto the first row.
		list.getChildAt(1).findViewById(R.id.row_shortcut_delete_button).performClick();
		View pageAll = list.getChildAt(1);
		pageAll.performLongClick();
		Host.run(20);
		View first = list.getChildAt(0);
		float x = first.getWidth() / 2f, y = first.getTop() + first.getHeight() / 2f;
		for (int action : new int[] { DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED })
			drag(action, x, y, pageAll);
		String reordered = "Page all|ASK||; Call station|NORMAL|0002 Master Station|Reception; ";
		assertEquals(reordered, rows(EDITOR));
		// The screen goes off and on before Done: the new order stays.
		Host.home();
		Host.launch();
		assertEquals(reordered, rows(EDITOR));
		menu(R.id.action_shortcut_done);
		assertEquals("4,-1,3 1,0,0", savedShortcuts());
		backToMain();
		assertEquals(reordered, rows(MAIN));

		// Back discards a deletion.
		openShortcuts();
		((ViewGroup) Host.top().findViewById(EDITOR)).getChildAt(0).findViewById(R.id.row_shortcut_delete_button).performClick();
		assertEquals("Call station|NORMAL|0002 Master Station|Reception; ", rows(EDITOR));
		backToMain();
		assertEquals("4,-1,3 1,0,0", savedShortcuts());
		assertEquals(reordered, rows(MAIN));
	}
}
