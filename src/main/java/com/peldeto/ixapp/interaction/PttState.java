/*
 * Push-to-talk status for a call kept as two bits of the State base value: PTT_MODE for whether
 * the mode is enabled and PTT_ON for whether talking is active. The mode and on/off helpers all
 * funnel into the bitwise setState.
 */
package com.peldeto.ixapp.interaction;

import com.peldeto.ixapp.service.Call;

public class PttState extends State {

	// PTT flags
	public static final  int UNSET_ALL               = 0;
	public static final  int PTT_MODE                = 1;
	public static final  int PTT_ON                  = 2;
	
	private Call mCall;

	public PttState(int state, Call call) {
		super(state);
		mCall = call;
	}

	public Call getCall() {
		return mCall;
	}

	public void setCall(Call call) {
		mCall = call;
	}
	
	public void setPttModeEnabled(boolean enable) {
		setState(PTT_MODE,enable);
        // Any mode change also clears PTT_ON, so switching mode never leaves talk active; because
        // this is a second setState, getPrevState afterwards reflects only the clearing step.
        setState(PTT_ON,false);            
	}

	public void onPtt() {
		setState(PTT_ON,true);
	}

	public void offPtt() {
		setState(PTT_ON,false);
	}

	/**
	 * Example: from 1 (mode enabled), onPtt gives 1 | 2 = 3 and offPtt gives 3 & ~2 = 1, each
	 * storing the prior value as the previous state.
	 */
	public void setState(int flag, boolean state) {
		int newvalue = super.getState();
		if (state) {
			newvalue |= flag;
		} else {
			newvalue &= (~flag);
		}
		super.setState(newvalue);
	}
	
	public boolean isFlagSet(int flag) {
		return ((super.getState() & flag) > 0);
	}

}
