/*
 * Gives clients bound in the same process direct access to the IXAppService instance through
 * getService.
 */
package com.peldeto.ixapp.service;

import android.os.Binder;

/**
 * Binder for IXAppService
 *
 */
public class IXAppServiceBinder extends Binder {

	private IXAppService service = null;

	public IXAppServiceBinder(IXAppService service) {
		this.service = service;
	}

	public IXAppService getService() {
		return service;
	}
}
