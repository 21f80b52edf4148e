/*
 * Menu of user settings screens built with ActivityDispatcher. Each addItem call pairs a string
 * resource with a screen class, and the list shows the dispatcher's items. When a row is tapped,
 * the dispatcher is given its position. The order of the addItem calls therefore sets both the row
 * order and which entry a position refers to.
 */
package com.peldeto.ixapp.activities.screensettings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.common.ActivityDispatcher;
import com.peldeto.ixapp.activities.common.BaseActivity;
import com.peldeto.ixapp.activities.screenshortcuts.ShortcutActivity;

public class UserSettingsActitvity extends BaseActivity
{
    private static final String TAG = "UserSettingsActitvity";
    /**
     * Kept as a field because the click listener uses it after onCreate returns.
     */
    private ActivityDispatcher mDispatcher;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_settings);
        ListView lv;
        lv = (ListView) findViewById(R.id.lvList);
        
        mDispatcher = new ActivityDispatcher(this);
        
        // Registration order is row order: position 0 is shortcuts and position 5 is log settings.
        mDispatcher.addItem(R.string.shortcuts, ShortcutActivity.class);
        mDispatcher.addItem(R.string.communication_settings, UserSettingsCommunicationActitvity.class);
        mDispatcher.addItem(R.string.ringtone_settings, UserSettingsRingtoneActitvity.class);
        mDispatcher.addItem(R.string.paging_settings, UserSettingsPagingActitvity.class);
        mDispatcher.addItem(R.string.net_pref, NetworkPreferencesActivity.class);
        mDispatcher.addItem(R.string.log_settings, LogActivity.class);            

        // ArrayAdapter shows each item's text in the row_simple layout, at the same position used
        // for dispatch.
        lv.setAdapter(new ArrayAdapter(this, R.layout.row_simple, mDispatcher.getItems()));

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The tapped position is passed unchanged, so it must line up with the
                // registration order above.
                mDispatcher.execute(position);
            }
        });
        showMenuBackButton(true);        
    }    
}
