/*
 * Adapts a list of address book records to station rows for the shortcut screens. getView builds
 * every row anew through getView(int), filling in the number, name, location and a type icon, and
 * ticks the row whose index equals checkedId. Item ids equal positions, matching the index the
 * station picker stores as the destination. setCheckedId must be called before rows are built,
 * because a later change shows only in rows built afterwards.
 */
package com.peldeto.ixapp.activities.screenshortcuts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.settings.AddressBookType;
import com.peldeto.ixapp.settings.SettingsConstants;

import java.util.List;

/**
 * Station rows for the shortcut screens: the row of the address book list with a check box that
 * marks the station the shortcut points to. destinationId is an index into the given list.
 */
public class ShortcutStationAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private List<AddressBookType> addressBook;
	private int checkedId = SettingsConstants.Destination_Undefined;

	public ShortcutStationAdapter(LayoutInflater inflater, List<AddressBookType> addressBook) {
		this.inflater = inflater;
		this.addressBook = addressBook;
	}

	/**
	 * The row at this index gets its check box ticked; -1 ticks none.
	 */
	public void setCheckedId(int destinationId) {
		checkedId = destinationId;
	}

	@Override
	public int getCount() {
		// The count follows the list given to the constructor, which must not be null.
		return addressBook.size();
	}

	@Override
	public Object getItem(int position) {
		return addressBook.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row 3 has id 3, the same value a shortcut stores as its destination for that station.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// The recycled view argument is ignored, so each call inflates a fresh row.
		return getView(position).getView();
	}

	/**
	 * Builds a new row for one station.
	 */
	public ViewHolder getView(int destinationId) {
		ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.row_shortcut_station, null, false));

		// destinationId must lie between 0 and size minus 1, or get throws
		// IndexOutOfBoundsException.
		AddressBookType record = addressBook.get(destinationId);

		holder.stationID.setText(record.getStationNumber());
		holder.stationName.setText(record.getStationName());
		holder.stationLocation.setText(record.getLocation());
		// Records of any other type keep the image the row layout sets.
		if (record.getType() == SettingsConstants.MasterStationType) {
			holder.stationImage.setImageResource(R.drawable.master_station);
		} else if (record.getType() == SettingsConstants.DoorStationType) {
			holder.stationImage.setImageResource(R.drawable.door_station_audio);
		}
		// The communication type icon takes no space in these rows.
		holder.communicationType.setVisibility(View.GONE);
		// With checkedId 2, only row 2 is ticked.
		holder.checkBox.setChecked(destinationId == checkedId);

		return holder;
	}

	/**
	 * Looks up the row's child views once, so callers of getView(int) can fill or change them
	 * without looking them up again.
	 */
	public class ViewHolder {
		private View view;
		TextView stationID;
		TextView stationName;
		TextView stationLocation;
		ImageView stationImage;
		ImageView communicationType;
		CheckBox checkBox;

		ViewHolder(View view) {
			this.view = view;
			stationID = (TextView) view.findViewById(R.id.row_station_stationID);
			stationName = (TextView) view.findViewById(R.id.row_station_stationName);
			stationLocation = (TextView) view.findViewById(R.id.row_station_stationLocation);
			stationImage = (ImageView) view.findViewById(R.id.row_station_stationImage);
			communicationType = (ImageView) view.findViewById(R.id.row_station_communicationTypeImage);
			checkBox = (CheckBox) view.findViewById(R.id.row_shortcut_station_checkBox);
		}

		/**
		 * GONE removes the box from the layout, so it takes no space.
		 */
		public void hideCheckBox(boolean hide) {
			checkBox.setVisibility(hide ? View.GONE : View.VISIBLE);
		}

		public View getView() {
			return view;
		}
	}
}
