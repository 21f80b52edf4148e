/*
 * Main screen that lists the shortcuts stored in settings as tappable rows; a tap opens
 * CallActivity with that shortcut. If the shortcut has no fixed priority, a priority dialog runs
 * first and a copy carrying the chosen priority is sent instead. Two overlays can cover the
 * screen: a general locker while the app is locked, and an app-server locker with mute and
 * shutdown buttons while the server connection is down. Once the service connects, the activity
 * registers for app-server updates that refresh these overlays, and it unregisters on destroy or
 * on exit. An EXIT_APP intent extra stops the service and closes the screen, but only when the
 * service is available.
 */
package com.peldeto.ixapp.activities.screenmain;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.common.IXAppServiceBaseActivity;
import com.peldeto.ixapp.activities.screencalls.CallActivity;
import com.peldeto.ixapp.activities.screensettings.SettingsActivity;
import com.peldeto.ixapp.activities.screenshortcuts.PriorityDialog;
import com.peldeto.ixapp.interaction.IXAppServiceInterface;
import com.peldeto.ixapp.log.applog.Log;
import com.peldeto.ixapp.service.AppServerConnectivity;
import com.peldeto.ixapp.settings.AddressBookType;
import com.peldeto.ixapp.settings.GroupModel;
import com.peldeto.ixapp.settings.Settings;
import com.peldeto.ixapp.settings.SettingsConstants;
import com.peldeto.ixapp.settings.Shortcut;

import java.util.List;
import java.util.Locale;

public class MainActivity extends IXAppServiceBaseActivity implements PriorityDialog.PriorityDialogListener, AppServerConnectivity.AppServerListener
{
    private static final String TAG = "MainActivity";

    /**
     * Request code passed with the runtime permission request in makePermissionsCheck.
     */
    private static final int PERMISSION_ID_KEY = 974;

    /**
     * Boolean intent extra; when it is true, checkExit stops the service and finishes this
     * activity.
     */
    public static final String EXTRA_EXIT_APP = "EXIT_APP";


    private ViewGroup mContainerView;
    private View mLocker;
    private View mAppServerLocker;
    /**
     * The shortcut whose priority dialog is open; onPriorityDialogOkClick reads it to build the
     * copy it sends.
     */
    private Shortcut mClickedShortcut;
    /**
     * Set when the settings screen is opened, so that the next onResume rebuilds the shortcut rows
     * once to match any edited shortcuts.
     */
    private boolean isSettingsStarted = false;

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The service is not connected yet here, so the check repeats once it is.
        checkExit();

        this.setContentView(R.layout.activity_main);

        Log.i(TAG, "OnCreate main activity");

        mLocker = findViewById(R.id.locker);
        // Both lockers start hidden; checkLockScreens sets the real state in onResume and again
        // when the service connects.
        mLocker.setVisibility(View.GONE);

        mAppServerLocker = findViewById(R.id.appServerLocker);
        mAppServerLocker.setVisibility(View.GONE);

        mContainerView = (ViewGroup) findViewById(R.id.activity_main_shortcut_container);
        
        initShortcuts();

        // The check runs only on API 23 and above and only while the settings flag is set, and the
        // flag is cleared right away, so the prompts appear once per launcher request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.getSettings().isPermissionCheck())
        {
            makePermissionsCheck();

            Settings.getSettings().setPermissionCheck(false);
        }

        findViewById(R.id.btnRecentButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(getApplicationContext(), RecentCallsActivity.class));
            }
        });

        findViewById(R.id.appServerMuteBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                IXAppServiceInterface service = getCallService();

                if (service != null)
                {
                    // Mutes the app-server notifications; checkAppServerLockScreen then disables
                    // this button while muted.
                    service.getAppServerConnectivity().muteOn();
                }
                else
                {
                    Log.w(TAG, "appServerMuteBtn pressed, but Service is unavailable!");
                }
            }
        });

        findViewById(R.id.appServerShutdownBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                IXAppServiceInterface service = getCallService();

                if (service != null)
                {
                    service.shutdownApp();
                }
                else
                {
                    Log.w(TAG, "appServerShutdownBtn pressed, but Service is unavailable!");
                }
            }
        });
    }

    @Override protected void onResume()
    {
        super.onResume();


        // Repeated here because it has no effect until getCallService returns a service.
        checkExit();


        if (isSettingsStarted)
        {
            isSettingsStarted = false;
            // Removes and re-adds every row so that changes made in settings are shown.
            reInitShortcuts();
        }

        // Refreshes the lockers on every return, since the app lock or the server connection may
        // have changed meanwhile.
        checkLockScreens();
    }

    @Override protected void onDestroy()
    {
        // Unregistered before super.onDestroy, while the service is still reachable through
        // getCallService.
        IXAppServiceInterface service = getCallService();

        if (service != null)
            service.getAppServerConnectivity().unregisterAppServerListener(this);

        super.onDestroy();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_settings)
        {
            Intent intent = new Intent(this, SettingsActivity.class);
            // Set before the settings screen starts, so onResume after returning can see it.
            isSettingsStarted = true;
            startActivity(intent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The session type is used directly as an index into the short-names array, so it must lie
     * within that array or an ArrayIndexOutOfBoundsException is thrown.
     */
    private String getSessionNameById(int id)
    {
        String[] sessions = this.getResources().getStringArray(R.array.shortcut_sessions_short);

        return sessions[id];
    }

    private String getPriorityNameById(int id)
    {
        String name;

        // Priority_Undefined is shown as the upper-cased "ask" label; any other id indexes the
        // priorities array, so id 2 shows the third entry upper-cased in the default locale.
        if (id == SettingsConstants.Priority_Undefined)
        {
            name = getResources().getString(R.string.priority_ask).toUpperCase(Locale.getDefault());
        }
        else
        {
            String[] prorities = this.getResources().getStringArray(R.array.priorities);

            name = prorities[id].toUpperCase(Locale.getDefault());
        }

        return name;
    }

    private void initShortcuts()
    {
        List<Shortcut> list = Settings.getSettings().getShortcuts();

        for (Shortcut item : list)
            addShortcut(item);
    }

    private void reInitShortcuts()
    {
        // Existing rows are removed first, otherwise each rebuild would append duplicates.
        mContainerView.removeAllViews();

        initShortcuts();
    }

    private void addShortcut(final Shortcut shortcut)
    {
        int sessionType = shortcut.getSessionType();
        int destinationId = shortcut.getDestinationId();
        int priority = shortcut.getPriority();
        String destination = "";
        String location = "";

        // Group call or group page
        if ((sessionType == SettingsConstants.Session_CallGroup) || (sessionType == SettingsConstants.Session_PageGroup))
        {
            // For group sessions the text becomes the group number, a space, then the group name,
            // for example "12 Lobby"; location stays empty.
            GroupModel group = Settings.getConfManager().getGroups().get(destinationId);
            destination += group.getGroupNumberString() + " ";
            destination += group.getGroupName();
        }

        // Single station call or door station monitoring
        if ((sessionType == SettingsConstants.Session_CallStation) || (sessionType == SettingsConstants.Session_MonitorDoorStation))
        {
            AddressBookType sta;

            // Door-station monitoring looks the id up in the door-station address book and a
            // station call uses the main address book; only these two types set a location.
            if (sessionType == SettingsConstants.Session_MonitorDoorStation)
                sta = Settings.getConfManager().getAddressBookDoorStations().get(destinationId);
            else
                sta = Settings.getConfManager().getAddressBook().get(destinationId);

            destination += sta.getStationNumber() + " ";
            destination += sta.getStationName();
            location = sta.getLocation();
        }

        // Inflated without attaching, then added to the container explicitly further down.
        ViewGroup shortcutView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.row_shortcut, mContainerView, false);

        ((TextView) shortcutView.findViewById(R.id.row_shortcut_call_type)).setText(getSessionNameById(sessionType));

        ((TextView) shortcutView.findViewById(R.id.row_shortcut_urgency)).setText(getPriorityNameById(priority));

        ((TextView) shortcutView.findViewById(R.id.row_shortcut_destination_name)).setText(destination);

        ((TextView) shortcutView.findViewById(R.id.row_shortcut_destination_location)).setText(location);

        // Picks the icon by session type; only page-group and all-page sessions mark the shortcut
        // as paging, and all-page sets no destination text.
        int ico = 0;
        boolean isPaging = false;

        switch (sessionType)
        {
            case SettingsConstants.Session_MonitorDoorStation:
            {
                ico = R.drawable.monitor_1x1;
            }
            break;

            case SettingsConstants.Session_CallStation:
            {
                ico = R.drawable.call_one_station_1x1;
            }
            break;

            case SettingsConstants.Session_CallGroup:
            {
                ico = R.drawable.call_group_1x1;
            }
            break;

            case SettingsConstants.Session_PageGroup:
            {
                ico = R.drawable.page_group_1x1;
                isPaging = true;
            }
            break;

            case SettingsConstants.Session_AllPage:
            {
                ico = R.drawable.page_all_1x1;
                isPaging = true;
            }
            break;
        }

        ((ImageView) shortcutView.findViewById(R.id.row_shortcut_icon)).setImageDrawable(getResources().getDrawable(ico));

        // The edit and delete buttons of the shared row layout are hidden because this screen only
        // launches shortcuts.
        shortcutView.findViewById(R.id.row_shortcut_delete_button).setVisibility(View.GONE);
        shortcutView.findViewById(R.id.row_shortcut_edit_button).setVisibility(View.GONE);

        mContainerView.addView(shortcutView);

        // Final copy of the paging flag so the click listener below can capture it.
        final boolean paging = isPaging;

        // The shortcut is stored in the tag, and the click handler reads it back from the clicked
        // view.
        shortcutView.setTag(shortcut);
        shortcutView.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                Shortcut clicked = (Shortcut) v.getTag();

                // Ask for the priority first when the shortcut has none fixed
                if ((clicked.getPriority() == SettingsConstants.Priority_Undefined) || (clicked.getPriority() == SettingsConstants.Priority_Ask))
                {
                    int session = clicked.getSessionType();

                    // Kept so the dialog's OK callback knows which shortcut to send.
                    mClickedShortcut = clicked;

                    // The dialog gets the session type and paging flag of the clicked shortcut.
                    new PriorityDialog(getApplicationContext(), session, paging, false).show(getFragmentManager(), null);
                }
                else
                    sendShortcut(clicked);
            }
        });
    }

	@Override
	public void onPriorityDialogOkClick(int priority)
	{
		// A copy is sent so the stored shortcut keeps its undefined or ask priority and the chosen
		// priority applies only to this call.
		Shortcut copy = new Shortcut();
		
		copy.copyValues(mClickedShortcut);
		copy.setPriority(priority);
		sendShortcut(copy);
	}

    private void sendShortcut(Shortcut shortcut)
    {
        Intent intent = new Intent(this, CallActivity.class);
        // The shortcut is sent as an intent extra, so the Shortcut type must be storable in an
        // Intent.
        intent.putExtra(CallActivity.EXTRA_SHORTCUT, shortcut);
        this.startActivity(intent);
    }
    
    @Override
    protected void onIXAppServiceConnected()
    {
        // Listener registration, the lock check and the exit check all need the service, so they
        // are repeated here once it is connected.
        super.onIXAppServiceConnected();        
        
        IXAppServiceInterface service = getCallService(); 
        
        if (service != null)
            service.getAppServerConnectivity().registerAppServerListener(this);

        checkLockScreens();

        checkExit();
    }

    private void checkLockScreens()
    {
        // The app lock takes precedence: while locked, the app-server locker is hidden and only
        // the general locker shows.
        if (Settings.getSettings().isAppUnlocked())
        {
            mLocker.setVisibility(View.GONE);

            checkAppServerLockScreen();
        }
        else
        {
            mAppServerLocker.setVisibility(View.GONE);
            mLocker.setVisibility(View.VISIBLE);
        }
    }

    private void checkAppServerLockScreen()
    {
        IXAppServiceInterface service = getCallService();

        // With no service the app-server locker keeps its current visibility.
        if(service != null)
        {
            boolean connected = service.getAppServerConnectivity().isConnectionOk();

            if (connected)
            {
                mAppServerLocker.setVisibility(View.GONE);
            }
            else
            {
                mAppServerLocker.setVisibility(View.VISIBLE);

                boolean muted = service.getAppServerConnectivity().isMute();

                View muteBtn = findViewById(R.id.appServerMuteBtn);
                // The mute button is disabled while already muted, so it can only switch muting
                // on.
                muteBtn.setEnabled(!muted);
            }
        }
    }

    @Override public void onAppServerUpdated()
    {
        checkLockScreens();
    }

    private void checkExit()
    {
        Intent intent = getIntent();

        if (intent != null)
        {
            // A missing extra counts as false, so ordinary starts never exit.
            boolean exit = intent.getBooleanExtra(EXTRA_EXIT_APP, false);

            if (exit)
            {
                IXAppServiceInterface service = getCallService();

                if (service != null)
                {
                    service.getAppServerConnectivity().unregisterAppServerListener(this);
                    // The listener is removed before the service stops; the order is unregister,
                    // stop, then finish.
                    service.stopService();
                    finish();
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void makePermissionsCheck()
    {
        Intent intent = new Intent();

        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // Opens the system prompt asking to exempt this package from battery optimizations, but
        // only if it is not already exempt.
        if (!pm.isIgnoringBatteryOptimizations(packageName))
        {
            intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));

            startActivity(intent);
        }

        // If either the audio or the storage permission is missing, both are requested together in
        // one request.
        if ((PermissionChecker.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) ||
            (PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_ID_KEY);
        }
    }
}
