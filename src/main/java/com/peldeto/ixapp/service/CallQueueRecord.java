/*
 * Mutable holder for a call id, its priority and its station. The constructor sets all three
 * fields from its arguments, which come in the order id, priority, station. Setters replace the
 * values without any checks.
 */
package com.peldeto.ixapp.service;

import com.peldeto.ixapp.settings.AddressBookType;

public class CallQueueRecord {
	
	private int	callID;
	private AddressBookType station;
	private int priority;

	public CallQueueRecord(int pID, int pPriority, AddressBookType pStation) {
		callID = pID;
		priority = pPriority;
		station = pStation;
	}
	
	public int getCallID() {
		return callID;
	}
	
	public void	setCallID(int pCallID) {
		callID = pCallID;
	}
	
	public AddressBookType getStation() {
		return station;
	}
	
	public void setStation(AddressBookType pStation) {
		station = pStation;
	}
	
	public int getPriority() {
		return priority;
	}
	
	public void setPriority(int pPriority) {
		priority = pPriority;
	}
}
