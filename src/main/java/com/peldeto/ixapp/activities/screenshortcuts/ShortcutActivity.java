/*
 * Lists the saved shortcuts as rows above an add button and lets the user add, edit, delete and
 * reorder them by drag, saving the list on done. Each row's tag is its Shortcut object from
 * Settings' in-memory list, and the code keeps row order and list order equal. Add and edit open
 * ShortcutSessionActivity with request codes 0 and 1; onActivityResult changes the in-memory list,
 * and onResume rebuilds every row from it. Back calls reloadShortcuts before leaving, while done
 * saves first.
 */
package com.peldeto.ixapp.activities.screenshortcuts;

import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.settings.AddressBookType;
import com.peldeto.ixapp.settings.GroupModel;
import com.peldeto.ixapp.settings.Settings;
import com.peldeto.ixapp.settings.SettingsConstants;
import com.peldeto.ixapp.settings.Shortcut;

import java.util.List;
import java.util.Locale;

public class ShortcutActivity extends ShortcutBaseActivity {
	/**
	 * The row whose editor is open; onActivityResult copies the edited values into its tag. Stored
	 * by child index across recreation.
	 */
	private ViewGroup mCurrentEditableShortcut;
	private ViewGroup mButtonAddShortcut;
	private ViewGroup mContainerView;

	/**
	 * The row taken out of the container for the current drag; null when no drag is pending.
	 */
	private View draggableItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shortcuts);

		showMenuBackButton(true);
		// Builds the rows now; onResume rebuilds them again right after.
		initShortcuts();
		// Made again while a row's editor was open: that row takes the editor's result.
		if (savedInstanceState != null && savedInstanceState.containsKey("key_editable_row"))
			mCurrentEditableShortcut = (ViewGroup) mContainerView.getChildAt(savedInstanceState.getInt("key_editable_row"));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mCurrentEditableShortcut != null)
			outState.putInt("key_editable_row", mContainerView.indexOfChild(mCurrentEditableShortcut));
	}

	/**
	 * The session type indexes the short session names array directly, so it must lie within that
	 * array's range.
	 */
	private String getSessionNameById(int id) {
		return getResources().getStringArray(R.array.shortcut_sessions_short)[id];
	}

	/**
	 * Priority_Undefined shows the "ask" text; any other id indexes the priorities array; both are
	 * upper-cased in the default locale.
	 */
	private String getPriorityNameById(int id) {
		String s;
		if (id == SettingsConstants.Priority_Undefined) {
			s = getResources().getString(R.string.priority_ask).toUpperCase(Locale.getDefault());
		} else {
			s = getResources().getStringArray(R.array.priorities)[id].toUpperCase(Locale.getDefault());
		}
		return s;
	}

	/**
	 * The add button is added first, and each row is inserted before it, so the button always
	 * stays the last child.
	 */
	private void initShortcuts() {
		initButtonAdd();

		for (Shortcut item : Settings.getSettings().getShortcuts()) {
			addShortcut(item);
		}
	}

	private void initButtonAdd() {
		mContainerView = (ViewGroup) findViewById(R.id.activity_shortcut_container);
		mButtonAddShortcut = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.activity_shortcuts_button_add, mContainerView, false);

		mButtonAddShortcut.findViewById(R.id.activity_shortcut_add_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ShortcutActivity.this, ShortcutSessionActivity.class);

				// A new shortcut starts empty and enters the list only through onActivityResult
				// with request code 0.
				intent.putExtra(KEY_SHORTCUT, new Shortcut());
				ShortcutActivity.this.startActivityForResult(intent, 0);
			}
		});

		mButtonAddShortcut.setOnDragListener(new ButtonAddShortcutDragListener());

		mContainerView.addView(mButtonAddShortcut);
	}

	/**
	 * removeAllViews also drops the add button, so initShortcuts inflates a new one.
	 */
	private void reInitShortcuts() {
		mContainerView.removeAllViews();
		initShortcuts();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onActivityResult runs before onResume, so this rebuild shows an added or edited
		// shortcut.
		reInitShortcuts();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.shortcut, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_shortcut_done) {
			saveShortcuts();
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Replaces the stored list with the row tags in view order, skipping the last child, which is
	 * the add button. Example: three rows plus the button give four children and size 3.
	 */
	private void saveShortcuts() {
		List<Shortcut> list = Settings.getSettings().getShortcuts();
		list.clear();

		int size = mContainerView.getChildCount() - 1;
		for (int i = 0; i < size; i++) {
			list.add((Shortcut) mContainerView.getChildAt(i).getTag());

		}

		Settings.getSettings().saveShortcuts();
	}

	@Override
	public void onBackPressed() {
		// Unlike done, back saves nothing; reloadShortcuts is called before leaving.
		Settings.getSettings().reloadShortcuts();

		super.onBackPressed();
	}

	/**
	 * Builds one row: a destination text from the group or station list indexed by destination id,
	 * a location only for stations, an icon chosen by session type, and handlers for delete, edit,
	 * long-press drag and drop target.
	 */
	private void addShortcut(Shortcut shortcut) {
		int sessionType = shortcut.getSessionType();
		int destinationId = shortcut.getDestinationId();
		int priority = shortcut.getPriority();

		String destination = "";
		String location = "";

		// call group or page group
		if (sessionType == SettingsConstants.Session_CallGroup || sessionType == SettingsConstants.Session_PageGroup) {
			// For group sessions destinationId is an index into getGroups().
			GroupModel group = Settings.getSettings().getConfigurationManager().getGroups().get(destinationId);

			destination += group.getGroupNumberString() + " ";
			destination += group.getGroupName();
		}

		// call station or monitor station
		if (sessionType == SettingsConstants.Session_CallStation || sessionType == SettingsConstants.Session_MonitorDoorStation) {
			AddressBookType sta;

			// Door-station monitors index the door-station list; call stations index the full
			// address book.
			if (sessionType == SettingsConstants.Session_MonitorDoorStation) {
				sta = Settings.getSettings().getConfigurationManager().getAddressBookDoorStations().get(destinationId);
			} else {
				sta = Settings.getSettings().getConfigurationManager().getAddressBook().get(destinationId);
			}

			destination += sta.getStationNumber() + " ";
			destination += sta.getStationName();

			location = sta.getLocation();
		}

		final ViewGroup shortcutView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.row_shortcut, mContainerView, false);

		((TextView) shortcutView.findViewById(R.id.row_shortcut_call_type)).setText(getSessionNameById(sessionType));

		((TextView) shortcutView.findViewById(R.id.row_shortcut_urgency)).setText(getPriorityNameById(priority));
		((TextView) shortcutView.findViewById(R.id.row_shortcut_destination_name)).setText(destination);

		((TextView) shortcutView.findViewById(R.id.row_shortcut_destination_location)).setText(location);

		// All-page sessions keep an empty destination and location; a session type matching no
		// case leaves ico at 0.
		int ico = 0;
		switch (sessionType) {
		case SettingsConstants.Session_MonitorDoorStation:
			ico = R.drawable.monitor_1x1;
			break;
		case SettingsConstants.Session_CallStation:
			ico = R.drawable.call_one_station_1x1;
			break;
		case SettingsConstants.Session_CallGroup:
			ico = R.drawable.call_group_1x1;
			break;
		case SettingsConstants.Session_PageGroup:
			ico = R.drawable.page_group_1x1;
			break;
		case SettingsConstants.Session_AllPage:
			ico = R.drawable.page_all_1x1;
			break;
		}

		((ImageView) shortcutView.findViewById(R.id.row_shortcut_icon)).setImageDrawable(getResources().getDrawable(ico));

		View.OnClickListener deleteShortcutListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Removes the row's Shortcut from the in-memory list by object, together with the
				// row itself.
				Settings.getSettings().getShortcuts().remove(shortcutView.getTag());
				mContainerView.removeView(shortcutView);
			}
		};

		shortcutView.findViewById(R.id.row_shortcut_delete_button).setOnClickListener(deleteShortcutListener);

		// Inserted just before the add button, keeping it last.
		mContainerView.addView(shortcutView, mContainerView.indexOfChild(mButtonAddShortcut));

		shortcutView.setOnLongClickListener(new ShortcutLongClickListener());
		shortcutView.setOnDragListener(new ShortcutDragListener());

		shortcutView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShortcutActivity.this, ShortcutSessionActivity.class);
				// The tag is read at click time, so the editor gets the row's current Shortcut.
				intent.putExtra(KEY_SHORTCUT, (Parcelable) shortcutView.getTag());

				// Remembered so the result with request code 1 is copied into this row's Shortcut.
				mCurrentEditableShortcut = shortcutView;
				startActivityForResult(intent, 1);
			}
		});

		// The tag is set after the listeners, which read it only when they fire.
		shortcutView.setTag(shortcut);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled results and results without extras change nothing.
		if (data != null && resultCode == RESULT_OK) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				Shortcut recvdShortcut = extras.getParcelable(KEY_SHORTCUT);

				// check that values of destination and session are set
				int destId = recvdShortcut.getDestinationId();
				int sessType = recvdShortcut.getSessionType();

				// page all needs no destination
				if ((destId != SettingsConstants.Destination_Undefined && sessType != SettingsConstants.Session_Undefined) || sessType == SettingsConstants.Session_AllPage) {
					// Code 0 appends the new shortcut; otherwise the values go into the edited
					// row's existing Shortcut, so the object held in the list stays the same and
					// onResume redraws it.
					if (requestCode == 0) {
						Settings.getSettings().getShortcuts().add(recvdShortcut);
					} else {
						((Shortcut) mCurrentEditableShortcut.getTag()).copyValues(recvdShortcut);
					}

				}
			}
		}
	}

	/**
	 * Placeholder row marking where the dragged row will land; at most one exists at a time.
	 */
	private ViewGroup tempView = null;

	private void drawTemporaryItem(int position) {

		// Any earlier placeholder is removed first, so entering another row moves it.
		removeTempItem();

		tempView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.row_shortcut_temp, mContainerView, false);
		mContainerView.addView(tempView, position);
	}

	/**
	 * tempView is not cleared, so getTempPosition after a removal returns -1.
	 */
	private void removeTempItem() {
		if (tempView != null) {
			mContainerView.removeView(tempView);
		}
	}

	/**
	 * Returns -1 when tempView is null or no longer in the container.
	 */
	private int getTempPosition() {
		return mContainerView.indexOfChild(tempView);
	}

	/**
	 * The container hands DRAG_ENDED to its children from a set it must not change meanwhile, so
	 * the dragged row goes back once that is done. The in-memory list takes the new order as it
	 * takes additions and deletions, so a rebuild in onResume keeps it; "Done" persists it.
	 */
	private void reinsertDraggedItem(final int position) {
		final View item = draggableItem;
		// Cleared at once so later DRAG_ENDED listeners see null and do not reinsert the row a
		// second time.
		draggableItem = null;
		mContainerView.post(new Runnable() {
			@Override
			public void run() {
				mContainerView.addView(item, position);
				// position is both the container index and the list index, since the placeholder
				// is already gone and the button is last. Example: rows A, C plus button, B
				// dropped at 1 gives A, B, C and the list order A, B, C.
				List<Shortcut> list = Settings.getSettings().getShortcuts();
				list.remove(item.getTag());
				list.add(position, (Shortcut) item.getTag());
			}
		});
	}

	/**
	 * Acts only on drag end, and only when the container holds fewer than two children, that is
	 * just the add button; then no row listener exists to put the dragged row back, so it goes
	 * before the button.
	 */
	class ButtonAddShortcutDragListener implements View.OnDragListener {
		@Override
		public boolean onDrag(View v, DragEvent event) {
			switch (event.getAction()) {

			case DragEvent.ACTION_DRAG_ENDED:
				if (draggableItem != null) {
					if (mContainerView.getChildCount() < 2) {
						removeTempItem();

						reinsertDraggedItem(mContainerView.indexOfChild(mButtonAddShortcut));
					}
				}
				break;
			case DragEvent.ACTION_DRAG_STARTED:
			case DragEvent.ACTION_DROP:
			case DragEvent.ACTION_DRAG_ENTERED:
			case DragEvent.ACTION_DRAG_EXITED:
			case DragEvent.ACTION_DRAG_LOCATION:
			default:
				break;
			}

			return true;
		}
	}

	/**
	 * Entering a row puts the placeholder at that row's index, pushing the row down. On drag end
	 * the first listener that still sees draggableItem reinserts it where the placeholder was.
	 */
	class ShortcutDragListener implements View.OnDragListener {
		@Override
		public boolean onDrag(View v, DragEvent event) {
			switch (event.getAction()) {
			case DragEvent.ACTION_DRAG_ENTERED:

				drawTemporaryItem(mContainerView.indexOfChild(v));

				break;

			case DragEvent.ACTION_DRAG_ENDED:
				if (draggableItem != null) {
					int drag_pos = getTempPosition();
					removeTempItem();

					// -1 when no row was entered during the drag, so the row goes back just before
					// the add button, at the end.
					if (drag_pos == -1) {
						drag_pos = mContainerView.indexOfChild(mButtonAddShortcut);
					}

					reinsertDraggedItem(drag_pos);
				}
				break;
			case DragEvent.ACTION_DRAG_STARTED:
			case DragEvent.ACTION_DROP:
			case DragEvent.ACTION_DRAG_EXITED:
			case DragEvent.ACTION_DRAG_LOCATION:

			default:
				break;
			}

			// Returning true, including for DRAG_STARTED, keeps the view receiving later events,
			// among them DRAG_ENDED.
			return true;
		}
	}

	private final class ShortcutLongClickListener implements View.OnLongClickListener {

		@Override
		public boolean onLongClick(View view) {
			// The clip data is empty; the dragged row travels as local state and is also kept in
			// draggableItem.
			ClipData data = ClipData.newPlainText("", "");

			// Instantiates the drag shadow builder.
			View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
			view.startDrag(data, // the data to be dragged
					shadowBuilder, // the drag shadow builder
					view, // local state: the dragged view
					0 // flags
			);

			draggableItem = view;
			// The row leaves the container as the drag starts, so indexes during the drag exclude
			// it; reinsertDraggedItem adds it back when the drag ends.
			mContainerView.removeView(view);

			return true;
		}

	};

}
