/*
 * Reuses the call-group list for page-group shortcuts: tapping a group opens GroupActivity in
 * paging mode, under request code 3.
 */
package com.peldeto.ixapp.activities.screenshortcuts;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.peldeto.ixapp.settings.Settings;

public class PageGroupActivity extends CallGroupActivity {

    @Override
    protected void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
        // The name comes from getCallGroup() by position, while GroupActivity reads getGroups() at
        // the same position, so both lists must share one order.
        String groupName = Settings.getSettings().getConfigurationManager().getCallGroup().get(position).getGroupName();

        Intent intent = new Intent(this, GroupActivity.class);

        intent.putExtra("group_id", position);
        intent.putExtra("group_name", groupName);
        intent.putExtra("is_paging", true);

        startShortcutActivityForResult(3, intent);
    }

}
