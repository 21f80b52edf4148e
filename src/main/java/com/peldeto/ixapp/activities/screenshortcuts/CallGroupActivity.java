package com.peldeto.ixapp.activities.screenshortcuts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.settings.CallGroupType;
import com.peldeto.ixapp.settings.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Group picker of the shortcut editor. The picked row's index becomes the shortcut's destination,
 * then GroupActivity sets the priority; its result goes back to the caller.
 */
public class CallGroupActivity extends ShortcutBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_settings);

		List<CallGroupType> groups = Settings.getSettings().getConfigurationManager().getCallGroup();
		List<String> items = new ArrayList<String>();
		for (CallGroupType group : groups) {
			items.add(group.getGroupNumberString() + " " + group.getGroupName());
		}

		ListView lv = (ListView) findViewById(R.id.lvList);
		lv.setAdapter(new ArrayAdapter<String>(this, R.layout.row_simple, items));
		lv.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Set here for call and page groups alike; the position indexes the group list.
				getCurrentShortcut().setDestinationId(position);
				onItemClicked(parent, view, position, id);
			}
		});

		showMenuBackButton(true);
	}

	protected void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
		String groupName = Settings.getSettings().getConfigurationManager().getCallGroup().get(position).getGroupName();

		Intent intent = new Intent(this, GroupActivity.class);

		intent.putExtra("group_id", position);
		intent.putExtra("group_name", groupName);
		intent.putExtra("is_paging", false);

		startShortcutActivityForResult(3, intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// GroupActivity saved the priority: the shortcut is complete.
		if (resultCode == RESULT_OK) {
			setPositiveShortcutResult();
			finish();
		}
	}
}
