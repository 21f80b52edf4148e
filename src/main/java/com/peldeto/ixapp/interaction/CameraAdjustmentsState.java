/*
 * Camera adjustments for a station kept as a bit field in the State base value, so low light and
 * BLC can be switched independently while the state also records its previous bits.
 */
package com.peldeto.ixapp.interaction;

import com.peldeto.ixapp.settings.AddressBookType;

public class CameraAdjustmentsState extends State {

	// Camera adjustment flags
	public static final  int UNSET_ALL               = 0;
	public static final  int FLAG_LOW_LIGHT          = 1;
	public static final  int FLAG_BLC                = 2;

	private AddressBookType mStation;	

	public CameraAdjustmentsState(int state, AddressBookType station) {
		super(state);
		mStation = station;
	}
	public AddressBookType getStation() {
		return mStation;
	}

	public void setStation(AddressBookType station) {
		mStation = station;
	}
	
	/**
	 * Read, change one bit, write back: from 1 (low light), setting FLAG_BLC gives 1 | 2 = 3, then
	 * clearing FLAG_LOW_LIGHT gives 3 & ~1 = 2; each call also stores the old value as the
	 * previous state.
	 */
	public void setState(int flag, boolean state) {
		int newvalue = super.getState();
		if (state) {
			newvalue |= flag;
		} else {
			newvalue &= (~flag);
		}
		super.setState(newvalue);
	}
	
	public boolean isFlagSet(int flag) {
		// With a mask of several bits it is true when any of them is set, so a mask of 3 is true
		// if either flag is on.
		return ((super.getState() & flag) > 0);
	}

}
