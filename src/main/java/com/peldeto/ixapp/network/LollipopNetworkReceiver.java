/*
 * Extends the base network receiver so that one transport (Wi-Fi, cellular or VPN) can be watched
 * through ConnectivityManager network callbacks; the AUTO preference is still handled by the base
 * class. activateReceiver switches between the two mechanisms and tears down whichever one the
 * current preference had set up. When a watched network appears, the process is bound to it and
 * the listener is told it connected. When that network is lost, the listener is told it
 * disconnected. stopNetworkMonitoring undoes both the registration and the process binding.
 */
package com.peldeto.ixapp.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import com.peldeto.ixapp.application.IXAppApplication;
import com.peldeto.ixapp.log.applog.Log;

import java.security.InvalidParameterException;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class LollipopNetworkReceiver extends NetworkReceiver {
    private static final String TAG = "LollipopNetworkReceiver";

    /**
     * Non-null only while a transport-specific callback is registered; stopNetworkMonitoring
     * relies on this to avoid unregistering twice.
     */
    private NetCallback mNetCallback = null;

    private class NetCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onLosing(Network network, int maxMsecsToLive) {}

        @Override
        public void onAvailable(Network network) {
            NetworkHelper.printNetworkInterfaces();
            NetworkPreferences np = getNetworkPreferences();
            // The callbacks do nothing when no preference is set or when it is AUTO.
            if(np != null) {
                switch(np) {
                    case AUTO:
                        break;
                    case WIFI:
                    case MOBILE:
                    case VPN:
                        ConnectivityManager cm = getConnectivityManager();
                        NetworkInfo ni = cm.getNetworkInfo(network);
                        Log.d(TAG, String.format("Network connected: %s(%s)", np.toString(), (ni != null ? ni.getTypeName() : "null")));
                        // Binds the whole process to this network, so later sockets use it rather
                        // than the system default.
                        ConnectivityManager.setProcessDefaultNetwork(network);
                        if(getListener() != null) {
                            getListener().onNetworkConnected();
                        }
                        break;
                }
            }
        }

        @Override
        public void onLost(Network network) {
            NetworkHelper.printNetworkInterfaces();
            NetworkPreferences np = getNetworkPreferences();
            if(np != null) {
                switch(np) {
                    case AUTO:
                        break;
                    case WIFI:
                    case MOBILE:
                    case VPN:
                        ConnectivityManager cm = getConnectivityManager();
                        NetworkInfo ni = cm.getNetworkInfo(network);
                        Log.d(TAG, String.format("Network disconnected: %s(%s)", np.toString(), (ni != null ? ni.getTypeName() : "null")));
                        if(getListener() != null) {
                            getListener().onNetworkDisconnected();
                        }
                        break;
                }
            }
        }
    }

    private void stopNetworkMonitoring() {
        if(mNetCallback != null) {
            ConnectivityManager cm = (ConnectivityManager) IXAppApplication.getAppContext().
                    getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(mNetCallback);
            // Clears the process binding set in onAvailable, which returns traffic to the system
            // default network.
            ConnectivityManager.setProcessDefaultNetwork(null);
            mNetCallback = null;
        }
    }

    @Override
    protected void deactivateReceiver() {
        stopNetworkMonitoring();
        super.deactivateReceiver();
    }

    @Override
    protected void activateReceiver(NetworkPreferences networkPreferences) {
        if(networkPreferences == NetworkPreferences.AUTO) {
            // Switching to AUTO from a transport preference first unregisters the callback, so it
            // stops firing before the base receiver takes over.
            if(getNetworkPreferences() != null && getNetworkPreferences() != NetworkPreferences.AUTO) {
                stopNetworkMonitoring();
            }
            super.activateReceiver(networkPreferences);
        }
        else {
            // The reverse switch shuts down the base receiver before the callback is registered.
            if(getNetworkPreferences() != null && getNetworkPreferences() == NetworkPreferences.AUTO) {
                super.deactivateReceiver();
            }
            ConnectivityManager cm = getConnectivityManager();
            ArrayList<Integer> transports = new ArrayList<>();
            switch (networkPreferences) {
                case MOBILE:
                    transports.add(NetworkCapabilities.TRANSPORT_CELLULAR);
                    break;
                case WIFI:
                    transports.add(NetworkCapabilities.TRANSPORT_WIFI);
                    break;
                case VPN:
                    transports.add(NetworkCapabilities.TRANSPORT_VPN);
                    break;
                default:
                    // AUTO is handled above, so only MOBILE, WIFI and VPN are expected here; any
                    // other value throws.
                    throw new InvalidParameterException();
            }
            NetworkRequest.Builder request = new NetworkRequest.Builder();
            for (Integer tr : transports) {
                request.addTransportType(tr);
            }
            mNetCallback = new NetCallback();
            // The request matches networks that have the chosen transport, and the system then
            // calls onAvailable and onLost for those networks.
            cm.registerNetworkCallback(request.build(), mNetCallback);
        }
    }
}
