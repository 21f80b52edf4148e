/*
 * Shows a titled list of priorities and reports the tapped one to the host activity, which must
 * implement PriorityDialogListener. The constructors build the title from a session label and
 * choose one of four string arrays by the paging and full-list flags, then store title, items and
 * paging flag in the arguments. onCreate reads those back, so a dialog rebuilt by the system
 * through the empty constructor shows the same content. On a tap the position is turned into a
 * priority value in paging mode, sent to the listener, and the dialog closes.
 */
package com.peldeto.ixapp.activities.screenshortcuts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.settings.SettingsConstants;

public class PriorityDialog extends DialogFragment {

    /**
     * Feeds the enclosing dialog's menuItems to the list as one text row each; the item id is the
     * position.
     */
    private class PriorityAdapter extends BaseAdapter {

        LayoutInflater inflater;

        public PriorityAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            return menuItems.length;
        }

        @Override
        public Object getItem(int position) {
            return menuItems[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            View rowView = inflater.inflate(R.layout.combo_box_text_item, null, true);
            TextView text = (TextView) rowView.findViewById(R.id.tvText);

            text.setText(menuItems[position]);

            return rowView;
        }

    }

    public interface PriorityDialogListener {
        /**
         * Receives the priority value, already mapped for paging, rather than the list position.
         */
        public void onPriorityDialogOkClick(int priorityId);
    }

    // Use this instance of the interface to deliver action events
    PriorityDialogListener mListener;
    String[] menuItems;
    /**
     * Used only to choose the array in the constructor; it is not stored in the arguments.
     */
    boolean isFullList;
    String title;
    View view;

    private boolean isPaging;

    /**
     * For the system, which makes the dialog again after the process ended; onCreate reads the
     * fields back from the arguments.
     */
    public PriorityDialog() {
    }

    /**
     * Looks up the label for the session type and delegates; an unknown type gives an empty label,
     * which leaves two spaces between the set and priority words of the title.
     */
    public PriorityDialog(Context context, int sessionType, boolean isPaging, boolean displayFullPriorityList) {
        this(context, getPriorityDialogLblBySessionType(context,sessionType),isPaging,displayFullPriorityList);
    }
    /**
     * Monitor sessions, call sessions (station or group) and page sessions (group or all) each get
     * one label; any other type gets an empty string.
     */
    public static String getPriorityDialogLblBySessionType(Context ctx, int type)
    {
        String lbl;
        switch (type) {
            case SettingsConstants.Session_MonitorDoorStation:
                // Monitor station
                lbl = ctx.getResources().getString(R.string.lbl_monitor);
                break;
            case SettingsConstants.Session_CallStation:
            case SettingsConstants.Session_CallGroup:
                // Call Station and Group
                lbl = ctx.getResources().getString(R.string.lbl_call);
                break;
            case SettingsConstants.Session_PageGroup:
            case SettingsConstants.Session_AllPage:
                // Page Group and All
                lbl = ctx.getResources().getString(R.string.lbl_page);
                break;
            default:
                lbl = "";
                break;
        }
        return lbl;
    }
    public PriorityDialog(Context context,String sessionTypeLbl, boolean isPaging, boolean displayFullPriorityList) {
        // The title is the set string, the session label and the priority string, joined by single
        // spaces.
        String dialogTitle = context.getResources().getString(R.string.set);
        dialogTitle += " " + sessionTypeLbl + " ";
        dialogTitle += context.getResources().getString(R.string.priority);

        title = dialogTitle;
        isFullList = displayFullPriorityList;
        this.isPaging = isPaging;
        // Example: paging with the short list uses priorities_groups_short; a full non-paging list
        // uses priorities.
        if (isPaging) {
            if (isFullList) {
                menuItems = context.getResources().getStringArray(R.array.priorities_groups);
            } else {
                menuItems = context.getResources().getStringArray(R.array.priorities_groups_short);
            }
        } else {
            if (isFullList) {
                menuItems = context.getResources().getStringArray(R.array.priorities);
            } else {
                menuItems = context.getResources().getStringArray(R.array.priorities_short);
            }
        }

        // Keeps this instance, and the fields set above, across configuration changes instead of
        // rebuilding the fragment; the arguments keep them after the process ends.
        setRetainInstance(true);
        // These keys must match the ones read back in onCreate.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putStringArray("menu_items", menuItems);
        args.putBoolean("is_paging", isPaging);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist after both the full constructor and a system rebuild; with the empty
        // constructor used directly they are null and the fields stay unset.
        if (getArguments() != null) {
            title = getArguments().getString("title");
            menuItems = getArguments().getStringArray("menu_items");
            isPaging = getArguments().getBoolean("is_paging");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The inflated layout is also kept in the view field.
        view = inflater.inflate(R.layout.combo_box_drop_down_list, null);
        builder.setView(view);

        ListView list = (ListView) view.findViewById(R.id.lvList);
        list.setAdapter(new PriorityAdapter(inflater));

        TextView tv = (TextView) view.findViewById(R.id.tvTitle);
        tv.setText(title);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Outside paging the position is the priority. In paging mode position 0 gives 0,
                // position 1 (Urgent) gives 2 and any later position gives 3, the same values
                // GroupActivity saves.
                int pri = position;
                if (isPaging) {
                    switch (position) {
                        case 0: // Alert
                            pri = 0;
                            break;
                        case 1: // Urgent
                            pri = 2;
                            break;
                        default: // Normal
                            pri = 3;
                            break;
                    }
                }
                // mListener is the host activity, set in onAttach; dismiss follows so the dialog
                // closes once the choice is delivered.
                mListener.onPriorityDialogOkClick(pri);
                dismiss();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the PriorityDialogListener so we can send events to the
            // host
            mListener = (PriorityDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement PriorityDialogListener");
        }
    }

}
