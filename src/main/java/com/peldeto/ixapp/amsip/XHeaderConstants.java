/*
 * Integer codes for call kind, device kind, end reasons, compensation notices, incoming transfer
 * modes, transfer methods, electric key state and paging end reasons. SifEngine.getPriority
 * switches on the call kinds, so those must stay distinct compile-time constants.
 */
package com.peldeto.ixapp.amsip;

public class XHeaderConstants {

  /**
   * Marks a call whose header carried no kind; getPriority maps it to the undefined priority '0'.
   */
  public final static int X_HEADER_NOT_RECEIVED = -1;

  public final static int NORMAL_CALL_KIND = 0;
  public final static int PRIORITY_CALL_KIND = 1;
  public final static int URGENT_CALL_KIND = 2;

  public final static int INTERPHONE_DEVICE_KIND = 0;
  public final static int DOORPHONE_DEVICE_KIND = 1;
  public final static int CAMERADOOPHONE_DEVICE_KIND = 2;

  public final static int REASON_ENDED_BY_SOURCE = 0;
  /**
   * These four reasons share the value 3, so comparing a reason by value cannot tell them apart.
   */
  public final static int REASON_TIMEOUT = 3;
  public final static int REASON_BUSY = 3;
  public final static int REASON_FAILURE = 3;
  public final static int REASON_CANCEL_GROUP = 3;

  public final static int NOTIFY_DISABLE_COMPENSATION = 0;
  public final static int NOTIFY_BACKLIGHT_COMPENSATION = 1;
  public final static int NOTIFY_NIGHT_COMPENSATION = 2;

  public final static int TRANSFER_INCOMING_NONE = 0;
  public final static int TRANSFER_INCOMING_BYCALL = 1;
  public final static int TRANSFER_INCOMING_BYCONNECT = 2;

  public final static int MANUAL_TRANSFER_METHOD = 0;
  public final static int INDIVIDUAL_TRANSFER_METHOD = 1;

  public final static int OFF_ELECTRIC_KEY_STATE = 0;
  public final static int ON_ELECTRIC_KEY_STATE = 1;

  public final static int PDR_ENDED_BY_SOURCE = 0;
  public final static int PDR_PAGING_TIMEOUT = 1;
  public final static int PDR_FORCED_TERMINATION = 2;
  public final static int PDR_ENDED_BY_PAGING_TO_CALL = 3;
  public final static int PDR_BUSY = 7;
}
