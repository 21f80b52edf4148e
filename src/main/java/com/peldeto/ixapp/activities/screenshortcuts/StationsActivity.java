package com.peldeto.ixapp.activities.screenshortcuts;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.settings.AddressBookType;
import com.peldeto.ixapp.settings.Settings;

import java.util.List;

/**
 * Station picker of the shortcut editor. The picked row's index into addressBook becomes the
 * shortcut's destination and the shortcut goes back to the caller.
 */
public class StationsActivity extends ShortcutBaseActivity {

	protected List<AddressBookType> addressBook;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stations);

		showMenuBackButton(true);

		initAddressBook();

		ShortcutStationAdapter adapter = new ShortcutStationAdapter(getLayoutInflater(), addressBook);
		adapter.setCheckedId(getCurrentShortcut().getDestinationId());

		ListView list = (ListView) findViewById(R.id.activity_stations_listView);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				getCurrentShortcut().setDestinationId(position);

				setPositiveShortcutResult();
				finish();
			}
		});
	}

	/**
	 * Fills addressBook with the stations to pick from: the whole address book.
	 */
	protected void initAddressBook() {
		addressBook = Settings.getSettings().getConfigurationManager().getAddressBook();
	}
}
