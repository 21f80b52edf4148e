/*
 * Robolectric tests of the station configuration: the configuration loaded at start, a settings
 * file imported from external storage, and an export read back in. describe flattens a
 * ConfigurationManager into one text so that a whole configuration is checked with one
 * assertEquals, and the test that exports compares two configurations this way. openSettingsImport
 * must run first, with the main screen on top, because importConfig taps rows of the import
 * screen's list. Files for import are written under the folder that sdFile names before that
 * screen opens.
 */
package com.peldeto.ixapp;

import static com.peldeto.ixapp.SettingsScreensTest.login;
import static com.peldeto.ixapp.SettingsScreensTest.openSettings;
import static com.peldeto.ixapp.SettingsScreensTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.peldeto.ixapp.activities.screenmain.MainActivity;
import com.peldeto.ixapp.host.Host;
import com.peldeto.ixapp.settings.AddressBookType;
import com.peldeto.ixapp.settings.ConfigurationManager;
import com.peldeto.ixapp.settings.GroupModel;
import com.peldeto.ixapp.settings.Settings;
import com.peldeto.ixapp.settings.Shortcut;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ConfigurationTest extends AppTest {

	/** Identity, credentials, ports, talk timeout, PTT; stations; groups and members; locations. */
	static String describe(ConfigurationManager c) {
		// The first line holds the identity, credentials, ports and call settings, with each RTP
		// port range written as start-end.
		StringBuilder b = new StringBuilder(c.getNodeNo() + " " + c.getDeviceName() + " " + c.getLocation() + " " + c.getAdminId() + "/"
				+ c.getAdminPass() + " " + c.getUserId() + "/" + c.getUserPass() + " " + c.getSipSignalingPort() + " " + c.getAudioRtpStartPort()
				+ "-" + c.getAudioRtpEndPort() + " " + c.getVideoRtpStartPort() + "-" + c.getVideoRtpEndPort() + " " + c.getAudioEncoder() + " "
				+ c.getMcastIpv4Addr() + " " + c.getMaxCallTime() + " " + c.getContinuousPresstalk() + "\n");
		// One line per address-book entry, with " door" added when the same entry is also among
		// the door stations.
		for (AddressBookType s : c.getAddressBook())
			b.append(s.getStationNumber() + " " + s.getStationName() + " " + s.getLocation() + " " + s.getType() + " " + s.getIpv4String() + " "
					+ s.getDoorReleaseKey() + (c.getAddressBookDoorStations().contains(s) ? " door\n" : "\n"));
		for (GroupModel g : c.getGroups()) {
			b.append(g.getGroupNumberString() + " " + g.getGroupName() + ":");
			// Stations and communication types are read by the same index, so station i is paired
			// with type i, e.g. "0003/1".
			for (int i = 0; i < g.getStations().size(); i++)
				b.append(" " + g.getStations().get(i).getStationNumber() + "/" + g.getCommunicationTypes().get(i));
			b.append('\n');
		}
		// The locations list is added through its toString, e.g. "[Office, Reception]".
		return b.append(c.getLocations()).toString();
	}

	static void setPreferences(int talkTimeout, boolean ptt) {
		// commit writes at once, so the values are stored before the app starts and reads them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("key_talk_timeout", talkTimeout)
				.putBoolean("key_force_push_to_talk", ptt).commit();
	}

	@Test
	public void configurationLoadedAtStart() throws Exception {
		setPreferences(45000, true); // the app's own timeout and PTT settings override the configuration's
		MainActivity main = startWith(this, new Shortcut(1, 1, 0));
		ConfigurationManager config = Settings.getConfManager();
		// Stations 0003 and 0004 end in "door" because describe finds them among the door
		// stations, and each group lists station/communication-type pairs.
		assertEquals("0001 Tablet Office admin/admin123 user/user123 5060 20000-20009 20010-20019 1 127.0.0.250 45000 true\n"
				+ "0002 Master Station Reception 2 127.0.0.2 -1\n0003 Audio Door Entrance 1 127.0.0.3 1234 door\n"
				+ "0004 Video Door Gate 1 127.0.0.4 5678 door\n01 Front Desk: 0002/1 0003/1\n02 Doors: 0003/1 0004/2\n"
				+ "[Office, Reception, Entrance, Gate]", describe(config));

		// The SIP stack calls with that identity.
		try (Station door = new Station("0003", "Audio Door", "127.0.0.3")) {
			// Tapping the first main-screen item makes the app call the door station, and the From
			// header must carry the configured device name and node number.
			tap(main, 0);
			String invite = door.await("INVITE sip:0003@127.0.0.3", 3000);
			assertTrue(invite, Station.header(invite, "From").contains("Tablet<sip:0001@127.0.0.1>"));
		}
	}

	/** Main screen → Settings → Settings import, as the administrator. */
	static void openSettingsImport() {
		openSettings((MainActivity) Host.top());
		// Row 3 of the settings list opens the import screen, which asks for the administrator
		// login from the configuration.
		tapRow(R.id.activity_settings_listView, 3);
		login("admin", "admin123");
	}

	static File sdFile(String name) {
		return new File(Environment.getExternalStorageDirectory(), "ixapp_settings/" + name);
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** Import: of the files offered, the one named (null: none) is chosen and OK pressed. */
	static void importConfig(String name) {
		// Row 0 opens the dialog that lists the files offered for import.
		tapRow(R.id.lvList, 0);
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView files = choice.getListView();
		// With name null, equals never matches, so no row is tapped and OK is pressed with nothing
		// chosen.
		for (int i = 0; i < files.getAdapter().getCount(); i++)
			if (files.getAdapter().getItem(i).equals(name))
				tapRow(files, i);
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the import and its toast finish before the caller checks them.
		Host.run(200);
	}

	@Test
	public void importConfigurationFile() throws Exception {
		// A saved shortcut and, below, a missed call give the import something to clear, which is
		// checked after it.
		ShortcutEditTest.saveShortcuts(1, 0, 0);
		startApp();
		try (Station master = new Station("0002", "Master Station", "127.0.0.2")) {
			missedCall(master);
		}
		// An empty unquoted value (BI_LOCATION=) reads as empty, and the lines after it still load.
		Files.write(sdFile("site_b.txt").toPath(), ("BI_NODE_NO=\"0011\"\nBI_DEVICE_NAME=\"Desk\"\nBI_LOCATION=\nBI_ADMIN_PASS=\"b0ss\"\nDS_MAX_CALL_TIME=\"90\"\n"
				+ "DS_CONTINUOUS_PRESSTALK=\"1\"\nSI_ADDRESS_BOOK=\"0002&&&Master Station&&&&&&Reception&&&2&&&127.0.0.2&&&\"\n"
				+ "SI_ADDRESS_BOOK=\"0005&&&Side Door&&&&&&Yard&&&1&&&127.0.0.5&&&\"\nSI_CALL_GROUP_INFO=\"3&&&Yard&&&\"\n"
				+ "SI_UNI_SET_CALL_GROUP_ORG=\"0005&&&3\"\n").getBytes(StandardCharsets.UTF_8));
		// A file that does not end in .txt, which must not appear in the choice dialog.
		Files.write(sdFile("notes.doc").toPath(), new byte[] { 1 });
		openSettingsImport();

		// OK with no file chosen changes nothing; only .txt files are offered.
		importConfig(null);
		assertEquals("Invalid selection", ShadowToast.getTextOfLatestToast());
		assertEquals("0001", Settings.getConfManager().getNodeNo());
		importConfig("site_b.txt");
		assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
		assertEquals("The configuration was updated", ShadowToast.getTextOfLatestToast());
		// Trace: DS_MAX_CALL_TIME="90" comes back as 90000, the empty BI_LOCATION leaves two
		// spaces in a row, settings missing from the file show values other than the old ones
		// (user/user), 0005 has release key -1, and there are no locations.
		assertEquals("0011 Desk  admin/b0ss user/user 5060 20000-20009 20010-20019 1  90000 true\n"
				+ "0002 Master Station Reception 2 127.0.0.2 -1\n0005 Side Door Yard 1 127.0.0.5 -1 door\n03 Yard: 0005/1\n[]",
				describe(Settings.getConfManager()));
		// The import also writes the call timeout and push-to-talk into the app's own settings.
		assertEquals(90000 + " true", Settings.getSettings().getCallTimeout() + " " + Settings.getSettings().isForcePtt());
		// The chosen file is copied unchanged into the app's files folder as config.txt.
		assertEquals(read(sdFile("site_b.txt")), read(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ixapp_settings/config.txt")));
		assertEquals("", ShortcutEditTest.savedShortcuts());

		// Shortcuts and recent calls are gone; the service has reloaded and knows the new station.
		Host.back();
		Host.back();
		assertEquals("", ShortcutEditTest.rows(ShortcutEditTest.MAIN));
		assertEquals(0, RecentCallsTest.openRecentCalls().getAdapter().getCount());
		try (Station side = new Station("0005", "Gate 5", "127.0.0.5")) {
			// The shown name comes from the newly imported address book, not from the "Gate 5"
			// name the station sends.
			ring(side, "X-Device-Kind: 1", "X-Call-Kind: 0");
			assertEquals("Side Door", Host.service().getCurrentCall().getStation().getStationName());
		}
	}

	@Test
	public void exportConfigurationAndReadItBack() throws Exception {
		// A 30000 ms timeout is exported in seconds, as DS_MAX_CALL_TIME="30".
		setPreferences(30000, false);
		startApp();
		openSettingsImport();
		tapRow(R.id.lvList, 1);
		assertEquals("Configuration file exported", ShadowToast.getTextOfLatestToast());
		String text = read(sdFile("exported_config.txt"));
		// Each expected line must stand alone in the file, so it is looked for with a newline on
		// both sides.
		for (String line : new String[] { "BI_NODE_NO=\"0001\"", "BI_ADMIN_PASS=\"admin123\"", "DS_MAX_CALL_TIME=\"30\"",
				"SI_ADDRESS_BOOK=\"0004&&&Video Door&&&&&&Gate&&&1&&&127.0.0.4&&&\"", "CA_ALL_PAGING_DST=\"0002&&&0003\"",
				"FU_IP_UNLOCK_SET=\"0003&&&1&&&1234\"", "SI_CALL_GROUP_INFO=\"2&&&Doors&&&\"", "SI_UNI_SET_CALL_GROUP_ORG=\"0003&&&1&&&2\"",
				"SI_MULTI_CALL_GROUP_ORG=\"0004&&&2\"", "SI_NODE_LOCATION=\"Gate\"" })
			assertTrue(line, text.contains("\n" + line + "\n"));
		// A list setting's empty default would come back as an empty entry.
		assertFalse(text.contains("SI_CALL_GROUP_INFO=\"\""));

		// Imported again, the export gives the same configuration.
		ConfigurationManager before = Settings.getConfManager();
		importConfig("exported_config.txt");
		// The import builds a new manager, which must then describe the same as the one that was
		// exported.
		assertTrue(before != Settings.getConfManager());
		assertEquals(describe(before), describe(Settings.getConfManager()));
		// Paging entries are not part of describe, so only their count is compared.
		assertEquals(before.getPagingInfo().size(), Settings.getConfManager().getPagingInfo().size());
	}
}
