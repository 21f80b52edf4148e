/*
 * Top-level settings menu. Each settings_menu row either opens a screen directly or, for user
 * settings and settings import, first shows a LoginDialog. The tapped position is stored in
 * selectedMenuItem, and when the dialog reports success through onLoginDialogOkClick, that stored
 * position decides which activity starts. The position is saved in the instance state so the
 * choice survives a recreated activity.
 */
package com.peldeto.ixapp.activities.screensettings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.common.BaseActivity;

public class SettingsActivity extends BaseActivity implements LoginDialog.LoginDialogListener
{
	/**
	 * Row positions in settings_menu; the click handler switches on the tapped position using
	 * these values.
	 */
	final int MENU_ITEM_ADDRESS_BOOK  = 0;
	final int MENU_ITEM_USER_SETTINGS = 1;
	final int MENU_ITEM_SYSTEM_INFO   = 2;
	final int MENU_ITEM_SETTINGS_IMPORT = 3;
	final int MENU_ITEM_HELP          = 4;
	
	/**
	 * Last tapped row. onLoginDialogOkClick reads it later to choose where to go, so it is kept
	 * with the instance state for a login dialog that outlives the process.
	 */
	int selectedMenuItem;
	
    // implemented interface LoginDialogListener
	@Override
	public void onLoginDialogOkClick()
	{
		// Only the two login-guarded items lead anywhere here; a success for any other stored
		// position starts nothing.
		if(MENU_ITEM_USER_SETTINGS == selectedMenuItem)
		{
			startActivity(new Intent(this, UserSettingsActitvity.class));
		}
		else if (MENU_ITEM_SETTINGS_IMPORT == selectedMenuItem) 
		{
			// The settings import row, which needs admin credentials, opens DebugActivity.
			startActivity(new Intent(this, DebugActivity.class));
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			selectedMenuItem = savedInstanceState.getInt("selected_menu_item");

		setContentView(R.layout.activity_settings);

		TypedArray images = getResources().obtainTypedArray(R.array.settings_menu_images);
		SettingsAdapter adapter = new SettingsAdapter(this, getResources().getStringArray(R.array.settings_menu), images);

		ListView list = (ListView) findViewById(R.id.activity_settings_listView);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent;
				selectedMenuItem = position;
				
				switch (position)
				{
				case MENU_ITEM_ADDRESS_BOOK:
					intent = new Intent(SettingsActivity.this, AddressBookActivity.class);
					startActivity(intent);
					break;

				case MENU_ITEM_USER_SETTINGS:
					// Accepts either the admin or the user credentials, while the import row below
					// accepts only the admin pair.
					new LoginDialog(LoginDialog.AccessType.ADMIN_OR_USER).show(getFragmentManager(), null);
					break;

				case MENU_ITEM_SYSTEM_INFO:
					intent = new Intent(SettingsActivity.this, SystemSettingsActivity.class);
					startActivity(intent);
					break;
					
				case MENU_ITEM_SETTINGS_IMPORT:
					new LoginDialog(LoginDialog.AccessType.ADMIN).show(getFragmentManager(), null);
					break;
					
				case MENU_ITEM_HELP:
		        	// Opens the help link in whichever app handles ACTION_VIEW for that URI.
		        	startActivity(new Intent (Intent.ACTION_VIEW, Uri.parse(getString(R.string.help_url))));

					break;
				}

			}
		});
		showMenuBackButton(true);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("selected_menu_item", selectedMenuItem);
	}

	public class SettingsAdapter extends ArrayAdapter<String>
	{
		private final Activity context;
		private final String[] textItems;
		private final TypedArray images;

		public SettingsAdapter(Activity context, String[] textItems, TypedArray images)
		{
			super(context, R.layout.row_settings, textItems);
			this.context = context;
			this.textItems = textItems;
			this.images = images;
		}

		/**
		 * Inflates a new row on each call; text and image use the same position, so
		 * settings_menu_images needs an entry for every menu string.
		 */
		public View getView(int position, View view, ViewGroup parent)
		{
			View rowView = context.getLayoutInflater().inflate(R.layout.row_settings, null, true);
			TextView txtTitle = (TextView) rowView.findViewById(R.id.row_settings_txt);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.row_settings_img);

			txtTitle.setText(textItems[position]);
			imageView.setImageDrawable(images.getDrawable(position));

			return rowView;
		}
	}
}
