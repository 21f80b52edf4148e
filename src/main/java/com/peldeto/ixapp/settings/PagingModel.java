/*
 * Holds a station from the address book together with an integer communication type, both given to
 * the constructor and replaceable through the setters.
 */
package com.peldeto.ixapp.settings;

public class PagingModel {

	/**
	 * Neither argument is checked, so a null station is stored as given.
	 */
	public PagingModel(AddressBookType station, int communicationType)
	{
		setStation(station);
		setCommunicationType(communicationType);
	}
	
	public AddressBookType getStation() {
		return station;
	}

	public int getCommunicationType() {
		return communicationType;
	}

	public void setStation(AddressBookType station) {
		this.station = station;
	}

	public void setCommunicationType(int communicationType) {
		this.communicationType = communicationType;
	}

	private AddressBookType station;
	private int communicationType;
}
