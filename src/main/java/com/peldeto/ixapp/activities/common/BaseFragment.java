/*
 * Fragment base that keeps its host as a BaseActivity and tracks whether the fragment is attached.
 */
package com.peldeto.ixapp.activities.common;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
	
	private boolean isAttached;
	private BaseActivity mBaseActivity;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		isAttached = true;
		// Throws ClassCastException if the host is not a BaseActivity. The reference is kept after
		// onDetach.
		mBaseActivity = (BaseActivity) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		isAttached = false;
	}
	
	public BaseActivity getBaseActivity() {
		return mBaseActivity;
	}
	
	public boolean isAttached() {
		return isAttached;
	}
	
	public void updateView() {
		
	}

}
