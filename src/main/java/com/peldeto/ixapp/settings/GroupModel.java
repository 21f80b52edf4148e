/*
 * Holds one group's number, name, communication types and member stations; equals compares two
 * groups field by field and isStationInGroup tests membership by instance. The constructor keeps
 * the lists it receives without copying, so later changes to them show through the getters.
 */
package com.peldeto.ixapp.settings;

import java.util.List;

public class GroupModel {

	public static final int ID_GROUP_PAGE_ALL = -999;

	private int groupNumber;
	private String groupName;
	private List<Integer> communicationTypes;
	private List<AddressBookType> stations;

	/**
	 * new instance of group
	 * @param groupNumber
	 * @param groupName
	 * @param communicationTypes
	 * @param stations
	 */
	public GroupModel(int groupNumber, String groupName, List<Integer> communicationTypes, List<AddressBookType> stations) {
		setGroupNumber(groupNumber);
		setGroupName(groupName);
		setCommunicationTypes(communicationTypes);
		setStations(stations);
	}

	public boolean equals(GroupModel other){
		boolean equal = true;
		if(other.getGroupNumber() != getGroupNumber()) equal = false;
		if(other.getGroupName().compareTo(getGroupName()) != 0) equal = false;
		// Number and name are checked first; the loop then pairs communication types and stations
		// by index, so both station lists need at least as many entries as communicationTypes or
		// get(i) throws.
		if(equal == false) return equal;
		if(getCommunicationTypes().size() != other.getCommunicationTypes().size()) return equal = false;

		List<Integer> otherCommTypes = other.getCommunicationTypes();
		List<AddressBookType> otherStations = other.getStations();

		for(int i = 0; i < communicationTypes.size(); i++){
			if(!communicationTypes.get(i).equals(otherCommTypes.get(i))){
				return false;
			}
			// Uses AddressBookType.equals(AddressBookType), which ignores furigana, deviceKind and
			// doorReleaseKey.
			if(!stations.get(i).equals(otherStations.get(i))){
				return false;
			}
		}
		return equal;
	}

	public int getGroupNumber() {
		return groupNumber;
	}

	public String getGroupNumberString(){
		return String.format("%02d", groupNumber);
	}

	private void setGroupNumber(int groupNumber) {
		this.groupNumber = groupNumber;
	}

	public String getGroupName() {
		return groupName;
	}

	private void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public List<Integer> getCommunicationTypes() {
		return communicationTypes;
	}

	private void setCommunicationTypes(List<Integer> communicationTypes) {
		this.communicationTypes = communicationTypes;
	}

	public List<AddressBookType> getStations() {
		return stations;
	}

	private void setStations(List<AddressBookType> stations) {
		this.stations = stations;
	}

	public boolean isStationInGroup(AddressBookType station){
		for(AddressBookType item : stations){
			// Identity test: an equal-valued record from another source, such as a Parcel or
			// fromString, is not found.
			if(item == station){
				return true;
			}
		}
		return false;
	}
}
