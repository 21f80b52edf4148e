package com.peldeto.ixapp.service;

import com.peldeto.ixapp.interaction.CallState;
import com.peldeto.ixapp.log.applog.Log;
import com.peldeto.ixapp.settings.AddressBookType;
import com.peldeto.ixapp.settings.GroupModel;
import com.peldeto.ixapp.settings.SettingsConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class contains call group information
 * It is because ISC multicasts, unicast calls from group and unicast calls from single are separate calls 
 *
 */
public class GroupCall 
{
	private static final String TAG = "GroupCall";
	private static final int MAX_NUMBER_OF_CALLS_IN_GROUP = 50;
    /**
	 * List of call calls which belong to group<br>
	 * Very important: there are no any call dependences by group for example first call is master (or something). The group call is a theoretical unit which
	 * means for us sum of calls.
	 */
    private List<Call> mCalls = new ArrayList<>();
    
    /**
     * Adds new group call to current calls
     */
    public void addGroupCall(Call call)
    {
    	// Creates one new Call per station in the call's group, each with the given call's
    	// priority. The passed call itself is never added. A null group adds nothing.
    	GroupModel group = call.getGroup();
    	if (group != null)
    	{
    		List<AddressBookType> stations = group.getStations(); 
    		List<Integer> communicationTypes = group.getCommunicationTypes(); 
    		int priority = call.getPriority();
    		boolean isMulticast;
    		int call_counter = 0;
    		// Stations and communication types are matched by index, so the types list must have
    		// at least as many entries as the stations list.
    		for (int i = 0; i < stations.size(); i++)
    		{
    			AddressBookType station = stations.get(i);
    			// communication type 2 is multicast
    			if (communicationTypes.get(i).intValue() == SettingsConstants.MulticastType)
    				isMulticast = true;
    			else
    				isMulticast = false;
    			
    			Call stationCall = new Call(priority, station);
    			stationCall.setMulticast(isMulticast);
    			mCalls.add(stationCall);
    			
    			// Counts only the calls added by this invocation, not calls already in mCalls.
    			// With 60 stations, the first 50 are added and the last 10 are dropped.
    			if (++call_counter >= MAX_NUMBER_OF_CALLS_IN_GROUP)
    			{
    				Log.w(TAG, "Too much calls for group: " + group.getGroupNumberString() + "  " + group.getGroupName() + ". Max number is: " + MAX_NUMBER_OF_CALLS_IN_GROUP);
    				return;
    			}
    		}
    	} else {
    		Log.e(TAG, "Group is Null! It seems it is not a group call!");
    	}
    }
    
    public void addCall(Call call)
    {
    	mCalls.add(call);
    }
    
    public Call findCallByStation(AddressBookType station)
    {
    	for (Call call : mCalls)
    	{
    		// This is a reference comparison, so the caller must pass the same AddressBookType
    		// instance the call holds. The first match wins.
    		if (call.getStation() == station)
    		{
    			return call;
    		}
    	}
    	return null;
    }

	public List<Call> getCalls()
	{
		// Returns the live list, so changes made by the caller change this group.
		return mCalls;
	}
	
	public boolean removeCall(Call call)
	{
		return mCalls.remove(call);
	}
	
	public boolean removeAllCalls()
	{
		// Empties the list. Returns false if it was already empty.
		return mCalls.removeAll(mCalls);
	}
	
	/**
	 * Removes calls with a call id that is zero or negative.
	 */
	public void removeInvalidCalls()
	{
		// An explicit iterator lets calls be removed during the loop. A for-each with
		// mCalls.remove would throw ConcurrentModificationException.
		Iterator<Call> i = mCalls.iterator();
		while (i.hasNext())
		{
			Call call = i.next(); // must be called before you can call i.remove()
			if (call.getCallId() <= 0)
			{
				i.remove();
			}
		}
	}
	
	public boolean isEmpty()
	{
		return mCalls.isEmpty();
	}

	public int getNumberOfCalls() 
	{
		return mCalls.size();
	}
	
	public Call findById(int callId)
	{
    	// If several calls share an id, the earliest added is returned. Returns null when none
    	// match.
    	Call result = null;
    	for (Call call : mCalls)
    	{
    		if (call.getCallId() == callId)
    		{
    			result = call;
    			break; 
    		}
    	}
    	return result;
	}
	
	/**
	 * Returns true if current group call has at least one multicast call
	 */
	public boolean hasMulticastCall()
	{
		boolean result = false;
		for (Call call : mCalls)
		{
			if (call.isMulticast())
			{
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns true if all calls from group are in the established state (state 3)
	 */
	public boolean isAllCallsEstablished()
	{
		// An empty group counts as all established.
		boolean result = true;
		for (Call call : mCalls)
		{
			if (call.getCallState().getState() != CallState.STATE_CALL_ESTABLISHED)
			{
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns number of calls from group which are in the established state (state 3)
	 */
	public int getNumberOfEstablishedCalls()
	{
		int count = 0;
		for (Call call : mCalls)
		{
			if (call.getCallState().getState() == CallState.STATE_CALL_ESTABLISHED)
				count++;
		}
		return count;
	}
	
	/**
	 * Returns list of calls from group which are not in the established state (state 3)
	 */
	public List<Call> getNotEstablishedCalls()
	{
		// A new list, so removing from it leaves the group unchanged.
		List<Call> calls = new ArrayList<>();
		for (Call call : mCalls)
		{
			if (call.getCallState().getState() != CallState.STATE_CALL_ESTABLISHED)
				calls.add(call);
		}
		return calls;
	}
}
