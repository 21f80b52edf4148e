/*
 * Command that switches push-to-talk on or off for a call, carrying an extra integer flag next to
 * the action code and the call.
 */
package com.peldeto.ixapp.interaction;

import com.peldeto.ixapp.service.Call;

public class PttCommand extends Command {

	// PTT commands
	public final static int ACTION_ON        = 1;
	public final static int ACTION_OFF       = 2;

	private Call mCall;
	private int mFlag;
	
	/**
	 * Argument order is action, flag, call; only the action goes to the Command base.
	 */
	public PttCommand(int action, int flag, Call call) {
		super(action);
		mCall = call;
		mFlag = flag;
	}
	
	public Call getCall() {
		return mCall;
	}

	public void setCall(Call call) {
		mCall = call;
	}
	
	public int getFlag() {
		return mFlag;
	}

	public void setFlag(int flag) {
		mFlag = flag;
	}
	
}
