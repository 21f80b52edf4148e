/*
 * Callbacks a network receiver invokes when its network connects or disconnects.
 */
package com.peldeto.ixapp.network;

public interface NetworkListener {
    public void onNetworkConnected();
    public void onNetworkDisconnected();
}
