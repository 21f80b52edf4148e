/*
 * Builds timestamped log records for call, paging, monitoring, door-release, SIF output,
 * data-communication-error and restart events, and renders each as one comma-separated line.
 * Static factories inspect a Call's current and previous state, a DoorState, or enum values, then
 * pick an Event and an ordered list of Parameter objects. They return null, with a warning in
 * several cases, when a combination has no mapping. The time is taken when the entry is
 * constructed, not when IXLog's consumer thread later writes toString() to the file, so queued
 * entries keep their creation time.
 */
package com.peldeto.ixapp.log.ixlog;

import com.peldeto.ixapp.interaction.CallState;
import com.peldeto.ixapp.interaction.DoorState;
import com.peldeto.ixapp.log.applog.Log;
import com.peldeto.ixapp.service.Call;
import com.peldeto.ixapp.settings.AddressBookType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class IXLogEntry {
	
	/**
	 * Uses IXLog's class name, so warnings from these factories appear under the same tag as the
	 * file writer.
	 */
	private static final String TAG = IXLog.class.getSimpleName();

	/**
	 * Gives a 15-digit stamp: two-digit year, month, day, hour, minute and second, then three
	 * millisecond digits.
	 */
	protected  static final String DATE_FORMAT = "yyMMddHHmmssSSS";
	protected  static final String SEPARATOR = Character.toString(',') + " ";	
	
	private Date mDate = new Date();
	private Event  mEvent;
	private Parameter[] mParams;	
		
	/**
	 * With no parameters, varargs gives an empty array and the rendered line ends right after the
	 * event text.
	 */
	protected IXLogEntry(Event ev, Parameter...params){
		mEvent = ev;
		mParams = params;
	}
	
	/**
	 * A new SimpleDateFormat per call means no formatter is shared between the threads that create
	 * and print entries.
	 */
	protected static String toString(Date date){
	    return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
	}
	
	@Override
    public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(toString(mDate)).append(SEPARATOR);
		sb.append(mEvent.toString());
		// The check covers a null array; each element must be non-null because its toString is
		// called.
		if (mParams != null && mParams.length > 0){
			for (int i=0; i < mParams.length ; ++i){
				sb.append(SEPARATOR);
				sb.append(mParams[i].toString());				
			}
		}		
				
		return sb.toString();
	}
	
	/**
	 * Handles ESTABLISHING/WAITING as the session opening and ESTABLISHED as communication
	 * starting; any other state, and type combinations the switches leave out, return null, which
	 * IXLog.put drops.
	 */
	public static IXLogEntry makeCallStartEvent(Call call){

		IXLogEntry evn = null;
		
		if (call.getCallState().getState() == CallState.STATE_CALL_ESTABLISHING || call.getCallState().getState() == CallState.STATE_CALL_WAITING){
			
			switch(call.getCallType()){
				case IncomingPaging:
					evn = new IXLogEntry(Event.INCOMING_PAGING_START,
										 new PriorityParam(call), 
					                     new StationInformationParam(call));
					break;
					
				case PageAll:
				case PageGroup:
					evn = new IXLogEntry(Event.OUTGOING_PAGING_START,
							             new PriorityParam(call), 
							             new StationInformationParam(call));
					break;
					
				case Monitoring:					
					evn = new IXLogEntry(Event.MONITORING_START, 
										 new StationInformationParam(call));
					break;
					
				case Outgoing :
				case CallGroup:
					evn = new IXLogEntry(Event.OUTGOING_CALL_START,
										 new PriorityParam(call),
										 new ContactNumberParam(),
							             new StationInformationParam(call));
					break;

				case Incoming:					
					evn = new IXLogEntry(Event.INCOMING_CALL_START, 
										 new PriorityParam(call),
										 new ContactNumberParam(),
							             new StationInformationParam(call));
					break;					
			}				 
		}		
		else if (call.getCallState().getState() == CallState.STATE_CALL_ESTABLISHED){
			
			// Once ESTABLISHED, call and paging types share COMMUNICATION_START with only the
			// station field; Monitoring and CallGroup get a warning and no entry.
			switch(call.getCallType()){
			case IncomingPaging:
			case Incoming:
			case Outgoing:
			case PageAll:
			case PageGroup:
				evn = new IXLogEntry(Event.COMMUNICATION_START,
						             new StationInformationParam(call));
				break;
				
			case Monitoring:
			case CallGroup:
				Log.w(TAG, "Could not construct a new COMMUNICATION_START event from call with call state " +
				             call.getCallState().getState() + " and type " + call.getCallType().toString());
				break;					
			}
		}
		else{			
			Log.w(TAG, "Could not construct a new call/monitor/page start event from call with call state " +
					   call.getCallState().getState());
		}	
		
		return evn;
	}
	
	/**
	 * The current state must be TERMINATION or TERMINATED, and the previous state picks the family
	 * of end event; other states return null with a warning.
	 */
	public static IXLogEntry makeCallEndEvent(Call call, EndType etype){
		
		IXLogEntry evn = null;
		// Resolved now from the EndType resource and always appended as the last field.
		Parameter reason = new Parameter(etype.toString());

		if (call.getCallState().getState() == CallState.STATE_CALL_TERMINATION || call.getCallState().getState() == CallState.STATE_CALL_TERMINATED){
			// Example: an Outgoing call going ESTABLISHED then TERMINATED yields COMMUNICATION_END
			// with priority, 0, station and reason; the same call going ESTABLISHING then
			// TERMINATED yields OUTGOING_CALL_END with the same fields.
			if (call.getCallState().getPrevState() == CallState.STATE_CALL_ESTABLISHED){
				
				switch(call.getCallType()){
					// After ESTABLISHED an IncomingPaging session ends as COMMUNICATION_END with a
					// contact-number field, while before it ends as INCOMING_PAGING_END without
					// one.
					case IncomingPaging:
						evn = new IXLogEntry(Event.COMMUNICATION_END,
											 new PriorityParam(call),
											 new ContactNumberParam(),
							                 new StationInformationParam(call),
							                 reason);
						break;
					case PageAll:
					case PageGroup:
						evn = new IXLogEntry(Event.OUTGOING_PAGING_END,
								             new PriorityParam(call), 
							                 new StationInformationParam(call),
							                 reason);
						break;
					case Monitoring:
						evn = new IXLogEntry(Event.MONITORING_END, 
											 new StationInformationParam(call),
							                 reason);
						break;
					case Outgoing:
						evn = new IXLogEntry(Event.COMMUNICATION_END,
								             new PriorityParam(call),
								             new ContactNumberParam(),
							                 new StationInformationParam(call),
							                 reason);
						break;
					case Incoming:
						evn = new IXLogEntry(Event.COMMUNICATION_END,
								             new PriorityParam(call),
								             new ContactNumberParam(),
							                 new StationInformationParam(call),
							                 reason);
						break;					
					
					// Matches makeCallStartEvent, which also logs no COMMUNICATION_START for
					// CallGroup.
					case CallGroup:
						Log.w(TAG, "Could not construct a new call/monitor/page end event from call with call state " +
				                   call.getCallState().getState() + " and type " + call.getCallType().toString());
					 	break;	
				}
			}
			else if (call.getCallState().getPrevState() == CallState.STATE_CALL_ESTABLISHING || 
					 call.getCallState().getPrevState() == CallState.STATE_CALL_WAITING){			
				
				switch(call.getCallType()){
				case IncomingPaging:
					evn = new IXLogEntry(Event.INCOMING_PAGING_END,
							             new PriorityParam(call),
							             new StationInformationParam(call),
							             reason);
					break;
				case PageAll:
				case PageGroup:
					evn = new IXLogEntry(Event.OUTGOING_PAGING_END,
							             new PriorityParam(call), 
							             new StationInformationParam(call),
							             reason);
					break;
				case Monitoring:
					evn = new IXLogEntry(Event.MONITORING_END, 
							new StationInformationParam(call),
							reason);
					break;
				case Outgoing:
				case CallGroup:
					evn = new IXLogEntry(Event.OUTGOING_CALL_END,
							             new PriorityParam(call),
							             new ContactNumberParam(),
							             new StationInformationParam(call),
							             reason);
					break;

				case Incoming:					
					evn = new IXLogEntry(Event.INCOMING_CALL_END, 
										 new PriorityParam(call),
										 new ContactNumberParam(),
							             new StationInformationParam(call),
							             reason);
					break;					
				}
			}
			else{				
				Log.w(TAG, "Could not construct a new call/monitor/page end event from call with call state " +
						    call.getCallState().getState() + " and previous state " + call.getCallState().getPrevState());
			}
		}		
		else{			
			Log.w(TAG, "Could not construct a new call/monitor/page end event from call with call state " +
		               call.getCallState().getState());
		}	
		
		return evn;
	}
	
	
	/**
	 * OPENING/CLOSING log the release button as ON/OFF; OPENED/CLOSED log the relay, using the
	 * source or destination event by isSource. Any other state returns null without a warning.
	 */
	public static IXLogEntry makeDoorReleaseEvent(DoorState state, boolean isSource){
		
		IXLogEntry evn = null;
		
		switch (state.getState()) {
		case DoorState.STATE_OPENING:
			// For Door Release Button signaling
			evn = new IXLogEntry(Event.DOOR_RELEASE_BUTTON_STATE,
								 new StationInformationParam(state.getStation()),
					             new Parameter(DoorReleaseState.ON.toString()));
			break;
			
		case DoorState.STATE_CLOSING:
			// For Door Release Button signaling
			evn = new IXLogEntry(Event.DOOR_RELEASE_BUTTON_STATE,
								 new StationInformationParam(state.getStation()),
					             new Parameter(DoorReleaseState.OFF.toString()));
			break;
			
			// Field order differs by side: the source entry puts contact number 1 before the
			// station, the destination entry puts the station first.
			case DoorState.STATE_OPENED:
				// Door release relay signaling
				if (isSource){
					evn = new IXLogEntry(Event.DOOR_RELEASE_RELAY_STATE_SOURCE,
										 new ContactNumberParam(ContactNumberParam.INPUT_OUTPUT), 
							             new StationInformationParam(state.getStation()),
							             new Parameter(DoorReleaseState.ON.toString()));
				}
				else{
					evn = new IXLogEntry(Event.DOOR_RELEASE_RELAY_STATE_DEST,
							             new StationInformationParam(state.getStation()),
										 new ContactNumberParam(ContactNumberParam.INPUT_OUTPUT), 
							             new Parameter(DoorReleaseState.ON.toString()));
				}
			break;
			
			case DoorState.STATE_CLOSED:
				// Door release relay signaling
				if (isSource){
					evn = new IXLogEntry(Event.DOOR_RELEASE_RELAY_STATE_SOURCE, 
										 new ContactNumberParam(ContactNumberParam.INPUT_OUTPUT), 
										 new StationInformationParam(state.getStation()),
										 new Parameter(DoorReleaseState.OFF.toString()));
				}	
				else{
					evn = new IXLogEntry(Event.DOOR_RELEASE_RELAY_STATE_DEST,
										 new StationInformationParam(state.getStation()),
										 new ContactNumberParam(ContactNumberParam.INPUT_OUTPUT), 
							             new Parameter(DoorReleaseState.OFF.toString()));
				}
			break;			
		}
		
		return evn;
	}
	
	/**
	 * Both fields are the toString text of the given values, type first, then result.
	 */
	public static IXLogEntry makeSifOutputEvent(SifType type, SifCommunicationResult res){
		return new IXLogEntry(Event.SIF_OUTPUT,
										new Parameter(type.toString()),
										new Parameter(res.toString()));
	}
	
	/**
	 * For DHCP_ERROR the station argument is not read and a literal "0" fills the station slot;
	 * both connection error types render the given station.
	 */
	public static IXLogEntry makeDataCommunicationErrorEvent(ErrorType type, AddressBookType station){
		Parameter stationParam = null;
		switch(type){
		case DHCP_ERROR:
			stationParam = new Parameter("0");
			break;
		case CONNECTION_ERROR:
		case RECOVERY_ERROR:
			stationParam = new StationInformationParam(station);
			break;
		}
		return new IXLogEntry(Event.DATA_COMMUNICATION_ERROR,
										new Parameter(type.toString()),
										stationParam);
	}
	
	/**
	 * No parameters, so the line holds only the stamp and the event text.
	 */
	public static IXLogEntry makeDeviceRestartEvent(){
		return new IXLogEntry(Event.DEVICE_RESTART);
	}

}
