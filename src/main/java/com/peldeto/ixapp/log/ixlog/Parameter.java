/*
 * One pre-rendered text field of a log entry; empty unless given a value.
 */
package com.peldeto.ixapp.log.ixlog;

public class Parameter {

	protected String mParam = new String();

	public Parameter(){
		
	}
	
	public Parameter(String param){
		mParam = param;
	}

	
	@Override
    public String toString(){
		return mParam;
	}
}
