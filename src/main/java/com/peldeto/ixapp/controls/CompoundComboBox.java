/*
 * A text-style compound view that works as a combo box by delegating to a ComboBoxDecorator built
 * in initialize. A click opens the decorator's dialog, and a choice there writes the chosen item's
 * text into the view through setValue before reaching the listener set with
 * setOnItemSelectedListener. Items come either from a string-array resource named by the
 * cv7_values attribute or from setAdapter.
 */
package com.peldeto.ixapp.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldeto.ixapp.R;

import java.util.Arrays;
import java.util.List;

public class CompoundComboBox extends CompoundTextView {
	/**
	 * Inflates a new combo_box_text_item row on every call, ignoring convertView, and fills it
	 * with getText.
	 */
	public static abstract class CompoundComboBoxAdapter<T> extends ComboBoxDecorator.ComboBoxAdapter<T> {
		public CompoundComboBoxAdapter(Context context, String title, List<T> data) {
			super(context, title, data);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.combo_box_text_item, null);
			TextView text = (TextView) view.findViewById(R.id.tvText);
			text.setText(getText(position));
			return view;
		}
	}

	/**
	 * A non-static inner class, so creating one needs an enclosing CompoundComboBox; each item's
	 * text is the string itself.
	 */
	public class CompoundComboBoxStringAdapter extends CompoundComboBoxAdapter<String> {
		public CompoundComboBoxStringAdapter(Context context, String title, List<String> data) {
			super(context, title, data);
		}

		@Override
		public String getText(int position) {
			return mData.get(position);
		}
		
	}

	private ComboBoxDecorator        mComboBoxDecorator;
	private ComboBoxDecorator.ComboBoxListener mListener;
	
	public CompoundComboBox(Context context) {
		super(context);
	}
	
	public CompoundComboBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public CompoundComboBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void initialize(Context context, AttributeSet attrs) {
		super.initialize(context, attrs);
		
		int valuesId = 0;
		if (attrs != null) {
			TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CompoundView, 0, 0);
			try {
				valuesId = typedArray.getResourceId(R.styleable.CompoundView_cv7_values, 0);
			} finally {
				typedArray.recycle();
			}
		}
		
		mComboBoxDecorator = new ComboBoxDecorator(this);
		
		// Without a cv7_values attribute no adapter is set, and a click only hides the keyboard
		// until setAdapter is called.
		if (valuesId != 0) {
			String[] values = getResources().getStringArray(valuesId);
			mComboBoxDecorator.setAdapter(new CompoundComboBoxStringAdapter(getContext(), getTitle(), Arrays.asList(values)));
		}
		

		// This internal listener is registered once, and the caller's listener is kept in
		// mListener and forwarded to, so setOnItemSelectedListener cannot replace the setValue
		// update.
		mComboBoxDecorator.setOnItemSelectedListener(new ComboBoxDecorator.ComboBoxListener() {
			@Override
			public void onItemSelected(ComboBoxDecorator.ComboBoxAdapter<?> adapter, int cur, int prev) {
				setValue(adapter.getText(cur));
				if (mListener != null) {
					mListener.onItemSelected(adapter, cur, prev);
				}
			}
		});
	}
	
	/**
	 * The drop-down is raised only when the view is enabled and clickable, and before the normal
	 * click handling runs.
	 */
	@Override public boolean performClick() {
		if (isEnabled() && isClickable()) {
			raiseDropDownList();
		}
		return super.performClick();
	}
	
	public void raiseDropDownList() {
		mComboBoxDecorator.raiseDropDownList();
	}

	public ComboBoxDecorator.ComboBoxAdapter<?> getAdapter() {
		return mComboBoxDecorator.getAdapter();
	}
	
	public void setAdapter(ComboBoxDecorator.ComboBoxAdapter<?> dataAdapter) {
		mComboBoxDecorator.setAdapter(dataAdapter);
		// The decorator has already reset its index to -1; this call also clears the shown text to
		// an empty string.
		setCurrentItem(-1);
	}

	public void setOnItemSelectedListener(ComboBoxDecorator.ComboBoxListener listener) {
		mListener = listener;
	}

	/**
	 * Null or unmatched text gives -1, which also clears the shown value.
	 */
	public int setCurrentItem(String text) {
		int index = mComboBoxDecorator.setCurrentItem(text);
		setCurrentItem(index);
		return index;
	}

	public void setCurrentItem(int index) {
		setValue(mComboBoxDecorator.setCurrentItem(index));
	}
	
	public int getCurrentItem() {
		return mComboBoxDecorator.getCurrentItem();
	}
}
