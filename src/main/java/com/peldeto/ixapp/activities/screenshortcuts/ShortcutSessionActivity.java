package com.peldeto.ixapp.activities.screenshortcuts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.settings.SettingsConstants;
import com.peldeto.ixapp.settings.Shortcut;

/**
 * Lets the user pick the session type of the shortcut, then opens that type's editor. The row
 * position is the session type (0 monitor, 1 call station, 2 call group, 3 page group, 4 page all).
 * The editor's result is handed back to ShortcutActivity.
 */
public class ShortcutSessionActivity extends ShortcutBaseActivity implements PriorityDialog.PriorityDialogListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_settings);

		ListView lv = (ListView) findViewById(R.id.lvList);
		lv.setAdapter(new ArrayAdapter<String>(this, R.layout.row_simple, getResources().getStringArray(R.array.shortcut_sessions_short)));
		lv.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onSessionSelected(position);
			}
		});

		showMenuBackButton(true);
	}

	private void onSessionSelected(int sessionType) {
		Shortcut shortcut = getCurrentShortcut();

		// A destination and priority belong to one session type, so a new type starts empty.
		// The type must be set before a destination, because the station lookup reads it.
		if (shortcut.getSessionType() != sessionType) {
			shortcut.resetShortcut();
		}
		shortcut.setSessionType(sessionType);

		switch (sessionType) {
		case SettingsConstants.Session_MonitorDoorStation:
			startShortcutActivityForResult(MonitorDoorStationsActivity.class, sessionType);
			break;
		case SettingsConstants.Session_CallStation:
			startShortcutActivityForResult(CallStationActivity.class, sessionType);
			break;
		case SettingsConstants.Session_CallGroup:
			startShortcutActivityForResult(CallGroupActivity.class, sessionType);
			break;
		case SettingsConstants.Session_PageGroup:
			startShortcutActivityForResult(PageGroupActivity.class, sessionType);
			break;
		case SettingsConstants.Session_AllPage:
			// Page all has no destination; only the paging priority is asked for.
			new PriorityDialog(this, sessionType, true, true).show(getFragmentManager(), "priority");
			break;
		default:
			break;
		}
	}

	@Override
	public void onPriorityDialogOkClick(int priority) {
		getCurrentShortcut().setPriority(priority);

		setPositiveShortcutResult();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The editor accepted the shortcut: pass it on. Otherwise the user may pick again.
		if (resultCode == RESULT_OK) {
			setPositiveShortcutResult();
			finish();
		}
	}
}
