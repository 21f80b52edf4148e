/*
 * Single callback receiving state changes typed as the base State, so any State subclass can be
 * passed through it.
 */
package com.peldeto.ixapp.interaction;

public interface IXAppServiceListener
{
	public void onStateChanged(State state);
}
