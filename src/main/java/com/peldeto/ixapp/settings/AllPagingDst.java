/*
 * Holds station numbers split from a "&&&"-separated value by parse and joins them back inside
 * double quotes in constructFullPagingDst.
 */
package com.peldeto.ixapp.settings;

import java.util.ArrayList;
import java.util.List;

public class AllPagingDst {

	List<String> stationNumbers;

	public AllPagingDst(String value){
		stationNumbers = new ArrayList<>();
		parse(value);
	}

	public List<String> getStationNumbers() {
		return stationNumbers;
	}

	public String constructFullPagingDst(){
		StringBuilder answer = new StringBuilder();
		answer.append('"');
		if(!stationNumbers.isEmpty()) {
			answer.append(String.valueOf(stationNumbers.get(0)));
			for (int i = 1; i < stationNumbers.size(); i++) {
				answer.append("&&&");
				answer.append(String.valueOf(stationNumbers.get(i)));
			}
		}
		answer.append('"');
		return answer.toString();
	}

	private void parse(String value){
		int next, prev = 0;
		// Example: "1&&&2&&&" yields 1 and 2, since after the last separator prev equals the
		// length; an empty value yields an empty list, written back as two quotes.
		while(prev < value.length()) {
			next = value.indexOf("&&&", prev);
			if(next == -1){
				next = value.length();
			}
			stationNumbers.add(value.substring(prev, next));
			prev = next + 3;
		}
	}

}
