/*
 * Lists the configuration's locations one string per row, in the order the configuration manager
 * returns them, with no click handling.
 */
package com.peldeto.ixapp.activities.screensettings;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.common.BaseActivity;
import com.peldeto.ixapp.settings.Settings;

/**
 * Read-only list of the locations in the configuration.
 */
public class LocationsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address_book_activity);

		ListView lv = (ListView) findViewById(R.id.lvList);
		// The adapter shows each element of the list as is.
		lv.setAdapter(new ArrayAdapter<String>(this, R.layout.row_simple, Settings.getSettings().getConfigurationManager().getLocations()));

		showMenuBackButton(true);
	}
}
