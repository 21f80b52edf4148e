package com.peldeto.ixapp.activities.screencalls;

import android.os.Bundle;

import com.peldeto.ixapp.activities.common.IXAppServiceBaseActivity;
import com.peldeto.ixapp.interaction.State;
import com.peldeto.ixapp.interaction.StateChangeCallback;
import com.peldeto.ixapp.log.applog.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Basis activity class for screens presenting a call/page state or waiting for call/page answer 
 *
 */
public class BaseCallActivity extends IXAppServiceBaseActivity {

	/**
	 * Used as the log tag for this class.
	 */
	private final static String     TAG = BaseCallActivity.class.toString();

	/**
	 * Keyed by the exact runtime class of a state, so a subclass of a registered state finds no
	 * callback.
	 */
	private Map<Class<? extends State>, StateChangeCallback<? extends State>> mStateDispatchTable = new HashMap<Class<? extends State>, StateChangeCallback<? extends State>>();

	/**
	 * Initialize a state dispatch table.
	 * For each state there should be a corresponding call back method which will handle the state
	 */
	protected void initStateDispatchTable()
	{
	}

	/**
	 * Set callback method
	 */
	protected void setStateChangeCallback(Class<? extends State> clazz, StateChangeCallback<? extends State> callback)
	{
		// A null callback unregisters the state instead of storing a null entry.
		if(callback == null)
		{
			mStateDispatchTable.remove(clazz);
		}else{
			mStateDispatchTable.put(clazz, callback);
		}
	}

	/**
	 * Handle the state change action
	 */
	public void onStateChanged(State state)
	{
		// Raw type, because the table's wildcard callbacks can't accept a plain State otherwise.
		StateChangeCallback callback = mStateDispatchTable.get(state.getClass());
		if(callback != null)
		{
			callback.onStateChanged(state);
		}else{
			Log.w(TAG, String.format("Callback is not set for the state %s. Check state dispatch table!", 
					state.getClass().toString()));
		}
	}

	@Override
	protected void doBindService()
	{
		// The table is filled before binding, so subclass callbacks are in place before the
		// service is bound.
		initStateDispatchTable();
		super.doBindService();
	}

	@Override
	protected void doUnbindService()
	{
		super.doUnbindService();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
