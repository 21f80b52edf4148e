/*
 * Shows a read-only label/value list of network details: local IP, subnet mask, gateway, SIP
 * signaling port and multicast address. The values come from NetworkManager and the configuration
 * manager, go into a fixed array, and are paired with the network_info_entries labels by index.
 */
package com.peldeto.ixapp.activities.screensettings;

import android.os.Bundle;
import android.widget.ListView;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.common.BaseActivity;
import com.peldeto.ixapp.network.NetworkManager;
import com.peldeto.ixapp.settings.Settings;

public class NetworkInfoActivity extends BaseActivity
{
	private static final int POS_LOCAL_IP      = 0;
	private static final int POS_SUBNET_MASK   = 1;
	private static final int POS_GATEWAY       = 2;
	private static final int POS_SIP_PORT      = 3;
	private static final int POS_MULTICAST_IP  = 4;
	
	/**
	 * Defaults for each POS_ slot; onCreate overwrites every slot except the multicast one, which
	 * keeps its current value when the configured address is empty.
	 */
	private static final String[] values = {"", "255.255.255.0", "0.0.0.0", "5060", "0.0.0.0"};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_network_info_activity);
		ListView lv = (ListView) findViewById(R.id.lvList);

		String sig_port = String.valueOf(Settings.getSettings().getConfigurationManager().getSipSignalingPort());

		String mcastAddr = Settings.getConfManager().getMcastIpv4Addr();
		
		values[POS_LOCAL_IP]  = NetworkManager.getNetworkManager().getLocalIpAddress();
		values[POS_GATEWAY]   = NetworkManager.getNetworkManager().getGatewayIpAddress();
		values[POS_SUBNET_MASK]  = NetworkManager.getNetworkManager().getSubnetMask();
		values[POS_SIP_PORT]  = sig_port;

		if (!mcastAddr.isEmpty())
			values[POS_MULTICAST_IP]  = mcastAddr;

		// ParameterValueList shows one row per label and reads values[i] for row i, so values
		// needs at least as many entries as the label array.
		lv.setAdapter(new ParameterValueList(NetworkInfoActivity.this, getResources().getStringArray(R.array.network_info_entries), values));
		showMenuBackButton(true);
	}
}
