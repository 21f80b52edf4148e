/*
 * Builds a log parameter that describes the far end of a call, or a given address-book station, as
 * five fields joined by IXLogEntry.SEPARATOR: number, name, location, a fixed placeholder and IPv4
 * address. Every missing or empty value is written as the word "blank".
 */
package com.peldeto.ixapp.log.ixlog;

import android.text.TextUtils;

import com.peldeto.ixapp.service.Call;
import com.peldeto.ixapp.settings.AddressBookType;
import com.peldeto.ixapp.settings.GroupModel;

public class StationInformationParam extends Parameter {
	
	private static final String BLANK = "blank";
	
	public StationInformationParam(Call call) {
		AddressBookType station;
		String stationNumber = BLANK; 
        String stationName = BLANK; 
        String location = BLANK; 
        String ipAddress = BLANK; 
        // Single-station call types read all four values from the station. Group types have only a
        // number and a name, so location and IP stay "blank".
        switch (call.getCallType()) {
			case Outgoing:
			case Incoming:
			case Monitoring:
			case IncomingPaging:
				station = call.getStation();
				if(station != null) {
					stationNumber = checkValue(station.getStationNumber());
					stationName = checkValue(station.getStationName());
					location = checkValue(station.getLocation());
					ipAddress = checkValue(station.getIpv4String());
				}
				break;
			case CallGroup:
			case PageAll:
			case PageGroup:
				GroupModel group = call.getGroup();
				if(group != null) {
					stationNumber = checkValue(group.getGroupNumberString());
					stationName = checkValue(group.getGroupName());
				}
				break;
			default:
				break;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(stationNumber).append(IXLogEntry.SEPARATOR).
        append(stationName).append(IXLogEntry.SEPARATOR).
        append(location).append(IXLogEntry.SEPARATOR).
        append(BLANK).append(IXLogEntry.SEPARATOR).
        append(ipAddress);
        mParam = sb.toString();
	}

	public StationInformationParam(AddressBookType station) {
		// With a null station, mParam is not assigned here.
		if(station != null) {
			String stationNumber = checkValue(station.getStationNumber());
			String stationName = checkValue(station.getStationName());
			String location = checkValue(station.getLocation());
			String ipAddress = checkValue(station.getIpv4String());
			StringBuilder sb = new StringBuilder();
			sb.append(stationNumber).append(IXLogEntry.SEPARATOR).
			append(stationName).append(IXLogEntry.SEPARATOR).
			append(location).append(IXLogEntry.SEPARATOR).
			append(BLANK).append(IXLogEntry.SEPARATOR).
			append(ipAddress);
			mParam = sb.toString();
		}
	}
	
	/**
	 * TextUtils.isEmpty treats null and "" alike, so both become "blank".
	 */
	private String checkValue(String s) {
		return TextUtils.isEmpty(s) ? BLANK : s;
	}
}
