package com.peldeto.ixapp.log.ixlog;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.application.IXAppApplication;

/**
 * Result of a SIF communication. Each value carries the string resource shown for it.
 */
public enum SifCommunicationResult {	

	TRANSMISSION_SUCCESS(R.string.log_sif_res_transmission_success),
	TRANSMISSION_STOPPED(R.string.log_sif_res_transmission_stopped),
	CONNECTION_FAILED(R.string.log_sif_res_connection_failed),
	NAK_RECEIVED(R.string.log_sif_res_nak_received),
	RETRANSMISSION_OVER_LIMIT(R.string.log_sif_res_retransmission_over_limit);     
	
    private int stringId = 0;
    
    private SifCommunicationResult(int id) {
    	stringId = id;
    }

    /**
    Returns string representation of the enum element using application string resource file.
    @return string - string representation of the SIF communication result
    */
    @Override
	public String toString()
	{
		// Text comes from the application context, so it follows the current locale and needs that
		// context to be available.
		return IXAppApplication.getAppContext().getString(stringId);
	}
}
