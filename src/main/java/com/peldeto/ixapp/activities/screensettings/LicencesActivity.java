package com.peldeto.ixapp.activities.screensettings;

import android.os.Bundle;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.common.BaseActivity;

/**
 * Shows the licences of the libraries the app ships with.
 */
public class LicencesActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_licences);
		showMenuBackButton(true);
	}
}
