/*
 * Walks the settings screens as a user would: opens Settings from the main screen's menu, taps
 * list rows, fills login dialogs, turns number-picker wheels and answers the ringtone picker, then
 * checks the rows and values shown and what Settings and ConfigurationManager hold. The helpers
 * build on one another: tapRow clicks a row and runs the host so the next screen or dialog is on
 * top, rows and casts read lists, login fills the latest dialog, and openUserSettings chains
 * openSettings, a tap on row 1 and the user's login. Intents the app sends outside, such as help
 * and the ringtone picker, are read back from Host.external.
 */
package com.peldeto.ixapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.peldeto.ixapp.activities.screenmain.MainActivity;
import com.peldeto.ixapp.activities.screensettings.AboutActivity;
import com.peldeto.ixapp.activities.screensettings.DebugActivity;
import com.peldeto.ixapp.activities.screensettings.LicencesActivity;
import com.peldeto.ixapp.activities.screensettings.SettingsActivity;
import com.peldeto.ixapp.activities.screensettings.UserSettingsActitvity;
import com.peldeto.ixapp.controls.CompoundNumberPicker;
import com.peldeto.ixapp.host.Host;
import com.peldeto.ixapp.settings.ConfigurationManager;
import com.peldeto.ixapp.settings.Settings;
import com.peldeto.ixapp.stubs.MediaStoreStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class SettingsScreensTest extends AppTest {

	/** Main screen menu → Settings. */
	static void openSettings(MainActivity main) {
		// Calls the menu handler directly with a RoboMenuItem instead of opening the menu;
		// Host.run(50) gives the app time to bring Settings up before Host.top() is read.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		Host.run(50);
	}

	static void tapRow(ListView lv, int pos) {
		// A ListView keeps only the visible rows as children, so the child index is the position
		// minus the first visible position; performItemClick then goes through the list's item
		// click listener as a real tap would.
		lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, lv.getItemIdAtPosition(pos));
		Host.run(50);
	}

	static void tapRow(int listId, int pos) {
		tapRow((ListView) Host.top().findViewById(listId), pos);
	}

	/** The rows of a list on top, ", " between them: the texts of the views textIds in each (none: the row itself). */
	static String rows(int listId, int... textIds) {
		ListView lv = (ListView) Host.top().findViewById(listId);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh view for every row, so rows
			// scrolled out of view are read too.
			View v = lv.getAdapter().getView(i, null, lv);
			// With no textIds the row view itself must be a TextView; otherwise the texts of the
			// given views are joined with '|', as in "0002|Master Station|Reception".
			b.append(i > 0 ? ", " : "").append(textIds.length == 0 ? ((TextView) v).getText() : RecentCallsTest.text(v, textIds));
		}
		return b.toString();
	}

	static String text(int id) {
		return ((TextView) Host.top().findViewById(id)).getText().toString();
	}

	/** Fills in the login dialog and presses OK. */
	static void login(String name, String password) {
		// Takes whichever dialog was shown last, so it must be called while the login dialog is
		// the newest one.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.dialog_login_username)).setText(name);
		((EditText) d.findViewById(R.id.dialog_login_password)).setText(password);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(50);
	}

	/** Main screen → Settings → User settings, as the user. */
	static void openUserSettings(MainActivity main) {
		openSettings(main);
		tapRow(R.id.activity_settings_listView, 1);
		login("user", "user123");
	}

	@Test
	public void settingsMenuAndLoginGate() throws Exception {
		openSettings(startApp());
		assertTrue(Host.top() instanceof SettingsActivity);
		assertEquals("Address book, User settings, System information, Settings import, Help",
				rows(R.id.activity_settings_listView, R.id.row_settings_txt));

		// A wrong password shows the error and the dialog stays; the user's pair opens user settings.
		tapRow(R.id.activity_settings_listView, 1);
		// Kept so the same dialog can be checked after the failed login below.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		login("user", "user");
		TextView error = (TextView) dialog.findViewById(R.id.dialog_login_error);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("Wrong user name or password", error.getText().toString());
		assertTrue(dialog.isShowing());
		// The second login goes into the same dialog, which is still showing after the error.
		login("user", "user123");
		assertTrue(Host.top() instanceof UserSettingsActitvity);
		assertEquals("Shortcuts, Communication, Ringtones, Paging, Network preferences, Logging", rows(R.id.lvList));
		Host.back();

		// Settings import takes the administrator only, who may also open user settings.
		tapRow(R.id.activity_settings_listView, 3);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		login("user", "user123");
		assertEquals("Wrong administrator name or password", ((TextView) dialog.findViewById(R.id.dialog_login_error)).getText().toString());
		assertTrue(Host.top() instanceof SettingsActivity);
		login("admin", "admin123");
		// The administrator's pair opens DebugActivity for row 3, and the same pair opens user
		// settings at row 1 below.
		assertTrue(Host.top() instanceof DebugActivity);
		Host.back();
		tapRow(R.id.activity_settings_listView, 1);
		login("admin", "admin123");
		assertTrue(Host.top() instanceof UserSettingsActitvity);
	}

	@Test
	public void loginDialogComesBackAfterProcessDeath() throws Exception {
		openSettings(startApp());
		tapRow(R.id.activity_settings_listView, 1);
		// The system ends the process while the dialog shows; the user comes back to it.
		remakeTop();
		// login reads the latest dialog, so this reaches user settings only if the recreated
		// screen showed the login dialog again.
		login("user", "user123");
		assertTrue(Host.top() instanceof UserSettingsActitvity);
	}

	@Test
	public void helpOpensItsAddress() throws Exception {
		openSettings(startApp());
		tapRow(R.id.activity_settings_listView, 4);
		// The last intent sent outside the app must view the help address.
		Intent view = Host.external.get(Host.external.size() - 1);
		assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1/help", view.getAction() + " " + view.getDataString());
	}

	/** "uni" or "multi" for each row's cast icon. */
	static String casts(int listId, int iconId) {
		ListView lv = (ListView) Host.top().findViewById(listId);
		StringBuilder b = new StringBuilder();
		// Reads visible children only; each row is "uni" when its icon has the colour of
		// cast_unicast_1x1, otherwise "multi", so group 02 gives "uni multi".
		for (int i = 0; i < lv.getChildCount(); i++)
			b.append(RecentCallsTest.shows(lv.getChildAt(i), iconId, R.drawable.cast_unicast_1x1) ? "uni " : "multi ");
		return b.toString().trim();
	}

	@Test
	public void addressBookStationsGroupsAndLocations() throws Exception {
		openSettings(startApp());
		tapRow(R.id.activity_settings_listView, 0);
		tapRow(R.id.lvList, 0);
		assertEquals("0002|Master Station|Reception, 0003|Audio Door|Entrance, 0004|Video Door|Gate", rows(R.id.activity_stations_listView,
				R.id.row_station_stationID, R.id.row_station_stationName, R.id.row_station_stationLocation));
		// The first station row is disabled in the adapter, so it cannot be tapped.
		assertFalse(((ListView) Host.top().findViewById(R.id.activity_stations_listView)).getAdapter().isEnabled(0));
		Host.back();

		// Row 1 lists the groups as number and name; row 1 there opens group 02 with its members
		// and how each is reached.
		tapRow(R.id.lvList, 1);
		assertEquals("01 - Front Desk, 02 - Doors", rows(R.id.lvList));
		tapRow(R.id.lvList, 1);
		assertEquals("02 - Doors", text(R.id.activity_group_details_groupID));
		assertEquals("0003, 0004", rows(R.id.activity_group_details_listView, R.id.row_station_stationID));
		assertEquals("uni multi", casts(R.id.activity_group_details_listView, R.id.row_station_communicationTypeImage));
		Host.back();
		Host.back();

		// Row 2 lists the locations.
		tapRow(R.id.lvList, 2);
		assertEquals("Office, Reception, Entrance, Gate", rows(R.id.lvList));
	}

	static String value(int compoundId) {
		// A compound view shows its value in a child tvValue, looked up inside the compound.
		return ((TextView) Host.top().findViewById(compoundId).findViewById(R.id.tvValue)).getText().toString();
	}

	@Test
	public void systemInformationScreens() throws Exception {
		openSettings(startApp());
		tapRow(R.id.activity_settings_listView, 2);
		assertEquals("0001 Tablet Office", text(R.id.activity_system_info_masterStation));
		assertEquals("Network information, Audio and video, Paging information, About", rows(R.id.activity_system_info_listView));

		tapRow(R.id.activity_system_info_listView, 1);
		assertEquals("G.711 \u00b5-law 20000-20009 20010-20019 30", value(R.id.ctvAudioCodec) + " " + value(R.id.ctvAudioStartPort) + "-"
				+ value(R.id.ctvAudioEndPort) + " " + value(R.id.ctvVideoStartPort) + "-" + value(R.id.ctvVideoEndPort) + " "
				+ value(R.id.ctvRtpIdleDetectionTimer));
		Host.back();

		// Stations named in the page-all list are paged by unicast, the others by multicast.
		tapRow(R.id.activity_system_info_listView, 2);
		// All three stations appear; 0002 and 0003 are paged by unicast, 0004 by multicast.
		assertEquals("0002, 0003, 0004", rows(R.id.activity_paging_info_listView, R.id.row_paging_info_stationID));
		assertEquals("uni uni multi", casts(R.id.activity_paging_info_listView, R.id.row_paging_info_communicationType));
		Host.back();

		tapRow(R.id.activity_system_info_listView, 3);
		// The About screen shows the version; its licences view opens LicencesActivity, and Back
		// returns to About.
		assertEquals("1.0.1.1", value(R.id.activity_system_info_version));
		Host.top().findViewById(R.id.licences).performClick();
		Host.run(50);
		assertTrue(Host.top() instanceof LicencesActivity);
		Host.back();
		assertTrue(Host.top() instanceof AboutActivity);
	}

	/** Opens a number picker, turns its wheel to value and presses Set or Cancel. */
	static void pick(int pickerId, String value, boolean set) {
		Host.top().findViewById(pickerId).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		NumberPicker wheel = (NumberPicker) d.findViewById(R.id.npPicker);
		// The wheel is set by the index of the wanted text in its displayed values; a text not on
		// the wheel gives indexOf -1.
		wheel.setValue(Arrays.asList(wheel.getDisplayedValues()).indexOf(value));
		d.getButton(set ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.run(50);
	}

	static String picked(int... ids) {
		StringBuilder b = new StringBuilder();
		for (int id : ids)
			b.append(((CompoundNumberPicker) Host.top().findViewById(id)).getValue()).append(' ');
		return b.toString().trim();
	}

	@Test
	public void communicationSettings() throws Exception {
		openUserSettings(startApp());
		tapRow(R.id.lvList, 1);
		assertEquals("60 60 60", picked(R.id.tvTalkTimeout, R.id.tvOutgoingTalkTimeout, R.id.tvMonitorTimeout));
		pick(R.id.tvTalkTimeout, "30", true);
		// The ∞ entry is stored as Integer.MAX_VALUE, shown as 2147483647 in both checks below.
		pick(R.id.tvOutgoingTalkTimeout, "\u221e", true);
		// Negative button: the monitor timeout must stay at 60.
		pick(R.id.tvMonitorTimeout, "600", false);
		Host.top().findViewById(R.id.swForcePushToTalk).performClick();
		Host.back();

		// Stored for the next call and in the configuration; Cancel changed nothing.
		Settings s = Settings.getSettings();
		ConfigurationManager c = Settings.getConfManager();
		// Seconds become milliseconds: 30 gives 30000 and the cancelled 60 stays 60000, while ∞
		// stays 2147483647; the configuration mirrors the talk times and the push-to-talk switch.
		assertEquals("30000 2147483647 60000 true 30000 2147483647 true", s.getCallTimeout() + " " + s.getOutgoingCallTimeout() + " "
				+ s.getMonitorTimeout() + " " + s.isForcePtt() + " " + c.getMaxCallTime() + " " + c.getFuCallSoundTime() + " " + c.getContinuousPresstalk());
		tapRow(R.id.lvList, 1);
		// Reopened after Back, the screen reloads the stored values, so the picker for ∞ reports
		// 2147483647.
		assertEquals("30 2147483647 60", picked(R.id.tvTalkTimeout, R.id.tvOutgoingTalkTimeout, R.id.tvMonitorTimeout));
		assertTrue(((Switch) Host.top().findViewById(R.id.swForcePushToTalk)).isChecked());
		// A picker laid out with a range and no value attribute shows its first value.
		assertEquals("10", new CompoundNumberPicker(Host.top(), Robolectric.buildAttributeSet().addAttribute(R.attr.cv3_max, "600")
				.addAttribute(R.attr.cv4_min, "10").addAttribute(R.attr.cv5_interval, "10").build()).getValue());
	}

	@Test
	public void pagingSettings() throws Exception {
		openUserSettings(startApp());
		tapRow(R.id.lvList, 3);
		Switch incoming = (Switch) Host.top().findViewById(R.id.swIncommingPagingEnabled);
		assertTrue(incoming.isChecked());
		incoming.performClick();
		pick(R.id.tvPagingTimeout, "20", true);
		// The switch and the picker take effect at once; Settings is read without leaving the
		// screen.
		assertFalse(Settings.getSettings().isIncomingPagingEnabled());
		assertEquals(20000, Settings.getSettings().getPagingTimeout());
	}

	/** Taps a ringtone row; returns the ringtone picker's request. */
	static Intent openPicker(int rowId) {
		Host.top().findViewById(rowId).performClick();
		Host.run(50);
		// The row sends the system ringtone picker as an outside intent, which is returned for
		// answerPicker.
		Intent request = Host.external.get(Host.external.size() - 1);
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.getAction());
		return request;
	}

	/** The picker answers with the tone the user picked (null: cancelled). */
	static void answerPicker(Intent request, Uri picked) {
		Intent result = picked == null ? null : new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked);
		// Delivers the result to the top screen as if the picker had returned; cancelled gives
		// RESULT_CANCELED with no data.
		shadowOf(Host.top()).receiveResult(request, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
		Host.run(50);
	}

	static Uri systemRingtone() {
		// The system's current default ringtone, read afresh on each call.
		return RingtoneManager.getActualDefaultRingtoneUri(Host.top(), RingtoneManager.TYPE_RINGTONE);
	}

	@Test
	public void ringtones() throws Exception {
		// The phone's media store with a tone of its own, and its public Ringtones folder (named by the app once).
		MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		File folder = new File(Settings.getPublicRingtonesDirectory());
		folder.mkdirs();
		ContentValues bellsRow = new ContentValues();
		bellsRow.put(MediaStore.MediaColumns.DATA, Files.write(new File(folder, "bells.wav").toPath(), new byte[] { 'R' }).toString());
		Uri bells = media.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, bellsRow);
		openUserSettings(startApp());
		tapRow(R.id.lvList, 2);
		Settings settings = Settings.getSettings();
		Uri systemDefault = systemRingtone();

		// While the picker is open, the app's tone (put in the media store) stands as the system default.
		Intent request = openPicker(R.id.tvNormal);
		// The system default points at a media row whose file is the app's normal tone in that
		// folder.
		assertEquals(folder + "/ringtone_prio_normal.wav", media.row(systemRingtone()).getAsString(MediaStore.MediaColumns.DATA));
		answerPicker(request, bells);
		assertEquals(bells, settings.getNormalRingtone());
		// Once the picker answers, the chosen tone is stored and the earlier system default comes
		// back.
		assertEquals(systemDefault, systemRingtone());

		// The picker opens on the chosen tone; picking the app's own tone means the bundled default.
		request = openPicker(R.id.tvNormal);
		// The picker is handed the stored tone as the existing one, so it opens on bells.
		assertEquals(bells, request.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
		// Picking the app's own tone, the system default while the picker is open, stores the
		// bundled default instead of that URI.
		answerPicker(request, systemRingtone());
		assertEquals(settings.getDefaultNormalRingtone(), settings.getNormalRingtone());

		// A cancelled picker changes nothing; Reset brings the defaults back.
		answerPicker(openPicker(R.id.tvUrgent), bells);
		// Urgent was set to bells first, so a cancelled picker must leave bells in place.
		answerPicker(openPicker(R.id.tvUrgent), null);
		assertEquals(bells, settings.getUrgentRingtone());

		// Reading the chosen tones leaves no file open.
		answerPicker(openPicker(R.id.tvNormal), bells);
		answerPicker(openPicker(R.id.tvPriority), bells);
		// Open files are counted before and after ten rounds of reading all three tones; equal
		// counts show the reads leave no file open.
		int open = openFiles();
		for (int i = 0; i < 10; i++)
			assertEquals(bells + " " + bells + " " + bells, settings.getNormalRingtone() + " " + settings.getPriorityRingtone() + " " + settings.getUrgentRingtone());
		assertEquals(open, openFiles());
		Host.top().findViewById(R.id.tvResetToDefaults).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(50);
		assertEquals(settings.getDefaultUrgentRingtone(), settings.getUrgentRingtone());
	}
}
