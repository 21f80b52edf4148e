/*
 * Holds the data for one call: its type, priority, station or group, the ids assigned during
 * signalling, its timestamps, and per-call state objects for mute, camera adjustments,
 * push-to-talk and door. Three constructors set up an incoming call, an outgoing call to a station
 * and an outgoing group call. Each builds its own state objects and links the station into them.
 * CallQueue orders instances by getPriority and getCallCreated, and finds or removes them by call
 * id.
 */
package com.peldeto.ixapp.service;

import com.peldeto.ixapp.interaction.CallState;
import com.peldeto.ixapp.interaction.CameraAdjustmentsState;
import com.peldeto.ixapp.interaction.DoorState;
import com.peldeto.ixapp.interaction.MuteState;
import com.peldeto.ixapp.interaction.PttState;
import com.peldeto.ixapp.settings.AddressBookType;
import com.peldeto.ixapp.settings.GroupModel;

import java.util.Date;

public class Call {
	
	/**
	 * The constructors set only Incoming, Outgoing and CallGroup; any other type must be set
	 * through setCallType.
	 */
	public enum CallType {
		Incoming, IncomingPaging, Outgoing, Monitoring, CallGroup, PageGroup, PageAll
	}
	
	/**
	 * This value means no id has been assigned yet. Outgoing and group calls keep it until
	 * setCallId is called.
	 */
	public static final int INVALID_CALL_ID = 0;
	
	private Date mCallStarted;
	private Date mCallEnded;
	/**
	 * Set when the object is built. CallQueue uses it to break ties, so of two calls with equal
	 * priority the one created earlier comes first.
	 */
	private Date mCallCreated = new Date();
	/**
	 * In CallQueue a higher number comes first. For example, priority 5 is handled before priority
	 * 2.
	 */
	private int mPriority;
	private CallState mCallState;
	private CallType mCallType = CallType.Incoming;
	private AddressBookType mStation;
	private boolean mIsVideoAvailable = false;
	private boolean mIsVideoPostponed = false;		// video is postponed but not cancelled (by click on retro-arrow button) - we will try showe it after next signaling
	private boolean	mIsPageToCall = false;	// type of page - if disconnect this type with cancel state, we will perform call; otherwise don't!
	private boolean	mIsMulticast = false;	// parameter for incoming page - value is determinate in "existing group" reply - in outgoing page everyting is false every time
	private boolean mIsSipReplyReceived = false; // true if we received at least one response
	private int mCallId = INVALID_CALL_ID;
	private int	mTransactionId;
	private int	mDialogId;
	private GroupModel	mGroup = null;

	// Call localState
	private MuteState mMuteState = new MuteState(MuteState.STATE_OFF);
	private CameraAdjustmentsState mCameraAdjustmentsState;
	private PttState mPttState;
	private DoorState mDoorState;

	private Call()
	{ /* do nothing */ }
	
	/**
	 * An incoming call already has its id and starts in the waiting state.
	 */
	public Call(int callId, int incomingCallPriority, AddressBookType station) {
		this();
		mCallType = CallType.Incoming;
		mCallId = callId;
		mCallState = new CallState(CallState.STATE_CALL_WAITING,this);
		mPriority = incomingCallPriority;
		mStation = station;
		mCameraAdjustmentsState = new CameraAdjustmentsState(CameraAdjustmentsState.UNSET_ALL, mStation);
		mPttState = new PttState(PttState.UNSET_ALL, this);
		mDoorState = new DoorState(DoorState.STATE_CLOSED, station);
		mDoorState.setStation(station);
	}
	
	/**
	 * The id stays INVALID_CALL_ID, and the call state stays UNDEFINED until signalling updates
	 * them.
	 */
	public Call(int outgoingCallPriority, AddressBookType station) {
		this();
		mCallType = CallType.Outgoing;
		mCallState = new CallState(CallState.STATE_UNDEFINED,this);
		mPriority = outgoingCallPriority;
		mStation = station;
		mCameraAdjustmentsState = new CameraAdjustmentsState(CameraAdjustmentsState.UNSET_ALL, mStation);
		mPttState = new PttState(PttState.UNSET_ALL, this);
		mDoorState = new DoorState(DoorState.STATE_CLOSED, station);
	}
	
	/**
	 * The station is null, so the camera and door state are built without a station. isGroupCall
	 * holds only while mGroup is not null.
	 */
	public Call(int outgoingCallPriority, GroupModel station) {
		this();
		mCallType = CallType.CallGroup;
		mCallState = new CallState(CallState.STATE_UNDEFINED,this);
		mPriority = outgoingCallPriority;
		mStation = null;
		mGroup = station;
		mCameraAdjustmentsState = new CameraAdjustmentsState(CameraAdjustmentsState.UNSET_ALL, mStation);
		mPttState = new PttState(PttState.UNSET_ALL, this);
		mDoorState = new DoorState(DoorState.STATE_CLOSED, null);
	}
	
	/**
	 * Equality uses the call id alone. Two calls whose ids are still INVALID_CALL_ID therefore
	 * compare equal. CallQueue.removeCall(Call) depends on this through PriorityQueue.remove.
	 */
	@Override
	public boolean equals(Object obj) {
        if (!(obj instanceof Call))
            return false;
        if (this == obj)
            return true;
		return mCallId == ((Call)obj).getCallId();
    }

	public CallState getCallState() {
		return mCallState;
	}

	public int getPriority() {
		return mPriority;
	}
	
	public CameraAdjustmentsState getCameraAdjustmentsState() {
		return mCameraAdjustmentsState;
	}
	
	public AddressBookType getStation() {
		return mStation;
	}
	
	/**
	 * The new station is also pushed into the camera and door state so that all three refer to the
	 * same station.
	 */
	public void setStation(AddressBookType station) {
		mStation = station;
		mCameraAdjustmentsState.setStation(station);
		mDoorState.setStation(station);
	}

	public MuteState getMuteState() {
		return mMuteState;
	}
	
	public DoorState getDoorState() {
		return mDoorState;
	}

	public boolean isVideoAvailable() {
		return mIsVideoAvailable;
	}

    public PttState getPttState() {
        return mPttState;
    }

    public boolean isPttModeEnabled() {
        return mPttState.isFlagSet(PttState.PTT_MODE);
    }

	
	public void setVideoAvailable(boolean isAvailable) {
		mIsVideoAvailable = isAvailable;
	}
	
	public void setVideoPostponed(boolean isPostponed) {
		mIsVideoPostponed = isPostponed;
	}
	
	public boolean isVideoPostponed() {
		return mIsVideoPostponed;
	}

	public CallType getCallType() {
		return mCallType;
	}
	
	public void setCallType(CallType callType) {
		mCallType = callType;
	}
	
	public int getCallId() {
		return mCallId;
	}
	
	public void setCallId(int id) {
		mCallId = id;
	}
	
	public int getTransactionId() {
		return mTransactionId;
	}
	
	public void setTransactionId(int transactionId) {
		mTransactionId = transactionId;
	}

	public int getDialogId() {
		return mDialogId;
	}

	public void setDialogId(int dialogId) {
		mDialogId = dialogId;
	}
	
	public boolean isGroupCall() {
		return getCallType() == CallType.CallGroup	&&	mGroup != null;
	}
	
	/**
	 * Page types come only from setCallType, and the check also needs a group to be set.
	 */
	public boolean isPageCall() {
		return (getCallType() == CallType.PageGroup || getCallType() == CallType.PageAll)	&&	mGroup != null;
	}

	public GroupModel getGroup() {
		return mGroup;
	}

	public void setGroup(GroupModel group) {
		this.mGroup = group;
	}
	
	/**
	 * Both the start and end times are null until a setter supplies them.
	 */
	public Date getCallStarted() {
		return mCallStarted;
	}

	public void setCallStarted(Date callStarted) {
		this.mCallStarted = callStarted;
	}

	public Date getCallEnded() {
		return mCallEnded;
	}

	public void setCallEnded(Date callEnded) {
		this.mCallEnded = callEnded;
	}

	public Date getCallCreated() {
		return mCallCreated;
	}

	public boolean	isMulticast() {
		return mIsMulticast;
	}
	
	public void setMulticast(boolean isMulticast) {
		mIsMulticast = isMulticast;
	}

	public void	setPageToCall(boolean isPageToCall) {
		mIsPageToCall = isPageToCall;
	}

	public boolean	isPageToCall() {
		return mIsPageToCall;
	}

	public boolean	isSipReplyReceived() {
		return mIsSipReplyReceived;
	}

	public void	setSipReplyReceived(boolean sipReplyReceived) {
		mIsSipReplyReceived = sipReplyReceived;
	}
	
}
