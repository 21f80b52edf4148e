/*
 * Callback contract for a swipeable list: implementers get open, close, move, click, dismiss,
 * choice-mode, list-edge and scroll events, mostly keyed by item position, and onChangeSwipeMode
 * returns an int for a given position.
 */
package com.peldeto.ixapp.controls.fortysevendeg;

public interface SwipeListViewListener {
	public void onOpened(int position, Object object, boolean toRight);
	public void onClosed(int position, Object object, boolean fromRight);
	public void onListChanged();
	public void onMove(int position, float x);
	public void onStartOpen(int position, int action, boolean right);
	public void onStartClose(int position, boolean right);
	public void onClickFrontView(int position);
	public void onClickBackView(int position);
	public void onDismiss(int[] reverseSortedPositions);

	public int onChangeSwipeMode(int position);

	public void onChoiceChanged(int position, boolean selected);
	public void onChoiceStarted();
	public void onChoiceEnded();
	public void onFirstListItem();
	public void onLastListItem();

	/**
	 * Declared without the public modifier, but interface methods are implicitly public, so
	 * implementers must still declare it public.
	 */
	void onScroll(int position, int scrollX, int scrollY);
}
