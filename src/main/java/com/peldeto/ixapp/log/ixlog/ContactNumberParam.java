/*
 * Log-entry field holding a contact number as text; the no-argument form writes NOT_SET, "0".
 */
package com.peldeto.ixapp.log.ixlog;

public class ContactNumberParam
	extends Parameter {	

	public static final int NOT_SET = 0;	
	public static final int INPUT_OUTPUT = 1;
	
	public ContactNumberParam(){
		super(String.valueOf(NOT_SET));
	}
	
	public ContactNumberParam(int contactNumber){
		super(String.valueOf(contactNumber));
	}
}
