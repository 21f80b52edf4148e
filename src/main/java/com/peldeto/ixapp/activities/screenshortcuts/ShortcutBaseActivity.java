package com.peldeto.ixapp.activities.screenshortcuts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.peldeto.ixapp.activities.common.BaseActivity;
import com.peldeto.ixapp.settings.Shortcut;

/**
 * Base of the shortcut editing screens. The Shortcut being edited travels between them as the
 * intent extra "key_shortcut": each screen gets it from its starting intent, passes it on to the
 * screens it starts and takes back the one a screen returns with RESULT_OK.
 */
public class ShortcutBaseActivity extends BaseActivity {

	protected static final String KEY_SHORTCUT = "key_shortcut";

	private Shortcut mShortcut;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// null when the screen was started without a shortcut (the shortcut list). A screen made
		// again takes the shortcut as it was being edited, from its saved state.
		mShortcut = getIntent().getParcelableExtra(KEY_SHORTCUT);
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_SHORTCUT))
			mShortcut = savedInstanceState.getParcelable(KEY_SHORTCUT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(KEY_SHORTCUT, mShortcut);
	}

	protected Shortcut getCurrentShortcut() {
		return mShortcut;
	}

	protected void setPositiveShortcutResult() {
		Intent data = new Intent();
		data.putExtra(KEY_SHORTCUT, mShortcut);
		setResult(RESULT_OK, data);
	}

	protected void startShortcutActivityForResult(Class<? extends Activity> cls, int requestCode) {
		startShortcutActivityForResult(requestCode, new Intent(this, cls));
	}

	protected void startShortcutActivityForResult(int requestCode, Intent intent) {
		intent.putExtra(KEY_SHORTCUT, mShortcut);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The started screen edited its own copy; take its values over.
		if (resultCode == RESULT_OK && data != null) {
			Shortcut result = data.getParcelableExtra(KEY_SHORTCUT);
			if (result != null) {
				mShortcut.copyValues(result);
			}
		}
	}
}
