/*
 * Lets the user pick the station and priority for a call-station shortcut being edited. onCreate
 * loads the address book into a ShortcutStationAdapter, fills the priority combo from the current
 * shortcut, and opens StationsActivity when the station row is tapped. onResume redraws the chosen
 * station, so a pick made there shows on return. The done item will not finish while no
 * destination is set; otherwise it copies the combo's priority into the shortcut and returns a
 * positive result.
 */
package com.peldeto.ixapp.activities.screenshortcuts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.controls.PriorityComboBox;
import com.peldeto.ixapp.settings.AddressBookType;
import com.peldeto.ixapp.settings.Settings;
import com.peldeto.ixapp.settings.SettingsConstants;

import java.util.List;

public class CallStationActivity extends ShortcutBaseActivity {

    /**
     * Builds a row view for a destination id, using the address book loaded in onCreate.
     */
    private ShortcutStationAdapter adapter;
    protected List<AddressBookType> addressBook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shortcut_call_station);

        PriorityComboBox comboBox = (PriorityComboBox) findViewById(R.id.activity_shortcut_call_station_priorityCombo);

        // The station string labels the combo; false is passed where GroupActivity passes its
        // isPaging flag.
        comboBox.setAdapter(new PriorityComboBox.PriorityComboBoxAdapter(this, getResources().getString(R.string.station), false));
        comboBox.setCurrentItem(getCurrentShortcut().getPriority());

        showMenuBackButton(true);


        addressBook = Settings.getSettings().getConfigurationManager().getAddressBook();
        adapter = new ShortcutStationAdapter(getLayoutInflater(), addressBook);

        updateStation();

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.activity_shortcut_call_station_comboStation);
        rl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This class does not override onActivityResult; the picked station is shown by
                // the updateStation call in onResume, which runs after the picker closes.
                startShortcutActivityForResult(StationsActivity.class, 2);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        updateStation();

    }

    /**
     * Shows either the "unassigned" text or one row for the shortcut's destination, looked up by
     * id in the adapter. The container is emptied first, so calls from both onCreate and onResume
     * leave exactly one row.
     */
    private void updateStation() {
        if (getCurrentShortcut().getDestinationId() == SettingsConstants.Destination_Undefined) {
            setStationVisible(false);
        } else {
            setStationVisible(true);

            ShortcutStationAdapter.ViewHolder holder = adapter.getView(getCurrentShortcut().getDestinationId());
            // The checkbox is hidden because the row only displays the current choice here.
            holder.hideCheckBox(true);

            LinearLayout ll = (LinearLayout) findViewById(R.id.activity_shortcut_call_station_container);
            ll.removeAllViews();
            ll.addView(holder.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * INVISIBLE rather than GONE, so the hidden view keeps its space in the layout and the screen
     * does not shift when the station is set.
     */
    private void setStationVisible(boolean visible) {
        LinearLayout station = (LinearLayout) findViewById(R.id.activity_shortcut_call_station_container);
        TextView text = (TextView) findViewById(R.id.activity_shortcut_call_station_unassigned);

        if (visible) {
            station.setVisibility(View.VISIBLE);
            text.setVisibility(View.INVISIBLE);
        } else {
            text.setVisibility(View.VISIBLE);
            station.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.shortcut, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_shortcut_done) {
            // With no destination a warning is shown, the activity stays open and the combo's
            // priority is not written.
            if (getCurrentShortcut().getDestinationId() == SettingsConstants.Destination_Undefined) {
                showWarningStationEmpty();
            } else {
                PriorityComboBox comboBox = (PriorityComboBox) findViewById(R.id.activity_shortcut_call_station_priorityCombo);
                // The priority is read from the combo only here, so changing the combo without
                // pressing done leaves the shortcut unchanged.
                getCurrentShortcut().setPriority(comboBox.getCurrentItem());

                setPositiveShortcutResult();
                finish();
            }
        }

        // Runs for every item, including done after finish() has been called.
        return super.onOptionsItemSelected(item);
    }

    /**
     * OK-only warning; its listener does nothing, and the button click closes the dialog.
     */
    private void showWarningStationEmpty() {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.shortcut_is_not_created))
                .setMessage(getResources().getString(R.string.please_assign_station))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

}
