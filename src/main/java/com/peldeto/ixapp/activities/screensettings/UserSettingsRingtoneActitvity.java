/*
 * Lets the user choose the normal, priority and urgent ringtones with the system ringtone picker,
 * or reset all three to their defaults. onCreate registers the app's public ringtone files in the
 * MediaStore and keeps one content URI per category. Before the picker opens, pickUpRingtone makes
 * that category's URI the system default ringtone. onActivityResult maps a pick of that URI back
 * to the app default, saves the choice, and then restores the saved system default.
 * setUpDefaultRingtone must therefore run before the picker, and restoreDefaultSysRingtone after
 * it.
 */
package com.peldeto.ixapp.activities.screensettings;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.common.BaseActivity;
import com.peldeto.ixapp.settings.Settings;

import java.io.File;

public class UserSettingsRingtoneActitvity extends BaseActivity{

	/**
	 * Request codes for startActivityForResult; onActivityResult uses them to tell which category
	 * a result belongs to.
	 */
	private final static int RC_NORMAL_RINGTONE = 0;
	private final static int RC_PRIORITY_RINGTONE = 1;
	private final static int RC_URGENT_RINGTONE = 2;

	private View mNormalBtn;
	private View mPriorityBtn;
	private View mUrgentBtn;
	private View mResetBtn;

	/**
	 * mDefSysRingtone holds the system default ringtone captured before the picker opens, so it
	 * can be put back afterwards. mRingtone is the MediaStore URI of the category being picked.
	 * normal, priority and urgent hold those URIs and are null when the file did not exist.
	 */
	private Uri mDefSysRingtone = null;
	private Uri mRingtone = null;
	private Uri normal, priority, urgent;
	
	private View.OnClickListener mOnNormalBtnClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			pickUpRingtone(RC_NORMAL_RINGTONE);
		}
	};
	
	private View.OnClickListener mOnPriorityBtnClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			pickUpRingtone(RC_PRIORITY_RINGTONE);
		}
	};
	
	private View.OnClickListener mOnUrgentBtnClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			pickUpRingtone(RC_URGENT_RINGTONE);
		}
	};
	
	private View.OnClickListener mOnResetBtnClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			askResetSettings();
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_user_settings_ringtone);
		
		mNormalBtn = findViewById(R.id.tvNormal);
		mPriorityBtn = findViewById(R.id.tvPriority);
		mUrgentBtn = findViewById(R.id.tvUrgent);
		mResetBtn = findViewById(R.id.tvResetToDefaults);
	
		mNormalBtn.setOnClickListener(mOnNormalBtnClicked);
		mPriorityBtn.setOnClickListener(mOnPriorityBtnClicked);
		mUrgentBtn.setOnClickListener(mOnUrgentBtnClicked);
		mResetBtn.setOnClickListener(mOnResetBtnClicked);
		
		// Runs before initializeMediaStore, which registers a public ringtone file only if it
		// exists at that moment.
		Settings.getSettings().verifyPublicRingtones();
		
		initializeMediaStore();
		
		showMenuBackButton(true);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, and only a non-null picked URI changes a setting. When data
        // is null, no setting changes, but the system default is still restored below.
        Uri uri = null;
        if (data != null) {
            uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        }
        // picking the app's own media store entry means "use the built-in default"
        boolean isDefUri = mRingtone != null && mRingtone.equals(uri);
        switch (requestCode) {
        	case RC_NORMAL_RINGTONE:
        		if (uri != null) {
        			Settings.getSettings().setNormalRingtone(isDefUri ? Settings.getSettings().getDefaultNormalRingtone() : uri);
        		}
        		break;

        	case RC_PRIORITY_RINGTONE:
        		if (uri != null) {
        			Settings.getSettings().setPriorityRingtone(isDefUri ? Settings.getSettings().getDefaultPriorityRingtone(): uri);
        		}
        		break;

        	case RC_URGENT_RINGTONE:
        		if (uri != null) {
        			Settings.getSettings().setUrgentRingtone(isDefUri ? Settings.getSettings().getDefaultUrgentRingtone() : uri);
        		}
        		break;
        }
        // Runs for every request code, so the system default swapped in by pickUpRingtone is
        // always put back.
        restoreDefaultSysRingtone();
    }
	
	/**
	 * Confirmation dialog; only the positive button resets the three ringtones in Settings.
	 */
	private void askResetSettings(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.ringtone));
		builder.setMessage(getString(R.string.ringtone_reset_to_defaults_message));
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Settings.getSettings().resetRingtonesToDefaults();
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.create().show();
	}
	
	/**
	 * Builds the picker intent for one category. It records that category's MediaStore URI in
	 * mRingtone, which onActivityResult compares the picked URI against.
	 */
	private void pickUpRingtone(int rc) {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		Uri ringtone = null;
		Uri defRingtone = null;
		String title = "";
        switch (rc) {
        	case RC_NORMAL_RINGTONE:
        		title = getString(R.string.ringtone_normal_dlg_title);
        		ringtone = Settings.getSettings().getNormalRingtone();
        		defRingtone = Settings.getSettings().getDefaultNormalRingtone();
        		mRingtone = normal;
        		break;

        	case RC_PRIORITY_RINGTONE:
        		title = getString(R.string.ringtone_priority_dlg_title);
        		ringtone = Settings.getSettings().getPriorityRingtone();
        		defRingtone = Settings.getSettings().getDefaultPriorityRingtone();
        		mRingtone = priority;
        		break;

        	case RC_URGENT_RINGTONE:
        		title = getString(R.string.ringtone_urgent_dlg_title);
        		ringtone = Settings.getSettings().getUrgentRingtone();
        		defRingtone = Settings.getSettings().getDefaultUrgentRingtone();
        		mRingtone = urgent;
        		break;
        }
        // the system default is swapped for the app's tone while the picker is open
        setUpDefaultRingtone(mRingtone);
        // Example: if there is no stored ringtone, or the stored one equals the category default,
        // the picker opens on the app's MediaStore entry. If that entry is null too, no existing
        // URI is passed.
        if (ringtone == null || ringtone.equals(defRingtone)){
        	ringtone = mRingtone;
        }
        if (ringtone != null) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, ringtone);
        }
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title);
		startActivityForResult(intent, rc);
	}
	
	private void restoreDefaultSysRingtone(){	
		RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, mDefSysRingtone);
	}
	
	/**
	 * Captures the current system default even when ringtone is null; in that case nothing is
	 * changed, and the later restore writes back the same value.
	 */
	private void setUpDefaultRingtone(Uri ringtone) {
		mDefSysRingtone = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
		if (ringtone != null){
			RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, ringtone);
		}
	}
	
	private void initializeMediaStore() {
		normal = checkRingtoneInMediaStore(Settings.getSettings().getPublicNormalRingtone());
		priority =  checkRingtoneInMediaStore(Settings.getSettings().getPublicPriorityRingtone());
		urgent =  checkRingtoneInMediaStore(Settings.getSettings().getPublicUrgentRingtone());
	}
	
	/**
	 * Deletes any MediaStore row with this file's absolute path before inserting a fresh one, so
	 * repeated calls do not pile up rows. The new row is flagged only as a ringtone. Returns null
	 * when the file does not exist. ringtone must be non-null and have a path, because getPath is
	 * passed straight to File.
	 */
	private Uri checkRingtoneInMediaStore(Uri ringtone) {
		Uri newUri = null;
		File file = new File(ringtone.getPath());
		if (file.exists()) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, file.getName());
			values.put(MediaStore.MediaColumns.SIZE, file.length());
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
			values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.Media.IS_ALARM, false);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
	
			Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
			newUri = this.getContentResolver().insert(uri, values);
		}
		return newUri;
	}
}
