/*
 * Displays the configured paging destinations as a list whose rows can't be clicked. The adapter
 * loads the PagingModel entries once from the configuration manager when it is built. Each row
 * shows the station's number, name and location, plus an icon chosen by the entry's communication
 * type.
 */
package com.peldeto.ixapp.activities.screensettings;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.common.BaseActivity;
import com.peldeto.ixapp.settings.AddressBookType;
import com.peldeto.ixapp.settings.PagingModel;
import com.peldeto.ixapp.settings.Settings;
import com.peldeto.ixapp.settings.SettingsConstants;

import java.util.List;

public class PagingInformationActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_paging_info);
		
		showMenuBackButton(true);
		
		PagingInformationAdapter adapter = new PagingInformationAdapter(this);
		ListView list = (ListView) findViewById(R.id.activity_paging_info_listView);
		list.setAdapter(adapter);
	}

	private class PagingInformationAdapter extends BaseAdapter
	{
		private final Activity context;
		/**
		 * Fetched once in the constructor, so later configuration changes show only when the
		 * adapter is rebuilt.
		 */
		private List<PagingModel> pagingList;
		
		
		public PagingInformationAdapter(Activity context)
		{
			this.context = context;
			
			pagingList = Settings.getConfManager().getPagingInfo();
		}
		
		@Override
		public boolean isEnabled(int position)
		{
			// Every row is disabled, so no row can be clicked or selected.
			return false;
		}

		public View getView(int position, View view, ViewGroup parent)
		{
			ViewHolder holder;
			// Recycled rows carry their ViewHolder as the tag, so the findViewById lookups run
			// only when a row is first inflated.
			if (view != null)
			{
				holder = (ViewHolder) view.getTag();
			}
			else
			{
				LayoutInflater inflater = context.getLayoutInflater();
				holder = new ViewHolder();
				// Inflated without a parent; the attach flag has no effect when the root is null.
				view = inflater.inflate(R.layout.row_paging_info, null, true);
			
				holder.stationID = (TextView) view.findViewById(R.id.row_paging_info_stationID);
				holder.stationName = (TextView) view.findViewById(R.id.row_paging_info_stationName);
				holder.stationLocation = (TextView) view.findViewById(R.id.row_paging_info_stationLocation);
				holder.communicationType = (ImageView) view.findViewById(R.id.row_paging_info_communicationType);
				
				view.setTag(holder);
						
			}

            // Each PagingModel wraps the address book entry of its station; the texts come from
            // that entry, and the icon comes from the model itself.
            AddressBookType pagingRec = pagingList.get(position).getStation();

			int commType = pagingList.get(position).getCommunicationType();
			
			holder.stationID.setText(pagingRec.getStationNumber());
			holder.stationName.setText(pagingRec.getStationName());
			holder.stationLocation.setText(pagingRec.getLocation());
			
			// 2 marks a multicast paging destination
			if (commType == SettingsConstants.MulticastType)
			{
				holder.communicationType.setImageResource(R.drawable.cast_multicast_1x1);				
			}
			else
			{		
				// Any value other than MulticastType, unknown ones included, gets the unicast
				// icon.
				holder.communicationType.setImageResource(R.drawable.cast_unicast_1x1);				
			}
			
			return view;
		}

		@Override
		public int getCount()
		{
			return pagingList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return pagingList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		private class ViewHolder
		{
			TextView stationID;
			TextView stationName;
			TextView stationLocation;
			ImageView communicationType;
		}
	}
}
