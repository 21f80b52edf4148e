/*
 * Lists the event kinds an IX log line can name, each tied to a string resource id. toString
 * resolves that id through the application context, so the event column of a log line is written
 * in whatever the app's resources give at print time. IXLogEntry picks one constant per entry and
 * prints it right after the timestamp.
 */
package com.peldeto.ixapp.log.ixlog;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.application.IXAppApplication;

public enum Event {	
	OUTGOING_CALL_START(R.string.log_evn_outgoing_call_start), 
	OUTGOING_CALL_END(R.string.log_evn_outgoing_call_end), 
	CALL_TRANSFER_START(R.string.log_evn_call_transfer_start),
	INCOMING_CALL_START(R.string.log_evn_incoming_call_start), 
	INCOMING_CALL_END(R.string.log_evn_incoming_call_end), 
	OUTGOING_PAGING_START(R.string.log_evn_outgoing_paging_start),
	OUTGOING_PAGING_END(R.string.log_evn_outgoing_paging_end),
	INCOMING_PAGING_START(R.string.log_evn_incoming_paging_start),
	INCOMING_PAGING_END(R.string.log_evn_incoming_paging_end),
	COMMUNICATION_START(R.string.log_evn_communication_start),
	COMMUNICATION_END(R.string.log_evn_communication_end),
	ON_HOLD_STATE_BEGIN(R.string.log_evn_on_hold_state_begin),
	ON_HOLD_STATE_END(R.string.log_evn_on_hold_state_end),
	ON_HOLD_OPERATION(R.string.log_evn_on_hold_operation),
	MONITORING_START(R.string.log_evn_monitoring_start),
	MONITORING_END(R.string.log_evn_monitoring_end),
	MONITORED_STATE_START(R.string.log_evn_monitored_state_start),
	MONITORED_STATE_END(R.string.log_evn_monitored_state_end),
	/**
	 * IXLogEntry.makeDoorReleaseEvent uses these three: the button event for opening/closing, and
	 * one of the relay pair for opened/closed depending on its isSource flag.
	 */
	DOOR_RELEASE_BUTTON_STATE(R.string.log_evn_door_release_btn_state),
	DOOR_RELEASE_RELAY_STATE_DEST(R.string.log_evn_door_release_relay_state_dest),
	DOOR_RELEASE_RELAY_STATE_SOURCE(R.string.log_evn_door_release_relay_state_source),
	CONTACT_INPUT_DETECTED(R.string.log_evn_contact_input_detect),
	DATE_TIME_ACQUIRED(R.string.log_evn_date_time_acquired),
	CGI_REQUEST(R.string.log_evn_cgi_request),
	SIF_OUTPUT(R.string.log_evn_sif_output),
	EMAIL_SENT(R.string.log_evn_email_sent),
	WEB_SETTINGS_ACCESS(R.string.log_evn_web_setting_access),
	FIRMWARE_VERSION_UPGRADE(R.string.log_evn_firmware_ver_upgrade),
	HAND_FLASH_MEMORY_REFRESH(R.string.log_evn_hand_flash_memory_refresh),
	DATA_COMMUNICATION_ERROR(R.string.log_evn_data_communication_error),
	DEVICE_RESTART(R.string.log_evn_device_restart),
	WATCHDOG(R.string.log_evn_watchdog),
	NETWORK_CAMERA_EVENT(R.string.log_evn_network_camera_event);
	
	/**
	 * Set once per constant by the constructor; the 0 initializer never survives construction.
	 */
	private int stringId= 0;
	
	private Event(int id){		
		stringId = id;		
	}
	
	@Override
	public String toString() {
		// Resolved on every call, so the text is produced when an entry is rendered, not when the
		// constant is chosen; IXAppApplication's context must be available then.
		return IXAppApplication.getAppContext().getString(stringId);
	}

}
