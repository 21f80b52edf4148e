/*
 * Provides the list view and adapter behind the recent-calls screen. RecentCallsList passes row
 * taps and swipe removals from its AnimatedListView base to an OnCallClickListener, and shows a
 * dismiss label while a row is being swiped away. RecentCallsListAdapter copies the given calls
 * and sorts them by date. It fills each recycled row by resolving the call's id to a group or a
 * station through the configuration manager, and picks the icon from the call type. For station
 * types, the station stored in the call is the fallback when the configuration has no match.
 */
package com.peldeto.ixapp.activities.screenmain;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.controls.AnimatedListView;
import com.peldeto.ixapp.service.RecentCallsQueue.RecentCall;
import com.peldeto.ixapp.settings.AddressBookType;
import com.peldeto.ixapp.settings.GroupModel;
import com.peldeto.ixapp.settings.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class RecentCallsList extends AnimatedListView
{
    /**
     * Callbacks for the hosting screen: onCallRequested fires on a row tap, and onCallDeleted
     * fires after a swiped row has been removed.
     */
    public interface OnCallClickListener
    {
        void onCallRequested(RecentCall call);
        void onCallDeleted(RecentCall call);
    }
    
    private OnCallClickListener mOnCallClickListener = null;
    
    public RecentCallsList(Context context, int swipeBackView, int swipeFrontView)
    {
        super(context, swipeBackView, swipeFrontView);
    }

    public RecentCallsList(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public RecentCallsList(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    public void setCallClickListener(OnCallClickListener l)
    {
        mOnCallClickListener = l;
    }
    
    @Override
    protected void onItemClicked(int position)
    {
        // Without a listener a tap does nothing. The item is taken from the adapter by position,
        // so it follows the sorted order on screen, not the queue's order.
        if (mOnCallClickListener != null)
        {
            RecentCallsListAdapter adapter = (RecentCallsListAdapter)getAdapter();
            mOnCallClickListener.onCallRequested((RecentCall)adapter.getItem(position));
        }
    }
    
    @Override
    protected void onItemDismissing( int position, Object item )
    {
        // The holder is found by the item rather than by position. When none is found, only the
        // base-class handling runs, and updateView shows the label for removed items when the row
        // is bound again.
        ViewHolder holder = (ViewHolder) findViewHolderByData(item);
    
        if(holder != null)
        {
            holder.dismissLbl.setVisibility(View.VISIBLE);
        }
    
        super.onItemDismissing(position, item);
    }
    
    @Override
    protected void onItemDismissed( int position, Object item )
    {
        super.onItemDismissed(position, item);
    }
    
    @Override
    protected void onItemRemoved(Object item)
    {
        // Passes the removed call to the listener, which in RecentCallsActivity deletes it from
        // the queue.
        if(mOnCallClickListener != null)
        {
            mOnCallClickListener.onCallDeleted((RecentCall)item);
        }
    }
    
    /**
     * Caches the row's child views so updateView does not search the layout on each bind; the base
     * holder's itemData is what isItemRemoved checks.
     */
    private static class ViewHolder extends AnimatedListView.ViewHolder
    {
        ImageView icon;
        TextView number;
        TextView name;
        TextView location;
        TextView date;
        TextView dismissLbl;
    }
    
    public static class RecentCallsListAdapter extends AnimatedListViewAdapter
    {
        public RecentCallsListAdapter(Context context, Collection<RecentCall> calls)
        {
            super(context);
            
            // A null collection gives the adapter null items rather than an empty list.
            if (calls != null)
            {
                // Sorting a copy leaves the caller's collection in its original order.
                ArrayList<RecentCall> items = new ArrayList<RecentCall>();
                items.addAll(calls);
                
                // newest calls first
                Collections.sort(items, new Comparator<RecentCall>()
                {
                    @Override
                    public int compare( RecentCall c1, RecentCall c2 )
                    {
                        // Equal dates compare as 0; a call without a date goes last.
                        if (c1.date == null || c2.date == null)
                            return (c1.date == null ? 1 : 0) - (c2.date == null ? 1 : 0);
                        // The arguments are swapped to get descending order. With c1 at 10:00 and
                        // c2 at 11:00, c2.compareTo(c1) is positive, so c1 is placed after c2.
                        return c2.date.compareTo(c1.date);
                    }
                });
    
                setItems(items);
            }
            else
            {
                setItems(null);
            }
        }
    
        @Override
        protected View getView( ViewGroup parent )
        {
            // attachToRoot is false because the adapter's row must not be added to the parent
            // here; passing the parent still lets the row's layout parameters be resolved.
            return LayoutInflater.from(getContext()).inflate(R.layout.recent_calls_list_item, parent, false);
        }
    
        @Override
        protected AnimatedListView.ViewHolder getViewHolder( View view )
        {
            ViewHolder holder = new ViewHolder();
            
            holder.icon     = (ImageView) view.findViewById(R.id.ivCallIcon);
            holder.number   = (TextView)  view.findViewById(R.id.lblStationNumber);
            holder.name     = (TextView)  view.findViewById(R.id.lblStationName);
            holder.location = (TextView)  view.findViewById(R.id.lblStationLoc);
            holder.date     = (TextView)  view.findViewById(R.id.lblDate);
            holder.dismissLbl = (TextView)  view.findViewById(R.id.lblDismissLbl);
            
            return holder;
        }
    
        @Override
        protected void updateView( int position, AnimatedListView.ViewHolder vh )
        {
            RecentCall call = (RecentCall)getItem(position);
            
            String num = null, name = null, loc = null;
            // Default icon for any type not handled below. Number, name and location stay null
            // unless a lookup succeeds, and setText(null) then shows an empty field.
            int icon = R.drawable.sym_call_outgoing;
            
            switch (call.type)
            {
                case GroupCall:
                    // Number and name come from the current group configuration. When no group
                    // matches, the row's texts stay empty but the icon is still set.
                    GroupModel group = getGroup(call);
                    if (group != null)
                    {
                        num = group.getGroupNumberString();
                        name = group.getGroupName();
                        loc = null;
                    }
                    
                    icon = R.drawable.sym_call_outgoing;
                    break;
                
                case Incoming:
                    // The three station types share the same lookup and differ only in icon;
                    // location is filled only for stations, never for groups.
                    AddressBookType station = getStation(call);
                    if (station != null)
                    {
                        num = station.getStationNumber();
                        name = station.getStationName();
                        loc = station.getLocation();
                    }
    
                    icon = R.drawable.sym_call_incoming;
                    break;

                case Outgoing:
                    station = getStation(call);
                    if (station != null)
                    {
                        num = station.getStationNumber();
                        name = station.getStationName();
                        loc = station.getLocation();
                    }
    
                    icon = R.drawable.sym_call_outgoing;
                    break;

                case IncomingPage:
                    station = getStation(call);
                    if (station != null)
                    {
                        num = station.getStationNumber();
                        name = station.getStationName();
                        loc = station.getLocation();
                    }
    
                    icon = R.drawable.paging_incoming;
                    break;
                
                case OutgoingPage:
                    group = getGroup(call);
                    if (group != null)
                    {
                        // -999 marks the "page all" group
                        if (group.getGroupNumber() == GroupModel.ID_GROUP_PAGE_ALL)
                        {
                            num  = getContext().getString(R.string.recent_calls_page_all_group_number);
                            name = getContext().getString(R.string.recent_calls_page_all_group_name);
                            loc = null;
                        }
                        else
                        {
                            num = group.getGroupNumberString();
                            name = group.getGroupName();
                            loc = null;
                        }
                    }
                    
                    icon = R.drawable.paging_outgoing;;
                    break;
            }
            
            ViewHolder holder = (ViewHolder)vh;
            holder.number.setText(num);
            holder.name.setText(name);
            holder.location.setText(loc);
            holder.icon.setImageResource(icon);
    
            if (call.date != null)
            {
                // hh is the 12-hour clock with no AM/PM marker, so a call at 14:05 on 3 March is
                // shown as 02:05/03 Mar; Locale.US keeps the month abbreviation in English.
                holder.date.setText(new SimpleDateFormat("hh:mm/dd MMM", Locale.US).format(call.date));
            }
            else
            {
                holder.date.setText(null);
            }
            
            // Views are recycled, so the dismiss label is set one way or the other on every bind.
            // INVISIBLE rather than GONE keeps the label's layout space in the row.
            if(isItemRemoved(holder.itemData))
            {
                holder.dismissLbl.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.dismissLbl.setVisibility(View.INVISIBLE);
            }
        }
        
        /**
         * Prefers the address-book record for the call's id and falls back to the station stored
         * in the call, so entries whose record was removed can still show their details.
         */
        private AddressBookType getStation(RecentCall call)
        {
            AddressBookType station = Settings.getConfManager().findAddressBookRecord(call.id);
                
            if (station == null)
            {
                station = call.getStation();
            }
            
            return station;
        }
        
        private GroupModel getGroup(RecentCall call)
        {
            // The id is parsed as an int for the lookup; a non-numeric id throws
            // NumberFormatException while the row is being bound.
            return Settings.getConfManager().findGroupModel(Integer.parseInt(call.id));
        }
    }
}
