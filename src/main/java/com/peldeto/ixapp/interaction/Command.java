package com.peldeto.ixapp.interaction;

/**
 * @brief Base class for all types of commands
 *
 * The action code means what the subclass defines (e.g. ACTION_ESTABLISH_CALL / ACTION_TERMINATE_CALL).
 */
public abstract class Command {

	private int mAction;
	
	protected Command(int action) {
		mAction = action;
	}

	public int getAction() {
		return mAction;
	}
	
}
