/*
 * Lists the SIF destinations held in the shared Settings singleton and opens the editor screen for
 * one of them or for a new entry. The adapter keeps no copy of the data: every count and row
 * request reads the settings list again, so the editor can change that list directly. After the
 * editor closes, onResume only has to tell the list view to redraw. A tapped row passes its
 * position as an extra. The add menu item opens the editor with no extras, which the editor treats
 * as a new entry, and it is refused with a toast once the list is full.
 */
package com.peldeto.ixapp.activities.screensettings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.common.BaseActivity;
import com.peldeto.ixapp.settings.Settings;
import com.peldeto.ixapp.settings.SifDestination;

public class SifDestinationsActivity extends BaseActivity
{

    /**
     * Extra key for the tapped row position; SifEditDestinationActivity reads it to pick the entry
     * to edit, and its absence means a new entry.
     */
    public static final String ROW_CLICKED = "row_clicked";

    /**
     * Upper bound on stored destinations, checked only when the add action is chosen on this
     * screen.
     */
    public static final int SIF_DESTINATIONS_LIMIT = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sif_destinations);
        SifDestinationsAdapter adapter = new SifDestinationsAdapter(this);
        ListView list = (ListView)findViewById(R.id.activity_sif_destanation_listView);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent intent = new Intent(SifDestinationsActivity.this, SifEditDestinationActivity.class);
                // Row positions map one to one onto indexes of getSifDestinations(), so the editor
                // can fetch the same entry with get(position).
                intent.putExtra(ROW_CLICKED, position);
                startActivity(intent);
            }

        });
        showMenuBackButton(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.sif_destination, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_sif_destination_add)
        {
            // With 19 entries the editor opens for a new one; with 20 the toast is shown instead.
            if (Settings.getSettings().getSifDestinations().size() < SIF_DESTINATIONS_LIMIT)
            {
                startActivity(new Intent(this, SifEditDestinationActivity.class));
                return true;
            } else
            {
                Toast.makeText(getApplicationContext(), getString(R.string.sif_destinations_limit_failure), Toast.LENGTH_SHORT).show();
            }

        }
        // Other items, and the add action when the limit is reached, are passed on to the base
        // class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        ListView list = (ListView)findViewById(R.id.activity_sif_destanation_listView);
        // Rows read the settings list every time they are drawn; the editor may have added or
        // deleted entries, so the list is told that the data changed.
        ((BaseAdapter)list.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Adapter whose count and rows come straight from Settings.getSettings().getSifDestinations()
     * on every call, so it follows that list as soon as notifyDataSetChanged is called.
     */
    private class SifDestinationsAdapter extends BaseAdapter
    {

        /**
         * Kept only for its layout inflater.
         */
        private final Activity context;

        public SifDestinationsAdapter(Activity context)
        {
            super();
            this.context = context;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            ViewHolder holder;
            LayoutInflater inflater = context.getLayoutInflater();
            // A recycled row already carries its holder in the tag set below, so the text views
            // are not looked up again.
            if (view != null)
            {
                holder = (ViewHolder)view.getTag();
            } else
            {
                holder = new ViewHolder();
                // Inflated without attaching to a parent; the list view adds the row itself.
                view = inflater.inflate(R.layout.row_sif_destination, null, false);
                holder.destAddress = (TextView)view.findViewById(R.id.row_sif_destination_address);
                holder.destProgram = (TextView)view.findViewById(R.id.row_sif_destination_program);
                holder.destSSL = (TextView)view.findViewById(R.id.row_sif_destinations_ssl);
                view.setTag(holder);
            }
            // Data is bound on every call, recycled or new, so a reused row never keeps an older
            // entry.
            updateView(position, holder);
            return view;
        }

        private void updateView(int position, ViewHolder holder)
        {
            SifDestination dest = Settings.getSettings().getSifDestinations().get(position);
            holder.destAddress.setText(dest.getIp() + ":" + String.valueOf(dest.getPort()));
            holder.destProgram.setText(dest.getProgramType());
            // The SSL label's text comes from the layout; only its colour shows the setting, gray
            // when off and black when on.
            if (!dest.isUseSSL())
            {
                holder.destSSL.setTextColor(getResources().getColor(R.color.gray));
            } else
            {
                holder.destSSL.setTextColor(getResources().getColor(R.color.black));
            }
        }

        @Override
        public int getCount()
        {
            return Settings.getSettings().getSifDestinations().size();
        }

        @Override
        public Object getItem(int position)
        {
            return Settings.getSettings().getSifDestinations().get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The position serves as the id, so ids shift when an earlier entry is deleted.
            return position;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return true;
        }

    }

    /**
     * Caches the three text views of one row so getView can rebind without searching the view
     * tree.
     */
    private static class ViewHolder
    {
        TextView destAddress;
        TextView destProgram;
        TextView destSSL;
    }
    
}
