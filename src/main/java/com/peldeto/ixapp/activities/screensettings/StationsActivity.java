/*
 * Shows the address book stations as a read-only list, since StationsAdapter disables every row.
 */
package com.peldeto.ixapp.activities.screensettings;

import android.os.Bundle;
import android.widget.ListView;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.common.BaseActivity;

public class StationsActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stations);
        ListView list = (ListView) findViewById(R.id.activity_stations_listView);
        // The adapter fetches the address book itself and takes this activity's inflater to build
        // its rows.
        list.setAdapter(new StationsAdapter(getApplicationContext(), getLayoutInflater()));
        showMenuBackButton(true);
    }


}
