/*
 * Adds a drop-down chooser to any view: raiseDropDownList hides the soft keyboard and, when an
 * adapter is set, shows a dialog listing the adapter's items under its title. Tapping an item
 * stores its index as the current item, clears the parent view's focus, dismisses the dialog and
 * passes the new and previous indexes to the listener. The current index is -1 for no selection
 * and is reset whenever the adapter changes; the setCurrentItem overloads map between indexes and
 * item texts.
 */
package com.peldeto.ixapp.controls;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peldeto.ixapp.R;

import java.util.List;

public class ComboBoxDecorator {
	public static interface ComboBoxListener {
		void onItemSelected(ComboBoxAdapter<?> adapter, int current, int prev);
	}
	
	/**
	 * Base adapter whose items also have a display text from getText; setCurrentItem(String) uses
	 * it for matching, and subclasses use it to draw rows.
	 */
	public static abstract class ComboBoxAdapter<T> extends BaseAdapter {
		protected List<T> mData = null;
		protected String  mTitle = null;
		protected Context mContext;

		public ComboBoxAdapter(Context context, String title, List<T> data) {
			mData = data;
			mContext = context;
			mTitle = title;
		}
		
		public String getTitle() {
			return mTitle;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public abstract String getText(int position);
	}

	private ComboBoxAdapter<?> mDataAdapter = null;
	private View      mParent;
	private ComboBoxListener mListener = null;
	/**
	 * Index into the adapter's items, or -1 when nothing is selected.
	 */
	private int       mCurrentItem = -1;
	
	public ComboBoxDecorator(View parent) {
		mParent = parent;
	}
	
	public void raiseDropDownList() {
		raiseDropDownDialog();
	}
	
	private void raiseDropDownDialog() {
		hideSoftKeyboard();
		if (mDataAdapter != null) {
			showDropDownDialog();
		}
	}
	
	public ComboBoxAdapter<?> getAdapter() {
		return mDataAdapter;
	}

	public void setAdapter(ComboBoxAdapter<?> dataAdapter) {
		mDataAdapter = dataAdapter;
		setCurrentItem(-1);
	}

	public void setOnItemSelectedListener(ComboBoxListener listener) {
		mListener = listener;
	}

	/**
	 * Linear search by text equality: for texts ["a", "b"], "b" gives 1, while null or no match
	 * gives -1. An adapter must be set whenever text is non-null.
	 */
	public int setCurrentItem(String text) {
		mCurrentItem = -1;
		
		if (text != null) {
			for (int i = 0; i < mDataAdapter.getCount(); ++i) {
				if (text.equals(mDataAdapter.getText(i))) {
					mCurrentItem = i;
					break;
				}
			}
		}

		setCurrentItem(mCurrentItem);
		return mCurrentItem;
	}

	/**
	 * Stores the index with no range check and returns the text to show, which is an empty string
	 * for any negative index.
	 */
	public String setCurrentItem(int index) {
		mCurrentItem = index;
		return (index < 0) ? "" : mDataAdapter.getText(index);
	}
	
	public int getCurrentItem() {
		return mCurrentItem;
	}
	
	protected Dialog showDropDownDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(mParent.getContext());
		
		View view = LayoutInflater.from(mParent.getContext()).inflate(R.layout.combo_box_drop_down_list, null);
		
		TextView title = (TextView) view.findViewById(R.id.tvTitle);
		if (mDataAdapter != null) {
			title.setText(mDataAdapter.getTitle());
		}
		
		ListView dataList = (ListView) view.findViewById(R.id.lvList);
		dataList.setAdapter(mDataAdapter);
		builder.setView(view);
		
		final Dialog dlg = builder.create();

				// The click listener is attached after create so that it can capture dlg and
				// dismiss it.
				dataList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						int prevItem = mCurrentItem;
						setCurrentItem(position);
						mParent.clearFocus();
						dlg.dismiss();
						if (mListener != null) {
							// The listener runs after the dialog is dismissed and the new index is
							// stored, so getCurrentItem already returns the new position.
							mListener.onItemSelected(mDataAdapter, position, prevItem);
						}
					}
				});
		
		dlg.show();
		
		return dlg;
	}
	
	protected void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) mParent.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mParent.getWindowToken(), 0);
	}
}
