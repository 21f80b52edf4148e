/*
 * Polls once a second on a background thread for VPNs and reports changes to a listener on the
 * main thread. start() seeds the cached list with the current VPNs, then launches the poller that
 * matches the platform: NetworkInfo entries on Lollipop and newer, network interfaces before that.
 * Each poll swaps in the new list and notifies only when its size has changed, passing whether any
 * VPN remains. stop() ends the poller and empties both caches.
 */
package com.peldeto.ixapp.network;

import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.peldeto.ixapp.application.IXAppApplication;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

public class VpnNetworkMonitor {

    private static final boolean SDK_21 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    private static final int TIMEOUT = 1000;

    private VpnNetworkMonitorListener mListener;
    private Thread mBgThread;

    /**
     * This stays true until start(), so no thread runs and vpnNetworkConnected reads empty lists.
     */
    private volatile boolean mIsStoped = true;

    private volatile List<NetworkInterface> mNetworkInterfaces;
    private volatile List<NetworkInfo> mNetworks;

    public VpnNetworkMonitor(VpnNetworkMonitorListener listener) {
        mNetworkInterfaces = new ArrayList<>();
        mNetworks = new ArrayList<>();
        mListener = listener;
    }

    public interface VpnNetworkMonitorListener {
        void onVpnNetworkStateChanged(boolean isVpnConnected);
    }

    private Runnable mBgThreadRunnable = new Runnable() {

        @Override
        public void run() {
            while(!mIsStoped) {
                try {
                    Thread.sleep(TIMEOUT);

                    // The lookup runs outside the lock, so start(), stop() and vpnNetworkConnected
                    // are not blocked while it runs.
                    List<NetworkInterface> newInterfaces = NetworkHelper.getVpnInterfaces();

                    synchronized(VpnNetworkMonitor.this) {
                        int oldSize = mNetworkInterfaces.size();

                        mNetworkInterfaces = newInterfaces;

                        // The flag is rechecked under the lock, so a stop() that ran during the
                        // sleep or the lookup suppresses the notification.
                        if(!mIsStoped) {
                            int size = mNetworkInterfaces.size();
                            // Only the count is compared: 0 to 1 reports true, 1 to 2 reports true
                            // again, 2 to 0 reports false, and replacing one VPN with another is
                            // not reported.
                            if (oldSize != size) {
                                notifyListener(size != 0);
                            }
                        }
                    }

                } catch (InterruptedException e) {
                    // The interrupt from stop() lands here and ends this thread only. The shared
                    // flag is left alone: a new start() may already have cleared it.
                    return;
                }
            }
        }
    };

    private Runnable mLollipopBgThreadRunnable = new Runnable() {

        @Override
        public void run() {
            while(!mIsStoped) {
                try {
                    Thread.sleep(TIMEOUT);

                    List<NetworkInfo> newNetworks = getVpnNetworks();

                    synchronized(VpnNetworkMonitor.this) {
                        int oldSize = mNetworks.size();

                        mNetworks = newNetworks;

                        if(!mIsStoped) {
                            int size = mNetworks.size();
                            if (oldSize != size) {
                                notifyListener(size != 0);
                            }
                        }
                    }

                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    };

    public static List<NetworkInfo> getVpnNetworks() {
        return NetworkHelper.getVpnNetworks(IXAppApplication.getAppContext());
    }

    public synchronized void start() {

        // Stopping first ends any running poller and clears both lists before the seed.
        stop();

        if(SDK_21) {
            // Seeding with the current VPNs means a VPN already up at start is not reported by the
            // first poll.
            mNetworks.addAll(getVpnNetworks());
            mBgThread = new Thread(mLollipopBgThreadRunnable);
        } else {
            mNetworkInterfaces.addAll(NetworkHelper.getVpnInterfaces());
            mBgThread = new Thread(mBgThreadRunnable);
        }

        // The flag is cleared just before the thread starts, so the loop condition holds on entry.
        mIsStoped = false;
        mBgThread.start();

    }

    public synchronized void stop() {
        if(mBgThread != null) {
            mIsStoped = true;
            // The interrupt wakes the thread from its sleep, so it exits without waiting out the
            // full second.
            mBgThread.interrupt();
            mBgThread = null;
        }
        mNetworkInterfaces.clear();
        mNetworks.clear();
    }

    public synchronized boolean vpnNetworkConnected() {
        if(SDK_21) {
            return !mNetworks.isEmpty();
        } else {
            return !mNetworkInterfaces.isEmpty();
        }
    }

    protected void notifyListener(final boolean connected) {
        if (mListener != null) {
            // Posting to the main looper delivers the callback on the main thread, after the
            // poller has left the lock.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mListener.onVpnNetworkStateChanged(connected);
                }
            });
        }
    }
}
