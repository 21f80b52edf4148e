/*
 * Shows a splash layout until a fixed one-second delay has passed and initialization has finished,
 * then opens MainActivity and closes itself. Initialization runs in an AsyncCommand's
 * execInBackground: it loads Settings, obtains the RecentCallsQueue instance and starts
 * IXAppService. Each of the two completion callbacks checks the other's flag before setting its
 * own, so whichever finishes second launches MainActivity.
 */
package com.peldeto.ixapp.activities.screenmain;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.common.AsyncCommand;
import com.peldeto.ixapp.activities.common.BaseActivity;
import com.peldeto.ixapp.log.applog.Log;
import com.peldeto.ixapp.service.IXAppService;
import com.peldeto.ixapp.service.RecentCallsQueue;
import com.peldeto.ixapp.settings.Settings;

public class SplashScreen extends BaseActivity
{
    private static final String TAG   = SplashScreen.class.getName();
    /**
     * Minimum time in milliseconds the splash stays up, even when initialization finishes sooner.
     */
    private static final int    DELAY = 1000;
    
    private volatile boolean mIntializationCompleted = false;
    private volatile boolean mTimerFinished = false;

    /**
     * Shared by the four accessors below, which read and write the two flags under it.
     */
    private Object mLock = new Object();
    
    @Override
    
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        getActionBar().hide();
        
        startInitialization();
    
        // A Handler created without a Looper argument binds to the current thread, here the UI
        // thread in onCreate, so onTimerFinished runs there after DELAY.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                onTimerFinished();
            }
        }, DELAY);
    }
    
    private void setIntializationCompleted()
    {
        synchronized(mLock)
        {
            mIntializationCompleted = true;
        }
    }
    
    private void setTimerFinished()
    {
        synchronized(mLock)
        {
            mTimerFinished = true;
        }
    }
    
    private boolean isIntializationCompleted()
    {
        synchronized(mLock)
        {
            return mIntializationCompleted;
        }
    }
    
    private boolean isTimerFinished()
    {
        synchronized(mLock)
        {
            return mTimerFinished;
        }
    }
    
    private void startInitialization()
    {
        execAsyncCommand(new AsyncCommand()
        {
            @Override
            protected void onPostExecute()
            {
                SplashScreen.this.onInitializationCompleted();
            }
    
            @Override
            protected void execInBackground()
            {
                Log.i(TAG, "Loading settings...");
                
                // The results are discarded; the calls are made here so their work is done before
                // MainActivity starts.
                Settings.getSettings();
                RecentCallsQueue.getInstance();
    
                startService(new Intent(SplashScreen.this, IXAppService.class));
                
                Log.i(TAG, "Initialization completed.");
            }
        });
    }
    
    private void onInitializationCompleted()
    {
        // The timer flag is checked before this callback sets its own flag. If the timer has
        // already fired, this is the second event and starts MainActivity; otherwise the timer
        // callback sees the flag and does it.
        if(isTimerFinished())
        {
            startMainActivity();
        }
        
        setIntializationCompleted();
    }

    private void onTimerFinished()
    {
        if(isIntializationCompleted())
        {
            startMainActivity();
        }
        
        setTimerFinished();
    }
    
    private void startMainActivity()
    {
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        // finish removes the splash from the back stack, so Back from MainActivity does not return
        // here.
        finish();
    }
}
