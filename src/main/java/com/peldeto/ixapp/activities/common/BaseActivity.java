/*
 * Base for the app's activities, providing a shared alert, toast and progress dialog, an optional
 * navigation drawer wrapped around the content layout, and a process-wide count of started
 * activities. onStart and onStop adjust a static counter. Together with the last window-focus
 * value, they broadcast a foreground intent when the count leaves zero and a background intent
 * when it returns to zero. setContentView must run before showMenuHomeButton or
 * showMenuBackButton, because those use the drawer layout it builds. Helpers for dialing, SMS,
 * email, view visibility and the soft keyboard build intents or call system services directly.
 */
package com.peldeto.ixapp.activities.common;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.log.applog.Log;
import com.peldeto.ixapp.network.NetworkHelper;
import com.peldeto.ixapp.notification.AppServerNotificationBroadcastReceiver;

import java.io.File;

public class BaseActivity extends Activity {

	private static final String TAG = BaseActivity.class.getSimpleName();
	
	private AlertDialog.Builder mAlertBuilder = null;
	private AlertDialog mAlert = null;
	private Toast mToast;
	/**
	 * Static, so one progress dialog is shared by every BaseActivity instance. It is created by
	 * whichever activity first calls showProgress, and it is cleared by hideProgress or by any
	 * activity's onPause.
	 */
	private static ProgressDialog mProgressDialog = null;

	/**
	 * Runs on an action bar home tap. showMenuBackButton sets it and showMenuHomeButton clears it.
	 */
	private Runnable cbOnHomeButtonClicked = null;
	/**
	 * Counts the BaseActivity instances that are between onStart and onStop, across the whole
	 * process; it is read and written only through the synchronized static accessors below, which
	 * share the class lock.
	 */
	private static int mActivitiesForeground = 0;
	/**
	 * Holds the last focus value reported by any instance. A window that still has focus keeps the
	 * app counted as foreground even when the count is zero.
	 */
	private static boolean mIsWindowFocused = false;

	/**
	 * Stores the title and listener given to addMenuAdditionalButton.
	 */
	private static class MenuItemHolder {

		public CharSequence title;
		public OnMenuItemClickListener callback;

		public MenuItemHolder() {
		}

	}

	public interface PendingCommand {

		void execute();

	};

	// Navigation drawer
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private ListView mDrawerList;
	private FrameLayout mContentLayout;
	private NavDrawerListAdapter mNavDrawerListAdapter;

	private Menu mMenu;
	private MenuItem mAdditionalMenuItem;
	private MenuItemHolder mAdditionalMenuItemHolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps the keyboard hidden when the activity opens, even if a text field takes focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		mAlertBuilder = new AlertDialog.Builder(this);
		// A null listener makes OK simply dismiss the dialog. It is set once here, so every alert
		// built from this builder has the button.
		mAlertBuilder.setPositiveButton(getString(R.string.ok), null);

		// One toast is made up front and reused by showToast, so a new message replaces the text
		// of this toast rather than queueing another.
		mToast = Toast.makeText(this, "", Toast.LENGTH_LONG);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// The check is sampled before the increment. If activity B starts while A is still
		// started, the count goes from 1 to 2 and nothing is sent; only a start from 0 with no
		// focused window sends the foreground broadcast.
		boolean wasAllActivitiesStopped = getForegroundActivities() == 0 && !isWindowFocused();
		incrementForegroundActivities();
		if(wasAllActivitiesStopped){
			Log.i(TAG, "Base activity thinks we are in Foreground.");
			sendBroadcast(AppServerNotificationBroadcastReceiver.buildForegroundIntent());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// The count is decremented first so the check sees this activity as stopped. For example,
		// a count of 1 becomes 0 and, with no focused window, the background broadcast goes out.
		decrementForegroundActivities();
		boolean areAllActivitiesStopped = getForegroundActivities() == 0 && !isWindowFocused();
		if(areAllActivitiesStopped){
			Log.i(TAG, "Base activity thinks we are in Background.");
			sendBroadcast(AppServerNotificationBroadcastReceiver.buildBackgroundIntent());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Any pause tears down the shared dialog, including one shown by another activity, so a
		// later showProgress builds a fresh one.
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
			mProgressDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Records focus in the static flag read by onStart, onStop and isBackground.
		setWindowFocused(hasFocus);
	}

	private synchronized static void incrementForegroundActivities() {
		mActivitiesForeground++;
	}

	private synchronized static void decrementForegroundActivities() {
		mActivitiesForeground--;
	}

	private synchronized static int getForegroundActivities() {
		return mActivitiesForeground;
	}

	private synchronized static boolean isWindowFocused() {
		return mIsWindowFocused;
	}

	private synchronized static void setWindowFocused(boolean isFocused) {
		mIsWindowFocused = isFocused;
	}
	
	/**
	 * Returns true when no BaseActivity is started and the last reported focus was false. The
	 * nested synchronized calls take the same class lock again, which Java's reentrant monitors
	 * allow.
	 */
	public synchronized static boolean isBackground() {
		return getForegroundActivities() == 0 && !isWindowFocused();
	}

	@Override
	public void setContentView(int layoutResID) {
		final ActionBar actionBar = getActionBar();

		// With an action bar, the given layout is inflated into the content frame of the
		// base_activity drawer layout, and that layout becomes the content view. Without one, the
		// layout is set directly and the drawer fields stay null.
		if (actionBar != null) {
			final LayoutInflater inflater = getLayoutInflater();
			mDrawerLayout = (DrawerLayout) inflater.inflate(R.layout.base_activity, null);

			mDrawerList = (ListView) mDrawerLayout.findViewById(R.id.left_drawer);
			mContentLayout = (FrameLayout) mDrawerLayout.findViewById(R.id.content_frame);
			// The drawer stays locked closed until showMenuHomeButton(true) unlocks it.
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

			// Passing true for attachToRoot adds the inflated views to the content frame
			// immediately.
			inflater.inflate(layoutResID, mContentLayout, true);
			super.setContentView(mDrawerLayout);

			setUpNavigationDrawer();

		} else {
			super.setContentView(layoutResID);
		}

	}

	@Override
	public void onBackPressed() {
		// Hides the keyboard before the default back handling, which finishes the activity.
		hideSoftKeyboard();
		super.onBackPressed();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The toggle exists only after showMenuHomeButton(true). syncState aligns the drawer icon
		// with the drawer's restored open or closed state.
		if (mDrawerToggle != null) {
			mDrawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final ActionBar actionBar = getActionBar();

		if (actionBar != null && mDrawerToggle != null) {
			// The drawer toggle handles the item first. When it consumes the tap, the home
			// callback does not run.
			if (mDrawerToggle.onOptionsItemSelected(item)) {
				return true;
			}
		}

		if (item.getItemId() == android.R.id.home) {
			if (cbOnHomeButtonClicked != null) {
				cbOnHomeButtonClicked.run();
			}
		}

		// Every path returns true, so all menu items count as handled here.
		return true;
	}

	private void setUpNavigationDrawer() {
		final ActionBar actionBar = getActionBar();

		if (actionBar != null) {
			mNavDrawerListAdapter = new NavDrawerListAdapter(this);
			mDrawerList.setAdapter(mNavDrawerListAdapter);
			mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// Any tap on a drawer row only closes the drawer.
					mDrawerLayout.closeDrawers();

				}
			});
		}
	}

	/**
	 * Requires setContentView to have run with an action bar, because mDrawerLayout is
	 * dereferenced. Passing true makes the home button toggle the drawer; passing false removes
	 * the toggle and locks the drawer closed. Either way, any back-button callback is dropped.
	 */
	protected void showMenuHomeButton(boolean show) {
		final ActionBar actionBar = getActionBar();

		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(show);
			actionBar.setDisplayShowHomeEnabled(show);
			actionBar.setDisplayHomeAsUpEnabled(show);

			cbOnHomeButtonClicked = null;

			if (show == true) {
				mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, 0, 0) {

					public void onDrawerClosed(View view) {
						// Rebuilds the options menu whenever the drawer closes or opens.
						invalidateOptionsMenu();
					}

					public void onDrawerOpened(View drawerView) {
						invalidateOptionsMenu();
					}
				};

				mDrawerLayout.setDrawerListener(mDrawerToggle);
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

			} else {
				mDrawerToggle = null;
				mDrawerLayout.setDrawerListener(null);
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

			}

		}
	}

	/**
	 * Turns the home button into a back button. The drawer toggle is always removed and the drawer
	 * locked closed; with show true, a home tap runs onBackPressed, which also hides the keyboard.
	 */
	protected void showMenuBackButton(boolean show) {
		final ActionBar actionBar = getActionBar();

		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(show);
			actionBar.setDisplayShowHomeEnabled(show);
			actionBar.setDisplayHomeAsUpEnabled(show);

			mDrawerToggle = null;
			mDrawerLayout.setDrawerListener(null);
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

			if (show == true) {
				cbOnHomeButtonClicked = new Runnable() {

					@Override
					public void run() {
						BaseActivity.this.onBackPressed();
					}
				};

			} else {
				cbOnHomeButtonClicked = null;
			}
		}
	}

	protected void addMenuAdditionalButton(CharSequence title, OnMenuItemClickListener cb) {
		final ActionBar actionBar = getActionBar();

		if (actionBar != null) {
			// Only records the title and listener in a new holder; no menu item is added by this
			// method.
			mAdditionalMenuItemHolder = new MenuItemHolder();
			mAdditionalMenuItemHolder.title = title;
			mAdditionalMenuItemHolder.callback = cb;
		}
	}

	protected void removeMenuAdditionalButton() {
		// Does nothing unless a menu item is held in mAdditionalMenuItem.
		if (mAdditionalMenuItem != null) {
			mMenu.removeItem(mAdditionalMenuItem.getItemId());
			mAdditionalMenuItem.setOnMenuItemClickListener(null);
			mAdditionalMenuItem = null;
			mAdditionalMenuItemHolder = null;
		}
	}

	protected void hideTitle(boolean hideTitle) {
		if (getActionBar() != null) {
			if (hideTitle) {
				getActionBar().hide();
			} else {
				getActionBar().show();
			}
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
	}

	// ----------------------------------------------------------------------
	// helpers
	// --
	public void execAsyncCommand(AsyncCommand command) {
		command.execute();
	}

	public boolean isInternetConnected() {
		boolean status = NetworkHelper.checkInternetConnection(this);
		// When NetworkHelper reports no connection, shows a new long toast rather than the shared
		// one, then returns that status.
		if (!status) {
			Toast.makeText(this, getString(R.string.no_network_connection), Toast.LENGTH_LONG).show();
		}

		return status;
	}

	public void showAlert(String msg) {
		// The shared builder keeps its OK button. Each call sets the message and creates a new
		// dialog, replacing the one held in mAlert.
		mAlertBuilder.setMessage(msg);
		mAlert = mAlertBuilder.create();
		mAlert.show();
	}

	public void showAlertAndFinish(String msg) {
		showAlert(msg, new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// finish runs whether the alert closes by dismissal or by cancellation, through
				// the forwarding set up in showAlert.
				BaseActivity.this.finish();
			}

		});
	}

	public void showAlert(String msg, final OnDismissListener l) {
		mAlertBuilder.setMessage(msg);
		mAlert = mAlertBuilder.create();
		if (l != null) {
			mAlert.setOnDismissListener(l);
			// A back press or an outside tap cancels the dialog, and this listener passes that
			// cancel on to l as well.
			mAlert.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					l.onDismiss(dialog);
				}

			});
		}
		mAlert.show();
	}

	public void showToast(String msg) {
		// Null messages are ignored; an empty string is still shown.
		if (msg != null) {
			mToast.setText(msg);
			mToast.show();
		}
	}

	public void showProgress(String message) {
		// The dialog is built only when none exists, and it cannot be cancelled by back or by an
		// outside touch, so only hideProgress or an onPause removes it.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}

		// The message is set on every call, so calling again while the dialog is shown just
		// changes its text.
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
	}

	public void setProgressText(String text) {
		if (mProgressDialog != null) {
			// Does nothing when no dialog is showing.
			mProgressDialog.setMessage(text);
		}
	}

	public void hideProgress() {
		if (mProgressDialog != null) {
			// Nulled so that the next showProgress builds a new dialog bound to the calling
			// activity.
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private class NavDrawerListAdapter extends BaseAdapter {

		private Activity mContext;

		public NavDrawerListAdapter(Activity context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return null;
		}

	}

	public final void setFocusOnView(final ScrollView sv, final View v) {
		// The Handler binds to the calling thread's looper, so the caller must be on a looper
		// thread. The scroll runs after messages already queued there, to a y equal to v's bottom
		// edge in its parent's coordinates.
		new Handler().post(new Runnable() {
			public void run() {
				sv.smoothScrollTo(0, v.getBottom());
			}
		});
	}

	public static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			// Rethrows the checked exception as an unchecked one, so callers need no try block.
			throw new RuntimeException("Coult not get package name: " + e);
		}
	}

	public void sendSms(String phone) {
		if (!TextUtils.isEmpty(phone)) {
			// Only digits and the plus are kept, so "+33 1-23" becomes "+33123".
			String uriString = "sms:" + phone.replaceAll("[^0-9+]", "");
			Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(uriString));
			// Presets an empty sms_body extra for the message text.
			smsIntent.putExtra("sms_body", "");
			startActivity(smsIntent);
		}
	}

	public void makeCall(String phone) {
		if (!TextUtils.isEmpty(phone)) {
			// Uses the same digit-and-plus filter as sendSms. ACTION_DIAL opens the dialer with
			// the number filled in but does not place the call.
			String uriString = "tel:" + phone.replaceAll("[^\\d+]", "");
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(uriString)));
		}
	}

	public void sendEmail(String address, String subject, File file) {
		if (!TextUtils.isEmpty(address)) {
			// fromParts puts the address into the scheme-specific part of a mailto URI and encodes
			// it.
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			// The attachment is added only when the file exists; otherwise the email is sent
			// without one.
			if (file != null && file.exists()) {
				emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			}
			// The chooser asks the user to pick an app on each call.
			startActivity(Intent.createChooser(emailIntent, "Send email..."));
		}
	}

	public static void goneView(View v, boolean gone) {
		if (v != null) {
			// GONE removes v from the layout and frees its space. A null view is ignored.
			v.setVisibility(gone ? View.GONE : View.VISIBLE);
		}
	}

	public static void hideView(View v, boolean hide) {
		if (v != null) {
			// INVISIBLE keeps v's space in the layout but does not draw it.
			v.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
		}
	}

	protected void hideSoftKeyboard(final View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		// v must be non-null, because its window token is read here.
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	protected void hideSoftKeyboard() {
		try {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			View v = getCurrentFocus();
			if (v != null) {
				// When no view has focus, nothing is hidden. HIDE_NOT_ALWAYS leaves the keyboard
				// up if the user opened it explicitly.
				inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
			if (e != null) {
				e.printStackTrace();
			}
		}
	}

}
