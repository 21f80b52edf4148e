/*
 * Shows a menu list built from a string array resource and opens the stations, groups or locations
 * screen for the tapped row. The row order in that array must match the three position constants
 * below, or taps open the wrong screen.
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

public class AddressBookActivity extends BaseActivity {

    /**
     * Positions 0, 1 and 2 of the address book menu array map to these screens; a tap on any
     * further row reaches the default case and does nothing.
     */
    private final int MENU_ITEM_STATIONS = 0;
    private final int MENU_ITEM_GROUPS = 1;
    private final int MENU_ITEM_LOCATIONS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_book_activity);

        ListView lv = (ListView)findViewById(R.id.lvList);
        lv.setAdapter(new ArrayAdapter(this, R.layout.row_simple, getResources().getStringArray(R.array.address_book_menu)));
        lv.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is the zero-based row index, so tapping the second row gives 1 and
                // opens the groups screen.
                switch (position) {
                    case MENU_ITEM_STATIONS: {
                        AddressBookActivity.this.startActivity(new Intent(AddressBookActivity.this, StationsActivity.class));
                    }
                    break;
                    case MENU_ITEM_GROUPS: {
                        AddressBookActivity.this.startActivity(new Intent(AddressBookActivity.this, GroupsActivity.class));
                    }
                    break;
                    case MENU_ITEM_LOCATIONS: {
                        AddressBookActivity.this.startActivity(new Intent(AddressBookActivity.this, LocationsActivity.class));
                    }
                    break;
                    default:
                        break;
                }
            }
        });

        showMenuBackButton(true);
    }
}
