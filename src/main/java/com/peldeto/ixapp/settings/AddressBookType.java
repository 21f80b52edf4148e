/*
 * Represents one address-book station and converts it between three forms: the "&&&"-separated row
 * read by fromString and written by constructAddressBookString, an Android Parcel through
 * writeToParcel and CREATOR, and Gson-annotated fields for JSON. fromString, the field
 * constructor, getLocal and getEmptyRecord all start from the no-argument constructor's defaults,
 * while the Parcel constructor sets every field itself. deviceKind and doorReleaseKey appear in
 * the Parcel and JSON forms but never in the row string.
 */
package com.peldeto.ixapp.settings;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.peldeto.ixapp.json.JsonEntity;
import com.peldeto.ixapp.log.applog.Log;
import com.peldeto.ixapp.network.NetworkManager;

public class AddressBookType extends JsonEntity implements Parcelable{

	// address book string parameter in UI group manager screen and table content
	// the propper form look like:
	// 0001 &&& Engineering &&& Engineering &&& Floor 1 &&& 2 &&& 192.168.0.1
	// <Station number> &&& <station name> &&& <station name furigana> &&& <location> &&& <type> &&& <IPv4 String> &&& <IPv6>
	// if one of them  not exist we should set empty string in place.

	private static final String TAG = "AddressBookType";

	/**
	 * Kept as a String, so leading zeros such as those in the row example above survive parsing
	 * and rebuilding unchanged.
	 */
	@Expose(deserialize = true, serialize = true)
	@SerializedName(value = "stationNumber")
	String stationNumber;
	@Expose(deserialize = true, serialize = true)
	@SerializedName(value = "stationName")
	String stationName;
	@Expose(deserialize = true, serialize = true)
	@SerializedName(value = "stationNameFurigana")
	String stationNameFurigana;
	@Expose(deserialize = true, serialize = true)
	@SerializedName(value = "location")
	String location;
	@Expose(deserialize = true, serialize = true)
	@SerializedName(value = "ipv6")
	String ipv6;
	@Expose(deserialize = true, serialize = true)
	@SerializedName(value = "ipv4String")
	String ipv4String;
	/**
	 * Stays -1 unless set: the no-argument constructor uses -1, getLocal passes 0, and parse never
	 * touches it.
	 */
	@Expose(deserialize = true, serialize = true)
	@SerializedName(value = "deviceKind")
	int deviceKind;
	@Expose(deserialize = true, serialize = true)
	@SerializedName(value = "doorReleaseKey")
	String doorReleaseKey;
	@Expose(deserialize = true, serialize = true)
	@SerializedName(value = "type")
	int type;

	/**
	 * private constructor; instances are created through the factory methods
	 */
	private AddressBookType(){
		// Empty strings instead of null keep the getters and constructAddressBookString working
		// for fields that no argument or parse step fills.
		stationNumber = new String();
		stationName = new String();
		stationNameFurigana = new String();
		location = new String();
		ipv6 = new String();
		ipv4String = new String();
		deviceKind = -1;
		doorReleaseKey = DoorReleaseKey.NO_KEY_WAS_IN_CONFIG;
	}

	public static AddressBookType fromString(String value){
		// Returns null rather than a half-filled record when the row is malformed, so callers must
		// null-check the result.
		AddressBookType rv = new AddressBookType();
		if(!rv.parse(value)){
			rv = null;
		}
		return rv;
	}

	// inner constructor:
	private AddressBookType(Parcel in) {
		// IMPORTANT the order of reading values from parcel must be the same as writing methods!
		stationNumber = in.readString();
		stationName = in.readString();
		stationNameFurigana = in.readString();
		location = in.readString();
		// Unlike the row string, the Parcel carries type right after location and ipv6 before
		// ipv4String; writeToParcel uses this same order.
		type = in.readInt();
		ipv6 = in.readString();
		ipv4String = in.readString();
		deviceKind = in.readInt();
		doorReleaseKey = in.readString();
	}


	public AddressBookType(
                      String stationNumber,
                      String stationName,
                      String stationLocation,
                      int type,
                      String ipv4,
                      int device_kind) {
		// this() runs first so stationNameFurigana, ipv6 and doorReleaseKey, which this
		// constructor does not take, still get their defaults.
		this();
		this.stationNumber = stationNumber;
		this.stationName = stationName;
		this.location = stationLocation;
		this.type = type;
		this.ipv4String = ipv4;
		this.deviceKind = device_kind;
	}

	public static AddressBookType getLocal(){
		// Builds this device's own entry from the local address and configuration values, with
		// type SettingsConstants.MasterStationType and device kind 0.
		String addr = NetworkManager.getNetworkManager().getLocalIpAddress();
		ConfigurationManager cm = Settings.getConfManager();
		AddressBookType sta = new AddressBookType(
				cm.getNodeNo(),
				cm.getDeviceName(),
				cm.getLocation(),
				SettingsConstants.MasterStationType,
				addr, 0);
		sta.location = cm.getLocation();
		return sta;
	}

	public static AddressBookType getEmptyRecord(){
		return new AddressBookType();
	}

	/**
	 * convert from address book row value to AddressBookType
	 * @param value
	 */
	private boolean parse(final String value){
		boolean rv = false;
		// prev marks the start of the current field and next the following "&&&"; adding 3 skips
		// the separator. Example: "01&&&N&&&F&&&L&&&2&&&A&&&B" gives number 01, name N, furigana
		// F, location L, type 2, ipv4String A, ipv6 B.
		int prev = 0;
		// A missing separator (indexOf returns -1, so substring throws), a non-numeric type or a
		// null value all land in the catch and yield false; fields already set stay set, but
		// fromString discards the object.
		try{
			int next = value.indexOf("&&&", prev);
			this.stationNumber = value.substring(prev, next);

			prev = next + 3;
			next = value.indexOf("&&&", prev);
			this.stationName = value.substring(prev, next);

			prev = next + 3;
			next = value.indexOf("&&&", prev);
			this.stationNameFurigana = value.substring(prev, next);

			prev = next + 3;
			next = value.indexOf("&&&", prev);
			this.location = value.substring(prev, next);

			prev = next + 3;
			next = value.indexOf("&&&", prev);
			this.type = Integer.parseInt(value.substring(prev, next));

			prev = next + 3;
			next = value.indexOf("&&&", prev);
			this.ipv4String = value.substring(prev, next);

			prev = next + 3;
			// The last field runs to the end, so everything after the sixth separator, further
			// separators included, becomes ipv6.
			next = value.length();

			this.ipv6 = value.substring(prev, next);
			rv = true;
		}catch (Exception e){
			Log.e(TAG, "Could not parse AddressBookType class from the string " + value);
		}

		return rv;
	}

	public String getStationName() {
		return stationName;
	}

	public String getStationNumber(){
		return stationNumber;
	}

	public String getStationNameFurigana(){
		return stationNameFurigana;
	}

	public String getLocation() {
		return location;
	}

	public int getType() {
		return type;
	}

	public String getIpv6() {
		return ipv6;
	}

	public String getIpv4String() {
		return ipv4String;
	}

	/**
	 * Compares location, name, number, type and both addresses; furigana, deviceKind and
	 * doorReleaseKey are ignored, and a null other throws. As an overload it is chosen only where
	 * the argument's static type is AddressBookType, as in GroupModel.equals.
	 */
	public boolean equals(AddressBookType other){
		boolean equal = true;
		if(other.getLocation().compareTo(getLocation()) != 0) equal = false;
		if(other.getStationName().compareTo(getStationName()) != 0) equal = false;
		if(!other.getStationNumber().equals(getStationNumber())) equal = false;
		if(other.getType() != getType()) equal = false;
		if(other.getIpv4String().compareTo(getIpv4String()) != 0) equal = false;
		if(other.getIpv6().compareTo(getIpv6()) != 0) equal = false;
		return equal;
	}

	public String constructAddressBookString(){
		// Writes fields in the order parse reads them, so fromString restores these seven; a field
		// containing "&&&" would shift all later fields on re-parse.
		return  stationNumber + "&&&" + stationName + "&&&" +
			    stationNameFurigana + "&&&" + location + "&&&" + String.valueOf(type) +
				"&&&" + ipv4String + "&&&" + ipv6;
	}

	public String constructFullAddressBook(){
		return '"' + constructAddressBookString() + '"';
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// IMPORTANT the order of reading values from parcel must be the same as writing methods!
		dest.writeString(stationNumber);
		dest.writeString(stationName);
		dest.writeString(stationNameFurigana);
		dest.writeString(location);
		dest.writeInt(type);
		dest.writeString(ipv6);
		dest.writeString(ipv4String);
		dest.writeInt(deviceKind);
		dest.writeString(doorReleaseKey);
	}

	public static final Parcelable.Creator<AddressBookType> CREATOR
			= new Parcelable.Creator<AddressBookType>() {
		public AddressBookType createFromParcel(Parcel in) {
			return new AddressBookType(in);
		}

		public AddressBookType[] newArray(int size) {
			return new AddressBookType[size];
		}
	};

	public int getDeviceKind() {
		return deviceKind;
	}

	public void setDeviceKind(int deviceKind) {
		this.deviceKind = deviceKind;
	}

	public String getDoorReleaseKey() {
		return doorReleaseKey;
	}

	public void setDoorReleaseKey(String doorReleaseKey) {
		this.doorReleaseKey = doorReleaseKey;
	}
}
