/*
 * Command that turns a camera adjustment on or off for one address-book station; the action code
 * goes to the Command base and the station is kept here, with no field saying which adjustment is
 * meant.
 */
package com.peldeto.ixapp.interaction;

import com.peldeto.ixapp.settings.AddressBookType;

public class CameraAdjustmentsCommand extends Command {

	// Camera adjustment commands
	public final static int ACTION_ON        = 1;
	public final static int ACTION_OFF       = 2;

	private AddressBookType mStation;
	
	
	public CameraAdjustmentsCommand(int action, AddressBookType station) {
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
