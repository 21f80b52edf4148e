/*
 * Shows queued calls in a swipeable list where each row carries the calling station's number, name
 * and location plus a priority label. CallQueueListAdapter copies the given calls into its own
 * list and fills each row from the call at that position. A click on a row is reported to the
 * registered OnCallClickListener as an answer. A swipe-dismiss first shows the row's dismiss
 * label, and once the item is removed the call is reported as dismissed. With no listener set,
 * clicks and removals reach no one.
 */
package com.peldeto.ixapp.activities.screencalls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.controls.AnimatedListView;
import com.peldeto.ixapp.service.Call;
import com.peldeto.ixapp.settings.AddressBookType;
import com.peldeto.ixapp.settings.SettingsConstants;

import java.util.ArrayList;
import java.util.Collection;

public class CallQueueList extends AnimatedListView {
	
	/**
	 * Receiver of answer and dismiss events; it stays null until setCallClickListener is called,
	 * and while null both events are dropped.
	 */
	private OnCallClickListener mOnCallClickListener = null;
	
	/**
	 * Holds the child views of one row, looked up once in getViewHolder so that updateView can set
	 * them without searching the layout again.
	 */
	private static class ViewHolder extends AnimatedListView.ViewHolder
	{
		View frontBg;
		View backBg;
		TextView number;
		TextView name;
		TextView location;
		TextView priority;
		TextView dismissLbl;
		
		public ViewHolder()
		{
		}
	}
	
	/**
	 * Adapter for Call queue list view
	 *
	 */
	public static class CallQueueListAdapter extends AnimatedListViewAdapter
	{

		/**
		 * Construct CallQueueListAdapter object presenting the given calls in the list view
		 * @param context
		 * @param calls
		 */
        public CallQueueListAdapter(Context context, Collection<Call> calls) {
            // The calls are copied into a fresh ArrayList in the collection's iteration order; a
            // null collection is passed on as null items.
            super(context);
            
            if (calls != null)
            {
                ArrayList<Call> items = new ArrayList<Call>();
                items.addAll(calls);
                setItems(items);
            }
            else
            {
                setItems(null);
            }
        }

		@Override
		protected View getView(ViewGroup parent) {
			// Inflated with attachToRoot false, so the row takes the parent's layout parameters
			// without being added to the parent here.
			return LayoutInflater.from(getContext()).inflate(R.layout.calls_queue_list_item, parent, false);
		}		
		
		@Override
		protected AnimatedListView.ViewHolder getViewHolder(View view) {
			// Each field is looked up by id in the calls_queue_list_item layout, so that layout
			// must contain all seven ids or the later setText and setVisibility calls fail.
			ViewHolder vh = new ViewHolder();
			
			// Remember some views to update their values then.
			vh.frontBg = view.findViewById(R.id.frontContent);
			vh.backBg = view.findViewById(R.id.backContent);
			vh.number = (TextView) view.findViewById(R.id.lblStationNumber);
			vh.name = (TextView) view.findViewById(R.id.lblStationName);
	        vh.location =  (TextView) view.findViewById(R.id.lblStationLoc);
			vh.priority =  (TextView) view.findViewById(R.id.lblCallPriority);
			vh.dismissLbl = (TextView)view.findViewById(R.id.lblDismissLbl);
			
			return vh;
		}

		@Override
		protected void updateView(int position, AnimatedListView.ViewHolder viewHolder) {
		
			// A null call leaves station and priority null, so the row ends up with empty labels
			// instead of failing.
			Call call = (Call)getItem(position);
			AddressBookType station = null;
			String priority = null;
			
			if(call != null){
				// set the values for the views from the call
				station = call.getStation();
				// Any priority value other than the normal, priority and urgent constants gets the
				// unknown label.
				switch(call.getPriority())
				{
				case SettingsConstants.Priority_Normal:
					priority = getContext().getString(R.string.call_scr_pri_normal);
					break;
					
				case SettingsConstants.Priority_Priority:
					priority = getContext().getString(R.string.call_scr_pri_priority);
                    break;
                    
				case SettingsConstants.Priority_Urgent:
                    priority = getContext().getString(R.string.call_scr_pri_urgent);
                    break;
                    
				default:
                    priority = getContext().getString(R.string.call_scr_pri_unknown);
				}
			}
			
			ViewHolder vh = (ViewHolder) viewHolder;
			
			// Rows alternate their colours: even positions (0, 2, 4) pair the normal front
			// drawable with the alternate back colour, and odd positions such as 3 use the
			// alternate drawable with the normal colour.
			if(position %2 == 0){
				vh.frontBg.setBackgroundResource(R.drawable.call_queue_list_item_background);
				vh.backBg.setBackgroundColor(getContext().getResources().getColor(R.color.call_queue_front_bg_color_alter));
			}else{
				vh.frontBg.setBackgroundResource(R.drawable.call_queue_list_item_background_alter);
                vh.backBg.setBackgroundColor(getContext().getResources().getColor(R.color.call_queue_front_bg_color));
			}
			
			vh.priority.setText(priority);
			// With no station, all three labels are cleared rather than left holding whatever text
			// they had.
			if(station != null){
				vh.number.setText(station.getStationNumber());
				vh.name.setText(station.getStationName());
				vh.location.setText(station.getLocation());
			}else{
				vh.number.setText(null);
				vh.name.setText(null);
				vh.location.setText(null);
			}
			
			// The dismiss label shows only for items already marked removed; INVISIBLE keeps its
			// space in the row, so the layout does not shift when it appears.
			if(isItemRemoved(vh.itemData))
			{
				vh.dismissLbl.setVisibility(View.VISIBLE);
			}else{
				vh.dismissLbl.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Interface to listen to call actions
	 */
	public interface OnCallClickListener
	{
		/**
		 * Respond on call answered
		 */
		public void onCallAnswered(Call call);
		/**
		 * Respond on call dismissed
		 */
		public void onCallDismissed(Call call);
	}
	
	/**
	 * Takes the resource ids of the swipe back and front views and passes them to the base list.
	 */
	public CallQueueList(Context context, int swipeBackView, int swipeFrontView) {
		super(context, swipeBackView, swipeFrontView);
	}

	public CallQueueList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CallQueueList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Set Call click listener
	 */
	public void setCallClickListener(OnCallClickListener listener)
	{
		// Replaces any earlier listener; passing null turns off both answer and dismiss reports.
		mOnCallClickListener = listener;
	}
	
	@Override
	protected void onItemClicked(int position) {
		if(mOnCallClickListener != null)
		{
			// The cast assumes the list was given a CallQueueListAdapter; any other adapter type
			// throws ClassCastException here.
			CallQueueListAdapter adapter = (CallQueueListAdapter) getAdapter();
			mOnCallClickListener.onCallAnswered((Call) adapter.getItem(position));
		}
	}
	
	@Override
	protected void onItemDismissing(int position, Object itemData) {
		
		// The row is found by its data and may not be on screen, hence the null check; if found,
		// its dismiss label is shown before the base class handles the swipe.
		ViewHolder vh = (ViewHolder) findViewHolderByData(itemData);
		if(vh != null){
			vh.dismissLbl.setVisibility(View.VISIBLE);
		}
		
		super.onItemDismissing(position, itemData);
	}
	
	@Override
	protected void onItemDismissed(int position, Object itemData) {
		
		super.onItemDismissed(position, itemData);
	}
	
	@Override
	protected void onItemRemoved(Object itemData) {
		// Removal is the point at which a call counts as dismissed; the swipe steps before it only
		// change the label.
		if(mOnCallClickListener!=null){
			mOnCallClickListener.onCallDismissed((Call) itemData);
		}
	}
	
}
