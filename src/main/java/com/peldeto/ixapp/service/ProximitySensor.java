/*
 * Tracks whether something is near the proximity sensor and reports each near/far change to one
 * registered listener. Separately, it holds a proximity screen-off wake lock between
 * enableProximityScreen and disableProximityScreen. registerListener starts sensor events, which
 * update mIsNear in onSensorChanged, and unregisterListener stops them. The state starts as far,
 * so the first near reading is reported but an initial far reading is not.
 */
package com.peldeto.ixapp.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import com.peldeto.ixapp.application.IXAppApplication;
import com.peldeto.ixapp.log.applog.Log;

/**
 * A proximity sensor and related wake lock controller.
 */
public class ProximitySensor implements SensorEventListener
{
	private static final String TAG = "ProximitySensor";	
	private int PROXIMITY_SCREEN_OFF_WAKE_LOCK = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
	
	private static final int PROXIMITY_NEAR = 0;   // nearest sensor distance; near is below the sensor's maximum range
	
	public interface ProximityListener
	{
		public void onProximityFar();
		public void onProximityNear();
	}
	
	private ProximityListener mListener = null; 
	
	private boolean mIsNear = false;
	
	private SensorManager mSensorManager = null;
	private Sensor mSensor = null;
	private PowerManager mPowerManager = null;
    private PowerManager.WakeLock mWakeLock = null;
    
	public ProximitySensor()
	{
		mPowerManager = (PowerManager) IXAppApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
		// ON_AFTER_RELEASE keeps the screen lit a little after release, so it doesn't go dark as
		// soon as the phone leaves the ear.
		mWakeLock = mPowerManager.newWakeLock(
                PROXIMITY_SCREEN_OFF_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                TAG);
		
	    mSensorManager = (SensorManager) IXAppApplication.getAppContext().getSystemService(Context.SENSOR_SERVICE);
		// Null on devices without a proximity sensor. registerListener then only logs, and no
		// events arrive.
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);		
	}
	
	/** Registers ProximityListener */
	public void registerListener(ProximityListener listener)
	{
		mListener = listener;
		
		if (mSensor == null)
		{
			Log.i(TAG, "This hardware does not have Proximity sensor.");
		}
		else
		{			
			Log.i(TAG, "This hardware has Proximity sensor with name: " + mSensor.getName());
			
			mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	public void unregisterListener()
	{
		// Clearing the listener first means any event still delivered is ignored by
		// onSensorChanged.
		mListener = null;
		if (mSensorManager != null)
		{
			mSensorManager.unregisterListener(this);
		}
	}
		
	public boolean isNear()
	{
		return mIsNear;
	}
	
	public boolean isFar()
	{
		return !mIsNear;
	}
	
	public void enableProximityScreen() 
	{
        // Checking isHeld stops repeated enable calls from stacking acquisitions, so one disable
        // call releases the lock.
        if (mWakeLock != null && !mWakeLock.isHeld()) 
        {
            mWakeLock.acquire();
        }
    }

    public void disableProximityScreen() 
    {
        if (mWakeLock != null && mWakeLock.isHeld()) 
        {
            mWakeLock.release();
        }
    }
    
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
		// we do not care about accuracy currently
	}

	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		if (mListener != null)
		{
			// Any distance below the sensor's maximum range counts as near; the maximum range as far.
			boolean near = event.values[0] >= PROXIMITY_NEAR && event.values[0] < mSensor.getMaximumRange();
			// Only changes are reported, so repeated readings on the same side cause no callbacks.
			if (mIsNear != near)
			{
				if (near)
				{
					mListener.onProximityNear();
				}
				else
				{
					mListener.onProximityFar();
				}
				mIsNear = near;
			}
		}
	}
}
