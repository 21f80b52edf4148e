/*
 * Base for all interaction states: holds an integer code, the code it had before the last
 * setState, and a reason code describing the change.
 */
package com.peldeto.ixapp.interaction;

/**
 * @brief Base class for all types of states
 *
 */
public class State {

	public final static int STATE_UNDEFINED        = 0;
	public final static int REASON_CHANGED_BY_SOURCE = 0;	
	public final static int REASON_UNKNOWN_ERROR   = 1;
	
	private int    mState;
	/**
	 * Stays 0 (STATE_UNDEFINED) until the first setState, since the constructor sets only the
	 * current code.
	 */
	private int    mPrevState;

	/**
	 * Defaults to 0, which equals REASON_CHANGED_BY_SOURCE until a subclass or caller sets a
	 * reason.
	 */
	private int mReason;
	
	protected State(int state) {
		mState = state;
	}

	public int getState() {
		return mState;
	}
	
	public int getPrevState() {
		return mPrevState;
	}
	
	public void setState(int state) {
		// Must be saved before the overwrite, otherwise the previous state would equal the new
		// one.
		mPrevState = mState;
		mState = state;
	}
	
	public int getReason() {
		return mReason;
	}
	
	public void setReason(int reason) {
		mReason = reason;
	}
	
}
