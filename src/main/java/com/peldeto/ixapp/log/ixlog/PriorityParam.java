/*
 * Turns a call's type, state and priority into a numeric log code and stores it in mParam as a
 * decimal string. Each branch of the constructor's switch picks one of the private code constants,
 * and any combination it does not cover leaves the code at 0.
 */
package com.peldeto.ixapp.log.ixlog;

import com.peldeto.ixapp.interaction.CallState;
import com.peldeto.ixapp.service.Call;

public class PriorityParam extends Parameter {

	/**
	 * Several codes share a value: normal communication, paging and outgoing calls all log as 12,
	 * priority ones as 13 and urgent ones as 14.
	 */
	private static int MONITOR_RECEIVED = 1;
	private static int MONITOR_SENT = 2;
	private static int INC_CALL_NORMAL = 4;
	private static int INC_CALL_PRIORITY = 5;
	private static int INC_CALL_URGENT = 11;
	private static int COMMUNICATION_NORMAL = 12;
	private static int PAGING_NORMAL = 12;
	private static int OUT_CALL_NORMAL = 12;
	private static int COMMUNICATION_PRIORITY = 13;
	private static int OUT_CALL_PRIORITY = 13;
	private static int COMMUNICATION_URGENT = 14;
	private static int PAGING_URGENT = 14;
	private static int OUT_CALL_URGENT = 14;
	
	public PriorityParam(Call call) {
		int type = 0;
		switch (call.getCallType()) {
			case Incoming:
				// Incoming calls are mapped by state: a waiting call uses the 4/5/11 codes, an
				// established one uses 12/13/14, and any other state stays 0.
				if(call.getCallState().getState() == CallState.STATE_CALL_WAITING) {
					switch (call.getPriority()) {
					case 0:
						type = INC_CALL_NORMAL;
						break;
					case 1:
						type = INC_CALL_PRIORITY;
						break;
					case 2:
						type = INC_CALL_URGENT;
						break;
					default:
						break;
					}
				} else if(call.getCallState().getState() == CallState.STATE_CALL_ESTABLISHED) {
					switch (call.getPriority()) {
					case 0:
						type = COMMUNICATION_NORMAL;
						break;
					case 1:
						type = COMMUNICATION_PRIORITY;
						break;
					case 2:
						type = COMMUNICATION_URGENT;
						break;
					default:
						break;
					}
				}
				break;
			case Monitoring:
				type = MONITOR_SENT;
				break;
			case Outgoing:
			case CallGroup:
				switch (call.getPriority()) {
				case 0:
					type = OUT_CALL_NORMAL;
					break;
				case 1:
					type = OUT_CALL_PRIORITY;
					break;
				case 2:
					type = OUT_CALL_URGENT;
					break;
				default:
					break;
				}
				break;
			case IncomingPaging:
			case PageAll:
			case PageGroup:
				// Only priorities 0 and 2 are mapped here, so priority 1 or any other value leaves
				// 0.
				switch (call.getPriority()) {
				case 0:
					type = PAGING_NORMAL;
					break;
				case 2:
					type = PAGING_URGENT;
					break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		// For example, an outgoing call with priority 1 stores "13".
		mParam = String.valueOf(type);
	}
}
