package com.peldeto.ixapp.activities.screensettings;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.peldeto.ixapp.R;

/**
 * One plain text row per menu item.
 */
public class SimpleSettingsAdapter extends ArrayAdapter<String> {

	public SimpleSettingsAdapter(Context context, String[] items) {
		super(context, R.layout.row_simple, items);
	}
}
