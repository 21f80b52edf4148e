package com.peldeto.ixapp.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Queue;

 // Priority queue of calls - we keep calls ordered by priority.
 // No thread safety. If call queue is accessed from multiple threads, the user of this class is responsible for synchronizing all access.
 
public class CallQueue {
	
	private static int INITIAL_SIZE = 20;
	private PriorityComporator comparator = new PriorityComporator();
	private Queue<Call> mQueue = new PriorityQueue<Call>(INITIAL_SIZE, comparator);
		
	/*
	 * Adding a new call to queue
	 * 
	 * @param call call being entered into priority queue
	 *  
	 */
	public void	addToQueue(Call call) {
		mQueue.add(call);
	}

	/**
	 * Get number of calls in queue
	 *
	 * @return int
	 */
	public int getSize() {
		return mQueue.size();
	}

	/*
	 * Checks if call queue is empty
	 * 
	 * @return boolean
	 */
	public boolean	isEmpty() {
		return mQueue.isEmpty();
	}

	/**
	 * Clears call queue
	 */
	public void	clear() {
		mQueue.clear();
	}

	/*
	 * Checks the next item in the queue
	 * 
	 * @return Call call from the queue with highest priority, null if queue is empty
	 */
	public Call	getNextCall() {
		Call	rvCallRecord = null;
		if (!mQueue.isEmpty()) {
			rvCallRecord = mQueue.peek();
		}
		return rvCallRecord;
	}
	
	/**
	 * Gets the last call ready to be handled from queue with the lowest priority.
	 * If the queue is empty it returns null.
	 * 
	 * @return Call
	 */
	public Call	getLastCall() {
		Call	rvCallRecord = null;
		ArrayList<Call> queue = getCallsList();
		if (!queue.isEmpty()) {
			rvCallRecord = queue.get(queue.size()-1);
		}
		return rvCallRecord;
	}
	
	/*
	 * Copy calls into a list, sorted by priority
	 */
	public ArrayList<Call> getCallsList() {
		ArrayList<Call>	rv = new ArrayList<Call>();
		rv.addAll(mQueue);
		Collections.sort(rv, comparator);
		return rv;
	}

	/*
	 * Find call in the queue based on call id
	 * 
	 * @return Call call record with matching call id, null on failure
	 */
	public Call	findById(int callId) {
		Call	cr = null;
		for(Call tcr : mQueue) {
            if(tcr.getCallId() == callId) {
            	cr = tcr;
            	break;
            }
        }
		return cr;
	}


	/*
	 * Removes call from the queue, contains linear search!!
	 * 
	 * @return boolean true if call was found (and deleted) 
	 */
	public boolean	removeCall(int callID) {
		Call	cr = findById(callID);
		return (cr == null) ? false : mQueue.remove(cr);
	}

	public boolean	removeCall(Call call) {
		return mQueue.remove(call);
	}
	
	/* priority comporator for priority queue */
	private class PriorityComporator implements Comparator<Call> {
		
        public int compare(Call left, Call right) {
			// critical part is priority; lesser number means lesser the priority
			int rv = -1;
        	if(left.getPriority() == right.getPriority()) {
        		if(left.getCallCreated().equals(right.getCallCreated())) {
            		rv = 0;
            	} else if(!left.getCallCreated().before(right.getCallCreated())) {
            		rv = 1;
            	}
        	} else if(left.getPriority() <= right.getPriority()) {
        		rv = 1;
        	}
			return rv;
        }

    }
}
