package com.peldeto.ixapp.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.peldeto.ixapp.R;

/**
 * Read-only row showing a title and a value. The title comes from the CompoundView attributes;
 * the value is set from code.
 */
public class CompoundTextView extends LinearLayout {
	private android.widget.TextView mTitle;
	private android.widget.TextView mValue;

	public CompoundTextView(Context context) {
		super(context);
		initialize(context, null);
	}

	public CompoundTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context, attrs);
	}

	public CompoundTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context, attrs);
	}

	/**
	 * Subclasses that override this must call super first: it inflates the title and value views.
	 */
	protected void initialize(Context context, AttributeSet attrs) {
		CharSequence title = null;

		if (attrs != null) {
			TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CompoundView, 0, 0);
			try {
				// Read by position in the CompoundView styleable: 0 title.
				title = typedArray.getText(R.styleable.CompoundView_cv0_title);
			} finally {
				typedArray.recycle();
			}
		}

		LayoutInflater.from(context).inflate(R.layout.compound_text_view, this, true);

		mTitle = (android.widget.TextView) findViewById(R.id.tvTitle);
		mValue = (android.widget.TextView) findViewById(R.id.tvValue);

		mTitle.setText(title);
	}

	public String getTitle() {
		return mTitle.getText().toString();
	}

	public void setValue(String value) {
		mValue.setText(value);
	}
}
