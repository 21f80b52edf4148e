package com.peldeto.ixapp.controls.fortysevendeg;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.peldeto.ixapp.R;

/**
 * List whose rows open with a swipe to the left. Each row holds a front view laid over a back view;
 * a swipe moves the front view aside and uncovers the back one. Released past a third of its
 * width the row stays open and onOpened is reported, otherwise it springs back. A tap reports
 * onClickFrontView, or onClickBackView on an open row. open(int) and close(int) only change how a
 * row is shown and report nothing. Open rows are kept by adapter position and re-applied after
 * every layout, so recycled rows show the state of the item they are bound to.
 */
public class SwipeListView extends ListView {
	private int mFrontViewId;
	private int mTouchSlop;
	private SwipeListViewListener mListener;

	/**
	 * Open positions.
	 */
	private final SparseBooleanArray mOpened = new SparseBooleanArray();

	private float mDownX;
	private float mDownY;
	private int mDownPosition = INVALID_POSITION;
	private View mDownFront;
	private boolean mMoved;
	private boolean mSwiping;

	public SwipeListView(Context context, int swipeBackView, int swipeFrontView) {
		super(context);
		init(context, swipeFrontView);
	}

	/**
	 * Rows of lists built from XML hold their front view as frontContent (and the back view as
	 * backContent).
	 */
	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, R.id.frontContent);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, R.id.frontContent);
	}

	/**
	 * The back view stays in place under the front one, so only the front id is kept.
	 */
	private void init(Context context, int frontViewId) {
		mFrontViewId = frontViewId;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSwipeListViewListener(SwipeListViewListener listener) {
		mListener = listener;
	}

	/**
	 * Rows swipe to the left only (mode 3), the one mode its lists use.
	 */
	public void setSwipeMode(int swipeMode) {
	}

	/**
	 * A long press never opens a row, as its lists ask.
	 */
	public void setSwipeOpenOnLongPress(boolean openOnLongPress) {
	}

	public void open(int position) {
		mOpened.put(position, true);
		showRow(position);
	}

	public void close(int position) {
		mOpened.delete(position);
		showRow(position);
	}

	/**
	 * Positions of a previous adapter mean nothing for the new one.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		mOpened.clear();
		super.setAdapter(adapter);
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			showRow(getChildAt(i), first + i);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mMoved = false;
			mSwiping = false;
			mDownFront = null;
			mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
			// Only a closed row can be swiped.
			if (mDownPosition != INVALID_POSITION && mOpened.indexOfKey(mDownPosition) < 0) {
				mDownFront = getChildAt(mDownPosition - getFirstVisiblePosition()).findViewById(mFrontViewId);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			float dy = Math.abs(ev.getY() - mDownY);
			if (!mMoved && (Math.abs(dx) > mTouchSlop || dy > mTouchSlop)) {
				mMoved = true;
				// A mostly horizontal move to the left becomes a swipe; anything else stays with
				// the list, which scrolls.
				mSwiping = mDownFront != null && -dx > dy;
				if (mSwiping) {
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
				}
			}
			if (mSwiping) {
				mDownFront.setTranslationX(Math.max(-mDownFront.getWidth(), Math.min(0, dx)));
				return true;
			}
			break;

		case MotionEvent.ACTION_UP:
			if (mSwiping) {
				mSwiping = false;
				if (-mDownFront.getTranslationX() > mDownFront.getWidth() / 3) {
					openRow(mDownPosition);
				} else {
					mDownFront.setTranslationX(0);
				}
				return true;
			}
			if (!mMoved && mDownPosition != INVALID_POSITION && mListener != null) {
				if (mOpened.indexOfKey(mDownPosition) < 0) {
					mListener.onClickFrontView(mDownPosition);
				} else {
					mListener.onClickBackView(mDownPosition);
				}
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			if (mSwiping) {
				mSwiping = false;
				mDownFront.setTranslationX(0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void openRow(int position) {
		open(position);
		if (mListener != null) {
			mListener.onOpened(position, getItemAtPosition(position), false);
		}
	}

	private void showRow(int position) {
		View row = getChildAt(position - getFirstVisiblePosition());
		if (row != null) {
			showRow(row, position);
		}
	}

	/**
	 * An open row has its front view moved a full row width to the left. The row being swiped is left
	 * where the finger holds it.
	 */
	private void showRow(View row, int position) {
		View front = row.findViewById(mFrontViewId);
		if (front != null && !(mSwiping && front == mDownFront)) {
			front.setTranslationX(mOpened.indexOfKey(position) < 0 ? 0 : -row.getWidth());
		}
	}
}
