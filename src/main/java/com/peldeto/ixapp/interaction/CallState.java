/*
 * Call lifecycle state that stores a state code and reason in the State base and stamps the
 * attached Call with a start time on reaching established and an end time on reaching terminated.
 * Every state change, including the one-argument form, goes through the two-argument setState, so
 * the stamping cannot be bypassed through setState.
 */
package com.peldeto.ixapp.interaction;

import com.peldeto.ixapp.service.Call;

import java.util.Date;

public class CallState extends State {

	// Call states
	public final static int STATE_CALL_WAITING     	 = 1;
	public final static int STATE_CALL_ESTABLISHING  = 2;
	public final static int STATE_CALL_ESTABLISHED   = 3;
	public final static int STATE_CALL_TERMINATION   = 4;
	public final static int STATE_CALL_TERMINATED    = 5;

	// Reason codes
	public final static int REASON_TIMEOUT              = 2;
	/**
	 * Reason codes start at 2 because State already uses 0 for REASON_CHANGED_BY_SOURCE and 1 for
	 * REASON_UNKNOWN_ERROR.
	 */
	public final static int REASON_COMMUNICATION_ERROR  = 3;
	
	private Call mCall;

	public CallState(int state, Call call) {
		super(state);
		mCall = call;
	}

	public Call getCall() {
		return mCall;
	}

	public void setCall(Call call) {
		mCall = call;
	}
	
	// Set state and fill other necessary properties
	public void setState(int state, int reason) {
		// The base call moves the old code into the previous state first; mCall must be non-null
		// when the new state is established or terminated, since it is then dereferenced to record
		// the time.
		super.setState(state);
		setReason(reason);
		// Set start/end call time
		if (state == STATE_CALL_ESTABLISHED) mCall.setCallStarted(new Date());
		else if (state == STATE_CALL_TERMINATED) mCall.setCallEnded(new Date());
	}
	
	@Override
	public void setState(int state) {
		// Plain changes record reason 0 (REASON_CHANGED_BY_SOURCE) and still get the call start
		// and end times.
		setState(state, REASON_CHANGED_BY_SOURCE);
	}
	
}
