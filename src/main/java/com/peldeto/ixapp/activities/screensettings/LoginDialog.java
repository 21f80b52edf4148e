package com.peldeto.ixapp.activities.screensettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.settings.Settings;

/**
 * Credential prompt. On a match it notifies the host activity and closes; otherwise it shows an
 * error and stays open.
 */
public class LoginDialog extends DialogFragment
{
	/**
	 * Set by the one-argument constructor, which also keeps it in the arguments; onCreate reads it
	 * back from there when the system makes the dialog again with the no-argument constructor.
	 */
	AccessType mAccessType;

	View view;

	public enum AccessType
	{
		ADMIN, USER, ADMIN_OR_USER
	}

	public LoginDialog()
	{
		// Retaining the instance keeps mAccessType and view across configuration changes; after
		// the process ends, mAccessType comes back from the arguments.
		setRetainInstance(true);
	}

	public LoginDialog(AccessType accessType)
	{
		this();
		mAccessType = accessType;
		Bundle args = new Bundle();
		args.putSerializable("access_type", accessType);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
			mAccessType = (AccessType) getArguments().getSerializable("access_type");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		view = getActivity().getLayoutInflater().inflate(R.layout.dialog_login, null);

		final TextView tText = (TextView) view.findViewById(R.id.dialog_login_title);
		final TextView eText = (TextView) view.findViewById(R.id.dialog_login_error);
		final EditText lText = (EditText) view.findViewById(R.id.dialog_login_username);
		final EditText pText = (EditText) view.findViewById(R.id.dialog_login_password);

		TextWatcher watcher = new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Any edit in either field hides the previous failure message.
				eText.setVisibility(View.GONE);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{}

			public void afterTextChanged(Editable s)
			{}
		};
		lText.addTextChangedListener(watcher);
		pText.addTextChangedListener(watcher);

		String errorText, titleText;
		// USER and ADMIN_OR_USER both use the user wording.
		if (mAccessType == AccessType.ADMIN)
		{
			errorText = getString(R.string.login_failed_admin);
			titleText = getString(R.string.login_title_admin);
		}
		else
		{
			errorText = getString(R.string.login_failed_user);
			titleText = getString(R.string.login_title_user);
		}
		tText.setText(titleText);
		eText.setText(errorText);
		builder.setView(view);
		builder.setTitle(getString(R.string.login_dlg_title));
		// OK is rewired in onStart. Cancel has no action of its own and closes through
		// AlertDialog's default handling.
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
			}
		});
		// Create the AlertDialog object and return it
		return builder.create();
	}

	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. */
	public interface LoginDialogListener
	{
		public void onLoginDialogOkClick();
	}

	// Use this instance of the interface to deliver action events
	LoginDialogListener mListener;

	// Override the Fragment.onAttach() method to instantiate the LoginDialogListener
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try
		{
			// Instantiate the LoginDialogListener so we can send events to the host
			mListener = (LoginDialogListener) activity;
		}
		catch (ClassCastException e)
		{
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement LoginDialogListener");
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// getDialog is null when the fragment is not shown as a dialog, and then there is no
		// button to rewire.
		AlertDialog d = (AlertDialog) getDialog();
		if (d == null)
			return;

		// Override positive button onClick so that dialog is not dismissed on error.
		// super.onStart has already shown the dialog, so getButton returns the created button
		// here.
		d.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				boolean access_granted = false;

				// Looks up the fields through the view inflated in onCreateDialog.
				EditText lText = (EditText) view.findViewById(R.id.dialog_login_username);
				EditText pText = (EditText) view.findViewById(R.id.dialog_login_password);

				String login = lText.getText().toString();
				String password = pText.getText().toString();

				// Credentials are read on every click, so configuration changes take effect
				// without reopening the dialog.
				String admin_username = Settings.getSettings().getConfigurationManager().getAdminId();
				String admin_password = Settings.getSettings().getConfigurationManager().getAdminPass();
				String user_username = Settings.getSettings().getConfigurationManager().getUserId();
				String user_password = Settings.getSettings().getConfigurationManager().getUserPass();

				switch (mAccessType)
				{
				case ADMIN:
					// Name and password must both match exactly; String.equals is case-sensitive.
					access_granted = (login.equals(admin_username) && password.equals(admin_password)) ? true : false;
					break;
					
				case USER:
					access_granted = (login.equals(user_username) && password.equals(user_password)) ? true : false;
					break;
					
				case ADMIN_OR_USER:
					// Either complete pair grants access. A name from one pair with the other
					// pair's password does not.
					access_granted = ((login.equals(admin_username) && password.equals(admin_password)) || 
								      (login.equals(user_username) && password.equals(user_password))) 
								      ? true : false;
					break;
				}
				
				if (access_granted)
				{
					// The host is notified before dismiss, so it acts while the dialog still
					// exists.
					mListener.onLoginDialogOkClick();
					LoginDialog.this.dismiss();
				}
				else
				{
					// Show the error text
					TextView tView = (TextView) view.findViewById(R.id.dialog_login_error);
					tView.setVisibility(View.VISIBLE);
				}
			}
		});
	}
}
