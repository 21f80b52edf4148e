/*
 * Slider is a RelativeLayout that holds a content panel and a "tongue" handle side by side, and
 * moves itself with setX/setY so that only the tongue shows when closed and content plus tongue
 * show when opened. initialize reads the XML attributes, builds both wrappers and sets their
 * RelativeLayout rules by Direction, and onLayout re-pins the position for the current state on
 * each layout pass. Dragging the tongue runs through TongueViewWrapper.onTouchEvent: it sets
 * Opening or Closing, shifts the slider with moveContenOn, and on release animates to Opened or
 * Closed through open or close. setState records mState, swaps the tongue visuals and notifies the
 * SliderListener. An optional anchor view, looked up after a global layout, sets the tongue's
 * vertical offset.
 */
package com.peldeto.ixapp.controls;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.peldeto.ixapp.R;

public class Slider extends RelativeLayout {
	
	/**
	 * These values match the TongueAlignType ordinals, because initialize indexes
	 * TongueAlignType.values() with the attribute integer: 0 is Start, 1 is Center and 2 is End.
	 */
	public static final int TONGUE_ALIGN_TYPE_START = 0;
	public static final int TONGUE_ALIGN_TYPE_CENTER = 1;
	public static final int TONGUE_ALIGN_TYPE_END = 2;
	
	/**
	 * Fixed ids let the content wrapper's LEFT_OF, RIGHT_OF, ABOVE and BELOW rules refer to the
	 * tongue wrapper.
	 */
	private static final int CONTENT_WRAPPER_VIEW_ID = 1;
	private static final int TONGUE_WRAPPER_VIEW_ID = 2;
	
	/**
	 * Fallback tongue size used by initialize when there is neither a tongue layout nor an opened
	 * drawable; it goes through convertDpToPixel, so at 320 dpi it becomes 60 px.
	 */
	private static final int TONGUE_DEF_SIZE_DP = 30;
	
	public enum TongueAlignType {
		Start,
		Center,
		End
	}
	
	/**
	 * Called from setState when the state really changes, after onStateChanged has updated the
	 * tongue visuals.
	 */
	public interface SliderListener {
		void onStateChanged(Slider slider, State newState);
	}
	
	/**
	 * Resource ids where 0 means not set. When attributes are present, initialize copies a missing
	 * opened or closed value from its counterpart, so each pair ends up either both 0 or both
	 * nonzero.
	 */
	private int mContentLayout = 0;
	private int mTongueLayoutOpenedId = 0;
	private int mTongueLayoutClosedId = 0;
	
	private int mBackground = 0;
	private int mBackgroundOpened = 0;
	private int mDrawableOpened = 0;
	private int mDrawableClosed = 0;
	/**
	 * Id of a view anywhere in the activity window whose position drives the tongue's top margin;
	 * 0 turns alignment off.
	 */
	private int mTongueAlignAnchor = 0;
	private TongueAlignType mTongueAlignType = TongueAlignType.Start;
	
	/**
	 * These hold the same instance when the opened and closed layout ids are equal, and in that
	 * case updateTongueDrawable never swaps them.
	 */
	private View mTongueLayoutOpened = null;
	private View mTongueLayoutClosed = null;

	private View mContentView = null;
	private View mTongueView = null;
	private TongueViewWrapper mTongueViewWrapper = null;
	private LinearLayout mContentViewWrapper = null;
	
	private Direction mDirection = Direction.LeftToRight;
	private State mState;
	private ViewGroup.LayoutParams mBaseLayoutParams = null;
	private View mAlignView = null;
	
	private SliderListener mSliderListener = null;
	
	/**
	 * The last specs passed to onMeasure. alignTongueByView reuses them to re-measure after it
	 * changes the tongue margins outside a normal measure pass; they are 0 until the first
	 * measure.
	 */
	int mWidthMeasureSpec = 0;
	int mHeightMeasureSpec = 0;
	
	/**
	 * Re-runs alignment each time the anchor's layout changes. findViewsForAlignment registers it
	 * and onDetachedFromWindow removes it.
	 */
	OnLayoutChangeListener mOnAlignViewLayoutListener = new OnLayoutChangeListener() {
		
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
				int oldRight, int oldBottom) {
			alignTongueByView(v);
		}
	};
	
	/**
	 * A drag sets Opening and Closing. invalidatePosition ignores both, so a layout pass during a
	 * drag does not snap the slider back.
	 */
	public enum State {
		Opened,
		Closed,
		Opening,
		Closing
	}
	
	public enum Direction {
		LeftToRight,
		RightToLeft,
		TopToBottom,
		BottomToTop
	}
	
	public Slider(Context context) {
		super(context);
		
		initialize(context, null);
	}

	public Slider(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initialize(context, attrs);
	}

	public Slider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initialize(context, attrs);
	}

	/**
	 * Attributes are read first because the choice between a tongue layout and an ImageView, and
	 * the default tongue size, depend on them. setState(State.Closed) runs last because
	 * updateTongueDrawable needs mTongueView to exist. mState starts as null, so that call always
	 * fires onStateChanged.
	 */
	protected void initialize(Context context, AttributeSet attrs) {	
		int tongueWidth = 0;
		int tongueHeight = 0;
		int tongueMarginLeft = 0;
		int tongueMarginTop = 0;
		int tongueMarginRight = 0;
		int tongueMarginBottom = 0;
		
		if(attrs != null) {
            // One array holds the Slider styleable; the other is built by hand for three framework
            // attributes.
            final TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Slider, 0, 0);		 
            final TypedArray layoutAttrs = context.obtainStyledAttributes(attrs, new int[] { 
            		android.R.attr.background,
            		android.R.attr.layout_width, 
            		android.R.attr.layout_height});            
            
            try {
            	// Indices 0, 1 and 2 follow the order of the int array passed above, whose ids
            	// must ascend.
            	int w = layoutAttrs.getLayoutDimension(1, ViewGroup.LayoutParams.WRAP_CONTENT);
                int h = layoutAttrs.getLayoutDimension(2, ViewGroup.LayoutParams.WRAP_CONTENT);
                mBackground = layoutAttrs.getResourceId(0, 0);
                mBaseLayoutParams = new ViewGroup.LayoutParams(w, h);
                
                // Direction and align type are attribute integers used as ordinals into values().
                // The defaults of 0 give LeftToRight and Start.
                mDirection = Direction.values()[styledAttrs.getInt(R.styleable.Slider_sl10_direction, 0)];
            	mBackgroundOpened = styledAttrs.getResourceId(R.styleable.Slider_sl03_backgroundOpened, 0);
            	mContentLayout = styledAttrs.getResourceId(R.styleable.Slider_sl00_contentLayout, 0);
            	mTongueLayoutOpenedId = styledAttrs.getResourceId(R.styleable.Slider_sl01_tongueLayoutOpened, 0);
            	mTongueLayoutClosedId = styledAttrs.getResourceId(R.styleable.Slider_sl02_tongueLayoutClosed, 0);  
            	mDrawableOpened = styledAttrs.getResourceId(R.styleable.Slider_sl05_tongueDrawableOpened, 0);
	    		mDrawableClosed = styledAttrs.getResourceId(R.styleable.Slider_sl04_tongueDrawableClosed, 0);
	    		mTongueAlignAnchor = styledAttrs.getResourceId(R.styleable.Slider_sl06_tongueAlignAnchor, 0);
	    		mTongueAlignType = TongueAlignType.values()[styledAttrs.getInt(R.styleable.Slider_sl07_tongueAlignType, TONGUE_ALIGN_TYPE_START)];
	    		// getLayoutDimension can return WRAP_CONTENT (-2) or MATCH_PARENT (-1), and
	    		// WRAP_CONTENT is the default.
	    		tongueWidth = styledAttrs.getLayoutDimension(R.styleable.Slider_sl08_tongueWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		    	tongueHeight = styledAttrs.getLayoutDimension(R.styleable.Slider_sl09_tongueHeight, ViewGroup.LayoutParams.WRAP_CONTENT);
		    	tongueMarginLeft = styledAttrs.getDimensionPixelSize(R.styleable.Slider_sl11_tongueMarginLeft, 0);
		    	tongueMarginTop = styledAttrs.getDimensionPixelSize(R.styleable.Slider_sl12_tongueMarginTop, 0);
		    	tongueMarginRight = styledAttrs.getDimensionPixelSize(R.styleable.Slider_sl13_tongueMarginRight, 0);
		    	tongueMarginBottom = styledAttrs.getDimensionPixelSize(R.styleable.Slider_sl14_tongueMarginBottom, 0);
            } finally {
            	styledAttrs.recycle();
            	layoutAttrs.recycle();
            }           

        	// Mirroring lets the later checks test just the opened id, or compare the two ids, to
        	// pick between a single shared tongue and two tongues.
        	if(mTongueLayoutOpenedId == 0 && mTongueLayoutClosedId != 0) {
        		mTongueLayoutOpenedId = mTongueLayoutClosedId;
        	} else if(mTongueLayoutOpenedId != 0 && mTongueLayoutClosedId == 0) {
        		mTongueLayoutClosedId = mTongueLayoutOpenedId;
        	}
        	
        	if(mBackgroundOpened == 0 && mBackground != 0)
        		mBackgroundOpened = mBackground;
        	else if(mBackgroundOpened != 0 && mBackground == 0)
        		mBackground = mBackgroundOpened;
        	
        	if(mDrawableOpened == 0 && mDrawableClosed != 0)
	    		mDrawableOpened = mDrawableClosed;
	    	else if(mDrawableOpened != 0 && mDrawableClosed == 0)
	    		mDrawableClosed = mDrawableOpened;
        }
		
		LayoutInflater inflater = LayoutInflater.from(context);
		mContentViewWrapper = new LinearLayout(context);		
		// A content layout id of 0 gives a plain empty View, so mContentView is never null once
		// initialize returns.
		if(getContentLayoutId() != 0) 
			mContentView = inflater.inflate(getContentLayoutId(), mContentViewWrapper, false);
		else 
			mContentView = new View(getContext());		
		mContentViewWrapper.addView(mContentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		mTongueViewWrapper = new TongueViewWrapper(context);
		if(getTongueOpenedLayoutId() != 0) {
			// With equal ids the layout is inflated once and shared, which is also how
			// updateTongueDrawable tells that there is nothing to swap.
			if(getTongueOpenedLayoutId() == getTongueClosedLayoutId()) {
				mTongueLayoutOpened = inflater.inflate(getTongueOpenedLayoutId(), mTongueViewWrapper, false);
				mTongueLayoutClosed = mTongueLayoutOpened;
			} else {
				mTongueLayoutOpened = inflater.inflate(getTongueOpenedLayoutId(), mTongueViewWrapper, false);
	    		mTongueLayoutClosed = inflater.inflate(getTongueClosedLayoutId(), mTongueViewWrapper, false);
			}
    		
    		mTongueView = mTongueLayoutOpened;
    	} else {
    		// Without a tongue layout the tongue is an ImageView whose image updateTongueDrawable
    		// sets.
    		mTongueView = new ImageView(getContext());
    		((ImageView)mTongueView).setAdjustViewBounds(true);
    		if(mDrawableOpened == 0) {
    			// Along the slide axis any negative size (wrap or match) becomes 30 dp. Across the
    			// axis only WRAP_CONTENT does, so MATCH_PARENT there is kept.
    			switch(mDirection) {
	    			case LeftToRight:
	    			case RightToLeft:
	    				if(tongueWidth < 0) 
	    					tongueWidth = convertDpToPixel(TONGUE_DEF_SIZE_DP);
	    				if(tongueHeight == ViewGroup.LayoutParams.WRAP_CONTENT) 
	    					tongueHeight = convertDpToPixel(TONGUE_DEF_SIZE_DP);
	    				break;
	    			case TopToBottom:
	    			case BottomToTop:
	    				if(tongueHeight < 0) 
	    					tongueHeight = convertDpToPixel(TONGUE_DEF_SIZE_DP);
	    				if(tongueWidth == ViewGroup.LayoutParams.WRAP_CONTENT) 
	    					tongueWidth = convertDpToPixel(TONGUE_DEF_SIZE_DP);
	    				break;
    			}
    		}    		
    	}
		
		// Centering inside the wrapper is across the slide axis, so the tongue stays in the middle
		// of the wrapper's cross dimension.
		RelativeLayout.LayoutParams tongueParams = new RelativeLayout.LayoutParams(tongueWidth, tongueHeight);
		switch(mDirection) {
			case LeftToRight:
			case RightToLeft:
				tongueParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				break;
			case BottomToTop:
			case TopToBottom:
				tongueParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				break;
		}
		mTongueViewWrapper.addView(mTongueView, tongueParams);
		
		RelativeLayout.LayoutParams cp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams tvwp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mContentViewWrapper.setId(CONTENT_WRAPPER_VIEW_ID);
		mTongueViewWrapper.setId(TONGUE_WRAPPER_VIEW_ID);
		// The tongue wrapper sits on the edge the slider opens toward, and the content sits behind
		// it. For LeftToRight the tongue is on the right and the content to its left, so in the
		// Closed position only the tongue is left on screen.
		switch(mDirection) {
			case LeftToRight:
				cp.addRule(RelativeLayout.LEFT_OF, mTongueViewWrapper.getId());
				tvwp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				tvwp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				break;
			case RightToLeft:
				cp.addRule(RelativeLayout.RIGHT_OF, mTongueViewWrapper.getId());
				tvwp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				tvwp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				break;
			case TopToBottom:				
				cp.addRule(RelativeLayout.ABOVE, mTongueViewWrapper.getId());
				tvwp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				tvwp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				break;
			case BottomToTop:
				cp.addRule(RelativeLayout.BELOW, mTongueViewWrapper.getId());
				tvwp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				tvwp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				break;
		}
		
		// These margins count toward getActualMeasuredWidth/Height. For horizontal directions
		// alignTongueByView later overwrites topMargin.
		tvwp.setMargins(tongueMarginLeft, tongueMarginTop, tongueMarginRight, tongueMarginBottom);
		addView(mContentViewWrapper, cp);		
		addView(mTongueViewWrapper, tvwp);
		setState(State.Closed);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		mWidthMeasureSpec = widthMeasureSpec;
		mHeightMeasureSpec = heightMeasureSpec;

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * The position is reapplied first, from getRectForState and the sizes measured last time. The
	 * content wrapper is then stretched across the axis to at least the tongue size: a horizontal
	 * slider with a 120 px tall tongue and 80 px tall content gets a content height of 120, which
	 * the next measure reads.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		invalidatePosition();
		
		int mh, mw;
		switch(mDirection) {
			case LeftToRight:
			case RightToLeft:
				if(getTongueMeasuredHeight() > 0 && (getTongueMeasuredHeight() > getContentMeasuredHeight())) {
					mh = getTongueMeasuredHeight();
					mContentViewWrapper.setMinimumHeight(mh);
					mContentViewWrapper.getLayoutParams().height = mh;
				}
				
				break;
			case TopToBottom:
			case BottomToTop:
				if(getTongueMeasuredWidth() > 0 && (getTongueMeasuredWidth() > getContentMeasuredWidth())) {
					mw = getTongueMeasuredWidth();
					mContentViewWrapper.setMinimumWidth(mw);
					mContentViewWrapper.getLayoutParams().width = mw;
				}
				
				break;
		}
		
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// This runs on each attach, and onDetachedFromWindow removes the anchor listener it adds.
		findViewsForAlignment();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// The anchor is looked up and listened to again on the next attach.
		if(mAlignView != null)
			mAlignView.removeOnLayoutChangeListener(mOnAlignViewLayoutListener);
		
		super.onDetachedFromWindow();
	}
	
	/**
	 * It acts only when the context is an Activity. It waits for one global layout of the decor
	 * view, so the anchor can be found anywhere in the window and already has bounds, and then
	 * removes itself so it runs once per attach.
	 */
	private void findViewsForAlignment() {
		if(getContext() instanceof Activity) {			
			Activity activity = (Activity)getContext();
			final View root = activity.getWindow().getDecorView();
			
			if(root != null) {
				root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					
					@Override
					public void onGlobalLayout() {
						root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						
						if(mTongueAlignAnchor != 0) {
					    	mAlignView = root.findViewById(mTongueAlignAnchor);
					    	if(mAlignView != null) {
					    		alignTongueByView(mAlignView);
					    		mAlignView.addOnLayoutChangeListener(mOnAlignViewLayoutListener);
					    	}
					    }
					}
				});
			}
		}
	}
	
	/**
	 * Sets the tongue wrapper's top margin from global visible rects. Example, Center: anchor top
	 * 500, slider top 300, anchor height 100, tongue height 60 gives 200 + 20 = 220; with a 200 px
	 * tall slider it is clamped to 200 - 60 = 140. Only horizontal directions change the margin,
	 * but every path re-applies the params and re-measures.
	 */
	protected void alignTongueByView(View v) {	
		if(v != null && mTongueView != null) {
			Rect anchorRect = new Rect();
			v.getGlobalVisibleRect(anchorRect);
			
			Rect sliderRect = new Rect();
			getGlobalVisibleRect(sliderRect);
			
			Rect tvwRect = new Rect();
			mTongueViewWrapper.getGlobalVisibleRect(tvwRect);
			
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mTongueViewWrapper.getLayoutParams();
			
			switch(mDirection) {
				case LeftToRight:
				case RightToLeft: {
					int topMargin = anchorRect.top - sliderRect.top;
					switch(mTongueAlignType) {
						case Center:
							topMargin += (anchorRect.height() - tvwRect.height()) / 2;
						break;
						case End:
							topMargin = topMargin + anchorRect.height() - tvwRect.height();
						break;
					}
					
					if(topMargin < 0) 
						topMargin = 0;
					else if(topMargin > (sliderRect.height() - tvwRect.height()))
						topMargin = sliderRect.height() - tvwRect.height();
					
					// CENTER_VERTICAL is cleared so the top margin places the tongue instead of
					// the centering rule.
					lp.addRule(RelativeLayout.CENTER_VERTICAL, 0);				
					lp.topMargin = topMargin;
				}
				break;
			}
			
			mTongueViewWrapper.setLayoutParams(lp);
			measure(mWidthMeasureSpec, mHeightMeasureSpec);
		}
	}
	
	/**
	 * These measured-size getters return 0 while a wrapper is null, and also before the first
	 * measure.
	 */
	protected int getContentMeasuredWidth() {
		return mContentViewWrapper != null ? mContentViewWrapper.getMeasuredWidth() : 0;
	}
	
	protected int getContentMeasuredHeight() {
	return mContentViewWrapper != null ? mContentViewWrapper.getMeasuredHeight() : 0;
	}
	
	protected int getTongueMeasuredWidth() {
		return mTongueViewWrapper != null ? mTongueViewWrapper.getMeasuredWidth() : 0;  
	}
	
	protected int getTongueMeasuredHeight() {
		return mTongueViewWrapper != null ? mTongueViewWrapper.getMeasuredHeight() : 0;  
	}
	
	/**
	 * Subclasses that override this without calling updateTongueDrawable leave the tongue visuals
	 * unchanged.
	 */
	protected void onStateChanged(State state) {
		updateTongueDrawable();
	}
	
	/**
	 * Opening shows the closed visuals and Closing shows the opened ones, so the look of the state
	 * being left stays until the move ends. With no tongue layout, initialize made mTongueView an
	 * ImageView, so the cast holds. When the two layout ids are equal, nothing changes, including
	 * the background.
	 */
	protected void updateTongueDrawable() {
		if(getTongueOpenedLayoutId() == 0) {
			 ImageView view = (ImageView)mTongueView;
			 switch(mState) {
				case Opening:
				case Closed:
					if(mDrawableClosed != 0) 
						view.setImageDrawable(getResources().getDrawable(mDrawableClosed));
					if(mBackground != 0)
						setBackground(getResources().getDrawable(mBackground));
					break;
				case Closing:
				case Opened:
					if(mDrawableOpened != 0) 
						view.setImageDrawable(getResources().getDrawable(mDrawableOpened));
					if(mBackgroundOpened != 0)
						setBackground(getResources().getDrawable(mBackgroundOpened));
					break;
			}
		} else if(getTongueOpenedLayoutId() != getTongueClosedLayoutId()) {
			// The outgoing view's params are reused so the incoming tongue keeps the size and
			// centering rule from initialize.
			RelativeLayout.LayoutParams tongueParams = (RelativeLayout.LayoutParams)mTongueView.getLayoutParams();
			mTongueViewWrapper.removeView(mTongueView);
			switch(mState) {
				case Opening:
				case Closed:
					mTongueView = mTongueLayoutClosed;
					if(mBackground != 0)
						setBackground(getResources().getDrawable(mBackground));
					break;
				case Closing:
				case Opened:
					mTongueView = mTongueLayoutOpened;
					if(mBackgroundOpened != 0)
						setBackground(getResources().getDrawable(mBackgroundOpened));
					break;
			}
			
			mTongueViewWrapper.addView(mTongueView, tongueParams);
		}
	}
	
	protected int getTongueOpenedLayoutId() {
		return mTongueLayoutOpenedId;
	}
	
	protected int getTongueClosedLayoutId() {
		return mTongueLayoutClosedId;
	}
	
	protected int getContentLayoutId() {
		return mContentLayout;
	}
	
	/**
	 * The slider's position animates to the rect's top-left corner, and the state is set only when
	 * the animation ends. A cancel leaves the state at Opening or Closing.
	 */
	private void moveWithAnimation(Rect pos, final State state) {
		ViewPropertyAnimator animator = animate();
		animator.setListener(new Animator.AnimatorListener() {
			float x = 0;
			float y = 0;
			@Override
			public void onAnimationStart(Animator animation) {
				x = getX();
				y = getY();
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// The end state is the one the target rect was computed for.
				setState(state);
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		
		animator.x(pos.left).y(pos.top);				
	}
	
	/**
	 * The animated path keeps the current state until the animation ends. The immediate path sets
	 * the state first, because invalidatePosition ignores the transitional states.
	 */
	public void open(boolean animate) {
		if(animate) {
			moveWithAnimation(getRectForState(State.Opened), State.Opened);
		} else {
			setState(State.Opened);
			invalidatePosition();
		}
	}
	
	public void close(boolean animate) {
		if(animate) {
			moveWithAnimation(getRectForState(State.Closed), State.Closed);
		} else {
			setState(State.Closed);
			invalidatePosition();
		}
	}
	
	public void setSliderListener(SliderListener l) {
		mSliderListener = l;
	}
	
	/**
	 * Full horizontal extent when opened: the tongue and content widths plus both wrappers' left
	 * and right margins; tongue 60, margins 10 and 0, content 300 give 370.
	 */
	private int getActualMeasuredWidth() {
		RelativeLayout.LayoutParams tvwp = (RelativeLayout.LayoutParams)mTongueViewWrapper.getLayoutParams();
		RelativeLayout.LayoutParams cvwp = (RelativeLayout.LayoutParams)mContentViewWrapper.getLayoutParams();
		
		return getTongueMeasuredWidth() + tvwp.leftMargin + tvwp.rightMargin + getContentMeasuredWidth() + cvwp.leftMargin + cvwp.rightMargin;
	}
	
	private int getActualMeasuredHeight() {
		RelativeLayout.LayoutParams tvwp = (RelativeLayout.LayoutParams)mTongueViewWrapper.getLayoutParams();
		RelativeLayout.LayoutParams cvwp = (RelativeLayout.LayoutParams)mContentViewWrapper.getLayoutParams();
		
		return getTongueMeasuredHeight() + tvwp.topMargin + tvwp.bottomMargin + getContentMeasuredHeight() + cvwp.topMargin + cvwp.bottomMargin;
	}
	
	/**
	 * Closed LeftToRight puts the right edge at the tongue width, so with a measured width of 360
	 * and a 60 px tongue, left is -300 and only the tongue shows. Opened uses the full extent
	 * instead: 370 wide gives left 0. The right and bottom variants measure from the display size.
	 * Opening and Closing return the current bounds unchanged.
	 */
	private Rect getRectForState(State state) {
		// Starts from the current bounds; each direction adjusts the edges along its own axis.
		Rect rv = new Rect((int)getX(), (int)getY(), (int)(getX() + getWidth()), (int)(getY() + getHeight()));
		DisplayMetrics dm = getContext().getApplicationContext().getResources().getDisplayMetrics();
		
		if(state == State.Closed) {
			switch(mDirection) {
			case LeftToRight:
				rv.right = getTongueMeasuredWidth() + 0 + this.getRightPaddingOffset();
				rv.left = rv.right - getMeasuredWidth();
				break;
			case RightToLeft:
				rv.left = dm.widthPixels - getTongueMeasuredWidth() - this.getLeftPaddingOffset();
				rv.right = rv.left + getMeasuredWidth();
				break;
			case TopToBottom:
				rv.bottom = getTongueMeasuredHeight() + this.getBottomPaddingOffset();
				rv.top = rv.bottom - getMeasuredHeight();
				break;
			case BottomToTop:
				rv.top = dm.heightPixels - getTongueMeasuredHeight() - this.getTopPaddingOffset();
				rv.bottom = rv.top + getMeasuredHeight();
				break;
			}

		} else if(state == State.Opened){
			switch(mDirection) {
				case LeftToRight:
					rv.right = getActualMeasuredWidth();
					rv.left = rv.right - getMeasuredWidth();
					break;
				case RightToLeft:
					rv.left = dm.widthPixels - getActualMeasuredWidth();
					rv.right = rv.left + getMeasuredWidth();
					break;
				case TopToBottom:
					rv.bottom = getActualMeasuredHeight();
					rv.top = rv.bottom - getMeasuredHeight();
					break;
				case BottomToTop:
					rv.top = dm.heightPixels - getActualMeasuredHeight();
					rv.bottom = rv.top + getMeasuredHeight();
					break;
			}
		}
		
		return rv;
	}
	
	private void setPosition(Rect rect) {
		setX(rect.left);
		setY(rect.top);
	}
	
	/**
	 * Runs on each layout, so Opened and Closed positions are recomputed after size changes.
	 */
	private void invalidatePosition() {
		if(mState == State.Closed || mState == State.Opened) {		
			setPosition(getRectForState(mState));
		}
	}
	
	public View getContentView() {
		return mContentView;
	}
	
	public View getTongueView() {
		return mTongueView;
	}
	
	public Direction getDirection() {
		return mDirection;
	}
	
	public State getState() {
		return mState;
	}
	
	/**
	 * A positive delta means toward opening for every direction, because the caller flips the sign
	 * for RightToLeft and BottomToTop. A move that fails its check is dropped, not clamped: with
	 * right at 1000, delta 100 and a 1080 px wide screen, nothing moves even though 80 px would
	 * fit.
	 */
	private void moveContenOn(int delta) {
		DisplayMetrics dm = getContext().getApplicationContext().getResources().getDisplayMetrics();		
		boolean reLayout = false;
		
		// These sums leave out margins, unlike getActualMeasuredWidth/Height.
		int mw = getContentMeasuredWidth() + getTongueMeasuredWidth();
		int mh = getContentMeasuredHeight() + getTongueMeasuredHeight();
		
		int left = (int)getX();
		int top = (int)getY();
		int right = (int)(getX() + getWidth());
		int bottom = (int)(getY() + getHeight());
		
		switch(mDirection) {
			case LeftToRight:				
				// Moves are accepted only while the new right edge stays on screen and, while Opening
				// or Opened, the content plus tongue are not fully revealed (right - mw < 0).
				if(right + delta <= dm.widthPixels && ((mState != State.Opened && mState != State.Opening) || (right - mw) < 0)) {
					left += delta;
					right += delta;
					reLayout = true;
				}
				break;
			case RightToLeft:
				if(left - delta >= 0 && ((mState != State.Opened && mState != State.Opening) || (left + mw) > dm.widthPixels)) {
					left -= delta;
					right -= delta;
					reLayout = true;
				}
			break;
			case TopToBottom:
				if((bottom + delta) <= dm.heightPixels && ((mState != State.Opened && mState != State.Opening) || ((top + delta) <= 0))) {
					top += delta;
					bottom += delta;
					reLayout = true;
				}
			break;
			case BottomToTop:
				if(top - delta >= 0 && ((mState != State.Opened && mState != State.Opening) || ((bottom - delta) >= dm.heightPixels))) {
					top -= delta;
					bottom -= delta;
					reLayout = true;
				}
			break;
		}
		
		if(reLayout)
			setPosition(new Rect(left, top, right, bottom));
	}
	
	/**
	 * Repeating the current state does nothing, so a drag that keeps setting Opening notifies the
	 * listener once.
	 */
	private void setState(State state) {
		if(mState != state) {
			mState = state;
			onStateChanged(state);	
			
			if(mSliderListener != null)
				mSliderListener.onStateChanged(this, state);
		}
	}
	
	/**
	 * 160 dpi is the baseline density and the result is truncated: 30 dp at 480 dpi gives 90 px.
	 */
	protected int convertDpToPixel(int dp) {
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		return (int) (dp * (metrics.densityDpi / 160f));
	}
	
	/**
	 * Inverse of convertDpToPixel, also truncated, so a round trip can lose a pixel.
	 */
	protected int convertPixelsToDp(int px) {  
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		return (int) (px / (metrics.densityDpi / 160f));
	}
	
	/**
	 * Takes every touch on the tongue and turns it into a drag of the whole slider. Raw screen
	 * coordinates are used so that moving the slider under the finger does not change the deltas.
	 */
	private class TongueViewWrapper extends RelativeLayout {
		
		/**
		 * Minimum movement in pixels before a move is applied.
		 */
		private static final int SWIP_STEP = 5;
		
		private float mTongueTouchX;
		private float mTongueTouchY;
		
		public TongueViewWrapper(Context context) {		
			super(context);		
		}

		public TongueViewWrapper(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);		
		}

		public TongueViewWrapper(Context context, AttributeSet attrs) {
			super(context, attrs);		
		}
		
		/**
		 * Returning true means children of a tongue layout never receive touches.
		 */
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			return true;
		}
		
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean rv = false;
			float x, y;
			switch(event.getAction()) {
				// Returning true for DOWN keeps the rest of the gesture coming to this view.
				case MotionEvent.ACTION_DOWN:
					mTongueTouchX = event.getRawX();
					mTongueTouchY = event.getRawY();
					rv = true;
					break;
				case MotionEvent.ACTION_MOVE:
					x = event.getRawX();
					y = event.getRawY();
					
					switch(mDirection) {
					case LeftToRight: {
							// Down at x 100 and a move to 104 is ignored; a move to 108 gives dw
							// 8, sets Opening, shifts the slider 8 px and makes 108 the new
							// reference. The reference advances only past the threshold, so small
							// moves add up.
							int dw = (int)(x - mTongueTouchX);
							
							if(Math.abs(dw) > SWIP_STEP) {
								if(x > mTongueTouchX)
									setState(State.Opening);
								else if(x < mTongueTouchX)
									setState(State.Closing);
								
								moveContenOn(dw);
								mTongueTouchX = x;
								mTongueTouchY = y;
							}
						}
						break;
					case RightToLeft: {
							// The delta is reversed so that a positive value still means opening
							// for moveContenOn.
							int dw = (int)(mTongueTouchX - x);
							
							if(Math.abs(dw) > SWIP_STEP) {
								if(x < mTongueTouchX) 
									setState(State.Opening);
								else if(x > mTongueTouchX) 
									setState(State.Closing);
								
								moveContenOn(dw);
								mTongueTouchX = x;
								mTongueTouchY = y;
							}
						}
						break;
					case TopToBottom: {
						int dh = (int)(y - mTongueTouchY);
						
						if(Math.abs(dh) > SWIP_STEP) {
							if(y > mTongueTouchY) 
								setState(State.Opening);
							else if(y < mTongueTouchY) 
								setState(State.Closing);
							
							moveContenOn(dh);
							mTongueTouchX = x;
							mTongueTouchY = y;
						}
					}
					break;
					case BottomToTop: {
						int dh = (int)(mTongueTouchY - y);
						
						if(Math.abs(dh) > SWIP_STEP) {
							if(y < mTongueTouchY) 
								setState(State.Opening);
							else if(y > mTongueTouchY) 
								setState(State.Closing);
							
							moveContenOn(dh);
							mTongueTouchX = x;
							mTongueTouchY = y;
						}
					}
					break;	
				}
				break;
				// The state left by the last move decides the target: Opening or Closed opens,
				// Closing or Opened closes. A tap with no movement therefore toggles the slider.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					switch(mState) {
					case Opening:
					case Closed:
						open(true);
						break;
					case Closing:
					case Opened:
						close(true);
						break;
				}
				rv = true;
				break;
			}

			return rv;
		}
	}
}
