package com.peldeto.ixapp.controls;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener that turns a horizontal fling into a swipe callback. Subclasses override
 * onSwipeRight; onTouch may be overridden too, as long as it still calls super.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector mGestureDetector;
    private final int mSwipeDistance;

    public OnSwipeTouchListener(Context context) {
        mGestureDetector = new GestureDetector(context, new GestureListener());
        mSwipeDistance = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return mGestureDetector.onTouchEvent(motionEvent);
    }

    public void onSwipeRight() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Claiming the down event is what makes the view deliver the rest of the gesture.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * Only a fling that is more horizontal than vertical and longer than the touch slop counts.
         * The detector has already checked the minimum fling velocity.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null) {
                return false;
            }
            float dx = e2.getX() - e1.getX();
            float dy = e2.getY() - e1.getY();
            if (dx > mSwipeDistance && dx > Math.abs(dy)) {
                onSwipeRight();
                return true;
            }
            return false;
        }
    }
}
