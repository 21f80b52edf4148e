package com.peldeto.ixapp.activities.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.peldeto.ixapp.interaction.IXAppServiceInterface;
import com.peldeto.ixapp.interaction.IXAppServiceListener;
import com.peldeto.ixapp.interaction.State;
import com.peldeto.ixapp.service.IXAppService;
import com.peldeto.ixapp.service.IXAppServiceBinder;

public class IXAppServiceBaseActivity extends BaseActivity implements IXAppServiceListener {
	private IXAppService mCallService = null;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.
			mCallService = ((IXAppServiceBinder) service).getService();
			onIXAppServiceConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected.
			mCallService = null;
		}
	};

	protected void doBindService() {
		// Establish a connection with the service.
		bindService(new Intent(this, IXAppService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Listener removal happens only while a service reference is held, that is, after
	 * onServiceConnected and before onServiceDisconnected. The connection bound in onCreate is
	 * always released, so a connect still on its way never reaches this activity.
	 */
	protected void doUnbindService() {
		if (mCallService != null) {
			mCallService.unregisterActivityListener(this);
		}

		// Detach our existing connection.
		unbindService(mConnection);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binding is asynchronous, so getCallService() is still null when onCreate returns.
		doBindService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		doUnbindService();
	}

	/**
	 * Null until the service connects, and null again after an unexpected disconnect.
	 */
	protected IXAppServiceInterface getCallService() {
		return mCallService;
	}

	/**
	 * Subclasses that override this must call super, or this activity is never registered and
	 * receives no state changes.
	 */
	protected void onIXAppServiceConnected() {
		mCallService.registerActivityListener(this);
	}

	@Override
	public void onStateChanged(State state) {
		// Do nothing !
	}
}
