/*
 * Command that pairs an establish or terminate action code, passed to the Command base, with the
 * Call it applies to; the call can be swapped after construction.
 */
package com.peldeto.ixapp.interaction;

import com.peldeto.ixapp.service.Call;

public class CallCommand extends Command {

	// Call commands
	public final static int ACTION_ESTABLISH_CALL        = 1;
	public final static int ACTION_TERMINATE_CALL        = 2;
	
	private Call mCall;
	
	public CallCommand(int action, Call call) {
		super(action);
		mCall = call;
	}
	public Call getCall() {
		return mCall;
	}

	public void setCall(Call call) {
		mCall = call;
	}
	
}
