/*
 * Shows each group from the configuration manager as a "number - name" row and opens
 * GroupDetailsActivity for the tapped row. Rows are built in the order of getGroups(), so a row's
 * position is also that group's index in the list.
 */
package com.peldeto.ixapp.activities.screensettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.common.BaseActivity;
import com.peldeto.ixapp.settings.GroupModel;
import com.peldeto.ixapp.settings.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the address book groups; a row opens that group's details.
 */
public class GroupsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the address book layout, which must contain lvList, or the ListView lookup below
		// returns null.
		setContentView(R.layout.activity_address_book_activity);

		List<GroupModel> groups = Settings.getSettings().getConfigurationManager().getGroups();
		List<String> items = new ArrayList<String>();
		for (GroupModel group : groups) {
			// A group with number string "12" and name "Lobby" appears as "12 - Lobby".
			items.add(group.getGroupNumberString() + " - " + group.getGroupName());
		}

		ListView lv = (ListView) findViewById(R.id.lvList);
		lv.setAdapter(new ArrayAdapter<String>(this, R.layout.row_simple, items));
		lv.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// GroupDetailsActivity takes the position in getGroups(), not the group number.
				Intent intent = new Intent(GroupsActivity.this, GroupDetailsActivity.class);
				intent.putExtra("group_id", position);
				GroupsActivity.this.startActivity(intent);
			}
		});

		showMenuBackButton(true);
	}
}
