/*
 * Extends EditText with errors that can be shown by an icon alone, without a popup, and are
 * cleared by the next edit. It also adds an optional regular-expression filter that undoes any
 * edit leaving non-empty text that does not fully match. setError with empty text puts the icon at
 * the right through setCompoundDrawables, which passes every drawable through adjustDrawableSize;
 * any text change then calls setError(null), which removes that icon. The filter is a TextWatcher
 * that setFilter and removeFilter register and remove.
 */
package com.peldeto.ixapp.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

public class EditBox extends EditText {

    private Drawable mErrorIcon = null;
    private RegExpTextWatcher mFilter;

    /**
     * mIsErrorSet tracks an error set through this class; mShowPopup records whether it went to
     * the platform popup or only to the right drawable, which decides how setError(null) clears
     * it.
     */
    protected boolean mIsErrorSet = false;
    private boolean mShowPopup = false;
    /**
     * Target icon size; 0 or below in a dimension means no target for it, as read by
     * adjustDrawableSize.
     */
    private int mDrawableWidth = 0;
    private int mDrawableHeight = 0;

    public EditBox(Context context) {
        super(context);
        mFilter = new RegExpTextWatcher();
    }

    public EditBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFilter = new RegExpTextWatcher();
    }

    public EditBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mFilter = new RegExpTextWatcher();
    }

    /**
     * Null goes through the two-argument form so its own clearing runs; other text goes to the
     * platform form, which adds its default error icon.
     */
    @Override
    public void setError(CharSequence error) {
        if (error == null) {
            setError(null, null);
        } else {
            super.setError(error);
        }
    }

    @Override
    public void setError(CharSequence error, Drawable icon)
    {
        if (error == null) {
            // An error marked by the icon alone loses the icon as well.
            if (mIsErrorSet && !mShowPopup) {
                setCompoundDrawables(null, null, null, null);
            }
            mIsErrorSet = false;
            super.setError(error, icon);
        } else {
            mIsErrorSet = true;
            // Empty text, e.g. setError("", icon), marks the field with the icon only; any other
            // text shows the popup.
            mShowPopup = !TextUtils.isEmpty(error);
            if (mShowPopup) {
                super.setError(error, icon);
            } else {
                setCompoundDrawables(null, null, icon, null);
            }
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Any edit removes an error set earlier, so the mark lasts until the user changes the
        // text.
        if (mIsErrorSet) {
            setError(null);
        }
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom)
    {
        // Every drawable, the error icon included, is resized first.
        super.setCompoundDrawables(adjustDrawableSize(left), adjustDrawableSize(top),
                adjustDrawableSize(right), adjustDrawableSize(bottom));
    }

    /**
     * Returns null for null. With neither target positive the drawable is returned as is. With
     * only one, both intrinsic sizes are scaled by that ratio and set as bounds; e.g. a width
     * target of 24 on a 48 by 32 icon gives k 0.5 and bounds 24 by 16. Drawables reporting no
     * intrinsic size, 0 or less, stay unchanged.
     */
    public Drawable adjustDrawableSize(Drawable drawable) {
        Drawable d = null;
        if (drawable != null) {
            int dw = drawable.getIntrinsicWidth();
            int dh = drawable.getIntrinsicHeight();
            if (mDrawableWidth <= 0 && mDrawableHeight <= 0) {
                d = drawable;
            } else if (mDrawableWidth > 0 && mDrawableHeight > 0) {
                d = new ScaleDrawable(drawable, Gravity.NO_GRAVITY,
                                            mDrawableWidth,
                                            mDrawableHeight).getDrawable();
            } else if (dw <= 0 || dh <= 0) {
                d = drawable;
            } else {
                float k;
                if (mDrawableWidth > 0) {
                    k = (float) mDrawableWidth / dw;
                } else {
                    k = (float) mDrawableHeight / dh;
                }

                int nw = (int) (dw * k);
                int nh = (int) (dh * k);
                d = new ScaleDrawable(drawable, Gravity.NO_GRAVITY, nw, nh).getDrawable();
                d.setBounds(0, 0, nw, nh);
            }
        }

        return d;
    }

    /**
     * A null or empty pattern removes the filter instead.
     */
    public void setFilter(String pattern) {
        if (!TextUtils.isEmpty(pattern)) {
            mFilter.setFilter(pattern);
            // Removed first, so a changed pattern leaves the watcher registered once.
            removeTextChangedListener(mFilter);
            addTextChangedListener(mFilter);
        } else {
            removeTextChangedListener(mFilter);
        }
    }

    public void removeFilter() {
        removeTextChangedListener(mFilter);
    }

    /**
     * An inner class, since afterTextChanged reads the enclosing view's text.
     */
    public class RegExpTextWatcher implements TextWatcher {

        private String mPattern;
        private String mTextBeforeChange;

        public void setFilter(String pattern) {
            mPattern = pattern;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            // This snapshot, taken before each edit, is what a rejected edit is reverted to.
            mTextBeforeChange = charSequence.toString();
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String value = getText().toString();
            if (mTextBeforeChange != null) {
                if (!value.equals(mTextBeforeChange)) {
                    // String.matches needs the whole text to match, and empty text is always
                    // allowed; with pattern \d*, typing a after 12 gives 12a, which fails, so 12
                    // is put back.
                    if (TextUtils.isEmpty(value) || value.matches(mPattern)) {
                        mTextBeforeChange = value;
                    } else {
                        // This replace fires the watcher again: the nested call snapshots the
                        // rejected text, then finds the restored text, which matches, and keeps it
                        // as the new snapshot.
                        editable.replace(0, editable.length(), mTextBeforeChange);
                    }
                }
            }
        }
    }
}
