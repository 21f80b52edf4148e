/*
 * Adapter that lists the stations of one configured group, built like StationsAdapter but also
 * showing a unicast or multicast icon for each station. The group at index recId supplies two
 * lists that are read at the same position: its stations and their communication types. Rows are
 * recycled through a holder kept in the view tag, every icon is set on each bind, and no row can
 * be clicked.
 */
package com.peldeto.ixapp.activities.screensettings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.settings.AddressBookType;
import com.peldeto.ixapp.settings.Settings;
import com.peldeto.ixapp.settings.SettingsConstants;

import java.util.List;

public class StationsForGroupAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private List<AddressBookType> stations;
	private List<Integer> communicationTypes;

  /**
   * recId indexes getGroups(); the context parameter is not used.
   */
  public StationsForGroupAdapter(Context context, LayoutInflater inflater, int recId) {
      this.inflater = inflater;
      this.stations = Settings.getSettings().getConfigurationManager().getGroups().get(recId).getStations();
      // Parallel to stations: getView reads both at the same position, so this list must be at
      // least as long and in the same order.
      this.communicationTypes = Settings.getSettings().getConfigurationManager().getGroups().get(recId).getCommunicationTypes();
  }

  @Override
  public int getCount() {
      // The count comes from the stations list alone.
      return stations.size();
  }

  @Override
  public Object getItem(int position) {
      return stations.get(position);
  }

  @Override
  public long getItemId(int position) {
      return position;
  }

  @Override
  public boolean isEnabled(int position) {
      return false;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
      ViewHolder holder;
      if (view != null) {
          holder = (ViewHolder)view.getTag();
      } else {
          holder = new ViewHolder();
          view = inflater.inflate(R.layout.row_station, null, false);
          holder.stationID = (TextView)view.findViewById(R.id.row_station_stationID);
          holder.stationName = (TextView)view.findViewById(R.id.row_station_stationName);
          holder.stationLocation = (TextView)view.findViewById(R.id.row_station_stationLocation);
          holder.stationImage = (ImageView)view.findViewById(R.id.row_station_stationImage);
          holder.communicationType = (ImageView)view.findViewById(R.id.row_station_communicationTypeImage);
          view.setTag(holder);
      }
      
      AddressBookType record = stations.get(position);
      // The stored Integer is unboxed here.
      int communication = communicationTypes.get(position);
      
      holder.stationID.setText(record.getStationNumber());
      holder.stationName.setText(record.getStationName());
      holder.stationLocation.setText(record.getLocation());
      // Master type gets the master icon, door type gets the door icon, and any other type clears
      // the image so a reused row shows none.
      if (record.getType() == SettingsConstants.MasterStationType ) {
        holder.stationImage.setImageResource(R.drawable.master_station);
      } else if (record.getType() == SettingsConstants.DoorStationType) {
        holder.stationImage.setImageResource(R.drawable.door_station_audio);
      } else {
        holder.stationImage.setImageDrawable(null);
      }
      // Only UnicastType gets the unicast icon; every other value shows the multicast icon.
      if (communication == SettingsConstants.UnicastType) {
        holder.communicationType.setImageResource(R.drawable.cast_unicast_1x1);
      } else {
        holder.communicationType.setImageResource(R.drawable.cast_multicast_1x1);
      }
      return view;
  }
  
  private class ViewHolder 
  {
      TextView stationID;
      TextView stationName;
      TextView stationLocation;
      ImageView stationImage;
      ImageView communicationType;
  }
}
