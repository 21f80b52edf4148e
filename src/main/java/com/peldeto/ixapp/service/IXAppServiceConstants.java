package com.peldeto.ixapp.service;

/**
 * Both directions share one extra key. Only the action string tells a receiver whether a broadcast
 * came from the service or an activity.
 */
public class IXAppServiceConstants {
	
	/** Action string used in communication from service to activities */
	public static final String Broadcast_Action_Activity = "com.peldeto.ixapp.Broadcast.Activity";
	
	/** Action string used in communication from activities to service */
	public static final String Broadcast_Action_Service = "com.peldeto.ixapp.Broadcast.Service";
	
	/** Key for communication. Same for both direction */
	public static final String Broadcast_Action_Key = "com.peldeto.ixapp.BroadcastActionKey";
	
}
