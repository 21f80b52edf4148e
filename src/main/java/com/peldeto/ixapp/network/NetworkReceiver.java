/*
 * Tracks whether a network matching the chosen preference (mobile, Wi-Fi, VPN or automatic) is
 * connected, and reports each change to one registered listener. setUpReceiver drives it. It tears
 * down the previous setup, registers a connectivity broadcast receiver, starts the VPN poller only
 * for the VPN preference, and reports the current state at once. Later changes arrive from the
 * broadcast receiver or from the VPN monitor callback. Both paths end in onNetworkConnected or
 * onNetworkDisconnected, which bind or unbind the process default network on Lollipop and newer
 * and keep mPrevNetwork as the last network reported connected.
 */
package com.peldeto.ixapp.network;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.peldeto.ixapp.application.IXAppApplication;
import com.peldeto.ixapp.log.applog.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class NetworkReceiver.
 */
public class NetworkReceiver implements VpnNetworkMonitor.VpnNetworkMonitorListener {

	/** The Constant TAG.  */
	private static final String TAG = "NetworkReceiver";

	/** The network receiver. */
	private NetworkBroadcastReceiver mNetworkBroadcastReceiver;

	/** The network preferences. */
	private NetworkPreferences mNetworkPreferences;

	/** The connectivity manager listener. */
	private NetworkListener mListener;

	/** The vpn network monitor. */
	private VpnNetworkMonitor mVpnNetworkMonitor;

	/** The previous connected network interface */
	private NetworkInfo mPrevNetwork;


	/**
	 * Instantiates a new network receiver.
	 */
	public NetworkReceiver() {
		mPrevNetwork = null;
		mNetworkPreferences = null;
		mListener = null;
		mNetworkBroadcastReceiver = null;
		// Only the VPN monitor is built here; the broadcast receiver and the preference stay null
		// until setUpReceiver gets a non-null preference.
		mVpnNetworkMonitor = new VpnNetworkMonitor(this);
	}

	/**
	 * Gets the network preferences.
	 *
	 * @return the network preferences
	 */
	public NetworkPreferences getNetworkPreferences() {
		return mNetworkPreferences;
	}
	
	/**
	 * Gets the listener.
	 *
	 * @return the listener
	 */
	public NetworkListener getListener() {
		return mListener;
	}

	/**
	 * Register listener.
	 *
	 * @param connectListener the connect listener
	 */
	public final void registerListener(NetworkListener connectListener) {
		// Holds a single listener, so registering another replaces the previous one.
		mListener = connectListener;
	}

	/**
	 * Unregister listener.
	 *
	 * @param connectListener the connect listener
	 */
	public final void unregisterListener(NetworkListener connectListener) {
		// The argument is not compared: whatever listener is set is cleared.
		mListener = null;
	}

	/**
	 * Sets up the receiver.
	 *
	 * @param networkPreferences the network preferences
	 */
	public final void setUpReceiver(NetworkPreferences networkPreferences) {
		Log.d(TAG, "setUpReceiver - " + networkPreferences);

		// A null preference turns monitoring off without reporting a disconnect to the listener.
		if(networkPreferences == null) {
			deactivateReceiver();
			mNetworkPreferences = null;
			return;
		}

		// For enum values this is an identity check, so repeating the current preference (WIFI
		// then WIFI) does nothing, while switching from WIFI to VPN re-registers the receiver and
		// starts the VPN monitor.
		if((mNetworkPreferences == null) || (mNetworkPreferences != networkPreferences)) {
			deactivateReceiver();
			activateReceiver(networkPreferences);
			// Stored before the initial report so the logging in onNetworkConnected and
			// onNetworkDisconnected can name the preference when no NetworkInfo is given.
			mNetworkPreferences = networkPreferences;

			// The current state is reported right away, so the listener gets a connected or
			// disconnected call even if no broadcast follows.
			NetworkInfo connNetworkInfo = getConnectedNetwork(networkPreferences);
			if(connNetworkInfo != null)
				onNetworkConnected(connNetworkInfo);
			else
				onNetworkDisconnected(null);
		}
	}

	/**
	 * Gets the connected network.
	 *
	 */
	@SuppressLint("InlinedApi")
	public NetworkInfo getConnectedNetwork(NetworkPreferences networkPreferences) {
		NetworkHelper.printNetworkInterfaces();

		NetworkInfo returnInfo = null;

		ConnectivityManager cm = getConnectivityManager();

		// With no system service or no preference the result is null, which callers treat as
		// disconnected.
		if(cm == null || networkPreferences == null)
			return returnInfo;

		ArrayList<Integer> networkTypeArray = new ArrayList<>();

		// MOBILE and WIFI only fill candidate types, which the loop below checks in list order;
		// AUTO takes whatever network is active.
		switch(networkPreferences) {
			case MOBILE:
				networkTypeArray.add(ConnectivityManager.TYPE_MOBILE);
				networkTypeArray.add(ConnectivityManager.TYPE_MOBILE_DUN);
				networkTypeArray.add(ConnectivityManager.TYPE_MOBILE_HIPRI);
				networkTypeArray.add(ConnectivityManager.TYPE_MOBILE_MMS);
				break;
			case WIFI:
				networkTypeArray.add(ConnectivityManager.TYPE_WIFI);
				networkTypeArray.add(ConnectivityManager.TYPE_WIMAX);
				break;
			case VPN:
				// On Lollipop and newer the first VPN entry from the helper is returned directly
				// and the type list stays empty, so the loop below does nothing.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					List<NetworkInfo> vpnNetworks = getVpnNetworks();
					if(!vpnNetworks.isEmpty()) {
						returnInfo = vpnNetworks.get(0);
					}
					break;
				}

				// Before Lollipop the VPN has no NetworkInfo here, so when the monitor has seen a
				// VPN interface, the first connected mobile or Wi-Fi style network is returned in
				// its place; with no VPN the result stays null.
				if(mVpnNetworkMonitor.vpnNetworkConnected()) {
					networkTypeArray.add(ConnectivityManager.TYPE_MOBILE);
					networkTypeArray.add(ConnectivityManager.TYPE_WIFI);
					networkTypeArray.add(ConnectivityManager.TYPE_WIMAX);
					networkTypeArray.add(ConnectivityManager.TYPE_MOBILE_DUN);
					networkTypeArray.add(ConnectivityManager.TYPE_MOBILE_HIPRI);
					networkTypeArray.add(ConnectivityManager.TYPE_MOBILE_MMS);
				}

				break;
			case AUTO:
				// This may be null when nothing is active; the type list stays empty, so this
				// value is final.
				returnInfo = cm.getActiveNetworkInfo();
				break;
		}

		// Returns the first active network with the network preference.
		for(Integer networkType : networkTypeArray) {
			NetworkInfo ni = cm.getNetworkInfo(networkType);
			if(ni != null && ni.isConnected()) {
				returnInfo = ni;
				break;
			}
		}

		return returnInfo;
	}

	/**
	 * Deactivate receiver.
	 */
	protected void deactivateReceiver () {
		// Unbinding first means process traffic is no longer pinned to the network chosen under
		// the old preference.
		setProcessDefaultNetwork(null);

		// This is harmless when the monitor was never started, and it also clears the monitor's
		// cached VPN lists.
		mVpnNetworkMonitor.stop();

		if(mNetworkBroadcastReceiver != null) {
			// The receiver is unregistered only when it was registered, since unregistering an
			// unknown receiver throws IllegalArgumentException.
			IXAppApplication.getAppContext().unregisterReceiver(mNetworkBroadcastReceiver);
			mNetworkBroadcastReceiver = null;

		}
	}

	/**
	 * Activate receiver.
	 *
	 */
	protected void activateReceiver(NetworkPreferences networkPreferences) {
		// The null check avoids a second registration; one receiver serves every preference and
		// reads mNetworkPreferences when each broadcast arrives.
		if (mNetworkBroadcastReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

			mNetworkBroadcastReceiver = new NetworkBroadcastReceiver();
			IXAppApplication.getAppContext().registerReceiver(mNetworkBroadcastReceiver, filter);
		}

		// The VPN poller runs only for the VPN preference; other preferences rely on broadcasts
		// alone.
		if(networkPreferences == NetworkPreferences.VPN) {
			mVpnNetworkMonitor.start();
		}
	}

	/**
	 * Gets the Connectivity Manager system service.
	 */
	protected static ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) IXAppApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Sets the process default network.
	 *
	 * @param networkInfo the new process default network
	 */
	@SuppressLint("NewApi")
	protected static void setProcessDefaultNetwork(NetworkInfo networkInfo) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// A null NetworkInfo yields a null Network from getNetwork, which clears the binding.
			ConnectivityManager.setProcessDefaultNetwork(getNetwork(networkInfo));
		}
	}

	/**
	 * Gets the network.
	 *
	 * @param networkInfo the network info
	 * @return the network
	 */
	@SuppressLint("NewApi")
	protected static Network getNetwork(NetworkInfo networkInfo) {
		Network returnNetwork = null;

		if(networkInfo == null) {
			return returnNetwork;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			ConnectivityManager connectivityManager = getConnectivityManager();
			if(connectivityManager != null) {
				Network[] networks = connectivityManager.getAllNetworks();
				// The first network whose type and subtype both match is chosen, so with two Wi-Fi
				// networks of the same subtype the earlier one in getAllNetworks wins; no match
				// returns null, which unbinds the process.
				for(Network network : networks) {
					NetworkInfo ni = connectivityManager.getNetworkInfo(network);
					if(ni != null && ni.getType() == networkInfo.getType() && ni.getSubtype() == networkInfo.getSubtype()) {
						returnNetwork = network;
						break;
					}
				}
			}
		}

		return returnNetwork;
	}

	/**
	 * Called when a connection is established.
	 *
	 * @param networkInfo the network info
	 */
	protected void onNetworkConnected(NetworkInfo networkInfo) {
		String name = " ";
		if(networkInfo != null)
			name = networkInfo.getTypeName();
		else
			name += mNetworkPreferences;

		Log.d(TAG, "Network connected - " + name);

		setProcessDefaultNetwork(networkInfo);

		// This lets onReceive send a single disconnect when the active network disappears, and
		// lets the VPN path know a connection was already reported; a null argument stores null.
		mPrevNetwork = networkInfo;

		if(mListener != null)
			mListener.onNetworkConnected();
	}
	
	/**
	 * Called when a disconnect event is triggered.
	 *
	 * @param networkInfo the network info
	 */
	protected void onNetworkDisconnected(NetworkInfo networkInfo) {
		String name = " ";
		if(networkInfo != null)
			name = networkInfo.getTypeName();
		else
			name += mNetworkPreferences;

		Log.d(TAG, "Network disconnected - " + name);

		// The binding is cleared before the listener is told, so its callback already runs without
		// the old binding.
		setProcessDefaultNetwork(null);

		mPrevNetwork = null;

		if(mListener != null)
			mListener.onNetworkDisconnected();
	}


	/**
	 * Called when the vpn connection state changes.
	 *
	 * @param isVpnConnected the is vpn connected
	 */
	@Override
	public void onVpnNetworkStateChanged(boolean isVpnConnected) {
		Log.d(TAG, "Vpn connection changed. Connected - " + isVpnConnected);
		if(isVpnConnected) {
			NetworkInfo networkInfo = null;
			List<NetworkInfo> vpnNetworks = getVpnNetworks();
			if(!vpnNetworks.isEmpty()) {
				networkInfo = vpnNetworks.get(0);
			}
			// The value may be null if the helper lists no VPN entry yet; then the process is
			// unbound and mPrevNetwork becomes null, yet the listener still hears connected.
			onNetworkConnected(networkInfo);
		} else {
			onNetworkDisconnected(null);
		}
	}

	/**
	 * Gets a list of connected vpn networks
	 *
	 * @return the connected vpn networks
     */
	protected List<NetworkInfo> getVpnNetworks() {
		return VpnNetworkMonitor.getVpnNetworks();
	}


	/**
	 * The Class NetworkBroadcastReceiver.
	 */
	private class NetworkBroadcastReceiver extends BroadcastReceiver {

		/**
		 * Checks the network state.
		 *
		 * @param networkInfo the network info
		 */
		private void checkNetworkState(NetworkInfo networkInfo) {
			// Connecting counts as connected, so a network that is still coming up is reported as
			// connected.
			if(networkInfo.isConnectedOrConnecting()) {
				onNetworkConnected(networkInfo);
			} else {
				onNetworkDisconnected(networkInfo);
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// onReceive runs on the main thread, like the monitor's posted callbacks, so callbacks
			// from both sources run on one thread.
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				NetworkHelper.printNetworkInterfaces();


				ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				if(cm != null) {
					NetworkInfo ni = cm.getActiveNetworkInfo();
					// When nothing is active, a disconnect is sent only if a connection was
					// reported before, so repeated broadcasts do not repeat it.
					if(ni == null) {
						if(mPrevNetwork != null)
							onNetworkDisconnected(mPrevNetwork);
					} else {
						switch(mNetworkPreferences) {
							// The default branch covers AUTO, where any active network is
							// reported.
							default:
								checkNetworkState(ni);
								break;
							case MOBILE:
								// Active networks of other types are ignored, so under MOBILE a
								// switch to Wi-Fi sends neither connect nor disconnect;
								// TYPE_MOBILE_SUPL is accepted here though getConnectedNetwork
								// does not look for it.
								switch(ni.getType()) {
									case ConnectivityManager.TYPE_MOBILE:
									case ConnectivityManager.TYPE_MOBILE_DUN:
									case ConnectivityManager.TYPE_MOBILE_HIPRI:
									case ConnectivityManager.TYPE_MOBILE_MMS:
									case ConnectivityManager.TYPE_MOBILE_SUPL:
										checkNetworkState(ni);
										break;
								}
								break;
							case WIFI:
								switch(ni.getType()) {
									case ConnectivityManager.TYPE_WIFI:
									case ConnectivityManager.TYPE_WIMAX:
										checkNetworkState(ni);
										break;
								}
								break;
							case VPN:
								// Here broadcasts only fill a gap: once a connection has been
								// reported, VPN changes come from the monitor callback instead.
								if(mPrevNetwork == null) {
									NetworkInfo networkInfo = getConnectedNetwork(mNetworkPreferences);
									if(networkInfo != null)
										checkNetworkState(networkInfo);
								}
								break;
						}

					}
				}
			}
		}
	}
}
