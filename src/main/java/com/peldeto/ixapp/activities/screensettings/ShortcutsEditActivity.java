/*
 * Empty activity: it runs only the base onCreate and sets no layout.
 */
package com.peldeto.ixapp.activities.screensettings;

import android.app.Activity;
import android.os.Bundle;

public class ShortcutsEditActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
