/*
 * Reuses the station picker but lists only door stations, and sets the current shortcut's priority
 * to normal when that list is set up.
 */
package com.peldeto.ixapp.activities.screenshortcuts;

import com.peldeto.ixapp.settings.Settings;
import com.peldeto.ixapp.settings.SettingsConstants;

public class MonitorDoorStationsActivity extends StationsActivity {

    @Override
    protected void initAddressBook() {
        addressBook = Settings.getSettings().getConfigurationManager().getAddressBookDoorStations();
        getCurrentShortcut().setPriority(SettingsConstants.Priority_Normal);
    }
}
