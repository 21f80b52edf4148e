/*
 * Routes the app's entry point to the right screen and then finishes itself. If the service is not
 * running, it sets the settings' permission-check flag and opens the splash screen at once. If the
 * service is running, the choice waits until the service connects. Then it opens the call screen
 * when a call is current, or the main screen otherwise.
 */
package com.peldeto.ixapp.activities.screenmain;

import android.content.Intent;
import android.os.Bundle;

import com.peldeto.ixapp.activities.common.BaseActivity;
import com.peldeto.ixapp.activities.common.IXAppServiceBaseActivity;
import com.peldeto.ixapp.activities.screencalls.CallActivity;
import com.peldeto.ixapp.interaction.IXAppServiceInterface;
import com.peldeto.ixapp.log.applog.Log;
import com.peldeto.ixapp.service.IXAppService;
import com.peldeto.ixapp.settings.Settings;

public class LauncherActivity extends IXAppServiceBaseActivity
{
    private static final String TAG = LauncherActivity.class.getSimpleName();

    /**
     * Created in onCreate only when the service is already started and run from
     * onIXAppServiceConnected; otherwise it stays null and the connection does nothing here.
     */
    private BaseActivity.PendingCommand mInitCommand;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "OnCreate Launcher activity");

        if (IXAppService.isStarted())
        {
            mInitCommand = new BaseActivity.PendingCommand()
            {
                @Override
                public void execute()
                {
                    IXAppServiceInterface service = getCallService();

                    // A missing service is treated as having no call, so the main screen opens.
                    if (service != null && service.getCurrentCall() != null)
                    {
                        Log.d(TAG, "Service is already started and there is an active call. Go to the Call screen.");

                        startCallActivity();
                    }
                    else
                    {
                        Log.d(TAG, "Service is already started. Go to the Main screen.");

                        startMainActivity();
                    }

                    // Called after either branch, so this activity never stays on the back stack.
                    finish();
                }

            };
        }
        else
        {
            Log.d(TAG, "Service is not started. Go to the Splash screen.");

            // Makes MainActivity run its permission and battery check once, since MainActivity
            // clears this flag after checking.
            Settings.getSettings().setPermissionCheck(true);
            startSplashActivity();
            finish();
        }
    }

    @Override
    protected void onIXAppServiceConnected()
    {
        super.onIXAppServiceConnected();

        if (mInitCommand != null)
            mInitCommand.execute();
    }

    private void startCallActivity()
    {
        Intent intent = new Intent();

        // SINGLE_TOP together with CLEAR_TOP reuses a CallActivity already in the task and closes
        // the screens above it, rather than stacking a second call screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(getApplicationContext(), CallActivity.class);

        startActivity(intent);
    }

    private void startMainActivity()
    {
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
    }

    private void startSplashActivity()
    {
        startActivity(new Intent(getApplicationContext(), SplashScreen.class));
    }
}
