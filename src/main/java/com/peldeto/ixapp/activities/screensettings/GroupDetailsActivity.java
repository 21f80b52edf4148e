/*
 * Shows one group: its number and name as a header, and a list of its stations below. The group id
 * comes from the "group_id" intent extra and is used both to look up the group in the
 * configuration manager and to build the stations adapter.
 */
package com.peldeto.ixapp.activities.screensettings;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.common.BaseActivity;
import com.peldeto.ixapp.settings.GroupModel;
import com.peldeto.ixapp.settings.Settings;

public class GroupDetailsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_details);
        showMenuBackButton(true);

        int group_id = -1;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getInt returns 0 when the bundle lacks the key, so a missing key selects id 0, while
            // missing extras leave the id at -1.
            group_id =  extras.getInt("group_id");
        }

        TextView groupID = (TextView)findViewById(R.id.activity_group_details_groupID);
        GroupModel group = Settings.getSettings().getConfigurationManager().getGroups().get(group_id);
        groupID.setText(group.getGroupNumberString() + " - " + group.getGroupName());

        StationsForGroupAdapter adapter = new StationsForGroupAdapter(this, getLayoutInflater(), group_id);
        ListView list = (ListView) findViewById(R.id.activity_group_details_listView);
        list.setAdapter(adapter);
    }
}
