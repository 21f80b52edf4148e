package com.peldeto.ixapp.activities.screensettings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.common.BaseActivity;

/**
 * Settings menu. The user-settings and import entries are reached only after a successful login.
 */
public class SettingsActivity extends BaseActivity implements LoginDialog.LoginDialogListener
{
	/**
	 * Positions in R.array.settings_menu. The same index selects the icon in settings_menu_images.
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
		// Only the two login-protected entries lead anywhere from here; the import entry opens
		// DebugActivity.
		if(MENU_ITEM_USER_SETTINGS == selectedMenuItem)
		{
			Intent intent = new Intent(this, UserSettingsActitvity.class);
			startActivity(intent);
		}
		else if (MENU_ITEM_SETTINGS_IMPORT == selectedMenuItem) 
		{
			Intent intent = new Intent(this, DebugActivity.class);
			startActivity(intent);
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
		String[] text_items = getResources().getStringArray(R.array.settings_menu);
		SettingsAdapter adapter = new SettingsAdapter(this, text_items, images);

		ListView list = (ListView) findViewById(R.id.activity_settings_listView);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent;
				// Stored before any dialog is shown, because the login result arrives later
				// through the listener.
				selectedMenuItem = position;
				
				switch (position)
				{
				case MENU_ITEM_ADDRESS_BOOK:
					intent = new Intent(SettingsActivity.this, AddressBookActivity.class);
					startActivity(intent);
					break;

				case MENU_ITEM_USER_SETTINGS:
					// Either admin or user credentials open user settings.
					LoginDialog ld = new LoginDialog(LoginDialog.AccessType.ADMIN_OR_USER);
					ld.show(getFragmentManager(), null);
					break;

				case MENU_ITEM_SYSTEM_INFO:
					intent = new Intent(SettingsActivity.this, SystemSettingsActivity.class);
					startActivity(intent);
					break;
					
				case MENU_ITEM_SETTINGS_IMPORT:
					// Only admin credentials pass here.
					LoginDialog ldAdmin = new LoginDialog(LoginDialog.AccessType.ADMIN);
					ldAdmin.show(getFragmentManager(), null);
					break;
					
				case MENU_ITEM_HELP:
		        	Uri uri = Uri.parse(getString(R.string.help_url));
		        	// Opens the help URL in whichever app handles ACTION_VIEW.
		        	startActivity(new Intent ("android.intent.action.VIEW", uri));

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
		/**
		 * Indexed by row position, so it needs one drawable per text item.
		 */
		private final TypedArray images;

		public SettingsAdapter(Activity context, String[] textItems, TypedArray images)
		{
			super(context, R.layout.row_settings, textItems);
			this.context = context;
			this.textItems = textItems;
			this.images = images;
		}

		public View getView(int position, View view, ViewGroup parent)
		{
			LayoutInflater inflater = context.getLayoutInflater();
			// A new row is inflated on every call; the recycled view is not reused.
			View rowView = inflater.inflate(R.layout.row_settings, null, true);
			TextView txtTitle = (TextView) rowView.findViewById(R.id.row_settings_txt);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.row_settings_img);

			txtTitle.setText(textItems[position]);
			Drawable draw = images.getDrawable(position);
			imageView.setImageDrawable(draw);

			return rowView;
		}
	}
}
