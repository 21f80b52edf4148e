/*
 * ON/OFF values for door-release entries; each resolves its text from a string resource when
 * printed.
 */
package com.peldeto.ixapp.log.ixlog;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.application.IXAppApplication;

public enum DoorReleaseState {	
	
	OFF(R.string.log_drs_off),
	ON(R.string.log_drs_on);
	
	private int stringId= 0;
	
	private DoorReleaseState(int id){		
		stringId = id;		
	}
	
	@Override
	public String toString() {
		return IXAppApplication.getAppContext().getString(stringId);
	}
}
