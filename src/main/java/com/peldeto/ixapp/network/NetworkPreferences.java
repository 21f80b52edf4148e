package com.peldeto.ixapp.network;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.application.IXAppApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * This enumeration represents network preferences:
 * <li>auto - activates receiver that reacts to all networks
 * <li>mobile - activates receiver that reacts only to mobile network
 * <li>wifi - activates receiver that reacts only to wifi network
 * <li>vpn - activates receiver that reacts only to vpn connections
 *
 */
public enum NetworkPreferences {
    /**
     * value is the number matched by fromValue. Only WIFI and VPN are available, so only they are
     * offered or returned by fromValue.
     */
    AUTO(R.string.net_pref_auto, 0, false),
    WIFI(R.string.net_pref_wifi, 1, true),
    MOBILE(R.string.net_pref_mobile, 2, false),
    VPN(R.string.net_pref_vpn, 3, true),
    ;

    private int strID;
	private int value;
	private boolean available;
    
    private NetworkPreferences(int text, int value, boolean available) {
        this.strID = text;
        this.value = value;
		this.available = available;
    }

	public static NetworkPreferences getDefaultNetwork() {
		return WIFI;
	}

    /**
    Returns string representation of the enum element.
    */
	public String getText() {
		return IXAppApplication.getAppContext().getString(strID);
	}
	
	public int getValue() {
		return value;
	}
	
	public boolean isAvailable() {
		return available;
	}
	
	/**
	 * Keeps declaration order, which gives WIFI then VPN.
	 */
	public static List<NetworkPreferences> getAvailableOptions() {
		ArrayList<NetworkPreferences> options = new ArrayList<NetworkPreferences>();
		for(NetworkPreferences o : NetworkPreferences.values()) {
			if(o.isAvailable()) {
				options.add(o);
			}
		}
		
		return options;
	}
	
	/**
	 * A value that matches no option, or matches an unavailable one, gives the WIFI default. For
	 * example, 2 gives WIFI and 3 gives VPN.
	 */
	public static NetworkPreferences fromValue(int value) {
		for(NetworkPreferences o : NetworkPreferences.values()) {
			if(o.getValue() == value) {
				if(o.isAvailable()) {
					return o;
				}
				else {
					break;
				}
			}
		}
        return getDefaultNetwork();
	}
	
	/**
	 * Matches against the localized text, so text saved under another locale falls back to WIFI.
	 * Availability is not checked here, so the AUTO text returns AUTO.
	 */
	public static NetworkPreferences fromText(String text) {
		for(NetworkPreferences o : NetworkPreferences.values()) {
			if(o.getText().equals(text)) {
				return o;
			}
		}
        return getDefaultNetwork();
	}
}
