package com.peldeto.ixapp.activities.screencalls;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.PermissionChecker;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.common.BaseActivity;
import com.peldeto.ixapp.controls.OnSwipeTouchListener;
import com.peldeto.ixapp.controls.Slider;
import com.peldeto.ixapp.controls.TextView;
import com.peldeto.ixapp.interaction.CallCommand;
import com.peldeto.ixapp.interaction.CallState;
import com.peldeto.ixapp.interaction.CameraAdjustmentsCommand;
import com.peldeto.ixapp.interaction.CameraAdjustmentsState;
import com.peldeto.ixapp.interaction.Command;
import com.peldeto.ixapp.interaction.DoorCommand;
import com.peldeto.ixapp.interaction.DoorState;
import com.peldeto.ixapp.interaction.IXAppServiceInterface;
import com.peldeto.ixapp.interaction.MuteCommand;
import com.peldeto.ixapp.interaction.MuteState;
import com.peldeto.ixapp.interaction.PttCommand;
import com.peldeto.ixapp.interaction.PttState;
import com.peldeto.ixapp.interaction.StateChangeCallback;
import com.peldeto.ixapp.log.applog.Log;
import com.peldeto.ixapp.service.Call;
import com.peldeto.ixapp.service.CallQueue;
import com.peldeto.ixapp.settings.AddressBookType;
import com.peldeto.ixapp.settings.GroupModel;
import com.peldeto.ixapp.settings.SettingsConstants;
import com.peldeto.ixapp.settings.Shortcut;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen for one call at a time. It picks the call, switches between ScreenMode views as state
 * callbacks arrive, and finishes once no call is left to show.
 */
public class CallActivity extends BaseCallActivity {
    private static final String TAG = CallActivity.class.toString();
    /**
     * CallActivity related intent parameters
     */
    public static final String
            EXTRA_SHORTCUT = "EXTRA_SHORTCUT",
            EXTRA_MODE = "EXTRA_MODE",
            EXTRA_PREV_CALL_CMD_ACTION = "EXTRA_PREV_CALL_CMD_ACTION";

    /**
     * The time in milliseconds of the visibility of the "Call failed" window.
     * After the CALL_FAILED_TIMER_DELAY delay, the application returns to "Waiting the incoming call" mode or finishes this activity depending on
     * the number of calls in the call queue. If the call queue is not empty, the method {@link #onCallFailedTimerExpire} moves in the waiting mode.
     * If the call queue is empty, the method {@link #onCallFailedTimerExpire} finishes the activity.
     */
    static final int CALL_FAILED_TIMER_DELAY = 5000;

    /**
     * The activity screen mode.
     */
    private enum ScreenMode {
        UNDEFINED,
        WAITING,
        ESTABLISHING_CALL,
        CALL_IN_PROGRESS,
        TERMINATION_CALL,
        CALL_FAILED
    }

    /**
     * Any mode other than UNDEFINED implies mCall is non-null, because updateView dereferences it.
     */
    private ScreenMode mScreenMode;

    // UI views
    private TextView mCallPriorityLbl, mStationNameLbl, mLocationLbl, mCallFailedReason;
    private ImageView mVideoPlaceholder;


    private View mVideoContent, mCallGroup, mCallFailedGroup, mReAnswerBtn, mReEndBtn, mInterceptor, mAnswerBtn, mDoorBtn, mMuteBtn,
            mEndCallBtn;
    private Slider mAdjustSlider, mCallQueueSlider;
    private CallQueueList mCallQueueList;
    private CallQueueList.CallQueueListAdapter mCallQueueListAdapter;
    private CompoundButton mCompensationCheckBox;

    /**
     * The call on screen. It is replaced by the service's current call, the next queued call or a
     * queued call the user answers. Every view update reads it.
     */
    private Call mCall;
    /**
     * The last command passed to sendCallCmd. Its action is saved with the instance state, and the
     * re-answer button rebuilds from it.
     */
    private CallCommand mPrevCallCommand;

    /**
     * Built in onCreate and replaced by onNewIntent while the service is not bound. It is executed
     * when the service connects.
     */
    private BaseActivity.PendingCommand mInitCommand;

    /**
     * Cancelled in both finish() and onDestroy so its runnable cannot run after the activity is
     * gone.
     */
    private Timer myCallFailedTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // keepping the screen on, show it also in locked state
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_call);

        // hiding action bar
        getActionBar().hide();

        // Set before any service callback so that onSaveInstanceState always has a name to store.
        mScreenMode = ScreenMode.UNDEFINED;

        // retrieving references on required controls
        // Call group
        mCallPriorityLbl = (TextView) findViewById(R.id.tvIncomingCallLbl);

        mStationNameLbl = (TextView) findViewById(R.id.lblStationName);
        mLocationLbl = (TextView) findViewById(R.id.lblStationLocation);

        mVideoContent = findViewById(R.id.vVideoContent);
        mVideoPlaceholder = (ImageView) findViewById(R.id.vVideoPlaceholder);
        // Call failed group
        mCallFailedGroup = findViewById(R.id.callFailedGroup);
        mCallFailedReason = (TextView) mCallFailedGroup.findViewById(R.id.lblCallFailedReason);
        mReAnswerBtn = mCallFailedGroup.findViewById(R.id.btnReCall);
        mReEndBtn = mCallFailedGroup.findViewById(R.id.btnReEndCall);
        mReAnswerBtn.setOnClickListener(cbOnReAnswerBtnClicked);
        mReEndBtn.setOnClickListener(cbOnReEndCallBtnClicked);

        mCallGroup = findViewById(R.id.callGroup);
        mAdjustSlider = (Slider) findViewById(R.id.slAdjustSlider);
        mCompensationCheckBox = (CompoundButton) mAdjustSlider.getContentView().findViewById(R.id.chbCompensation);
        mCompensationCheckBox.setOnClickListener(cbCompensationChanged);

        mCallQueueSlider = (Slider) findViewById(R.id.slRecentCallsSlider);
        mCallQueueList = (CallQueueList) mCallQueueSlider.getContentView().findViewById(R.id.lvCallsList);
        mCallQueueSlider.setSliderListener(new Slider.SliderListener() {
            @Override
            public void onStateChanged(Slider view, Slider.State state) {
                // The adapter exists only after setUpCallNumberSlider has run, so the tongue count
                // is skipped before that.
                if (mCallQueueListAdapter != null) {
                    TextView tv = (TextView) view.getTongueView();
                    tv.setText(String.valueOf(mCallQueueListAdapter.getCount()));
                }
            }
        });

        mInterceptor = mCallQueueSlider.getContentView().findViewById(R.id.interceptor);
        mInterceptor.setOnTouchListener(new OnSwipeTouchListener(this) {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every touch is forwarded to the list so it still scrolls while the swipe
                // detector watches for a right swipe that closes the slider.
                mCallQueueList.onTouchEvent(motionEvent);
                return super.onTouch(view, motionEvent);
            }

            @Override
            public void onSwipeRight() {
                mCallQueueSlider.close(true);
            }
        });

        mAnswerBtn = findViewById(R.id.btnAnswerCall);
        mDoorBtn = findViewById(R.id.btnDoor);
        mMuteBtn = findViewById(R.id.btnPrivacy);
        mEndCallBtn = findViewById(R.id.btnEndCall);
        // button event listeners
        mDoorBtn.setOnTouchListener(cbOnDoorBtnClicked);
        mMuteBtn.setOnClickListener(cbOnMuteBtnClicked);
        mEndCallBtn.setOnClickListener(cbOnEndCallBtnClicked);

        // initializing activity instance
        mInitCommand = new InitializeCmd(getIntent().getExtras(), savedInstanceState);

        // check the status of microphone permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionChecker.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Only a toast is shown. The activity carries on without requesting the permission.
            Toast.makeText(this.getApplicationContext(), "Please turn on microphone permission!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extra = null;
        if (intent != null) {
            extra = intent.getExtras();
        }

        // A new intent never carries saved state, so it cannot restore CALL_FAILED. It runs now if
        // the service is bound, otherwise it replaces the deferred command.
        BaseActivity.PendingCommand cmd = new InitializeCmd(extra, null);
        if (getCallService() != null) {
            cmd.execute();
        } else {
            mInitCommand = cmd;
        }
    }

    @Override
    protected void onIXAppServiceConnected() {
        super.onIXAppServiceConnected();
        // mInitCommand is not cleared after running, so it runs again on every later service
        // connection.
        if (mInitCommand != null) {
            mInitCommand.execute();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The enum name is stored, so renaming a ScreenMode constant changes what
        // ScreenMode.valueOf in inititialize accepts.
        savedInstanceState.putString(EXTRA_MODE, mScreenMode.name());
        if (mPrevCallCommand != null) {
            savedInstanceState.putInt(EXTRA_PREV_CALL_CMD_ACTION, mPrevCallCommand.getAction());
        }
        savedInstanceState.putString(EXTRA_MODE, mScreenMode.name());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void initStateDispatchTable() {
        super.initStateDispatchTable();
        setStateChangeCallback(CallState.class, cbCallStateChanged);
        setStateChangeCallback(DoorState.class, cbDoorStateChanged);
        setStateChangeCallback(MuteState.class, cbMuteStateChanged);
        setStateChangeCallback(CameraAdjustmentsState.class, cbCameraAdjustmentsStateChanged);
        setStateChangeCallback(PttState.class, cbPttStateChanged);
    }

    @Override
    public void onBackPressed() {
        // Back does not finish directly. The activity ends once a state callback reports the call
        // ended and the queue is empty.
        cbOnEndCallBtnClicked.onClick(null);
    }

    @Override
    public void onDestroy() {
        stopCallFailedTimer();

        if (mCall != null) {
            // stop transmitting if the PTT transmit flag is still set on an established call
            if (mCall.getCallState().getState() == CallState.STATE_CALL_ESTABLISHED && mCall.isPttModeEnabled() &&
                    mCall.getPttState().isFlagSet(PttState.PTT_ON)) {
                sendCmd(new PttCommand(PttCommand.ACTION_OFF, PttState.PTT_ON, mCall));
            }
        }

        // Pending list changes are committed before the base class tears the activity down.
        mCallQueueList.commitPendingChanges();
        super.onDestroy();
    }

    @Override
    public void finish() {
        stopCallFailedTimer();
        super.finish();
    }

    /**
     * Start the timer for change screen mode from {@link ScreenMode#CALL_FAILED} when is appear error on calling.
     */
    private void startCallFailedTimer() {
        // Only one expiry is pending at a time. A restart cancels the old timer and waits the full
        // 5000 ms again.
        if (myCallFailedTimer != null) {
            stopCallFailedTimer();
        }

        // Set the timer to expire after CALL_FAILED_TIMER_DELAY milliseconds to change screen mode
        myCallFailedTimer = new Timer();
        myCallFailedTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                CallActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // the timer runs on a background thread,
                        // update the UI from the UI thread.
                        CallActivity.this.onCallFailedTimerExpire();
                    }
                });
            }
        }, CALL_FAILED_TIMER_DELAY);
    }

    /**
     * Timer`s expire handler. Change the visibility of the screen modes in {@link ScreenMode#CALL_FAILED} state.
     * If the call queue is empty, the timer will be canceled and the screen finished.
     * If the call queue is always not empty, the screen will change to {@link ScreenMode#WAITING} screen mode.
     */
    private void onCallFailedTimerExpire() {
        // Mirrors the state-to-mode mapping in inititialize. mCall is re-read from the service
        // rather than kept from the failed call. If mode stays UNDEFINED, the activity finishes.
        ScreenMode mode = ScreenMode.UNDEFINED;

        // Getting calls from call queue
        IXAppServiceInterface service = getCallService();
        if (service != null) {
            mCall = service.getCurrentCall();
            // Without a current call the default branch takes the next queued call.
            if (mCall == null || mCall.getCallState() != null) {
                switch (mCall == null ? 0 : mCall.getCallState().getState()) {
                    case CallState.STATE_CALL_WAITING:
                        mode = ScreenMode.WAITING;
                        break;
                    case CallState.STATE_CALL_ESTABLISHING:
                        mode = ScreenMode.ESTABLISHING_CALL;
                        break;
                    case CallState.STATE_CALL_ESTABLISHED:
                        mode = ScreenMode.CALL_IN_PROGRESS;
                        break;
                    case CallState.STATE_CALL_TERMINATION:
                        mode = ScreenMode.TERMINATION_CALL;
                        break;
                    // the calls have been finished
                    default:
                        // Any state other than 1 to 4 moves on to the next queued call, which is
                        // shown as WAITING.
                        CallQueue queue = service.getCallQueue();
                        if (queue != null) {
                            mCall = queue.getNextCall();
                            if (mCall != null) {
                                mode = ScreenMode.WAITING;
                            }
                        }
                        break;
                }
            }
        }

        if (mode != ScreenMode.UNDEFINED) {
            setScreenMode(mode);
        } else {
            // close this activity and return to the Main window
            Log.d(TAG, "The call queue is empty. The activity will be finished.");
            finish();
        }
    }

    private void stopCallFailedTimer() {
        if (myCallFailedTimer != null) {
            myCallFailedTimer.cancel();
            myCallFailedTimer = null;
        }
    }

    /**
     * Initialize the call activity
     *
     * @param intentExtras        bundle of intent
     * @param savedInstanceState  bundle of saved data intent
     */
    private void inititialize(Bundle intentExtras, Bundle savedInstanceState) {
        // Sources are tried in this order: the service's current call, the shortcut's station, the
        // shortcut's group, then the call queue. The activity finishes when there is no service or
        // none of them yields a call.
        IXAppServiceInterface service = getCallService();
        if (service != null) {

            // list of possible local variables defining screen mode
            ScreenMode mode = ScreenMode.UNDEFINED;

            CallCommand pendingCmd = null;

            mCall = service.getCurrentCall();
            if (mCall == null) {
                Shortcut shortcut = null;

                // trying to restore the call based on the intent extras
                AddressBookType station = null;
                GroupModel gmodel = null;
                if (intentExtras != null) {
                    shortcut = intentExtras.getParcelable(EXTRA_SHORTCUT);
                }
                if (shortcut != null) {
                    station = shortcut.getAddressBookType();
                    gmodel = shortcut.getGroup();
                }

                // retrieved extra parameters.

                ScreenMode prevMode = ScreenMode.UNDEFINED;
                Integer prevCallAction = null;

                // check the saved bundle
                if (savedInstanceState != null) {
                    if (savedInstanceState.containsKey(EXTRA_MODE)) {
                        // valueOf throws IllegalArgumentException if the stored string is not a
                        // constant name.
                        prevMode = ScreenMode.valueOf(savedInstanceState.getString(EXTRA_MODE));
                    }
                    if (savedInstanceState.containsKey(EXTRA_PREV_CALL_CMD_ACTION)) {
                        prevCallAction = savedInstanceState.getInt(EXTRA_PREV_CALL_CMD_ACTION);
                    }
                }

                // analyzing the restored call based on call settings
                if (station != null) {
                    // A station wins over a group when the shortcut carries both.
                    mCall = new Call(shortcut.getPriority(), station);
                    switch (shortcut.getSessionType()) {
                        // Session type 0 is Monitoring. Type 1 and any unknown value are Outgoing.
                        case SettingsConstants.Session_MonitorDoorStation:
                            mCall.setCallType(Call.CallType.Monitoring);
                            break;
                        case SettingsConstants.Session_CallStation:
                            mCall.setCallType(Call.CallType.Outgoing);
                            break;
                        default:
                            mCall.setCallType(Call.CallType.Outgoing);
                            break;
                    }

                    // set the screen mode and prepare a pending command for initiating a new outgoing call
                    if (prevMode == ScreenMode.CALL_FAILED) {
                        // if call repeated from Call fail screen - set the screen mode to the same value
                        mode = ScreenMode.CALL_FAILED;
                        // start the failed call timer
                        prevCallAction = prevCallAction != null ? prevCallAction.intValue() : CallCommand.ACTION_ESTABLISH_CALL;
                        mPrevCallCommand = new CallCommand(prevCallAction, mCall);
                        startCallFailedTimer();
                    } else {
                        // set the screen mode for the separate outgoing call
                        mode = ScreenMode.ESTABLISHING_CALL;

                        // Held in pendingCmd and sent only after the setScreenMode below, so the
                        // screen is set before the command goes out.
                        pendingCmd = new CallCommand(CallCommand.ACTION_ESTABLISH_CALL, mCall);
                    }
                } else if (gmodel != null) {
                    mCall = new Call(shortcut.getPriority(), gmodel);
                    switch (shortcut.getSessionType()) {
                        // Session types 2, 3 and 4 map to the group call types. Any other value
                        // gives CallGroup.
                        case SettingsConstants.Session_CallGroup:
                            mCall.setCallType(Call.CallType.CallGroup);
                            break;
                        case SettingsConstants.Session_PageGroup:
                            mCall.setCallType(Call.CallType.PageGroup);
                            break;
                        case SettingsConstants.Session_AllPage:
                            mCall.setCallType(Call.CallType.PageAll);
                            break;
                        default:
                            mCall.setCallType(Call.CallType.CallGroup);
                            break;
                    }

                    // set the screen mode and prepare a pending command for initiating a new outgoing call
                    if (prevMode == ScreenMode.CALL_FAILED) {
                        // if call repeated from Call fail screen - set the screen mode to the same value
                        mode = ScreenMode.CALL_FAILED;
                        // start the failed call timer
                        prevCallAction = prevCallAction != null ? prevCallAction.intValue() : CallCommand.ACTION_ESTABLISH_CALL;
                        mPrevCallCommand = new CallCommand(prevCallAction, mCall);
                        startCallFailedTimer();
                    } else {
                        // set the screen mode to the "call establishing" for the separate outgoing call
                        mode = ScreenMode.ESTABLISHING_CALL;
                        pendingCmd = new CallCommand(CallCommand.ACTION_ESTABLISH_CALL, mCall);
                    }
                } else {
                    CallQueue queue = service.getCallQueue();
                    // activity is called without extras, take the next call from the call queue
                    if (queue != null) {
                        mCall = queue.getNextCall();
                        if (mCall != null) {
                            mode = ScreenMode.WAITING;
                        }
                    }
                }
            } else {
                // If the current call has no state, mode stays UNDEFINED and the activity
                // finishes.
                if (mCall.getCallState() != null) {
                    // current call is presented
                    String msg = null;
                    switch (mCall.getCallState().getState()) {
                        case CallState.STATE_CALL_WAITING:
                            mode = ScreenMode.WAITING;
                            msg = getString(R.string.call_scr_state_msg_incomming);

                            break;
                        case CallState.STATE_CALL_ESTABLISHING:
                            mode = ScreenMode.ESTABLISHING_CALL;

                            break;
                        case CallState.STATE_CALL_ESTABLISHED:
                            mode = ScreenMode.CALL_IN_PROGRESS;

                            break;
                        case CallState.STATE_CALL_TERMINATION:
                            mode = ScreenMode.TERMINATION_CALL;
                            break;
                        // the calls have been finished
                        default:
                            CallQueue queue = service.getCallQueue();
                            if (queue != null) {
                                mCall = queue.getNextCall();
                                if (mCall != null) {
                                    mode = ScreenMode.WAITING;
                                }
                            }
                            break;
                    }
                    showToast(msg);
                }
            }


            // validate the screen mode
            if (mode == ScreenMode.UNDEFINED) {
                // not enough data to show anything meaningful so finish this activity
                Log.w(TAG, "No active call, call queue is empty and there is no extra data " +
                        "to figure out the next action. Activity will be finished.");
                finish();
            } else {
                // setScreenMode needs a non-null mCall. Every path that leaves mode defined has
                // assigned one.
                setScreenMode(mode);
                if (pendingCmd != null) {
                    sendCallCmd(pendingCmd);
                }
            }
        } else {
            // finish the activity since there is no service
            finish();
        }
    }

    /**
     * The method sets a transferred value as a current screen mode and calls {@link #updateView}.
     * <p/>
     * The following modes are possible:
     * UNDEFINED - no mode determined yet;
     * WAITING - waiting the incoming call
     * ESTABLISHING_CALL - waits the response from the server about the call`s status
     * CALL_IN_PROGRESS - talking
     * TERMINATION_CALL - the call is being terminated
     * CALL_FAILED - call establishing attempt has been failed
     *
     * @param mode - the setting mode {@link ScreenMode}.
     */
    private void setScreenMode(ScreenMode mode) {
        // Precondition: mCall is non-null, because each step of updateView reads it.
        mScreenMode = mode;
        updateView();
    }

    /**
     * Method loads data into view components.
     */
    private void updateView() {
        // title bar
        updateTitle();
        // process according screen mode
        updateDynamicView();
        // bring up or hide sliders considering content availability
        updateSliders();
        // update view button group
        updateButtonGroup();
    }

    /**
     * Method updates the caption of the window and icons.
     */
    private void updateTitle() {
        // The fields default to empty strings so that labels from a previous call are cleared.
        // Priorities 0 to 2 pick an icon, and any other value shows none.
        Drawable icon = null;
        String title = "";
        String sname = "";
        String loc = "";

        // prepare fields
        if (mCall.getStation() != null) {
            sname = mCall.getStation().getStationNumber() + " " +
                    mCall.getStation().getStationName();
            loc = mCall.getStation().getLocation();
        } else if (mCall.getGroup() != null) {
            // PageAll shows no group number or name.
            if (mCall.getCallType() != Call.CallType.PageAll) {
                sname = mCall.getGroup().getGroupNumberString() + " " +
                        mCall.getGroup().getGroupName();
            }
            loc = "";
        }

        switch (mCall.getPriority()) {
            case SettingsConstants.Priority_Normal:
                icon = getResources().getDrawable(R.drawable.priority_call_normal_1x1);
                break;
            case SettingsConstants.Priority_Priority:
                icon = getResources().getDrawable(R.drawable.priority_call_priority_1x1);
                break;
            case SettingsConstants.Priority_Urgent:
                icon = getResources().getDrawable(R.drawable.priority_call_urgent_1x1);
                break;
            default:
                break;
        }

        switch (mScreenMode) {
            case CALL_IN_PROGRESS:
            case TERMINATION_CALL:
                switch (mCall.getCallType()) {
                    case Monitoring:
                        title = getString(R.string.call_scr_monitoring_title);
                        break;
                    default:
                        title = getString(R.string.call_scr_communicating_title);
                        break;
                }
                break;
            case ESTABLISHING_CALL:
            case WAITING:
                switch (mCall.getCallType()) {
                    case Incoming:
                        title = getString(R.string.call_scr_incoming_call_title);
                        break;
                    case IncomingPaging:
                        title = getString(R.string.call_scr_incoming_paging_title);
                        break;
                    case Outgoing:
                        title = getString(R.string.call_scr_calling_title);
                        break;
                    case CallGroup:
                        title = getString(R.string.call_scr_group_call_title);
                        break;
                    case PageGroup:
                        title = getString(R.string.call_scr_paging_group_title);
                        break;
                    case PageAll:
                        title = getString(R.string.call_scr_paging_group_all);
                        break;
                    case Monitoring:
                        title = getString(R.string.call_scr_calling_title);
                        break;
                }
                break;
            // the title is not updated in these modes
            case CALL_FAILED:
            case UNDEFINED:
                break;
        }
        // goneView with true hides the view. The title is left empty in CALL_FAILED and UNDEFINED,
        // and hidden only in CALL_FAILED.
        goneView(mCallPriorityLbl, mScreenMode == ScreenMode.CALL_FAILED);
        mCallPriorityLbl.setText(title);
        mStationNameLbl.setText(sname);
        mLocationLbl.setText(loc);
        mCallPriorityLbl.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
    }

    /**
     * In this method visibility of the GONE flag of the controls is set depend on the screen mode.
     * Visibility of the content is chosen relatively to the current mode.
     */
    private void updateDynamicView() {
        // choose view according screen mode
        if (mScreenMode == ScreenMode.CALL_FAILED) {
            goneView(mCallFailedGroup, false);
            goneView(mCallGroup, true);

            updateCallFailedGroup();
        } else {
            goneView(mCallFailedGroup, true);
            goneView(mCallGroup, false);

            updateCallGroup();
        }
    }

    /**
     * Method updates call group's views
     */
    private void updateCallGroup() {
        // The video content and the placeholder are never shown together.
        boolean isVideoAvailable = mCall.isVideoAvailable();
        goneView(mVideoContent, !isVideoAvailable);
        goneView(mVideoPlaceholder, isVideoAvailable);
        // load video image
        updateVideoPlaceholder();
    }

    /**
     * Method updates background image of the video placeholder.
     */
    private void updateVideoPlaceholder() {
        switch (mCall.getCallType()) {
            case Incoming:
            case Outgoing:
                mVideoPlaceholder.setImageResource(R.drawable.call_one_station_1x1);
                break;
            case CallGroup:
                mVideoPlaceholder.setImageResource(R.drawable.call_group_1x1);
                break;
            case IncomingPaging:
            case PageGroup:
                mVideoPlaceholder.setImageResource(R.drawable.page_group_1x1);
                break;
            case PageAll:
                mVideoPlaceholder.setImageResource(R.drawable.page_all_1x1);
                break;
            case Monitoring:
                mVideoPlaceholder.setImageResource(R.drawable.monitor_1x1);
                break;
        }
    }

    /**
     * Method updates failed call group's views
     */
    private void updateCallFailedGroup() {
        CallState state = mCall.getCallState();
        // Only reasons 2 and 3 have a text. Any other reason hides the label.
        switch (state.getReason()) {
            case CallState.REASON_TIMEOUT:
                goneView(mCallFailedReason, false);
                mCallFailedReason.setText(getString(R.string.call_scr_call_failed_timeout));
                break;
            case CallState.REASON_COMMUNICATION_ERROR:
                goneView(mCallFailedReason, false);
                mCallFailedReason.setText(getString(R.string.call_scr_call_failed_com_error));
                break;
            default:
                goneView(mCallFailedReason, true);
                break;
        }
    }

    /**
     * The method shows and hides the sliders depending on the screen mode.
     */
    private void updateSliders() {
        // calculate sliders visibility state
        switch (mScreenMode) {
            case CALL_IN_PROGRESS:
            case TERMINATION_CALL:
            case ESTABLISHING_CALL:
            case WAITING:
                // The adjust slider is hidden without video. The queue slider is shown in every
                // call mode.
                hideView(mAdjustSlider, !mCall.isVideoAvailable());
                goneView(mCallQueueSlider, false);

                setUpCallNumberSlider();
                setUpAdjustSlider();
                break;
            case CALL_FAILED:
                hideView(mAdjustSlider, true);
                goneView(mCallQueueSlider, true);
                break;
            case UNDEFINED:
                hideView(mAdjustSlider, true);
                goneView(mCallQueueSlider, true);
                break;
        }
    }

    /**
     * Landscape uses its own drawables. The drawable state is refreshed after the swap.
     */
    private void updatePttBtnBg(boolean on) {
        int orientation = getResources().getConfiguration().orientation;
        int onBgId = R.drawable.btn_ptt_transmit_1x3;
        int offBgId = R.drawable.btn_ptt_receive_1x3;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            onBgId = R.drawable.btn_ptt_transmit_1x3_land;
            offBgId = R.drawable.btn_ptt_receive_1x3_land;
        }
        mAnswerBtn.setBackground(getResources().getDrawable(on ? onBgId : offBgId));
        mAnswerBtn.refreshDrawableState();
    }

    private void updateAnswerBtnBg() {
        int orientation = getResources().getConfiguration().orientation;
        int bgid = R.drawable.btn_answer_1x3;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            bgid = R.drawable.btn_answer_land_1x3;
        }
        mAnswerBtn.setBackground(getResources().getDrawable(bgid));
    }

    /**
     * The method updates state of the buttons depending on the activity mode and the call's type.
     */
    private void updateButtonGroup() {
        // Every branch that enables mAnswerBtn sets all three of its listeners. The same button
        // acts as answer, PTT hold or PTT toggle depending on mode and call type, and a listener
        // left over from the previous mode would otherwise still fire.
        switch (mScreenMode) {
            case CALL_IN_PROGRESS:
                updateDoorButtonState(mCall.getDoorState());
                mEndCallBtn.setEnabled(true);
                if (mCall.getCallType() == Call.CallType.Monitoring) {
                    updateAnswerBtnBg();
                    mAnswerBtn.setOnClickListener(cbOnAnswerBtnClicked);
                    mAnswerBtn.setOnLongClickListener(cbOnAnswerBtnLongClicked);
                    mAnswerBtn.setOnTouchListener(null);
                    mAnswerBtn.setEnabled(true);
                    mMuteBtn.setEnabled(false);
                } else if (mCall.getCallType() == Call.CallType.IncomingPaging) {
                    updateAnswerBtnBg();
                    mAnswerBtn.setOnClickListener(cbOnAnswerBtnClicked);
                    mAnswerBtn.setOnLongClickListener(cbOnAnswerBtnLongClicked);
                    mAnswerBtn.setOnTouchListener(null);
                    mAnswerBtn.setEnabled(true);
                    mDoorBtn.setEnabled(false);
                    mMuteBtn.setEnabled(false);
                } else if (mCall.getCallType() == Call.CallType.PageGroup || mCall.getCallType() == Call.CallType.PageAll) {
                    mAnswerBtn.setOnClickListener(null);
                    mAnswerBtn.setOnLongClickListener(null);
                    mAnswerBtn.setOnTouchListener(null);
                    mAnswerBtn.setEnabled(false);
                    mDoorBtn.setEnabled(false);
                    mMuteBtn.setEnabled(true);
                    updateMuteButtonState(mCall.getMuteState());
                } else {
                    if (mCall.isPttModeEnabled()) {
                        // if the button was disabled and is not pressed while the transmit flag
                        // is still set, release the transmit state
                        boolean syncRequired = false;
                        // Read before setEnabled(true) below. Afterwards the button is always
                        // enabled, so this test only holds on the first pass after the button was
                        // disabled.
                        if (!mAnswerBtn.isEnabled() && !mAnswerBtn.isPressed()) {
                            syncRequired = true;
                        }
                        updateMuteButtonState(mCall.getMuteState());
                        mAnswerBtn.setEnabled(true);
                        mAnswerBtn.setOnClickListener(null);
                        mAnswerBtn.setOnLongClickListener(null);
                        mAnswerBtn.setOnTouchListener(cbOnPttBtnStateChanged);

                        PttState ptts = mCall.getPttState();
                        // Sends the same release command as onDestroy and the ACTION_UP branch of
                        // cbOnPttBtnStateChanged, then shows the receive background without
                        // waiting for the PTT state callback.
                        if (syncRequired && ptts.isFlagSet(PttState.PTT_ON)) {
                            sendCmd(new PttCommand(PttCommand.ACTION_OFF, PttState.PTT_ON, mCall));
                            updatePttBtnBg(false);
                        } else {
                            // Transmit background while PTT flag 2 is set, receive background
                            // otherwise.
                            updatePttBtnBg(ptts.isFlagSet(PttState.PTT_ON));
                        }
                    } else { // not PTT mode
                        updateMuteButtonState(mCall.getMuteState());
                        mAnswerBtn.setEnabled(true);
                        mAnswerBtn.setOnClickListener(null);
                        // Outside PTT mode a long click toggles PTT through cbOnPttBtnClicked, and
                        // a plain click does nothing.
                        mAnswerBtn.setOnLongClickListener(cbOnPttBtnClicked);
                        mAnswerBtn.setOnTouchListener(null);
                        updateAnswerBtnBg();
                    }
                }
                break;
            // Every button is disabled while terminating, so End cannot be sent twice from this
            // screen.
            case TERMINATION_CALL:
                updateAnswerBtnBg();
                mAnswerBtn.setEnabled(false);
                mDoorBtn.setEnabled(false);
                mMuteBtn.setEnabled(false);
                mEndCallBtn.setEnabled(false);
                break;
            case ESTABLISHING_CALL:
                updateAnswerBtnBg();
                mMuteBtn.setEnabled(false);
                mEndCallBtn.setEnabled(true);

                mDoorBtn.setEnabled(false);
                mAnswerBtn.setEnabled(false);
                break;
            case WAITING:
                mMuteBtn.setEnabled(false);
                mEndCallBtn.setEnabled(true);

                // An incoming page cannot be answered and has no door control while waiting.
                if (mCall.getCallType() == Call.CallType.IncomingPaging) {
                    mDoorBtn.setEnabled(false);
                    mAnswerBtn.setEnabled(false);
                } else {
                    updateDoorButtonState(mCall.getDoorState());

                    mDoorBtn.setEnabled(true);
                    mAnswerBtn.setEnabled(true);
                }

                updateAnswerBtnBg();
                mAnswerBtn.setOnClickListener(cbOnAnswerBtnClicked);
                mAnswerBtn.setOnLongClickListener(cbOnAnswerBtnLongClicked);
                mAnswerBtn.setOnTouchListener(null);

                break;
            // Only the background is reset. Enabled states stay as the previous mode left them,
            // but the whole call group is gone in this mode.
            case CALL_FAILED:
                updateAnswerBtnBg();
                break;
            default:
        }
    }

    /**
     * Initialize the call queue slider. Creates {@link CallQueueList.CallQueueListAdapter}
     * and binds it on {@link #mCallQueueList}.
     */
    private void setUpCallNumberSlider() {
        // calls stays null when there is no service or queue. The adapter is created once and
        // refilled with setItems afterwards.
        IXAppServiceInterface service = getCallService();
        List<Call> calls = null;

        if (service != null && service.getCallQueue() != null) {
            calls = service.getCallQueue().getCallsList();
        }

        if (mCallQueueListAdapter == null) {
            mCallQueueListAdapter = new CallQueueList.CallQueueListAdapter(this, calls);
            mCallQueueList.setCallClickListener(cbOnQueuedCallClicked);
            mCallQueueList.setAdapter(mCallQueueListAdapter);
        } else {
            mCallQueueListAdapter.setItems(calls);
            mCallQueueList.invalidateViews();
        }
        // update number of item in cartridge
        TextView tv = (TextView) mCallQueueSlider.getTongueView();
        tv.setText(String.valueOf(mCallQueueListAdapter.getCount()));
    }

    /**
     * Initialize the adjust slider .
     */
    private void setUpAdjustSlider() {
        // check and update camera adjustments state according actual one
        if (mCall.getCameraAdjustmentsState() != null) {
            updateCameraAdjustmentsState(mCall.getCameraAdjustmentsState());
        }
    }

    /**********************************************************************************************
     *                               GUI update methods                                           *
     ***********************************************************************************************/
    private void updateDoorButtonState(DoorState state) {
        // States 1 and 4 leave the button usable, which matches the two states cbOnDoorBtnClicked
        // acts on. States 2 and 3 disable it until the next DoorState arrives. Landscape uses 1x1
        // drawables instead of 1x2.
        int orientation = getResources().getConfiguration().orientation;
        int doorReleaseBtnId = R.drawable.btn_door_release_1x2;
        int doorReleasedBtnId = R.drawable.btn_door_releaseed_1x2;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            doorReleaseBtnId = R.drawable.btn_door_release_1x1;
            doorReleasedBtnId = R.drawable.btn_door_releaseed_1x1;
        }

        switch (state.getState()) {
            case DoorState.STATE_OPENED:
                mDoorBtn.setEnabled(true);
                mDoorBtn.setBackground(getResources().getDrawable(doorReleasedBtnId));
                break;
            case DoorState.STATE_OPENING:
                mDoorBtn.setEnabled(false);
                mDoorBtn.setBackground(getResources().getDrawable(doorReleaseBtnId));
                break;
            case DoorState.STATE_CLOSING:
                mDoorBtn.setEnabled(false);
                mDoorBtn.setBackground(getResources().getDrawable(doorReleasedBtnId));
                break;
            case DoorState.STATE_CLOSED:
                mDoorBtn.setEnabled(true);
                mDoorBtn.setBackground(getResources().getDrawable(doorReleaseBtnId));
                break;
        }
    }

    private void updateMuteButtonState(MuteState state) {
        // In PTT mode mute is always disabled and shows the off image, whatever the state passed
        // in.
        if (mCall.isPttModeEnabled()) {
            mMuteBtn.setEnabled(false);
            mMuteBtn.setBackground(getResources().getDrawable(R.drawable.btn_privacy_off_1x1));
        } else {
            // States 1 and 4 enable the button, which cbOnMuteBtnClicked toggles with
            // MuteCommand(2) and MuteCommand(1). States 2 and 3 disable it. Any other value leaves
            // the button untouched.
            switch (state.getState()) {
                case MuteState.STATE_ON:
                    mMuteBtn.setEnabled(true);
                    mMuteBtn.setBackground(getResources().getDrawable(R.drawable.btn_privacy_on_1x1));
                    break;
                case MuteState.STATE_SWITCHIN_ON:
                    mMuteBtn.setEnabled(false);
                    mMuteBtn.setBackground(getResources().getDrawable(R.drawable.btn_privacy_on_1x1));
                    break;
                case MuteState.STATE_SWITCHIN_OFF:
                    mMuteBtn.setEnabled(false);
                    mMuteBtn.setBackground(getResources().getDrawable(R.drawable.btn_privacy_off_1x1));
                    break;
                case MuteState.STATE_OFF:
                    mMuteBtn.setEnabled(true);
                    mMuteBtn.setBackground(getResources().getDrawable(R.drawable.btn_privacy_off_1x1));
                    break;
            }
        }
    }

    /**
     * Method updates the adjust slider according to passed state.
     *
     * @param state - the state of the video and camera adjustments {@link com.peldeto.ixapp.interaction.CameraAdjustmentsState}
     */
    private void updateCameraAdjustmentsState(CameraAdjustmentsState state) {
        // Flag 1 is tested first, so when both flags are set the llc text is shown.
        if (state.isFlagSet(CameraAdjustmentsState.FLAG_LOW_LIGHT)) {
            mCompensationCheckBox.setChecked(true);
            mCompensationCheckBox.setText(getString(R.string.call_scr_comp_llc));
        } else if (state.isFlagSet(CameraAdjustmentsState.FLAG_BLC)) {
            mCompensationCheckBox.setChecked(true);
            mCompensationCheckBox.setText(getString(R.string.call_scr_comp_blc));
        } else {
            mCompensationCheckBox.setChecked(false);
            mCompensationCheckBox.setText(getString(R.string.call_scr_comp_enable));
        }
        mCompensationCheckBox.setEnabled(true);
    }
    /**********************************************************************************************
     *                               Call Interaction Methods                                     *
     ***********************************************************************************************/

    /**
     * The method initiates accepting or outgoing call.
     */
    private void makeCall(boolean pttOn) {
        // A call command is sent only when the state is neither 2 nor 3, or when a Monitoring or
        // IncomingPaging call is in state 3. For example, an Outgoing call in state 3 sends
        // nothing, while a Monitoring call in state 3 sends CallCommand(1) again.
        if (((mCall.getCallType() == Call.CallType.Monitoring || mCall.getCallType() == Call.CallType.IncomingPaging) &&
                mCall.getCallState().getState() == CallState.STATE_CALL_ESTABLISHED) ||
                (mCall.getCallState().getState() != CallState.STATE_CALL_ESTABLISHED &&
                        mCall.getCallState().getState() != CallState.STATE_CALL_ESTABLISHING)) {

            // Both PTT flags are set on the call before the command is sent, so an answer by long
            // click starts with flags 1 and 2 on and a plain click with both off.
            mCall.getPttState().setState(PttState.PTT_MODE, pttOn);
            mCall.getPttState().setState(PttState.PTT_ON, pttOn);

            sendCallCmd(new CallCommand(CallCommand.ACTION_ESTABLISH_CALL, mCall));
        }
    }

    /**
     * Sends the call command to the IXAppService.
     *
     * @param cmd - the call command {@link CallCommand}
     */
    private void sendCallCmd(CallCommand cmd) {
        // Recorded even when there is no service, so the re-answer button can still retry it.
        mPrevCallCommand = cmd;
        sendCmd(cmd);
    }

    /**
     * Send the passed command to the IXAppService.
     *
     * @param cmd - the command {@link Command}
     */
    private void sendCmd(Command cmd) {
        // Without a bound service the command is dropped.
        if (getCallService() != null) {
            getCallService().sendCmd(cmd);
        }
    }

    /*************************************************************************************************
     Listeners
     ************************************************************************************************/

    /**
     * The state changes callback for the call state
     * {@link com.peldeto.ixapp.interaction.CallState}.
     * <p/>
     * The method prepares parameters for initializing the view values:
     * - determines the visibility of a video stream or a video placeholder;
     * - defines the icon on the title bar;
     * - calls {@link #setScreenMode(ScreenMode)}, {@link #updateView()};
     * - if screen mode is ScreenMode.CALL_FAILED then starts the timer
     * ({@link #startCallFailedTimer()}), which changes the screen mode or finishes
     * the activity after the time delay {@link #CALL_FAILED_TIMER_DELAY} in milliseconds;
     */
    private StateChangeCallback<CallState> cbCallStateChanged = new StateChangeCallback<CallState>() {
        @Override
        public void onStateChanged(CallState state) {
            Log.i(TAG, String.format("Call state changed: state %d, call id %d, tid %d, did %d  ",
                    state.getState(),
                    state.getCall().getCallId(),
                    state.getCall().getTransactionId(),
                    state.getCall().getDialogId()));
            Call call = state.getCall();
            // Read before mCall is replaced below, so it describes the call that was on screen
            // before this update, not the call in the callback.
            boolean isCurrentCallWaiting = mCall.getCallState().getState() == CallState.STATE_CALL_WAITING;
            if (call != null) {
                // The match uses equals, not identity. On a match the callback's object replaces
                // mCall so later reads see its fresh state.
                boolean isCurrentCall = call.equals(mCall);
                if (isCurrentCall) {
                    mCall = call;
                    // A call that already shows CALL_FAILED stays there until the timer expires or
                    // a button on the failed group is pressed. cbOnReAnswerBtnClicked sets
                    // UNDEFINED first so that the following callbacks are handled again.
                    if (mScreenMode == ScreenMode.CALL_FAILED) {
                        // for call failed state we do not try to process service callbacks, all transitions from this state
                        // are performed by timer
                        return;
                    }
                }
                if (!isCurrentCall) {
                    if (isCurrentCallWaiting) {
                        // the current call is waiting: take the current call from the service
                        Call serviceCall = getCallService().getCurrentCall();
                        // If the service still reports the same call, isCurrentCall stays false
                        // and only the queue count is refreshed.
                        if (serviceCall != null && !serviceCall.equals(mCall)) {
                            mCall = serviceCall;
                            isCurrentCall = true;
                        }
                    }
                }

                if (isCurrentCall) {
                    ScreenMode mode = ScreenMode.UNDEFINED;
                    String msg = null;

                    // Any nonzero reason of the shown call gives CALL_FAILED, whatever the state
                    // number, and restarts the full delay.
                    if ((mCall.getCallState().getReason() != CallState.REASON_CHANGED_BY_SOURCE)) {
                        mode = ScreenMode.CALL_FAILED;
                        // the call failed with a reason; show it for CALL_FAILED_TIMER_DELAY milliseconds
                        startCallFailedTimer();
                    } else {
                        switch (mCall.getCallState().getState()) {
                            case CallState.STATE_CALL_ESTABLISHING:
                                mode = ScreenMode.ESTABLISHING_CALL;
                                msg = getString(R.string.call_scr_state_msg_establishing);
                                break;
                            case CallState.STATE_CALL_TERMINATION:
                                mode = ScreenMode.TERMINATION_CALL;
                                msg = getString(R.string.call_scr_state_msg_terminating);
                                break;
                            case CallState.STATE_CALL_ESTABLISHED:
                                mode = ScreenMode.CALL_IN_PROGRESS;
                                msg = getString(R.string.call_scr_state_msg_established);
                                break;
                            case CallState.STATE_CALL_WAITING:
                                mode = ScreenMode.WAITING;
                                msg = getString(R.string.call_scr_state_msg_incomming);
                                break;
                            default:
                                // trying to take the next call from the call queue
                                msg = getString(R.string.call_scr_state_msg_terminated);
                                CallQueue queue = getCallService().getCallQueue();
                                Call nextCall = null;
                                if (queue != null) {
                                    nextCall = queue.getNextCall();
                                }
                                if (nextCall != null) {
                                    Log.d(TAG, "Next call is found in the queue. Id: " + nextCall.getCallId());
                                    // update current call
                                    mCall = nextCall;
                                    mode = ScreenMode.WAITING;
                                } else {
                                    Log.d(TAG, "Call is finished and call queue is empty. The activity will be finished.");
                                    finish();
                                }
                        }
                        showToast(msg);
                    }
                    // This also runs after the finish() above with mode UNDEFINED, so the view is
                    // refreshed once more with the previous mCall.
                    setScreenMode(mode);
                } else {
                    // A change on another call only refreshes the queue list and its count on the
                    // tongue.
                    setUpCallNumberSlider();
                    Log.d(TAG, String.format("Call %d changed status to %d ", call.getCallId(), call.getCallState().getState()));
                }
            }
        }
    };

    /**
     * The state changes callback for the state of the door
     * {@link com.peldeto.ixapp.interaction.DoorState}
     */
    private StateChangeCallback<DoorState> cbDoorStateChanged = new StateChangeCallback<DoorState>() {
        @Override
        public void onStateChanged(DoorState state) {
            // Door updates are matched on station number. A group call has no station, so it
            // ignores every door update.
            if (mCall.getStation() != null) {
                if (mCall.getStation().getStationNumber().equals(state.getStation().getStationNumber())) {
                    updateDoorButtonState(state);
                }
            }
        }
    };

    /**
     * The state changes callback for the state of the MUTE command
     * {@link com.peldeto.ixapp.interaction.MuteState}
     */
    private StateChangeCallback<MuteState> cbMuteStateChanged = new StateChangeCallback<MuteState>() {
        @Override
        public void onStateChanged(MuteState state) {
            // Unlike door and camera updates, mute updates are not matched against the current
            // call.
            updateMuteButtonState(state);
        }
    };

    /**
     * The state changes callback for the state of the PTT command
     * {@link com.peldeto.ixapp.interaction.PttState}
     */
    private StateChangeCallback<PttState> cbPttStateChanged = new StateChangeCallback<PttState>() {
        @Override
        public void onStateChanged(PttState state) {
            // Any PTT change rebuilds the whole button group. That is also where a missed PTT
            // release is detected and sent.
            updateButtonGroup();
        }
    };

    /**
     * The state changes callback for the state of the Video/Camera adjustments
     * {@link com.peldeto.ixapp.interaction.CameraAdjustmentsState}
     */
    private StateChangeCallback<CameraAdjustmentsState> cbCameraAdjustmentsStateChanged = new StateChangeCallback<CameraAdjustmentsState>() {
        @Override
        public void onStateChanged(CameraAdjustmentsState state) {
            // handling current call state only
            if (mCall.getStation() != null) {
                if (mCall.getStation().getStationNumber().equals(state.getStation().getStationNumber())) {
                    updateCameraAdjustmentsState(state);
                }
            }
        }
    };

    /**
     * Processing pressing compensation method multiplexing corresponding command depending on checkbox state
     */
    private View.OnClickListener cbCompensationChanged = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CameraAdjustmentsCommand cmd;
            // CompoundButton toggles before calling the click listener, so this reads the new
            // state: checked sends action 1 and unchecked sends action 2.
            if (mCompensationCheckBox.isChecked()) {
                cmd = new CameraAdjustmentsCommand(CameraAdjustmentsCommand.ACTION_ON,
                        mCall.getStation());
            } else {
                cmd = new CameraAdjustmentsCommand(CameraAdjustmentsCommand.ACTION_OFF,
                        mCall.getStation());
            }
            // Stays disabled until a camera adjustments state arrives, because
            // updateCameraAdjustmentsState re-enables it.
            mCompensationCheckBox.setEnabled(false);
            sendCmd(cmd);
        }
    };

    /**
     * The listener for mDoorBtn pressing.
     */
    private View.OnTouchListener cbOnDoorBtnClicked = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Door state 4 sends DoorCommand(1) on press. Door state 1 sends DoorCommand(2) on
            // release or cancel. Presses in any other state send nothing.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mCall.getDoorState().getState() == DoorState.STATE_CLOSED) {
                        sendCmd(new DoorCommand(DoorCommand.ACTION_OPEN_DOOR, mCall.getStation()));
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mCall.getDoorState().getState() == DoorState.STATE_OPENED) {
                        sendCmd(new DoorCommand(DoorCommand.ACTION_CLOSE_DOOR, mCall.getStation()));
                    }
                    break;
            }
            // Not consumed, so the button still shows its normal pressed feedback.
            return false;
        }
    };

    /**
     * The method toggles the PTT state on a long click of the mAnswerBtn button.
     */
    private View.OnLongClickListener cbOnPttBtnClicked = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Flag 1 picks the direction. The two commands go in opposite order for the two
            // directions: (2,2) then (2,1) when set, and (1,1) then (1,2) when not.
            if (mCall.getPttState().isFlagSet(PttState.PTT_MODE)) {
                sendCmd(new PttCommand(PttCommand.ACTION_OFF, PttState.PTT_ON, mCall));
                sendCmd(new PttCommand(PttCommand.ACTION_OFF, PttState.PTT_MODE, mCall));
            } else {
                sendCmd(new PttCommand(PttCommand.ACTION_ON, PttState.PTT_MODE, mCall));
                sendCmd(new PttCommand(PttCommand.ACTION_ON, PttState.PTT_ON, mCall));
            }
            return false;
        }
    };

    /**
     * The method initiates the answering of accepting call.
     */
    private View.OnClickListener cbOnAnswerBtnClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            makeCall(false);
        }
    };

    /**
     * The method initiates answering with PTT turned on.
     */
    private View.OnLongClickListener cbOnAnswerBtnLongClicked = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            makeCall(true);
            // Consumed, so the click listener does not answer a second time without PTT.
            return true;
        }
    };

    /**
     * The method initiates the pressing of PTT of the mAnswerBtn button.
     */
    private View.OnTouchListener cbOnPttBtnStateChanged = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only acts in PTT mode. Down sends PttCommand(1, 2) and up sends PttCommand(2, 2).
            // ACTION_CANCEL is handled with ACTION_UP so that an interrupted gesture still sends
            // the release.
            if (mCall.isPttModeEnabled()) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sendCmd(new PttCommand(PttCommand.ACTION_ON, PttState.PTT_ON, mCall));
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        sendCmd(new PttCommand(PttCommand.ACTION_OFF, PttState.PTT_ON, mCall));
                        break;
                }
            }
            // Returning false leaves the event to the button's own handling, so the pressed state
            // that updateButtonGroup checks keeps working.
            return false;
        }
    };

    /**
     * The listener for a mute pressing.
     */
    private View.OnClickListener cbOnMuteBtnClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MuteCommand cmd = null;

            // The button is disabled right after sending. Only the MuteState callback, through
            // updateMuteButtonState, enables it again. Clicks in states 2 and 3 send nothing.
            if (mCall.getMuteState().getState() == MuteState.STATE_OFF) {
                mMuteBtn.setEnabled(false);
                cmd = new MuteCommand(MuteCommand.ACTION_MUTE_ON);
            } else if (mCall.getMuteState().getState() == MuteState.STATE_ON) {
                mMuteBtn.setEnabled(false);
                cmd = new MuteCommand(MuteCommand.ACTION_MUTE_OFF);
            }

            if (cmd != null) {
                sendCmd(cmd);
            }
        }
    };

    /**
     * The listener for a call termination.
     */
    private View.OnClickListener cbOnEndCallBtnClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No end command is sent in states 4 and 5. The back button goes through here with a
            // null view.
            if (mCall != null &&
                    mCall.getCallState().getState() != CallState.STATE_CALL_TERMINATION &&
                    mCall.getCallState().getState() != CallState.STATE_CALL_TERMINATED) {
                sendCallCmd(new CallCommand(CallCommand.ACTION_TERMINATE_CALL, mCall));
            }
        }
    };

    /**
     * The listener for the end or switch to calling.
     */
    private CallQueueList.OnCallClickListener cbOnQueuedCallClicked = new CallQueueList.OnCallClickListener() {
        @Override
        public void onCallDismissed(Call call) {
            // Goes through sendCallCmd, so a dismissal also becomes mPrevCallCommand and is what
            // the re-answer button would repeat.
            if (call != null && getCallService() != null
                    && call.getCallState().getState() != CallState.STATE_CALL_TERMINATION
                    && call.getCallState().getState() != CallState.STATE_CALL_TERMINATED) {
                sendCallCmd(new CallCommand(CallCommand.ACTION_TERMINATE_CALL, call));
            }
        }

        @Override
        public void onCallAnswered(Call call) {
            // mCall is switched before makeCall so the command targets the queued call. The screen
            // mode only changes when that call's state callback arrives.
            if (call != null && getCallService() != null
                    && call.getCallState().getState() != CallState.STATE_CALL_ESTABLISHED
                    && call.getCallState().getState() != CallState.STATE_CALL_ESTABLISHING) {
                // close call queue slider
                mCallQueueSlider.close(true);
                // switch to the talking with another station
                mCall = call;
                // initiate call
                makeCall(false);
            }
        }
    };
    /**********************************************************************************************
     *                               Callbacks                                                    *
     ***********************************************************************************************/

    /**
     * The callback for mReAnswerBtn pressing. It depends upon last used call command.
     * If no applied commands, just finish the activity.
     * Otherwise, executes the last call command again.
     */
    private View.OnClickListener cbOnReAnswerBtnClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // UNDEFINED lifts the CALL_FAILED guard in cbCallStateChanged, so the next callback
            // for this call updates the screen. The timer is stopped only when a command is
            // resent.
            mScreenMode = ScreenMode.UNDEFINED;
            if (mPrevCallCommand != null) {
                stopCallFailedTimer();
                // send a new command instance built from the previous one
                sendCallCmd(new CallCommand(mPrevCallCommand.getAction(), mPrevCallCommand.getCall()));
            } else {
                // close this activity and return to the Main window
                finish();
            }
        }
    };

    /**
     * The callback for mReEndBtn pressing.
     * closes this activity
     */
    private View.OnClickListener cbOnReEndCallBtnClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The mode is cleared before finishing so nothing treats the screen as still failed.
            mScreenMode = ScreenMode.UNDEFINED;
            finish();
        }
    };

    /**
     * The <i>PendingCommand</i> - based class ensures initializing of the CallActivity
     * after the connection to the IXAppService is established.
     * It is called in the methods onCreate and onNewIntent.
     */
    private class InitializeCmd implements BaseActivity.PendingCommand {
        /**
         * Either bundle may be null. Both are kept until the service connects and execute runs.
         */
        private Bundle mSavedInstanceState;
        private Bundle mIntentExtras;

        /**
         * Class constructor, initializes bundle data
         *
         * @param intentExtras - bundle of intent {@link Intent}
         * @param savedInstanceState - bundle of saved data {@link Bundle}
         */
        public InitializeCmd(Bundle intentExtras, Bundle savedInstanceState) {
            mSavedInstanceState = savedInstanceState;
            mIntentExtras = intentExtras;
        }

        /**
         * To start the inititialize
         */
        @Override
        public void execute() {
            inititialize(mIntentExtras, mSavedInstanceState);
        }
    }
}
