/*
 * Command holding only a mute on or off action code, with no other data.
 */
package com.peldeto.ixapp.interaction;

// Mute commands
public class MuteCommand extends Command {
	
	public final static int ACTION_MUTE_ON        = 1;
	public final static int ACTION_MUTE_OFF       = 2;

	public MuteCommand(int action) {
		super(action);
	}
	
}
