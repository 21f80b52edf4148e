/*
 * Shows a title, subtitle and current value in a clickable grid; a click opens a dialog with a
 * NumberPicker, and confirming writes the chosen entry back to the value text and notifies the
 * listener. initialize builds a list of value strings from the min, max and interval attributes
 * and passes it to setValues, after which the min and max fields hold list indices rather than the
 * attribute numbers. Without such a list the picker runs directly over the numeric range. An
 * optional infinity entry is shown as a symbol but reported to callers as Integer.MAX_VALUE in
 * text form. Only the shown value text is kept by state saving.
 */
package com.peldeto.ixapp.controls;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.NumberPicker;

import com.peldeto.ixapp.R;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Control that looks like a ComboBox. On click opens a NumberPicker in a
 * dialog so user can set value using that dialog.
 */
public class CompoundNumberPicker extends GridLayout {

    /*
     * Interface for the CompoundNumberPicker for retrieving events
     */

    public interface CompoundNumberPickerListener {

        /*
         * void onValueChanged(View view, String value)
            * Parameters:
            *   view(View) - view where value changed.
            *   value (String) - current view value
         */
        void onValueChanged(View view, String value);
    }

    /**
     * Picker bounds: the attribute numbers until setValues runs, then 0 and the last index of
     * mValues.
     */
    private int mMinValue = 0;
    private int mMaxValue = 0;
    /**
     * Step between generated entries; at 0 or below no list is built.
     */
    private int mInterval = 0;
    /**
     * When true, an infinity symbol is appended to the generated list, and setValue and getValue
     * map it to and from the text form of Integer.MAX_VALUE.
     */
    private boolean mInfinity = false;
    /**
     * Entries the dialog displays; while null, the dialog shows plain numbers between mMinValue
     * and mMaxValue.
     */
    private String mValues[];
    private CompoundNumberPickerListener mListener;
    /**
     * Shown value text, the one piece of state read by getValue, showDialog and
     * onSaveInstanceState.
     */
    private android.widget.TextView mValue;
    private android.widget.TextView mTitle;
    private android.widget.TextView mSubTitle;

    public CompoundNumberPicker(Context context) {
        super(context);
        initialize(context, null);
    }

    public CompoundNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public CompoundNumberPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    /**
     * Shared by all constructors; attrs is null only for the code-only constructor, which leaves
     * every range field at 0, so no list is built.
     */
    protected void initialize(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        CharSequence title = null;
        CharSequence subTitle = null;
        CharSequence value = null;

        if (attrs != null) {
            // A TypedArray must be recycled, so reading happens in try with recycle in finally.
            TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                    R.styleable.CompoundView,
                    0, 0);
            try {
                title = typedArray.getText(R.styleable.CompoundView_cv0_title);
                subTitle = typedArray.getText(R.styleable.CompoundView_cv2_subtitle);
                value = typedArray.getText(R.styleable.CompoundView_cv1_value);
                mMaxValue = typedArray.getInt(R.styleable.CompoundView_cv3_max, 0);
                mMinValue = typedArray.getInt(R.styleable.CompoundView_cv4_min, 0);
                mInterval = typedArray.getInt(R.styleable.CompoundView_cv5_interval, 0);
                mInfinity = typedArray.getBoolean(R.styleable.CompoundView_cv6_infinity, false);
            } finally {
                typedArray.recycle();
            }
        }

        // Inflated with attachToRoot true, so the layout's views become children of this grid and
        // the findViewById calls below can reach them.
        inflater.inflate(R.layout.compound_number_picker, this, true);

        mTitle = (android.widget.TextView) findViewById(R.id.tvTitle);
        mSubTitle = (android.widget.TextView) findViewById(R.id.tvSubTitle);
        mValue = (android.widget.TextView) findViewById(R.id.tvValue);

        // Each child gets a fresh random id, so the children of two instances in one window are
        // unlikely to share an id.
        Random rnd = new Random();
        mTitle.setId(rnd.nextInt());
        mSubTitle.setId(rnd.nextInt());
        mValue.setId(rnd.nextInt());

        // A list is built only with a positive interval and max above min; otherwise mValues stays
        // null and the dialog uses the numeric range.
        if (mInterval > 0 && (mMaxValue - mMinValue) > 0) {
            List<String> values;
            // A single step that reaches max gives just two entries, e.g. min 0, max 5, interval
            // 10 yields 0 and 5.
            if ((mMinValue + mInterval) >= mMaxValue) {
                values = new ArrayList<String>(2);
                values.add(String.valueOf(mMinValue));
                values.add(String.valueOf(mMaxValue));
            } else {
                // countSize is the entry count with max included: min 0, max 10, interval 3 gives
                // ceil(10/3) + 1 = 5.
                int countSize = (int) Math.ceil((double) (mMaxValue - mMinValue)/mInterval) + 1;
                values = new ArrayList<String>(countSize);
                int cur = mMinValue;
                // The loop stops before reaching max, so for that example it adds 0, 3, 6 and 9,
                // and the check below appends 10 as the fifth entry; with interval 5 it adds 0 and
                // 5, then appends 10.
                do {
                    values.add(String.valueOf(cur));
                    cur += mInterval;
                } while (cur < mMaxValue);
                if (values.size() != countSize) {
                    values.add(String.valueOf(mMaxValue));
                }
            }
            // The symbol goes last, after max.
            if (mInfinity) {
                values.add(getInfinitySymbol());
            }
            // setValues also sets mMinValue and mMaxValue to 0 and the last index, and shows the
            // first entry.
            setValues(values);
        }

        mTitle.setText(title);
        mSubTitle.setText(subTitle);
        // Runs after setValues, so an explicit value attribute replaces the first list entry as
        // the shown text; without one the first entry stays.
        if (value != null) {
            mValue.setText(value);
        }

        // Clickable, so taps reach performClick and open the dialog.
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        // The dialog opens first; super then runs any click listener and returns whether one was
        // called.
        if (isEnabled() && isClickable()) {
            showDialog();
        }

        return super.performClick();
    }

    /**
     * A fixed locale keeps the symbol independent of the device locale, so the string appended to
     * the list is the same one compared in setValue and getValue.
     */
    public static String getInfinitySymbol() {
        return new DecimalFormatSymbols(Locale.ENGLISH).getInfinity();
    }

    public static int getInfinity() {
        return Integer.MAX_VALUE;
    }

    /**
     * Turns the text form of Integer.MAX_VALUE, "2147483647", into the infinity symbol when
     * infinity is on; any other text, null included, is shown as given.
     */
    public void setValue(String value) {
        if (mInfinity && String.valueOf(getInfinity()).equals(value)) {
            mValue.setText(getInfinitySymbol());
        } else {
            mValue.setText(value);
        }
    }

    /**
     * Reverses setValue, so callers and listeners get a number string where the user sees the
     * symbol.
     */
    public String getValue() {
        String value = mValue.getText().toString();
        if (mInfinity && value.equals(getInfinitySymbol())) {
            value = String.valueOf(getInfinity());
        }
        return value;
    }

    /**
     * Copies the list into an array and hands it to the array form.
     */
    public void setValues(List<String> values) {
        int cnt = values.size();
        String[] stData = new String[cnt];
        for (int i = 0; i < cnt; i++) {
            stData[i] = values.get(i);
        }
        setValues(stData);
    }

    /**
     * Keeps the array itself. Null or empty sets both bounds to 0 and clears the text, so
     * showDialog does nothing until a list is set. Otherwise the bounds become 0 to length - 1 and
     * the first entry is shown; e.g. five entries give 0 to 4.
     */
    public void setValues(String[] values) {
        mValues = values;
        if (mValues == null || mValues.length == 0) {
            mMinValue = 0;
            mMaxValue = 0;
            setValue(null);
        } else {
            mMinValue = 0;
            mMaxValue = mValues.length - 1;
            setValue(values[0]);
        }
    }

    public void setCompoundNumberPickerListener(CompoundNumberPickerListener listener) {
        mListener = listener;
    }

    /**
     * Returns the shown dialog, or null when there is nothing to pick.
     */
    @SuppressLint("InflateParams")
    protected Dialog showDialog() {
        Dialog dlg = null;
        // Skipped only when the bounds are equal and no list is set; a single-entry list still
        // opens the dialog.
        if (!(mMinValue == mMaxValue && (mValues == null || mValues.length == 0))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(mTitle.getText());
            View view = LayoutInflater.from(getContext()).inflate(R.layout.compound_number_picker_dlg, null);
            final NumberPicker picker = (NumberPicker) view.findViewById(R.id.npPicker);

            // Wrapping lets scrolling past the last entry return to the first.
            picker.setWrapSelectorWheel(true);
            picker.setMinValue(mMinValue);
            picker.setMaxValue(mMaxValue);

            // With a list, the picker shows its strings and its value is an index; if no string
            // equals the shown text, index 0 is selected.
            if (mValues != null && mValues.length == (mMaxValue - mMinValue + 1)) {
                picker.setDisplayedValues(mValues);

                // Select the entry matching the current value.
                int index = 0;
                for (int i = 0; i < mValues.length; i++) {
                    if (mValues[i].equals(mValue.getText().toString())) {
                        index = i;
                        break;
                    }
                }
                picker.setValue(index);
            } else {
                // Without a list, the shown text is parsed as the picker value; text that is not
                // an integer, or lies outside the bounds, falls back to 0.
                int cv = 0;
                try {
                    cv = Integer.valueOf(mValue.getText().toString());
                    if (cv < mMinValue || cv > mMaxValue) {
                        cv = 0;
                    }
                } catch (NumberFormatException nfe) {
                    cv = 0;
                }
                picker.setValue(cv);
            }

            builder.setView(view);

            builder.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing focus makes the picker take in any number typed into its text field
                    // before getValue reads it.
                    picker.clearFocus();

                    int index = picker.getValue();
                    String value;
                    // In list mode the index selects the displayed string; in numeric mode the
                    // picker value itself becomes the text.
                    if (picker.getDisplayedValues() != null) {
                        value = picker.getDisplayedValues()[index];
                    } else {
                        value = String.valueOf(index);
                    }
                    mValue.setText(value);

                    // The listener receives getValue, so a chosen infinity symbol arrives as the
                    // MAX_VALUE string.
                    if (mListener != null) {
                        mListener.onValueChanged(CompoundNumberPicker.this, getValue());
                    }
                }
            });

            // Cancel only closes the dialog, leaving the value unchanged.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            dlg = builder.create();
            dlg.show();
        }
        return dlg;
    }

    /**
     * Only the shown text is saved; the list and bounds come from construction or setValues.
     */
    @Override protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        SavedState myState = new SavedState(superState);
        myState.text = mValue.getText().toString();

        return myState;
    }

    @Override protected void onRestoreInstanceState(Parcelable state) {
        // The exact class check sends any state this class did not write straight to the
        // superclass.
        if (state != null && state.getClass().equals(SavedState.class)) {
            final SavedState myState = (SavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());
            mValue.setText(myState.text);

        } else {
            super.onRestoreInstanceState(state);
        }

    }

    /**
     * The TextUtils parcel helpers keep the CharSequence with its styling; the Parcel constructor
     * must read in the order writeToParcel writes, super state first.
     */
    private static class SavedState extends BaseSavedState {
        CharSequence text;

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            TextUtils.writeToParcel(text, out, flags);
        }

        private SavedState(Parcel in) {
            super(in);
            text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        }

        /**
         * CREATOR is the static field Android looks up to rebuild a SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {

                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
