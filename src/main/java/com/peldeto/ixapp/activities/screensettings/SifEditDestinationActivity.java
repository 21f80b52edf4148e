/*
 * Edits one SIF destination, or creates one, and writes the result into the Settings destination
 * list when the user leaves the screen. onCreate chooses the mode from the intent extras: with
 * ROW_CLICKED it loads the entry at that row, and with no extras it starts from default values.
 * onBackPressed is the save path. It builds a destination from the fields, shows a dialog instead
 * of saving when the address clashes, and finishes only after a save. Delete and the dialog's
 * discard button both set mDeleted and call onBackPressed again, so it skips saving and just
 * leaves.
 */
package com.peldeto.ixapp.activities.screensettings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.common.BaseActivity;
import com.peldeto.ixapp.controls.CompoundNumberPicker;
import com.peldeto.ixapp.controls.SifEditDestinationIp;
import com.peldeto.ixapp.settings.Settings;
import com.peldeto.ixapp.settings.SifDestination;

public class SifEditDestinationActivity extends BaseActivity
{

    public static final String TAG = "SifEditDestinationActivity";

    /**
     * The only choices offered by the program type picker; a new entry starts with the first of
     * them.
     */
    public static final String[] programTypeValues =
            {"0100", "0101", "0110", "0111", "1000", "1001", "1010", "1011", "1100", "1101", "1110", "1111"};

    private SifEditDestinationIp mDestinationIp;

    private CompoundNumberPicker mPortView;

    private CompoundNumberPicker mProgramView;

    /**
     * True when opened without extras; decides between adding and updating on save, and whether
     * delete removes anything.
     */
    private boolean mIsNew;

    /**
     * Index of the edited entry in the settings list; -1 for a new entry, and every use of it is
     * guarded so it is only read when editing.
     */
    private int mRow;

    /**
     * Set by delete or discard so the following onBackPressed leaves without validating or saving.
     */
    private boolean mDeleted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sif_edit_destination);
        Bundle extras = getIntent().getExtras();
        SifDestination dest = null;
        if (extras != null)
        {
            // Any extras bundle counts as edit mode; Bundle.getInt gives 0 when the key is absent.
            mRow = extras.getInt(SifDestinationsActivity.ROW_CLICKED);
            dest = Settings.getSettings().getSifDestinations().get(mRow);
            mIsNew = false;
        } else
        {
            dest = new SifDestination("192.168.1.1", 5060, false, "0100");
            mRow = -1;
            mIsNew = true;
        }

        mDestinationIp = (SifEditDestinationIp)findViewById(R.id.sif_edit_destination_ip_view);
        // The IP control keeps its value in an inner text view; onBackPressed reads the same view
        // back to build the saved entry.
        TextView txtValue = (TextView)mDestinationIp.findViewById(R.id.row_parameter_value_txtValue);
        txtValue.setText(dest.getIp());
        TextView txtParam = (TextView)mDestinationIp.findViewById(R.id.row_parameter_value_txtParam);
        txtParam.setText(R.string.sif_edit_ip_addr);

        mPortView = (CompoundNumberPicker)findViewById(R.id.sif_edit_destination_port_view);
        // The picker works on strings, so port 5060 is set as "5060" and parsed back when saving.
        mPortView.setValue(String.valueOf(dest.getPort()));
        mProgramView = (CompoundNumberPicker)findViewById(R.id.sif_edit_destination_program_type);
        mProgramView.setValues(programTypeValues);
        mProgramView.setValue(dest.getProgramType());

        Switch sslUse = (Switch)findViewById(R.id.sif_edit_destination_ssl_view);
        sslUse.setChecked(dest.isUseSSL());

        TextView deleteEntry = (TextView)findViewById(R.id.sif_edit_destination_delete_entry);
        deleteEntry.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (!mIsNew)
                {
                    // Later entries move down by one index; the list screen rereads the list on
                    // resume.
                    Settings.getSettings().getSifDestinations().remove(mRow);
                }
                mDeleted = true;
                // Goes through onBackPressed so the mDeleted branch finishes the screen without
                // saving.
                onBackPressed();
            }
        });
        showMenuBackButton(true);

    }

    @Override
    public void onBackPressed()
    {
        // Stays false while the clash dialog is shown, so the screen remains open for the user's
        // choice.
        boolean goBack = false;
        if (!mDeleted)
        {
            TextView txtValue = 
                    (TextView)mDestinationIp.findViewById(R.id.row_parameter_value_txtValue);
            Switch sslUse = (Switch)findViewById(R.id.sif_edit_destination_ssl_view);
            SifDestination dest = new SifDestination();
            dest.setIp((String)txtValue.getText());
            // The picker string is parsed back to a number, for example "5060" to 5060.
            dest.setPort(Integer.valueOf(mPortView.getValue()));
            dest.setProgramType(mProgramView.getValue());
            dest.setUseSSL(sslUse.isChecked());

            if (mIsNew)
            {
                if (Settings.getSettings().isSifDestinationExists(dest))
                {
                    showAlertDlg();
                } else
                {
                    Settings.getSettings().addSifDestination(dest);
                    goBack = true;
                }
            } else
            {
                SifDestination destToUpdate = 
                        Settings.getSettings().getSifDestinations().get(mRow);
                boolean alreadyExist = Settings.getSettings().isSifDestinationExists(dest);
                // When the ip and port equal those of the entry being edited, the existence check
                // is ignored, so an entry can be saved with its own address while other fields
                // change.
                if (!dest.isDestIpAndPortEqual(destToUpdate) && alreadyExist)
                {
                    showAlertDlg();
                } else
                {
                    // Copies into the stored object in place, so the list keeps the same instance
                    // at mRow.
                    destToUpdate.copyDestination(dest);
                    goBack = true;
                }
            }

        } else
        {
            goBack = true;
        }

        // Only a completed save or a delete closes the screen.
        if (goBack)
            super.onBackPressed();
    }

    /**
     * Shown on an address clash: discard drops the edit, and when editing also removes the stored
     * entry; cancel leaves the user on the screen to change the fields.
     */
    private void showAlertDlg()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.sif_edit_alert_dlg_title));
        builder.setMessage(getString(R.string.sif_edit_alert_dlg_text));
        builder.setPositiveButton(R.string.sif_edit_alert_dlg_button_discard, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (!mIsNew)
                {
                    Settings.getSettings().getSifDestinations().remove(mRow);
                }
                mDeleted = true;
                // Calls onBackPressed again with mDeleted set, so it closes the screen at once.
                onBackPressed();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

}
