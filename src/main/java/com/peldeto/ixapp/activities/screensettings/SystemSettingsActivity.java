/*
 * Shows this station's node number, device name and location in a header line, with a menu below
 * it built from the system_settings_menu string array. Each row of the menu opens an info screen.
 * A tapped position is matched against the MENU_ITEM constants, so the order of that array must
 * follow them.
 */
package com.peldeto.ixapp.activities.screensettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.common.BaseActivity;
import com.peldeto.ixapp.settings.Settings;

public class SystemSettingsActivity extends BaseActivity {
  /**
   * Row positions in the menu, in the order of the system_settings_menu array.
   */
  final int MENU_ITEM_NETWORK_INFO = 0;
  final int MENU_ITEM_AUDIO_VIDEO_INFO = 1;
  final int MENU_ITEM_PAGING_INFO = 2;
  final int MENU_ITEM_ABOUT = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_info);
		final TextView masterStation = (TextView) findViewById(R.id.activity_system_info_masterStation);
		// Parts are joined with single spaces, for example node 1, name "Master" and location
		// "Lobby" give "1 Master Lobby".
		String stationInfo = Settings.getConfManager().getNodeNo() + " ";
		stationInfo += Settings.getConfManager().getDeviceName() + " ";
    stationInfo += Settings.getConfManager().getLocation();
    masterStation.setText(stationInfo);
		SimpleSettingsAdapter adapter = new SimpleSettingsAdapter(this, getResources().getStringArray( R.array.system_settings_menu ));
		ListView list = (ListView) findViewById(R.id.activity_system_info_listView);

		list.setAdapter(adapter);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent;
        // Positions above 3 match no case and do nothing.
        switch (position) {
          case MENU_ITEM_NETWORK_INFO:
            intent = new Intent(SystemSettingsActivity.this, NetworkInfoActivity.class);
            startActivity(intent);
            break;
          case MENU_ITEM_AUDIO_VIDEO_INFO:
            intent = new Intent(SystemSettingsActivity.this, AudioVideoActivity.class);
            startActivity(intent);
            break;
          case MENU_ITEM_PAGING_INFO:
            intent = new Intent(SystemSettingsActivity.this, PagingInformationActivity.class);
            startActivity(intent);
            break;
          case MENU_ITEM_ABOUT:
            intent = new Intent(SystemSettingsActivity.this, AboutActivity.class);
            startActivity(intent);
          default:
            break;
        }
      }
    });
    showMenuBackButton(true);
	}
}
