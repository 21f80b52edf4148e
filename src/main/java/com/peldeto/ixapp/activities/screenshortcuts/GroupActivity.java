/*
 * Edits the priority of a group shortcut for the group given in the intent extras, showing the
 * group's number and name and the stations in that group. In paging mode the combo positions
 * differ from the stored priority values, so onCreate maps stored value to position and save maps
 * position back; the two switches must stay inverses. Save writes the priority into the current
 * shortcut, returns a positive result and finishes.
 */
package com.peldeto.ixapp.activities.screenshortcuts;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.screensettings.StationsForGroupAdapter;
import com.peldeto.ixapp.controls.PriorityComboBox;
import com.peldeto.ixapp.settings.GroupModel;
import com.peldeto.ixapp.settings.Settings;

import java.util.List;

public class GroupActivity extends ShortcutBaseActivity {

    /**
     * Read from the "is_paging" extra; PageGroupActivity sets it to true.
     */
    private boolean isPaging = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shortcut_group);

        showMenuBackButton(true);

        // get group header
        int group_id = -1;
        // group_id is an index into the configuration's groups list, not the group's number;
        // getInt yields 0 when extras exist but lack "group_id".
        String groupName = new String("");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            group_id = extras.getInt("group_id");
            groupName = extras.getString("group_name");
            isPaging = extras.getBoolean("is_paging", false);
        }

        TextView groupID = (TextView) findViewById(R.id.activity_shortcut_group_groupID);
        List<GroupModel> groups = Settings.getSettings().getConfigurationManager().getGroups();
        GroupModel group = groups.get(group_id);

        groupID.setText(group.getGroupNumberString() + " - " + groupName);

        StationsForGroupAdapter adapter = new StationsForGroupAdapter(this, getLayoutInflater(), group_id);
        ListView list = (ListView) findViewById(R.id.activity_shortcut_group_listView);
        list.setAdapter(adapter);

        PriorityComboBox comboBox = (PriorityComboBox) findViewById(R.id.activity_shortcut_group_priorityCombo);
        // The group name labels the combo, and isPaging selects which priority list it offers.
        comboBox.setAdapter(new PriorityComboBox.PriorityComboBoxAdapter(this, groupName,isPaging));

        // Outside paging the stored priority is used directly as the combo position.
        int position = getCurrentShortcut().getPriority();

        if(isPaging){
            // Example: a stored 2 (Urgent) shows at position 1; any value other than -1, 0 or 2
            // shows as Normal at position 2.
            switch(getCurrentShortcut().getPriority())
            {
                case -1: // All
                    position = -1;
                    break;
                case 0: // Alert
                    position = 0;
                    break;
                case 2: // Urgent
                    position = 1;
                    break;
                default: // Normal
                    position = 2;
                    break;
            }
        }

        comboBox.setCurrentItem(position);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.station, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_shortcut_save) {
            PriorityComboBox comboBox = (PriorityComboBox) findViewById(R.id.activity_shortcut_group_priorityCombo);
            int priority = comboBox.getCurrentItem();

            if(isPaging){
                // Reverses the map in onCreate: position 1 saves as 2, and position 2 or above
                // saves as 3. Example: a stored 1 loads at position 2 and is saved back as 3.
                switch(comboBox.getCurrentItem())
                {
                    case -1: // All
                        priority = -1;
                        break;
                    case 0: // Alert
                        priority = 0;
                        break;
                    case 1: // Urgent
                        priority = 2;
                        break;
                    default: // Normal
                        priority = 3;
                        break;
                }
            }
            getCurrentShortcut().setPriority(priority);

            setPositiveShortcutResult();
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
