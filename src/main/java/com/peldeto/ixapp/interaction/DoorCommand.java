/*
 * Command that opens or closes the door of one address-book station, carrying the action code in
 * the Command base and the target station alongside it.
 */
package com.peldeto.ixapp.interaction;

import com.peldeto.ixapp.settings.AddressBookType;

public class DoorCommand extends Command {

	// Door commands
	public final static int ACTION_OPEN_DOOR        = 1;
	public final static int ACTION_CLOSE_DOOR       = 2;

	private AddressBookType mStation;
	
	
	public DoorCommand(int action, AddressBookType station) {
		super(action);
		mStation = station;
	}
	
	public AddressBookType getStation() {
		return mStation;
	}

	public void setStation(AddressBookType station) {
		mStation = station;
	}
	
}
