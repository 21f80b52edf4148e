/*
 * Lets the user pick a network interface preference from a combo box. Choosing an option stores it
 * in Settings and pushes it to NetworkManager at once, so the saved and active preference change
 * together. On open, the combo shows the currently saved option, matched by its text.
 */
package com.peldeto.ixapp.activities.screensettings;

import android.content.Context;
import android.os.Bundle;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.common.BaseActivity;
import com.peldeto.ixapp.controls.ComboBoxDecorator;
import com.peldeto.ixapp.controls.CompoundComboBox;
import com.peldeto.ixapp.network.NetworkManager;
import com.peldeto.ixapp.network.NetworkPreferences;
import com.peldeto.ixapp.settings.Settings;

import java.util.List;

public class NetworkPreferencesActivity extends BaseActivity
{
	private CompoundComboBox mNetworkInterface;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_network_preferences);
		
		mNetworkInterface = (CompoundComboBox)findViewById(R.id.ccbNetworkInterface);
		mNetworkInterface.setAdapter(new NetworkInterface(this, mNetworkInterface.getTitle()));
		mNetworkInterface.setOnItemSelectedListener(new  ComboBoxDecorator.ComboBoxListener()
		{
			@Override
			public void onItemSelected(ComboBoxDecorator.ComboBoxAdapter<?> v, int cur, int prev) 
			{
				NetworkPreferences np = (NetworkPreferences)v.getItem(cur);
				Settings.setNetworkPreferences(np);
				NetworkManager.getNetworkManager().setNetworkPreferences(np);
			}
		});
		// Matches by text, which is the string the adapter's getText returns for each option.
		mNetworkInterface.setCurrentItem(Settings.getNetworkPreferences().getText());
		showMenuBackButton(true);
	}
	
	private class NetworkInterface extends CompoundComboBox.CompoundComboBoxAdapter<NetworkPreferences>
	{
		public NetworkInterface(Context context, String title) 
		{
			super(context, title, null);
			// Replaces the null list given to the base class; row indices follow the order that
			// getAvailableOptions returns.
			mData = NetworkPreferences.getAvailableOptions();
		}
		
		public NetworkInterface(Context context, String title, List<NetworkPreferences> v) {
			super(context, title, v);
		}

		@Override
		public String getText(int position) 
		{
			return mData.get(position).getText();
		}
	}
}
