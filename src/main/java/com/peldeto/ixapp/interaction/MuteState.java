/*
 * Mute status held as one of four codes, including the in-between switching-on and switching-off
 * steps.
 */
package com.peldeto.ixapp.interaction;

public class MuteState extends State {
	
	// Current states
	public final static int STATE_ON    		 = 1;
	public final static int STATE_SWITCHIN_ON    = 2;
	public final static int STATE_SWITCHIN_OFF   = 3;
	public final static int STATE_OFF            = 4;

	public MuteState(int state) {
		super(state);
	}

}
