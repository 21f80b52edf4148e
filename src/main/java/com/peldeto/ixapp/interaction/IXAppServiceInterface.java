/*
 * Operations the service exposes to its clients: sending Command objects, reading the current
 * call, call queue and server connectivity, reloading settings, and stopping the service or
 * shutting the app down.
 */
package com.peldeto.ixapp.interaction;

import com.peldeto.ixapp.service.AppServerConnectivity;
import com.peldeto.ixapp.service.Call;
import com.peldeto.ixapp.service.CallQueue;

public interface IXAppServiceInterface 
{
	public void shutdownApp();
	public void reloadSettings();
	public void sendCmd(Command command);
	public Call getCurrentCall();
	public void stopService();
	public AppServerConnectivity getAppServerConnectivity();
	public CallQueue getCallQueue();
}
