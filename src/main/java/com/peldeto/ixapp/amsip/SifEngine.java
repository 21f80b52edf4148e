/*
 * Reports intercom events to the configured SIF destinations through one SifController: call and
 * communication start and end, door release, broadcast start and end, a startup notice and a
 * periodic heartbeat. A single lazily created instance reads the enabled flag and the destination
 * list from Settings. Each event method sends only while that flag is set, and stamps the message
 * with this node's number and the seconds since boot. reloadSifDestinations must be called after a
 * settings change so that the flag, the destinations and the heartbeat timer match the new
 * settings.
 */
package com.peldeto.ixapp.amsip;

import android.os.Handler;
import android.os.SystemClock;

import com.peldeto.ixapp.log.applog.Log;
import com.peldeto.ixapp.settings.Settings;
import com.peldeto.ixapp.settings.SifDestination;

public class SifEngine {

    private static final String TAG = "SIF Engine";

    /**
     * Volatile so that the double-checked locking in getSifEngine hands other threads a fully
     * constructed instance.
     */
    private static volatile SifEngine mSifEngine;

    private SifController mSifController;

    /**
     * Built with the no-argument constructor, so it binds to the Looper of whichever thread first
     * calls getSifEngine, and the heartbeat runs on that thread.
     */
    private Handler timerHandler;
    private Runnable timerRunnable;
    /**
     * Copied from Settings only in reloadSifDestinations, so a settings change affects the event
     * methods only after a reload.
     */
    private boolean mIsEnabled;

    public static SifEngine getSifEngine() {
        if (mSifEngine == null) {
            synchronized (SifEngine.class) {
                if (mSifEngine == null) {
                    mSifEngine = new SifEngine();
                }
            }
        }
        return mSifEngine;
    }

    private SifEngine() {
        timerHandler = new Handler();
        timerRunnable = new Runnable() {
        @Override
        public void run() {
            onPeriodicTimerFinished();
        }
        };
        mIsEnabled = false;
        // The controller is initialised before the reload adds destinations, and the reload runs
        // before initializationNotice because it sets the flag the notice checks.
        mSifController = SifController.getSifController();
        mSifController.sifInitialize();
        reloadSifDestinations();
        initializationNotice();
    }

    private void startPeriodicTimer(int interval) {
        // Removing any pending runnable first keeps at most one heartbeat queued, even when a
        // reload restarts the timer mid-cycle.
        stopPeriodicTimer();
        timerHandler.postDelayed(timerRunnable, interval);
    }

    private void stopPeriodicTimer() {
        timerHandler.removeCallbacks(timerRunnable);
    }

    private void onPeriodicTimerFinished(){
        String iuid = Settings.getConfManager().getNodeNo();
        Log.i(TAG, "SIF Periodical Transmission: " + iuid + " uptime: " + getUptime());
        mSifController.sifPereodicalTransmission(iuid, getUptime());
        // Re-reads the interval on each cycle, so a changed setting applies from the next
        // heartbeat; the chain ends only when stopPeriodicTimer removes the callback.
        startPeriodicTimer(Settings.getSettings().getSifPeriodicTransmission());
    }

    public void Init(){
    }

    public void reloadSifDestinations(){
        mIsEnabled = Settings.getSettings().isSifEnabled();
        // Clears the controller's list before re-adding, so destinations removed from Settings are
        // dropped and none are doubled.
        mSifController.sifDestinationsDeleteAll();
        for(SifDestination destination: Settings.getSettings().getSifDestinations()){
            int useSSL = destination.isUseSSL() ? 1: 0;
            mSifController.sifDestinationAdd(destination.getPort(), destination.getIp(), useSSL, destination.getProgramType());
        }
        int interval = Settings.getSettings().getSifPeriodicTransmission();
        // An interval of 0 or a disabled SIF stops the heartbeat; otherwise the first heartbeat
        // fires after interval milliseconds.
        if(interval != 0 && mIsEnabled){
            startPeriodicTimer(interval);
        }
        else{
            stopPeriodicTimer();
        }
    }

    private void initializationNotice() {
        if (mIsEnabled) {
            String iuid = Settings.getConfManager().getNodeNo();
            Log.i(TAG, "SIF Init Notice: " + iuid + " uptime: " + getUptime());
            mSifController.sifInitializationNotice(iuid, getUptime());
        }
    }

    public void beginCall(String destination, int priority) {
        if (mIsEnabled) {
            String sourceIuid = Settings.getConfManager().getNodeNo();
            Log.i(TAG, "SIF Begin Call: " + sourceIuid + " -> " + destination + " priority: " + priority + " uptime: " + getUptime());
            mSifController.sifBeginCall(getPriority(priority), sourceIuid, destination, 1, getUptime());
        }
    }

    public void beginCommunication(String destination, int priority) {
        if (mIsEnabled) {
            String sourceIuid = Settings.getConfManager().getNodeNo();
            Log.i(TAG, "SIF Begin Communication: " + sourceIuid + " -> " + destination + " priority: " + priority + " uptime: " + getUptime());
            mSifController.sifBeginCommunication(getPriority(priority), sourceIuid, destination, getUptime());
        }
    }

    public void endCommunication(String destination) {
        if (mIsEnabled) {
            String sourceIuid = Settings.getConfManager().getNodeNo();
            Log.i(TAG, "SIF End Communication: " + sourceIuid + " -> " + destination+ " uptime: " + getUptime());
            mSifController.sifEndCommunication(sourceIuid, destination, getUptime());
        }
    }

    public void doorReleaseInstruction(String destination, String stateOfKey) {
        if (mIsEnabled) {
            String sourceIuid = Settings.getConfManager().getNodeNo();
            // stateOfKey is only logged; the controller receives the source, the destination and
            // the uptime.
            Log.i(TAG, "SIF Door Release Indication: " + sourceIuid + " -> " + destination + " key: " + stateOfKey+ " uptime: " + getUptime());
            mSifController.sifDoorReleaseIndication(sourceIuid, destination, getUptime());
        }
    }

    public void begingBroadcast(int priority) {
        if (mIsEnabled) {
            String sourceIuid = Settings.getConfManager().getNodeNo();
            Log.i(TAG, "SIF Begin Broadcast: " + sourceIuid + " priority: " + priority + " uptime: " + getUptime());
            mSifController.sifBeginBroadcast(sourceIuid, getUptime(), getPriority(priority));
        }
    }

    public void endBroadcast() {
        if (mIsEnabled) {
            String sourceIuid = Settings.getConfManager().getNodeNo();
            Log.i(TAG, "SIF End Broadcast: " + sourceIuid + " uptime: " + getUptime());
            mSifController.sifEndBroadcast(sourceIuid, getUptime());
        }
    }

    // ------------
    // |0x31 ("1")| -> Normal Call
    // |0x32 ("2")| -> Priority Call
    // |0x33 ("3")| -> Urgent Call
    // |0x30 ("0")| -> Unused priority
    // ------------
    private static final byte Sif_Normal = '1';
    private static final byte Sif_Priority = '2';
    private static final byte Sif_Urgent = '3';
    private static final byte Sif_Undefined = '0';

    /**
     * Maps a call kind to the ASCII byte in the table above, e.g. PRIORITY_CALL_KIND (1) gives '2'
     * (0x32); -1 and 3 give '0', and any other value returns byte 0, not '0'. Case labels must
     * stay distinct constants, or this will not compile.
     */
    private byte getPriority(int priority) {
        byte result = 0;
        switch (priority) {
            case XHeaderConstants.NORMAL_CALL_KIND:
                result = Sif_Normal;
                break;
            case XHeaderConstants.PRIORITY_CALL_KIND:
                result = Sif_Priority;
                break;
            case XHeaderConstants.URGENT_CALL_KIND:
                result = Sif_Urgent;
                break;
            case XHeaderConstants.X_HEADER_NOT_RECEIVED:
                result = Sif_Undefined;
                break;
            case 3:
                result = Sif_Undefined;
                break;
        }
        return result;
    }

    private String getUptime() {
        // Seconds since boot, not counting deep sleep, as a decimal string; 125400 ms gives "125".
        long uptime = SystemClock.uptimeMillis() / 1000; //sec
        return String.valueOf(uptime);
    }

}
