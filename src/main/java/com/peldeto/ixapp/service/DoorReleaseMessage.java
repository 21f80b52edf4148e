package com.peldeto.ixapp.service;

import android.content.Context;

import com.peldeto.ixapp.service.ssl.SslCommand;
import com.peldeto.ixapp.settings.AddressBookType;

/**
 * Dvere  messages
 */
public class	DoorReleaseMessage extends SslCommand {

	private static final String	TAG = DoorReleaseMessage.class.getSimpleName();

	/**
	 * Send only these commands to station, do not send replies from unlock/lock
	 */
	public static final String	UNLOCK_RESP_OK = "UNLOCKRESP:OK";
	public static final String	UNLOCK_RESP_ERR = "UNLOCKRESP:ERR";
	public static final String 	UNLOCK_REC_HEADER = "UNLOCK:";
	public static final String 	LOCK_REC_HEADER = "LOCK:";

	/**
	 * Store station information, needed for connecting to server (IP, key)
	 */
	private	AddressBookType	mStation = null;

	public DoorReleaseMessage(Context _context, AddressBookType station) {
		super(_context);
		mStation = station;
	}

	/**
	 * Send lock command message for entry phone
	 */
	public void sendLockMessage(SslCommandListener	listener) {
		StringBuilder command = new StringBuilder(LOCK_REC_HEADER);
		command.append(mStation.getDoorReleaseKey());
		sendAsyncMessage(command.toString(), listener);
	}

	/**
	 * Send unlock command message for entry phone
	 */
	public void	sendUnlockMessage(SslCommandListener listener) {
		StringBuilder command = new StringBuilder(UNLOCK_REC_HEADER);
		command.append(mStation.getDoorReleaseKey());
		sendAsyncMessage(command.toString(), listener);
	}

    /**
     * Posle spravu na IP adresu stanice, ak ju stanica ma
     */
    protected void sendAsyncMessage(String command, SslCommandListener	listener) {
        String ip = mStation.getIpv4String();
        if (ip != null && !ip.isEmpty()) {
			sendAsyncMessage(ip, command, listener);
        }
    }
}
