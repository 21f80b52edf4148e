package com.peldeto.ixapp.activities.screenshortcuts;

import com.peldeto.ixapp.settings.AddressBookType;
import com.peldeto.ixapp.settings.Settings;
import com.peldeto.ixapp.settings.SettingsConstants;

import java.util.List;

public class MonitorDoorStationsActivity extends StationsActivity {

    /**
     * Limits the list to door stations and fixes the priority at 0 for monitor shortcuts.
     */
    @Override
    protected void initAddressBook() {
        List<AddressBookType> doorStations = Settings.getSettings().getConfigurationManager().getAddressBookDoorStations();

        addressBook = doorStations;
        getCurrentShortcut().setPriority(SettingsConstants.Priority_Normal);
    }
}
