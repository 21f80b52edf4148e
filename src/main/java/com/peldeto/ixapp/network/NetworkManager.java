package com.peldeto.ixapp.network;

import android.os.Build;

import com.peldeto.ixapp.log.applog.Log;
import com.peldeto.ixapp.settings.Settings;

public class NetworkManager {
    public static final String UNKNOWN_ADDR = "0.0.0.0";

    private static final String TAG = NetworkManager.class.getSimpleName();
    /**
     * volatile makes the double-checked locking in getNetworkManager hand a fully constructed
     * instance to other threads.
     */
    private static volatile NetworkManager mNetworkManager = null;

    private NetworkReceiver mNetworkReceiver;

    private NetworkManager() {
        // Lollipop and later get the callback-based receiver; older versions use the base
        // receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mNetworkReceiver = new LollipopNetworkReceiver();
        } else {
            mNetworkReceiver = new NetworkReceiver();
        }
    }

    public static NetworkManager getNetworkManager() {
        if (mNetworkManager == null) {
            synchronized(NetworkManager.class) {
                if (mNetworkManager == null) {
                    mNetworkManager = new NetworkManager();
                }
            }
        }
        return mNetworkManager;
    }

    /**
     * Synchronized so that registration and receiver setup from different threads do not
     * interleave.
     */
    public synchronized void registerListener(NetworkListener listener) {
        Log.d(TAG, "registerListener");
        mNetworkReceiver.registerListener(listener);
        // Registering applies the preference stored in Settings again, so the receiver starts with
        // the saved choice.
        mNetworkReceiver.setUpReceiver(Settings.getNetworkPreferences());
    }

    public synchronized void unregisterListener(NetworkListener listener) {
        Log.d(TAG, "unregisterListener");
        mNetworkReceiver.unregisterListener(listener);
        // Every unregistration calls setUpReceiver with null, whatever listeners remain.
        mNetworkReceiver.setUpReceiver(null);
    }

    public synchronized void setNetworkPreferences(NetworkPreferences networkPreferences) {
        mNetworkReceiver.setUpReceiver(networkPreferences);
    }

    public String getLocalIpAddress() {
        String addr = null;
        // No preference is set before a listener registers or after the last one unregisters.
        NetworkPreferences np = mNetworkReceiver.getNetworkPreferences();
        if(np == null) {
            return UNKNOWN_ADDR;
        }
        // The preference decides which interface's address is read. For example, WIFI asks for the
        // Wi-Fi address, and if none is found the method returns 0.0.0.0.
        switch(np) {
            case AUTO:
                addr = NetworkHelper.getIpAddress();
                break;
            case MOBILE:
                addr = NetworkHelper.getMobileIpAddress();
                break;
            case VPN:
                addr = NetworkHelper.getVpnIpAddress();
                break;
            case WIFI:
                addr = NetworkHelper.getWiFiIpAddress();
                break;
        }
        if(addr == null) {
            addr = UNKNOWN_ADDR;
        }
        Log.d(TAG, "Local IP address - " + addr);
        return addr;
    }

    public String getGatewayIpAddress() {
        String addr = NetworkHelper.getGatewayIpAddress();
        if(addr == null) {
            addr = UNKNOWN_ADDR;
        }
        Log.d(TAG, "Gateway IP address - " + addr);
        return addr;
    }

    public String getSubnetMask() {
        String addr = NetworkHelper.getSubnetMask();
        if(addr == null) {
            addr = UNKNOWN_ADDR;
        }
        Log.d(TAG, "Subnet mask address - " + addr);
        return addr;
    }
}
