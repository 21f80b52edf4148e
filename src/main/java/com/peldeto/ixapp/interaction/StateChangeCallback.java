/*
 * Generic one-method callback that receives a state value of type T.
 */
package com.peldeto.ixapp.interaction;

public interface StateChangeCallback<T> {
	public void onStateChanged(T state);
}
