/*
 * Maps integer message codes of SIF events to enum constants and shows each constant as a
 * localized label from the app's string resources. fromIntValue is the entry point for raw codes.
 * toString then looks the label up through the application context, so that context must be
 * available when it is called.
 */
package com.peldeto.ixapp.log.ixlog;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.application.IXAppApplication;

public enum SifType {
	
	BEGIN_CALL(R.string.log_sif_type_begin_call),
	BEGIN_COMMUNICATION(R.string.log_sif_type_begin_communication),
	DOOR_RELEASE_INDICATION(R.string.log_sif_type_door_release_indication),
	END_COMMUNICATION(R.string.log_sif_type_end_communication),	
	CHANGE_CONTACT(R.string.log_sif_type_change_contact),
	UNIT_ERROR(R.string.log_sif_type_unit_error),
	
	BEGIN_BRODCAST(R.string.log_sif_type_begin_broadcast),
	END_BRODCAST(R.string.log_sif_type_end_broadcast),
	BEGIN_TRANSFER(R.string.log_sif_type_begin_transfer),
	END_TRANSFER(R.string.log_sif_type_end_transfer),
	PERIODICAL_TRANSMISSION(R.string.log_sif_type_periodical_transmission),
	INITIALIZATION_NOTICE(R.string.log_sif_type_initialization_notice),
	
	/**
	 * Returned by fromIntValue for any code that is not listed below.
	 */
	UNDEFINED_EVENT(R.string.log_sif_type_undefined);
	
	// Message codes of the SIF events
	private final static int BeginBroadcast = 808530224;
	private final static int EndBroadcast = 825307440;
	private final static int BeginTransfer = 808464433;
	private final static int EndTransfer = 825241649;
	private final static int DoorRelease = 808529968;
	private final static int PeriodicalTransmission = 808529969;
	private final static int InitializationNotice = 825307441;
	private final static int BeginCall = 808464432;
	private final static int BeginCommunication = 825241648;
	private final static int EndCommunication = 825307184;	
	private final static int ChangeContact = 808464688;
	private final static int UnitError = 825241904;
	
    /**
     * Resource id of the label, set once for each constant by the constructor.
     */
    private int stringId = 0;
    
    private SifType(int id) {
    	stringId = id;
    }

    /**
     * Translate int value to <code>SifType</code>  object.
     *
     * @param  value int value representing message
     * @return  <code>SifType</code>  object for the given int
     * 
     */
	public static SifType fromIntValue(int value)
	{
		// Starts as UNDEFINED_EVENT, so a value that matches no case, such as 0, returns that
		// constant rather than null.
		SifType sifType = UNDEFINED_EVENT;
		// Case labels must be compile-time constants, which these static final codes are. The
		// twelve codes are all distinct, which the switch needs in order to compile, and each one
		// selects exactly one constant.
		switch (value) {
		case BeginBroadcast:
			sifType = BEGIN_BRODCAST;
			break;
		case EndBroadcast:
			sifType = END_BRODCAST;
			break;
		case BeginTransfer:
			sifType = BEGIN_TRANSFER;
			break;
		case EndTransfer:
			sifType = END_TRANSFER;
			break;
		case DoorRelease:
			sifType = DOOR_RELEASE_INDICATION;
			break;
		case PeriodicalTransmission:
			sifType = PERIODICAL_TRANSMISSION;
			break;
		case InitializationNotice:
			sifType = INITIALIZATION_NOTICE;
			break;
		case BeginCall:
			sifType = BEGIN_CALL;
			break;
		case BeginCommunication:
			sifType = BEGIN_COMMUNICATION;
			break;
		case EndCommunication:
			sifType = END_COMMUNICATION;
			break;
		case UnitError:
			sifType = UNIT_ERROR;
			break;
		case ChangeContact:
			sifType = CHANGE_CONTACT;
			break;
		}
		return sifType;
	}
    
    /**
    Returns string representation of the enum element using application string resource file.
    @return string - string representation of the SIF type
    */
    @Override
	public String toString()
	{
		// Resolves the label on every call rather than caching it.
		return IXAppApplication.getAppContext().getString(stringId);
	}
}
