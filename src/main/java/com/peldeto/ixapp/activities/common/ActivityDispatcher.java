/*
 * Keeps a list of string titles paired one-to-one with callbacks that act on the activity given at
 * construction. getItems supplies the titles for display, and execute(i) runs the callback at the
 * same index. Both lists grow and clear together, which keeps an index valid for both.
 */
package com.peldeto.ixapp.activities.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class ActivityDispatcher {
	
	public interface Callback {
		void execute(Activity ctx);
	}
	
	public static class StartActivityCallback implements Callback {
		
		private Class<? extends Activity> mActClass;
		private Bundle mExtras;
		
		public StartActivityCallback(Class<? extends Activity> actClass, Bundle extras) {
			this.mActClass = actClass;
			this.mExtras = extras;
		}

		@Override
		public void execute(Activity ctx) {
			Intent intent = new Intent(ctx, mActClass);
			if (mExtras != null) {
				intent.putExtras(mExtras);
			}
			ctx.startActivity(intent);
		}
		
	}
	
	public static class StartActivityForResultCallback implements Callback {
		
		private Class<? extends Activity> mActClass;
		private Bundle mExtras;
		private int mRequestCode;
		
		public StartActivityForResultCallback(int requestCode, Class<? extends Activity> actClass, Bundle extras) {
			this.mActClass = actClass;
			this.mExtras = extras;
			this.mRequestCode = requestCode;
		}

		@Override
		public void execute(Activity ctx) {
			Intent intent = new Intent(ctx, mActClass);
			if (mExtras != null) {
				intent.putExtras(mExtras);
			}
			ctx.startActivityForResult(intent, mRequestCode);
		}
		
	}
	
	private Activity mContext;
	private ArrayList<String> mItems;
	private ArrayList<Callback> mCallbacks;
	
	public ActivityDispatcher(Activity ctx) {
		mContext = ctx;
		mItems = new ArrayList<String>();
		mCallbacks = new ArrayList<Callback>();
		
	}
	
	public void addItem(int title, Class<? extends Activity> actClass) {
		// Titles are looked up from string resources when the item is added, so the list holds the
		// text as it was resolved at that moment.
		mItems.add(mContext.getString(title));
		mCallbacks.add(new StartActivityCallback(actClass, null));
	}
	
	public void addItem(int title, Class<? extends Activity> actClass, boolean forResult) {
		mItems.add(mContext.getString(title));
		
		if (forResult == true) {
			// The request code is the item's 1-based position because it is read after the title
			// is added: the third item added gets 3, which the activity receives back in
			// onActivityResult.
			mCallbacks.add(new StartActivityForResultCallback(mItems.size(), actClass, null));
		} else {
			mCallbacks.add(new StartActivityCallback(actClass, null));	
		}
	}
	
	public void addItem(int title, Callback cb) {
		mItems.add(mContext.getString(title));
		mCallbacks.add(cb);
	}
	
	public void clear() {
		mItems.clear();
		mCallbacks.clear();
	}
	
	public String[] getItems() {
		String[] items = new String[mItems.size()];
		mItems.toArray(items);
		return items;
	}
	
	public void execute(int i) {
		// Out-of-range indices, such as -1 for no selection, are ignored. A null callback added
		// through addItem(int, Callback) is skipped the same way.
		if (i < 0 || i >= mCallbacks.size()) {
			return;
		}
		
		Callback cb = mCallbacks.get(i);
		if (cb != null) {
			cb.execute(mContext);
		}
	}
	
}
