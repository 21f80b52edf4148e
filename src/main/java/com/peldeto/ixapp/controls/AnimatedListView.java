/*
 * A swipe list that treats opening a row as a request to delete it. When the swipe listener
 * reports a row opened, that row's item is marked as removed in the adapter, and one second later
 * it is taken out of the adapter's data and reported through onItemRemoved. Until then,
 * commitPendingChanges can remove every marked item at once. Each invalidateViews call first opens
 * the rows whose items are marked and closes the rest, so the swipe state follows the adapter's
 * marked list. Rows carry a ViewHolder tag, rewritten on every bind, which the find methods use to
 * map positions or items to visible views.
 */
package com.peldeto.ixapp.controls;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.controls.fortysevendeg.SwipeListView;
import com.peldeto.ixapp.controls.fortysevendeg.SwipeListViewListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class AnimatedListView extends SwipeListView {
	/**
	 * Milliseconds between marking a swiped item as removed and actually removing it from the
	 * adapter.
	 */
	private static final int ITEM_DISMISS_DELAY = 1000;
	
	/**
	 * Only onOpened and onClickFrontView act; every other callback is left empty.
	 */
	private SwipeListViewListener mListListener = new SwipeListViewListener() {
		@Override
		public void onStartOpen(int position, int action, boolean right) {
		}
		
		@Override
		public void onStartClose(int position, boolean right) {
		}
		
		@Override
		public void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
		
		// An opened swipe is the delete gesture: it starts the mark-then-remove sequence in
		// onItemOpened.
		@Override
		public void onOpened(int position, Object itemData, boolean toRight) {
			onItemOpened(position, itemData);
		}
		
		@Override
		public int onChangeSwipeMode(int position) {
			return -1;
		}
		
		@Override
		public void onMove(int position, float x) {
		}
		
		@Override
		public void onListChanged() {
		}
		
		@Override
		public void onLastListItem() {
		}
		
		@Override
		public void onFirstListItem() {
		}
		
		@Override
		public void onDismiss(int[] reverseSortedPositions) {
		}
		
		@Override
		public void onClosed(int position, Object itemData, boolean fromRight) {
		}
		
		@Override
		public void onClickFrontView(int position) {
			onItemClicked(position);
		}
		
		@Override
		public void onClickBackView(int position) {
		}
		
		@Override
		public void onChoiceStarted() {
		}
		
		@Override
		public void onChoiceEnded() {
		}
		
		@Override
		public void onChoiceChanged(int position, boolean selected) {
		}
	};
	
	public AnimatedListView(Context context, int swipeBackView, int swipeFrontView) {
		super(context, swipeBackView, swipeFrontView);
		
		initialize(context, null);
	}

	public AnimatedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initialize(context, attrs);
	}

	public AnimatedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initialize(context, attrs);
	}

	/**
	 * Runs from every constructor, so the swipe listener, swipe settings and the list_animation
	 * layout animation are in place before the list is used.
	 */
	protected void initialize(Context context, AttributeSet attrs) {
		// set listener and swipe mode
		super.setSwipeListViewListener(mListListener);
		super.setSwipeMode(3);
		super.setSwipeOpenOnLongPress(false);
		
		this.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getContext(), R.anim.list_animation));
	}
	
	/**
	 * Loads a fresh animation from the delete_item resource on each call and attaches the
	 * listener; nothing here starts it, so the caller must apply it to a view.
	 */
	public Animation createSlideOutAnimation(Animation.AnimationListener listener) {
		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.delete_item);
		animation.setAnimationListener(listener);
		return animation;
	}
	
	/**
	 * Removes every marked item now, without waiting for the dismiss delay, and reports each one
	 * through onItemRemoved.
	 */
	public void commitPendingChanges() {
		AnimatedListViewAdapter adapter = (AnimatedListViewAdapter) this.getAdapter();
		if (adapter != null) {
			// The marked list is copied because adapter.remove also deletes from it, which would
			// break iteration over the live list. A later delayed removeItem for the same item
			// then removes nothing and reports nothing.
			for (Object o : new ArrayList<Object>(adapter.getItemsMarkedAsRemoved())) {
				adapter.remove(o);
				onItemRemoved(o);
			}
			
			this.invalidateViews();
		}
	}
	
	protected void onItemClicked(int position) {
	}
	
	protected void onItemRemoved(Object item) {
	}
	
	/**
	 * Marks the item only if it is still in the adapter's data; the row stays in the list until
	 * onItemDismissed.
	 */
	protected void onItemDismissing(int position, Object item) {
		AnimatedListViewAdapter adapter = (AnimatedListViewAdapter) this.getAdapter();
		if (adapter != null) {
			adapter.markAsRemoved(item);
		}
	}
	
	/**
	 * Runs on the handler ITEM_DISMISS_DELAY milliseconds after onItemDismissing.
	 */
	protected void onItemDismissed(int position, Object item) {
		removeItem(item);
	}
	
	private void removeItem(Object item) {
		if (item != null) {
			AnimatedListViewAdapter adapter = (AnimatedListViewAdapter) this.getAdapter();
			boolean removed = adapter.remove(item);
			this.invalidateViews();
			// An item already taken out, by commitPendingChanges, was reported then.
			if (removed)
				onItemRemoved(item);
		}
	}
	
	/**
	 * Scans only the currently attached children, so a position scrolled off screen yields null;
	 * matching uses the position written into the holder at the last bind.
	 */
	protected final View findViewByPosition(int position) {
	    View rv = null;
	    int count = getChildCount();
	    for (int index = 0; index < count; index++) {
			View v = getChildAt(index);
			if (v.getTag() instanceof ViewHolder) {
			    ViewHolder holder = (ViewHolder)v.getTag();
			    if (holder.position == position) {
					rv = v;
					break;
				}
			}
	    }
	    return rv;
	}

	/**
	 * Compares items by identity, not equals, so an equal but distinct object is not found.
	 */
	protected final View findViewByData(Object data) {
	    View rv = null;
	    int count = getChildCount();
	    for (int index = 0; index < count; index++) {
			View v = getChildAt(index);
			if (v.getTag() instanceof ViewHolder) {
			    ViewHolder holder = (ViewHolder)v.getTag();
			    if (holder.itemData == data) {
					rv = v;
					break;
				}
			}
	    }
	    return rv;
	}
	
	@SuppressWarnings("hiding")
	protected final ViewHolder findViewHolderByPosition(int position) {
	    ViewHolder rv = null;
	    int count = getChildCount();
	    for (int index = 0; index < count; index++) {
			View v = getChildAt(index);
			if (v.getTag() instanceof ViewHolder) {
			    ViewHolder holder = (ViewHolder)v.getTag();
			    if (holder.position == position) {
					rv = holder;
					break;
				}
			}
	    }
	    return rv;
	}

	@SuppressWarnings("hiding")
	protected final ViewHolder findViewHolderByData(Object data) {
	    ViewHolder rv = null;
	    int count = getChildCount();
	    for (int index = 0; index < count; index++) {
			View v = getChildAt(index);
			if (v.getTag() instanceof ViewHolder) {
			    ViewHolder holder = (ViewHolder)v.getTag();
			    if (holder.itemData == data) {
			    	rv = holder;
					break;
				}
			}
	    }
	    return rv;
	}
	
	/**
	 * Every redraw first resets the swipe state of each adapter position: open for marked items,
	 * closed for the rest.
	 */
	@Override
	public void invalidateViews() {
		checkOpenedItems();
		super.invalidateViews();
	}
	
	private void checkOpenedItems() {
		AnimatedListViewAdapter adapter = (AnimatedListViewAdapter) this.getAdapter();
		if (adapter != null) {
			List<Object> items = adapter.getItems();
			List<Object> removedItems = adapter.getItemsMarkedAsRemoved();
			// The index into the adapter data is used as the list position; with data [a, b, c]
			// and b marked, position 1 is opened and positions 0 and 2 are closed.
			for (int index = 0; index < items.size(); index++) {
				if (removedItems.contains(items.get(index))) {
					this.open(index);
				} else {
					this.close(index);
				}
			}
		}
	}
	
	/**
	 * Items without data are ignored. new Handler() binds to the calling thread's looper, so the
	 * delayed removal runs on that thread, and it passes the position captured now even if earlier
	 * removals have shifted it.
	 */
	private void onItemOpened(final int position, final Object itemData) {
		if (itemData != null) {
			onItemDismissing(position, itemData);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					onItemDismissed(position, itemData);
				}
			}, ITEM_DISMISS_DELAY);
		}
	}
	
	/**
	 * Per-row tag written by the adapter on every getView; the constructor is protected, so
	 * instances come from subclasses through getViewHolder.
	 */
	public static class ViewHolder {
		protected ViewHolder() {
		}

		public Object itemData;
		public int position;
	}

	/**
	 * Keeps the item list and a separate list of marked items; marked items stay in the data, and
	 * are still counted and shown, until a remove method drops them from both lists.
	 */
	public static abstract class AnimatedListViewAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<Object> mRemovedItems = new ArrayList<Object>();
		private List<Object> mData = new ArrayList<Object>();

		public AnimatedListViewAdapter(Context context) {
			mContext = context;
		}

		public AnimatedListViewAdapter(Context context, Collection<Object> data) {
			this(context);
			mData.addAll(data);
		}
		
		@SuppressWarnings("unused")
		private List<Object> getItems() {
			return mData;
		}
		
		@SuppressWarnings("unused")
		private List<Object> getItemsMarkedAsRemoved() {
			return mRemovedItems;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		/**
		 * Ids are positions, so they shift when items are removed.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		public Context getContext() {
			return mContext;
		}
		
		/**
		 * Copies the input before clearing, so passing this adapter's own list back in does not
		 * empty it; null just clears the data. The marked list is left untouched.
		 */
		public void setItems(Collection<? extends Object> items) {
			if (items != null) {
				ArrayList<Object> data = new ArrayList<Object>(items.size());
				data.addAll(items);
				mData.clear();
				
				mData.addAll(data);
			} else {
				mData.clear();
			}
			
			notifyDataSetChanged();
		}
		
		@SuppressWarnings("unused")
		private boolean markAsRemoved(Object item) {
			boolean rv = mData.contains(item);
			if (rv) {
				mRemovedItems.add(item);
			}
			return rv;
		}
		
		/**
		 * Notifies on every call, while remove(Object) notifies only when something was removed.
		 */
		public Object remove(int position) {
			Object rv = mData.remove(position);
			if (rv != null) {
				mRemovedItems.remove(rv);
			}
			
			notifyDataSetChanged();
			return rv;
		}

		public boolean remove(Object item) {
			boolean rv = mData.remove(item);
			if (rv) {
				mRemovedItems.remove(item);
				notifyDataSetChanged();
			}
			return rv;
		}

		protected boolean isItemRemoved(Object item) {
			return mRemovedItems.contains(item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = getView(parent);
				holder = getViewHolder(convertView);
				holder.position = position;
				holder.itemData = getItem(position);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				holder.position = position;
				holder.itemData = getItem(position);
			}

			updateView(position, holder);

			return convertView;
		}

		protected abstract View getView(ViewGroup parent);

		protected abstract ViewHolder getViewHolder(View convertView);

		protected abstract void updateView(int position, ViewHolder holder);
	}
}
