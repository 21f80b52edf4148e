/*
 * Parses "station&&&group&&&group..." into a station number and a list of group numbers, rebuilt
 * quoted by constructFullGroupCallOrg; an empty value sets the empty flag.
 */
package com.peldeto.ixapp.settings;

import java.util.ArrayList;
import java.util.List;

public class GroupCallOrg {

	String stationNumber;
	List<Integer> groupNumbers;

	boolean empty;

	public GroupCallOrg(String value){
		groupNumbers = new ArrayList<>();
		parse(value);
	}

	public String getStationNumber() {
		return stationNumber;
	}

	public List<Integer> getGroupNumbers() {
		return groupNumbers;
	}

	public String constructFullGroupCallOrg(){
		StringBuilder answer = new StringBuilder();
		answer.append('"');
		if(!empty){
			answer.append(String.valueOf(stationNumber));
			for(int i = 0; i < groupNumbers.size(); i++) {
				answer.append("&&&");
				answer.append(String.valueOf(groupNumbers.get(i)));
			}
		}
		answer.append('"');
		return answer.toString();
	}

	private void parse(String value){
		int next, prev = 0;
		empty = false;
		if(value.length() == 0){
			empty = true;
			return;
		}
		// With no separator substring(0, -1) throws out of the constructor; "01&&&" gives station
		// 01 and no groups.
		next = value.indexOf("&&&", prev);
		stationNumber = value.substring(prev, next);
		prev = next + 3;

		while(prev < value.length()) {
			next = value.indexOf("&&&", prev);
			if(next == -1){
				next = value.length();
			}
			// Groups are stored as Integer, so "01&&&02" is written back as "01&&&2" inside
			// quotes.
			groupNumbers.add(Integer.valueOf(value.substring(prev, next)));
			prev = next + 3;
		}
	}
}
