/*
 * Reasons a call, page or monitor session ended; each constant's toString returns its string
 * resource's text, looked up through the application context at each call.
 */
package com.peldeto.ixapp.log.ixlog;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.application.IXAppApplication;

public enum EndType {	
	
	OTHER(R.string.log_et_other), 
	ENDED_BY_SOURCE(R.string.log_et_ended_by_source), 
	TIME_OUT(R.string.log_et_time_out),
	FORCED_TERMINATION(R.string.log_et_forced_termination),
	ANSWERED_BY_ANOTHER_STATION(R.string.log_et_answered_by_another_station),
	CALL_TRANSFER(R.string.log_et_call_transfer),
	AUDIO_PACKET_RECEPTION_ERROR(R.string.log_et_audio_packet_reception_error),
	FAIL_SAFE_TIMEOUT(R.string.log_et_fail_safe_timeout),
	BUSY(R.string.log_et_busy),
	COMMUNICATION_ERROR(R.string.log_et_communication_error),
	ENDED_BY_DESTINATION(R.string.log_et_ended_by_destination);
	
	private int stringId= 0;
	
	private EndType(int id){		
		stringId = id;		
	}
	
	/**
	 * IXLogEntry.makeCallEndEvent copies this text into a Parameter when it builds the entry, so
	 * the wording stored in the log is the one current at creation time.
	 */
	@Override
	public String toString() {
		return IXAppApplication.getAppContext().getString(stringId);
	}

}
