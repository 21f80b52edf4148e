/*
 * Parses a door release setting "station&&&contact&&&key" in the constructor and rebuilds it
 * quoted with constructDoorReleaseKey.
 */
package com.peldeto.ixapp.settings;

public class DoorReleaseKey {

    /**
     * Marks a missing key; parse stores it when the third field is empty, and AddressBookType uses
     * it as its default.
     */
    public static final String NO_KEY_WAS_IN_CONFIG = "-1";
    private String stationNumber;
    private int contactAssigment;
    private String key;

    public DoorReleaseKey(String value){
        parse(value);
    }

    public String constructDoorReleaseKey(){
        StringBuilder answer = new StringBuilder();
        answer.append('"');
        answer.append(String.valueOf(stationNumber));
        answer.append("&&&");
        answer.append(String.valueOf(contactAssigment));
        answer.append("&&&");
        if(key!=null) {
            answer.append(key);
        }
        answer.append('"');
        return answer.toString();
    }

    private void parse(String value){
        int next, prev = 0;
        next = value.indexOf("&&&", prev);
        stationNumber = value.substring(prev, next);

        prev = next + 3;
        next = value.indexOf("&&&", prev);
        // Throws NumberFormatException for a non-numeric contact field, which, like a missing
        // separator, escapes the constructor.
        contactAssigment = Integer.valueOf(value.substring(prev, next));

        prev = next + 3;
        next = value.length();

        // Example: "12&&&3&&&" leaves prev equal to the length, so key becomes
        // NO_KEY_WAS_IN_CONFIG, which constructDoorReleaseKey then writes instead of an empty
        // field.
        if(next != prev) { // if we have value
            key = value.substring(prev, next);
        }else{
            key = NO_KEY_WAS_IN_CONFIG;
        }
    }

    public String getStationNumber() {
        return stationNumber;
    }

    public int getContactAssigment() {
        return contactAssigment;
    }

    public String getKey() {
        return key;
    }
}
