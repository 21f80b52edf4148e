/*
 * Gives each ixApp service a two-way broadcast channel. onCreate registers a receiver for the
 * service action; its onReceive takes the BaseMessage extra and passes it to the subclass's
 * messageReceived. sendMessage wraps a message in the activity action and broadcasts it. Both
 * directions use the same extra key. The receiver lives from onCreate until onDestroy unregisters
 * it. onBind returns null, so this class offers no binding.
 */
package com.peldeto.ixapp.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.peldeto.ixapp.log.applog.Log;
import com.peldeto.ixapp.messages.BaseMessage;

/** 
 * 
 * Base class for communication with any service in ixApp application
 *
 */
public abstract class IXAppBaseService extends Service {
	
	
	protected class IXAppBroadcastReceiver extends BroadcastReceiver {

		/*
		 * (non-Javadoc)
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			BaseMessage msg = intent.getParcelableExtra(IXAppServiceConstants.Broadcast_Action_Key);
			
			// A broadcast without the extra yields null. It is logged and dropped, so
			// messageReceived never sees null.
			if (msg == null) {
				Log.w(getClass().getSimpleName(), "Error: Received Null message!");  
			}
			else {
				messageReceived(msg);
			}
		}	
	}

	private IXAppBroadcastReceiver bReceiver;
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.i(getClass().getSimpleName(), "Service is created.");
		
		bReceiver = new IXAppBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(IXAppServiceConstants.Broadcast_Action_Service);
		// From Android 13 a runtime receiver must say whether other apps may reach it. Not
		// exported limits delivery to this app's broadcasts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(bReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(bReceiver, intentFilter);
		}
	}	
		
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {		
		super.onDestroy();
		
		Log.i(getClass().getSimpleName(), "Service is destroyed.");
		unregisterReceiver(bReceiver);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	protected abstract void messageReceived(BaseMessage message);
	
	protected void sendMessage(BaseMessage message) {
		Intent messageIntent = new Intent(IXAppServiceConstants.Broadcast_Action_Activity);
        messageIntent.putExtra(IXAppServiceConstants.Broadcast_Action_Key, message);
        // Setting the package limits delivery to receivers in this app.
        messageIntent.setPackage(getPackageName());
        sendBroadcast(messageIntent);
	}
}
