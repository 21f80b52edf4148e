/*
 * Adapter that shows each address book entry from the configuration manager as a row with its
 * number, name, location and station type icon. The list is fetched once in the constructor and
 * kept. Rows are recycled through a holder stored in the view tag. Every field, the icon included,
 * is set on each bind so a reused row keeps nothing from its previous entry. All rows are
 * disabled, so the list is for display only.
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

public class StationsAdapter extends BaseAdapter 
{
    private final LayoutInflater inflater;
    private List<AddressBookType> addressBook;

    /**
     * The context parameter is neither stored nor used.
     */
    public StationsAdapter(Context context, LayoutInflater inflater) 
    {
        this.addressBook = Settings.getSettings().getConfigurationManager().getAddressBook();
        this.inflater = inflater;
    }

    @Override
    public int getCount() 
    {
        return addressBook.size();
    }

    @Override
    public Object getItem(int position) 
    {
        return addressBook.get(position);
    }

    @Override
    public long getItemId(int position) 
    {
        return position;
    }

    @Override
    public boolean isEnabled(int position) 
    {
        // Every row is disabled, so rows take no clicks and show no selection.
        return false;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) 
    {
        ViewHolder holder;
        if (view != null) 
        {
            // A recycled row carries its holder in the tag set when it was first inflated.
            holder = (ViewHolder)view.getTag();
        } 
        else 
        {
            holder = new ViewHolder();
            // Inflated without attaching to a parent; the list view adds the row itself.
            view = inflater.inflate(R.layout.row_station, null, false);
            holder.stationID = (TextView)view.findViewById(R.id.row_station_stationID);
            holder.stationName = (TextView)view.findViewById(R.id.row_station_stationName);
            holder.stationLocation = (TextView)view.findViewById(R.id.row_station_stationLocation);
            holder.stationImage = (ImageView)view.findViewById(R.id.row_station_stationImage);
            holder.communicationType = (ImageView)view.findViewById(R.id.row_station_communicationTypeImage);
            view.setTag(holder);
        }
        
        AddressBookType record = addressBook.get(position);
        
        holder.stationID.setText(record.getStationNumber());
        holder.stationName.setText(record.getStationName());
        holder.stationLocation.setText(record.getLocation());
        // Type 2 gets the master station icon and type 1 the door station icon. Any other type
        // shows none, also on a recycled row.
        if (record.getType() == SettingsConstants.MasterStationType ) {
          holder.stationImage.setImageResource(R.drawable.master_station);
        } else if (record.getType() == SettingsConstants.DoorStationType) {
          holder.stationImage.setImageResource(R.drawable.door_station_audio);
        } else {
          holder.stationImage.setImageDrawable(null);
        }
        // This list has no per-station communication type, so that icon is hidden on every row.
        holder.communicationType.setVisibility(View.GONE);
        
        return view;
    }
    
    /**
     * Caches the row's five child views so rebinding avoids findViewById.
     */
    private class ViewHolder 
    {
        TextView stationID;
        TextView stationName;
        TextView stationLocation;
        ImageView stationImage;
        ImageView communicationType;
    }
}
