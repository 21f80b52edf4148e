package com.peldeto.ixapp.amsip;

import com.peldeto.ixapp.log.applog.Log;
import com.peldeto.ixapp.log.ixlog.IXLog;
import com.peldeto.ixapp.log.ixlog.IXLogEntry;
import com.peldeto.ixapp.log.ixlog.SifCommunicationResult;
import com.peldeto.ixapp.log.ixlog.SifType;

public class SifOutput {

    private static final String TAG = "SifOutput";

    /**
     * Called from native code with the result of a SIF transmission.
     * @param sif_event index into SifCommunicationResult
     * @param sif_event_context int value of the SifType
     */
    @SuppressWarnings("UnusedDeclaration")
    public static void sif_output_callback(int sif_event, int sif_event_context){
        // sif_event is used as an ordinal, so the enum order must match the native indexes. An
        // out-of-range value throws ArrayIndexOutOfBoundsException.
        SifCommunicationResult result = SifCommunicationResult.values()[sif_event];
        SifType type = SifType.fromIntValue(sif_event_context);
        Log.i(TAG, "sif_output_callback: type " + type + ", result: " + result);
        IXLog.logMsg(IXLogEntry.makeSifOutputEvent(type, result));
    }
}
