/*
 * Shows a priority as read-only, non-focusable text that opens a drop-down list through a
 * ComboBoxDecorator when clicked. The decorator's selection callback sets the current item here
 * and then forwards the event to the listener given through setOnItemSelectedListener.
 * setCurrentItem takes the item text from the decorator, shows a placeholder for a negative
 * position, and colours the text by position. Orange is used only when the adapter's count differs
 * from PAGING_DATA_SIZE. PriorityComboBoxAdapter supplies item strings from resource arrays, and
 * SavedState keeps the selected position across recreation.
 */
package com.peldeto.ixapp.controls;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldeto.ixapp.R;

import java.util.Arrays;

public class PriorityComboBox extends android.widget.TextView {
    /**
     * Item count that picks the palette without orange in setCurrentItem; it is compared with the
     * adapter's count, not with the adapter's isPaging flag.
     */
    private static int PAGING_DATA_SIZE = 3;

    private ComboBoxDecorator mComboBoxDecorator;
    /**
     * Caller's listener, called after this view has updated itself.
     */
    private ComboBoxDecorator.ComboBoxListener mListener;

    public PriorityComboBox(Context context) {
        super(context);
        initialize(context, null);
    }

    public PriorityComboBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    public PriorityComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    /**
     * Runs only outside edit mode, as in layout previews; in edit mode mComboBoxDecorator stays
     * null.
     */
    protected void initialize(Context context, AttributeSet attrs) {
        if (!isInEditMode()) {
            mComboBoxDecorator = new ComboBoxDecorator(this);
            // TYPE_NULL and no focus keep the keyboard away, so the text changes only through
            // selection.
            setInputType(InputType.TYPE_NULL);
            setFocusable(false);
            setFocusableInTouchMode(false);

            // Because this view updates first, the outer listener sees the text and colour already
            // changed.
            mComboBoxDecorator.setOnItemSelectedListener(new ComboBoxDecorator.ComboBoxListener() {
                @Override
                public void onItemSelected(ComboBoxDecorator.ComboBoxAdapter<?> adapter, int curItem, int prevItem) {
                    PriorityComboBox.this.setCurrentItem(curItem);
                    if (mListener != null) {
                        mListener.onItemSelected(adapter, curItem, prevItem);
                    }
                }
            });
        }
    }

    @Override
    public boolean performClick() {
        // The drop-down list opens first; super then runs any click listener.
        if (isEnabled() && isClickable()) {
            raiseDropDownList();
        }

        return super.performClick();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        if (!focused) {
            // ComboBox must not allow getting the focus
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    /**
     * Reports the text as not editable, in line with the null input type set in initialize.
     */
    @Override
    protected boolean getDefaultEditable() {
        return false;
    }

    public void raiseDropDownList() {
        mComboBoxDecorator.raiseDropDownList();
    }

    public ComboBoxDecorator.ComboBoxAdapter<?> getAdapter() {
        return mComboBoxDecorator.getAdapter();
    }

    /**
     * A new adapter starts with no selection: position -1 shows the placeholder in dark gray.
     */
    public void setAdapter(ComboBoxDecorator.ComboBoxAdapter<?> dataAdapter) {
        mComboBoxDecorator.setAdapter(dataAdapter);
        setCurrentItem(-1);
    }

    public void setOnItemSelectedListener(ComboBoxDecorator.ComboBoxListener listener) {
        mListener = listener;
    }

    /**
     * Only the decorator's selection changes here; unlike the int form, this view's text and
     * colour are not updated. The returned int comes straight from the decorator.
     */
    public int setCurrentItem(String text) {
        return mComboBoxDecorator.setCurrentItem(text);
    }

    public void setCurrentItem(int position) {
        // The decorator's text is set first; a negative position then overwrites it with the
        // placeholder.
        setText(mComboBoxDecorator.setCurrentItem(position), BufferType.NORMAL);

        if (position < 0) {
            setText(getResources().getString(R.string.define_priority), BufferType.NORMAL);
        }

        ComboBoxDecorator.ComboBoxAdapter<?> adapter = mComboBoxDecorator.getAdapter();
        // Without an adapter, the text colour is left as it was.
        if (adapter != null) {
            // E.g. with a three-item adapter, position 1 is red; with any other count, position 1
            // is orange and 2 is red. Positions past those get the black text colour.
            boolean isPaging = (adapter.getCount() == PAGING_DATA_SIZE);
            int color;
            if (isPaging) {
                if (position < 0) {
                    color = getResources().getColor(R.color.dark_gray);
                } else if (position == 0) {
                    color = getResources().getColor(R.color.green);
                } else if (position == 1) {
                    color = getResources().getColor(R.color.red);
                } else {
                    color = getResources().getColor(R.color.black_text);
                }
            } else {
                if (position < 0) {
                    color = getResources().getColor(R.color.dark_gray);
                } else if (position == 0) {
                    color = getResources().getColor(R.color.green);
                } else if (position == 1) {
                    color = getResources().getColor(R.color.orange);
                } else if (position == 2) {
                    color = getResources().getColor(R.color.red);
                } else {
                    color = getResources().getColor(R.color.black_text);
                }
            }
            this.setTextColor(color);
        }

    }

    public int getCurrentItem() {
        return mComboBoxDecorator.getCurrentItem();
    }

    /**
     * Only the selected position is saved; onRestoreInstanceState reapplies it through
     * setCurrentItem, which rebuilds the text and colour from whatever adapter is then set.
     */
    @Override public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        PriorityComboBox.SavedState myState = new PriorityComboBox.SavedState(superState);
        myState.currentItem = getCurrentItem();

        return myState;
    }

    @Override public void onRestoreInstanceState(Parcelable state) {
        // The exact class check sends any state this class did not write straight to the
        // superclass.
        if (state != null && state.getClass().equals(PriorityComboBox.SavedState.class)) {
            final PriorityComboBox.SavedState myState = (PriorityComboBox.SavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());
            this.setCurrentItem(myState.currentItem);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Item strings come from one of two resource arrays chosen by isPaging; the title joins the
     * set string, the item name and the priority string with spaces.
     */
    public static class PriorityComboBoxAdapter extends ComboBoxDecorator.ComboBoxAdapter<String> {

        private String[] mItems;

        public PriorityComboBoxAdapter(Context context, String itemName, boolean isPaging) {
            // The base class gets null for its two extra arguments; mData and mTitle are filled
            // below instead.
            super(context, null, null);

            String title = context.getResources().getString(R.string.set);
            title += " " + itemName + " ";
            title += context.getResources().getString(R.string.priority);

            if (isPaging) {
                mItems = context.getResources().getStringArray(R.array.priorities_groups);
            } else {
                mItems = context.getResources().getStringArray(R.array.priorities);
            }
            mData = Arrays.asList(mItems);
            this.mTitle = title;
        }

        /**
         * Inflates a fresh row for each call and shows getText for the position in its tvText.
         */
        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)mContext
                                       .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.combo_box_text_item, null);

            android.widget.TextView text = (android.widget.TextView) rowView.findViewById(R.id.tvText);
            text.setText(getText(position));

            return rowView;
        }

        /**
         * Reads the resource array directly, so position must lie within it.
         */
        @Override
        public String getText(int position) {
            return mItems[position];
        }
    }

    /**
     * The int is written after the super state and read back in the same order.
     */
    private static class SavedState extends BaseSavedState {
        int currentItem;

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(currentItem);
        }

        private SavedState(Parcel in) {
            super(in);
            currentItem = in.readInt();
        }

        /**
         * CREATOR is the static field Android looks up to rebuild a SavedState from a Parcel.
         */
        public static final Creator<PriorityComboBox.SavedState> CREATOR = new Creator<PriorityComboBox.SavedState>() {

            @Override
            public PriorityComboBox.SavedState createFromParcel(Parcel in) {
                return new PriorityComboBox.SavedState(in);
            }

            @Override
            public PriorityComboBox.SavedState[] newArray(int size) {
                return new PriorityComboBox.SavedState[size];
            }
        };
    }
}
