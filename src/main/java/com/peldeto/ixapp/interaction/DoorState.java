/*
 * Door state for one address-book station, holding one of four codes (opened, opening, closing,
 * closed) in the State base plus the station it describes.
 */
package com.peldeto.ixapp.interaction;

import com.peldeto.ixapp.settings.AddressBookType;

public class DoorState extends State {

	// Door states
	public final static int STATE_OPENED   = 1;
	public final static int STATE_OPENING  = 2;
	public final static int STATE_CLOSING  = 3;
	public final static int STATE_CLOSED   = 4;
    
	// Function result reason codes
	public final static int REASON_NETWORK_ERROR      = 2;
	/**
	 * Reason codes start at 2 so they stay clear of State's 0 (changed by source) and 1 (unknown
	 * error), which are shared by every state type.
	 */
	public final static int REASON_ERROR_ON_STATION   = 3;

	private AddressBookType mStation;

	public DoorState(int state, AddressBookType station) {
		super(state);
		mStation = station;
	}

	public AddressBookType getStation() {
		return mStation;
	}

	public void setStation(AddressBookType station) {
		mStation = station;
	}

}
