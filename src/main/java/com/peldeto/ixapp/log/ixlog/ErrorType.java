/*
 * Kinds of data-communication error, each shown by its string resource's text.
 */
package com.peldeto.ixapp.log.ixlog;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.application.IXAppApplication;

public enum ErrorType {
	/**
	 * DHCP_ERROR is the one type that IXLogEntry.makeDataCommunicationErrorEvent logs with "0" in
	 * place of station details.
	 */
	DHCP_ERROR(R.string.log_sif_dce_type_dhcp_error),
	CONNECTION_ERROR(R.string.log_sif_dce_type_connection_error),
	RECOVERY_ERROR(R.string.log_sif_dce_type_recovery_from_connection_error);
	
	private int stringId= 0;
	
	private ErrorType(int id){		
		stringId = id;		
	}
	
	@Override
	public String toString() {
		return IXAppApplication.getAppContext().getString(stringId);
	}
}
