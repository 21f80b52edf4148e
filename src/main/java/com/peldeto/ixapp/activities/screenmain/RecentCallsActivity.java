/*
 * Shows the recent-calls history as a swipeable list and turns a tapped entry into a call. On each
 * resume the list is rebuilt from the RecentCallsQueue singleton. Tapping a row stores it in
 * mSelectedCall and opens a PriorityDialog; the dialog's OK callback builds a Shortcut from that
 * stored call and starts CallActivity with it. Swiping a row away removes the call from the queue.
 * The tap must come before the dialog callback, since the callback reads the call remembered by
 * the tap.
 */
package com.peldeto.ixapp.activities.screenmain;

import android.content.Intent;
import android.os.Bundle;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.common.BaseActivity;
import com.peldeto.ixapp.activities.screencalls.CallActivity;
import com.peldeto.ixapp.activities.screenmain.RecentCallsList.OnCallClickListener;
import com.peldeto.ixapp.activities.screenmain.RecentCallsList.RecentCallsListAdapter;
import com.peldeto.ixapp.activities.screenshortcuts.PriorityDialog;
import com.peldeto.ixapp.activities.screenshortcuts.PriorityDialog.PriorityDialogListener;
import com.peldeto.ixapp.log.applog.Log;
import com.peldeto.ixapp.service.RecentCallsQueue;
import com.peldeto.ixapp.service.RecentCallsQueue.RecentCall;
import com.peldeto.ixapp.service.RecentCallsQueue.RecentCallType;
import com.peldeto.ixapp.settings.AddressBookType;
import com.peldeto.ixapp.settings.GroupModel;
import com.peldeto.ixapp.settings.Settings;
import com.peldeto.ixapp.settings.Shortcut;

public class RecentCallsActivity extends BaseActivity implements PriorityDialogListener
{
    private static final String TAG = RecentCallsActivity.class.getName();
    
    private RecentCallsList mCallsList;
    private RecentCallsListAdapter mListAdapter;
    /**
     * Call tapped last. It is set in onCallRequested and read and cleared in
     * onPriorityDialogOkClick, because the dialog reports only the chosen priority.
     */
    private RecentCall mSelectedCall;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_calls);
        
        showMenuBackButton(true);
        
        mCallsList = (RecentCallsList)findViewById(R.id.lvCallsList);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        // A new adapter is built on every resume so the rows reflect the queue's current contents,
        // including calls added while another screen was in front.
        setUpList();
    }
    
    @Override
    public void onDestroy()
    {
        // Runs before super.onDestroy so the list can settle its pending changes while the
        // activity is still alive.
        mCallsList.commitPendingChanges();
        
        super.onDestroy();
    }
    
    private void setUpList()
    {
        mListAdapter = new RecentCallsListAdapter(this, RecentCallsQueue.getInstance().getCalls());
        mCallsList.setCallClickListener(cbOnListItemClicked);
        
        mCallsList.setAdapter(mListAdapter);
    }
    
    private OnCallClickListener cbOnListItemClicked = new OnCallClickListener()
    {
        @Override
        public void onCallRequested(RecentCall call)
        {
            mSelectedCall = call;
                
            // Only outgoing pages pass true as the dialog's page flag; for this flag an incoming
            // page is treated like any other call.
            boolean isOutgoingPage = (call.type == RecentCallType.OutgoingPage);
            PriorityDialog pd = new PriorityDialog(getApplicationContext(),
                                                   mSelectedCall.getSessionType(),
                                                   isOutgoingPage,
                                                   false);
            pd.show(getFragmentManager(), null);
        }
        
        @Override
        public void onCallDeleted(RecentCall call)
        {
            // Invoked from the list's onItemRemoved for a swiped-away row, so the queue drops the
            // same call the list removed.
            RecentCallsQueue.getInstance().remove(call);
            RecentCallsQueue.getInstance().dump();
        }
    };
    
    @Override
    public void onPriorityDialogOkClick(int priority)
    {
        Shortcut shortcut = null;
    
        switch (mSelectedCall.type)
        {
            case GroupCall:
            case OutgoingPage:
                // For group entries the id is parsed as an int for the group lookup; a non-numeric
                // id throws NumberFormatException here.
                GroupModel group = Settings.getConfManager().findGroupModel(Integer.parseInt(mSelectedCall.id));
                if (group != null)
                {
                    shortcut = new Shortcut(group, mSelectedCall.getSessionType(), priority);
                }
                else
                {
                    Log.w(TAG, "Could not find group by id " + mSelectedCall.id);
                }
                    
                break;
            
            case Incoming:
            case Outgoing:
            case IncomingPage:
                // Station entries are looked up in the address book first. If no record matches,
                // the station saved with the call is used instead, so a station no longer in the
                // address book can still be called.
                AddressBookType stantion = Settings.getConfManager().findAddressBookRecord(mSelectedCall.id);
                if (stantion != null)
                {
                    shortcut = new Shortcut(stantion, mSelectedCall.getSessionType(), priority);
                }
                else
                {
                    Log.w(TAG, "Could not find station by id " + mSelectedCall.id);
                    
                    stantion = mSelectedCall.getStation();
                    if (stantion != null)
                    {
                        shortcut = new Shortcut(stantion, mSelectedCall.getSessionType(), priority);
                    }
                }
                
                break;
        }
    
        // If no lookup produced a shortcut, nothing is started and the tap ends with only the
        // logged warning.
        if (shortcut != null)
        {
            Intent intent = new Intent(this, CallActivity.class);
            intent.putExtra(CallActivity.EXTRA_SHORTCUT, shortcut);
    
            startActivity(intent);
        }
    
        // Cleared in every case so a later dialog callback cannot reuse a stale selection.
        mSelectedCall = null;
    }
}
