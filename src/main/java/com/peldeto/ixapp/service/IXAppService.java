/*
 * Runs the intercom calling engine as a sticky Android service. Amsip events arrive on
 * messageHandler and go to onAmsipCallEvent, which finds the matching Call and routes it to the
 * SIP or paging processors. UI commands enter through sendCmd, and Handler timers, the SSL server,
 * notification receivers and app-server monitoring also feed in. All of these paths share
 * mCurrentCall, mCallQueue, mGroupCall and mPagingCall. Every transition updates the Call's state,
 * logs it to IXLog, calls notifyListeners and refreshes the notification. Ending a call goes
 * through terminateCall, which runs any pending command and then promotes the next queued call.
 */
package com.peldeto.ixapp.service;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.peldeto.ixapp.R;
import com.peldeto.ixapp.activities.common.BaseActivity;
import com.peldeto.ixapp.activities.screencalls.CallActivity;
import com.peldeto.ixapp.activities.screenmain.MainActivity;
import com.peldeto.ixapp.amsip.AmsipController;
import com.peldeto.ixapp.amsip.SifEngine;
import com.peldeto.ixapp.amsip.XHeaderConstants;
import com.peldeto.ixapp.interaction.CallCommand;
import com.peldeto.ixapp.interaction.CallState;
import com.peldeto.ixapp.interaction.CameraAdjustmentsCommand;
import com.peldeto.ixapp.interaction.CameraAdjustmentsState;
import com.peldeto.ixapp.interaction.Command;
import com.peldeto.ixapp.interaction.DoorCommand;
import com.peldeto.ixapp.interaction.DoorState;
import com.peldeto.ixapp.interaction.IXAppServiceInterface;
import com.peldeto.ixapp.interaction.IXAppServiceListener;
import com.peldeto.ixapp.interaction.MuteCommand;
import com.peldeto.ixapp.interaction.MuteState;
import com.peldeto.ixapp.interaction.PttCommand;
import com.peldeto.ixapp.interaction.PttState;
import com.peldeto.ixapp.interaction.State;
import com.peldeto.ixapp.log.applog.Log;
import com.peldeto.ixapp.log.ixlog.EndType;
import com.peldeto.ixapp.log.ixlog.ErrorType;
import com.peldeto.ixapp.log.ixlog.IXLog;
import com.peldeto.ixapp.log.ixlog.IXLogEntry;
import com.peldeto.ixapp.network.NetworkListener;
import com.peldeto.ixapp.network.NetworkManager;
import com.peldeto.ixapp.notification.AppServerNotification;
import com.peldeto.ixapp.notification.AppServerNotificationBroadcastReceiver;
import com.peldeto.ixapp.notification.CallNotification;
import com.peldeto.ixapp.notification.CallNotificationBroadcastReceiver;
import com.peldeto.ixapp.service.Call.CallType;
import com.peldeto.ixapp.service.ssl.SslCommand;
import com.peldeto.ixapp.service.ssl.SslController;
import com.peldeto.ixapp.service.ssl.SslServer;
import com.peldeto.ixapp.settings.AddressBookType;
import com.peldeto.ixapp.settings.Settings;
import com.peldeto.ixapp.settings.SettingsConstants;

import java.util.ArrayList;
import java.util.List;

/** Background service for communication. <br> */
public class IXAppService extends Service implements IXAppServiceInterface,
		SslServer.SslServerListener,
		CallNotificationBroadcastReceiver.CallNotificationListener,
		NetworkListener, AudioEngine.AudioEngineListener,
		AppServerConnectivity.AppServerListener,
		AppServerNotificationBroadcastReceiver.AppServerNotificationListener,
		ExactTimer.ExactTimerListener {
	/**
	 * Holds an establish or terminate command that has to wait until the current call is gone.
	 * processCallCommand stores it through setPendingCallCommand, and terminateCall replays it
	 * through executePendingCallCommand once the old call is torn down.
	 */
	private class PendingCallCommand {
		private CallCommand mCommand;

		public PendingCallCommand(CallCommand cmd) {
			mCommand = cmd;
		}

		/**
		 * Replays the stored command against the service's own establishCall and terminateCall.
		 * Terminating this way always uses DisconnectReason.NORMAL. Any other action is only
		 * logged.
		 */
		public void execute() {
			switch (mCommand.getAction()) {
			case CallCommand.ACTION_ESTABLISH_CALL:
				establishCall(mCommand.getCall());
				break;
			case CallCommand.ACTION_TERMINATE_CALL:
				terminateCall(mCommand.getCall(), DisconnectReason.NORMAL);
				break;
			default:
				Log.e(TAG,
						"Unknown call action. Add missing functionality!");
				break;
			}
		}
	}

	private static final String TAG = "IXAppService";

	/**
	 * Success value compared against ix_answer_* results. CALL_ID_ERROR is returned by
	 * makeCallForGroup and makePageForGroup in place of a call id when no session could be
	 * started.
	 */
	private static final int CALL_ANSWER_OK = 0;
	private static final int CALL_ID_ERROR = -1;

	/**
	 * Incoming calls are refused or displace the lowest-priority queued call once the queue holds
	 * 20 or more entries (see processSipInvite).
	 */
	private static final int MAX_NUMBER_OF_CALLS_IN_QUEUE = 20;

	/**
	 * The CPU wake lock is kept for 10000 ms (10 s) after each wakeUpDevice call.
	 */
	private static final int CPU_WAKE_LOCK_TIMER = 10000;
	/**
	 * Sample rate in Hz passed to am_option_set_rate.
	 */
	private static final int DEFAULT_SAMPLING_RATE = 8000;

	/**
	 * Download bandwidth of -1.0 from amsip means no statistic is available. Any value above it is
	 * valid, and values below 1.0 count as idle.
	 */
	private static final float RTP_VALID_SPEED = -1.0f;
	private static final float RTP_IDLE_THRESHOLD = 1.0f;

	/**
	 * Static and volatile so isStarted() can be read from any thread without a service reference.
	 */
	private volatile static boolean mIsStarted = false;

	/**
	 * An incoming page gets mRtpIdleTimer plus 5000 ms before its first idle check, e.g. 10000 +
	 * 5000 = 15000 ms.
	 */
	private static final int PAGING_INCOMING_RTP_IDLE_ADDITIONAL_TIMER = 5000;
	private static final int PAGING_SILENCE_RTP_TIMER = 3000;
	private static final int PAGING_AUDIO_CHECK_TIMER = 300;
	/**
	 * Outgoing paging polls destinations every 1000 ms and gives up once the attempt counter
	 * exceeds 5 (see onPagingWaitDestinationFinished).
	 */
	private static final int PAGING_WAIT_DESTINATION_TIMER = 1000;
	private static final int PAGING_WAIT_DESTINATION_TRIES = 5;

	/**
	 * Fixed UDP ports for unicast and multicast paging streams, passed straight to the amsip
	 * paging start calls.
	 */
	private static final int PAGING_UNI_CAST_PORT = 55552;
	private static final int PAGING_MULTI_CAST_PORT = 65000;
	private static final String PAGING_CODEC_U_LAW = "uLaw";
	private static final String PAGING_CODEC_A_LAW = "aLaw";

	/**
	 * Interval of the app-server-missing beep: 180000 ms, i.e. 3 minutes.
	 */
	private static final int BEEP_APP_SERVER_MISSING_TIMER = 180000;

	//Stations
	private String mIdentity;
	private String mDeviceName;
	/**
	 * The one call the user is dealing with, or null. Queued, group-member and paging-member calls
	 * live in mCallQueue, mGroupCall and mPagingCall until they are promoted or removed.
	 */
	private Call mCurrentCall = null;
	//Misc
	private AmsipController mAmsipController;
	private CallQueue mCallQueue;
	/**
	 * mGroupCall holds the member SIP calls of an outgoing group call, and mPagingCall holds the
	 * per-destination sessions of an outgoing page. mCurrentCall is then the aggregate Call that
	 * the UI sees.
	 */
	private GroupCall mGroupCall;
	private GroupCall mPagingCall;
	private AudioEngine mAudioEngine;
	/**
	 * Seed for generateGid. Because it pre-increments, the first id handed out is 2.
	 */
	private int mNextGid = 1;
	private IXAppServiceBinder mBinder;
	/**
	 * At most one pending command is kept; setPendingCallCommand ignores later ones until this is
	 * consumed.
	 */
	private PendingCallCommand mPendingCallCommand;
	private CallNotification mCallNotification;
	private AppServerNotification mAppServerNotification;
	private CallNotificationBroadcastReceiver mCallNBR;
	private AppServerNotificationBroadcastReceiver mAppServerNBR;
	private AppServerConnectivity mAppServerConnectivity;
	private List<IXAppServiceListener> activityListeners;
	private ExactTimer mExactTimer;
	/**
	 * The call that was current when startCallTimer ran. onCallTimerFinished compares it with
	 * mCurrentCall so a stale timer cannot end a newer call.
	 */
	private Call mTimerCall = null;
	/**
	 * Idle-RTP check interval in milliseconds, derived in startAmsip from the configured seconds.
	 */
	private int mRtpIdleTimer;
	private SslServer mSslServer = null;
	/**
	 * Mirrors the persisted unlocked flag. It becomes true when an invite from an INTERPHONE
	 * device arrives, and it gates the app-server toasts, beeps and notification.
	 */
	private boolean isAppUnlocked = false;
	/**
	 * Last observed app-server connectivity, so onAppServerUpdated reacts only to changes. It
	 * starts as true, so a first report of no connection produces the disconnected toast and beep.
	 */
	private boolean mIsPreviousAppServerConnected;
	/**
	 * Counts scheduled destination polls for the current outgoing page. It is reset by
	 * pagingWaitForDestinations.
	 */
	private int mPagingWaitDestinationAttempt;
	private PowerManager.WakeLock mPowerLock;
	private PowerManager mPowerManager;

	/**
	 * Handlers for delayed calls of the timer runnables. <br>
	 */
	private Handler callTimerHandler = new Handler();
	/**
	 * Created with the no-argument Handler constructor, so they are bound to the looper of the
	 * thread constructing the service. All timer runnables therefore run serially with the other
	 * callbacks on that thread.
	 */
	private Handler rtpTimerHandler = new Handler();
	private Handler wakeLockHandler = new Handler();
	private Handler pagingAudioCheckHandler = new Handler();
	private Handler pagingWaitDestinationHandler = new Handler();
	private Handler pagingSilenceRtpHandler = new Handler();

	/**
	 * Handler used for deferred AmsipEvent processing. <br>
	 */
	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			long evt = 0;

            // Events are only read while the amsip thread is running,
            // otherwise am_event_get_cid may access an invalid event.
            if (mAmsipController == null ||
                !mAmsipController.thread_started)
                return;

			// Only non-negative message types carry an event handle in obj as a Long. For others
			// evt stays 0 and nothing is processed.
			if (msg.what >= 0) {
				evt = (Long) msg.obj;
			}

			if (evt != 0) {
				Log.i(TAG, "AmsipEvent received (type is " + msg.what + ")");
				int cid = mAmsipController.am_event_get_cid(evt);
				int tid;
				int did;
				// Only events with a valid call id reach onAmsipCallEvent, plus type 23 events
				// that amsip reports as REFER or NOTIFY, which may arrive without one.
				if ((cid > 0)
						|| (msg.what == 23 && mAmsipController
								.ix_is_refer(evt))
						|| (msg.what == 23 && mAmsipController
								.ix_is_notify(evt))) {
					tid = mAmsipController.am_event_get_tid(evt);
					did = mAmsipController.am_event_get_did(evt);
					onAmsipCallEvent(msg.what, cid, tid, did, evt);
				}
				// Every received event handle is released here, whether or not it was dispatched,
				// so the processors must not keep evt.
				mAmsipController.am_event_release(evt);
			}
		}
	};


	@Override
	public void onCreate() {
		super.onCreate();

		// A partial wake lock keeps the CPU running with the screen off. It is used by
		// wakeUpDevice when calls or timers arrive.
		mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);        
        
		if(mPowerManager != null) {
			mPowerLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		}

		mIsStarted = true;
		mBinder = new IXAppServiceBinder(this);
		mAmsipController = AmsipController.getAmsipController();
		// SSL material must be set up before SslServer is created further down.
		SslController.initIxSsl(Settings.getSettings().getPrivKeyAbsPath(),
				Settings.getSettings().getCertAbsPath());

		mCallQueue = new CallQueue();
		mGroupCall = new GroupCall();
		mPagingCall = new GroupCall();
		activityListeners = new ArrayList<IXAppServiceListener>();
		isAppUnlocked = Settings.getSettings().isAppUnlocked();

		mAudioEngine = new AudioEngine(getApplicationContext());
		mAudioEngine.registerAudioEngineListener(this);
		// If am_init fails, the SSL server, timers, broadcast receivers, connectivity monitoring
		// and network listener below are never set up. Only the call containers and audio engine
		// exist.
		if (mAmsipController
				.am_init(6) != 0) {
			Log.e(TAG, "SEVERE Error!!! am_init failed!");
		} else {
			mAmsipController.register_audio();

			mSslServer = new SslServer(this, this);
			// The initial start happens via restartSslServer, so the same path serves a later
			// restart.
			restartSslServer();


			mExactTimer = new ExactTimer(this);
			mExactTimer.registerListener(this);

			mCallNBR = CallNotificationBroadcastReceiver
					.registerBroadcastReceiver(this, this);
			mAppServerNBR = AppServerNotificationBroadcastReceiver
					.registerBroadcastReceiver(this, this);

			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Clears notifications left from a previous run of the service.
			nm.cancelAll();

			mAppServerConnectivity = new AppServerConnectivity(mExactTimer);

			// register app server listener before start of connectivity check,
			// otherwise in case no connection is there we won't receive it
			mAppServerConnectivity.registerAppServerListener(this);

			mIsPreviousAppServerConnected = true;
			// Monitoring mode follows whether the screen is off or the app is backgrounded. The
			// notification receiver switches it later.
			if(isBackground()) {
				mAppServerConnectivity.startMonitoringInBackground();
			} else {
				mAppServerConnectivity.startMonitoringInForeground();
			}

			// Starts the 180 s beep cycle, which reschedules itself in onAppServerBeepTimeout.
			startAppServerBeepTimer();
			// Amsip is not started here. onNetworkConnected from NetworkManager triggers
			// startAmsip.
			NetworkManager.getNetworkManager().registerListener(this);

			SifEngine.getSifEngine().Init();
		}
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "Service is destroying...");

		super.onDestroy();

		// Cleared before teardown so isStarted() reports false while shutdown is still in
		// progress.
		mIsStarted = false;
		NetworkManager.getNetworkManager().unregisterListener(this);
		mAudioEngine.unregisterListeners();		
		stopAppServerBeepTimer();
		mAppServerConnectivity.unregisterAppServerListener(this);
		mAppServerConnectivity.stopMonitoring();
		mAppServerConnectivity = null;
		// stopAmsip stops the event thread and resets amsip before am_quit, and messageHandler is
		// dropped only after that.
		stopAmsip();
		mSslServer.interrupt();
		mAmsipController.am_quit();
		messageHandler = null;
		mCallNBR.unregisterBroadcastReceiver();
		mAppServerNBR.unregisterBroadcastReceiver();
		mExactTimer.unregisterListener();

		// Reuses the wake-lock timer callback to release the lock if it is still held.
		onWakeLockTimerFinished();

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();

		AppServerNotification.shutdownApp();

		Log.i(TAG, "Service is destroyed.");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks Android to recreate the service after the process is killed, without
		// redelivering the intent.
		return START_STICKY;
	}

	/**
	 * Return the constant showing is the service is started.
	 * @return  boolean
	 */
	public static boolean isStarted() {
		return mIsStarted;
	}

	/**
	 * True when the screen is off or no activity is in the foreground. It decides monitoring mode
	 * and whether the app-server notification is shown.
	 */
	public static boolean isBackground() {
		return (AppServerNotificationBroadcastReceiver.isScreenOff() || BaseActivity.isBackground());		
	}

	/**
	 * A Thread can be started only once, so a live server is interrupted and replaced with a fresh
	 * SslServer instance rather than restarted.
	 */
	private void restartSslServer() {
		if (!mSslServer.isAlive()) {
			mSslServer.start();
		} else {
			mSslServer.interrupt();
			mSslServer = new SslServer(this, this);
			mSslServer.start();
		}
	}

	/**
	 * Listeners receive every State object passed to notifyListeners, in registration order.
	 */
	public void registerActivityListener(IXAppServiceListener iface) {
		activityListeners.add(iface);
	}

	public void unregisterActivityListener(IXAppServiceListener iface) {
		activityListeners.remove(iface);
	}

	/**
	 * Reads identity and timers from configuration, resets amsip, applies media, SIP and network
	 * options, then starts the event thread. A failing option is only logged, and configuration
	 * continues with the next one.
	 */
	private void startAmsip() {
		mIdentity = Settings.getConfManager().getNodeNo();
		mDeviceName = Settings.getConfManager().getDeviceName();
		// Configured in seconds, stored in milliseconds: e.g. 10 becomes 10000 ms.
		mRtpIdleTimer = Settings.getConfManager()
				.getRtpIdleNoticeTimer() * 1000;

		// If the reset fails, no options are applied and the event thread is not started, so no
		// calls can be handled until the next start.
		int result = mAmsipController
				.am_reset(6);

		if (result != 0) {
			Log.e(TAG, "am_reset failed\n");
		} else {
			// Switches H.264 encoding from the MediaCodec encoder to the x264 encoder filter.
			mAmsipController.am_option_disable_filter("MSH264MediaCodecEnc");
			mAmsipController.am_option_enable_filter("MSX264Enc");

			// Options:
			int echo_cancel = 1;
			int aec = 1;
			int aecm_comfort_noise = 1;
			int aecm_routing_mode = 3;
			int ns = 1;
			int ns_level = 3;
			int agc = 1;
			int agc_mode = 1;
			int agc_target_level_dbfs = 15;
			int agc_compression_gain_db = 9;
			int high_pass_filter = 1;

			mAmsipController.am_option_enable_webrtc_apm(
					echo_cancel,
					aec, aecm_comfort_noise, aecm_routing_mode,
					ns, ns_level,
					agc, agc_mode, agc_target_level_dbfs, agc_compression_gain_db,
					high_pass_filter);

			if (mAmsipController.am_option_set_rate(DEFAULT_SAMPLING_RATE) != 0) {
				Log.e(TAG, "am_option_set_rate failed");
			}

			if (mAmsipController.am_option_enable_rport(0) != 0) {
				Log.e(TAG,
						"am_option_enable_rport failed");
			}

			if (mAmsipController.am_option_set_dns_capabilities(0) != 0) {
				Log.e(TAG,
						"am_option_set_dns_capabilities failed");
			}

			if (mAmsipController.am_option_set_automatic_rfc(0) != 0) {
				Log.e(TAG,
						"am_option_set_automatic_rfc failed");
			}

			// Sound card selection is retried once before logging a failure. The output card below
			// follows the same pattern.
			result = mAmsipController.am_option_select_in_sound_card(0);

			if (result != 0) {
				result = mAmsipController.am_option_select_in_sound_card(0);
			}

			if (result != 0) {
				Log.e(TAG,
						"am_option_select_in_sound_card failed");
			}

			result = mAmsipController.am_option_select_out_sound_card(0);

			if (result != 0) {
				result = mAmsipController.am_option_select_out_sound_card(0);
			}

			if (result != 0) {
				Log.e(TAG,
						"am_option_select_out_sound_card failed");
			}

			if (mAmsipController
					.am_option_set_allowed_methods("INVITE, ACK, BYE, OPTIONS, CANCEL, INFO, UPDATE, REFER, NOTIFY, MESSAGE") != 0) {
				Log.e(TAG,
						"am_option_set_allowed_methods failed\n");
			}

			if (mAmsipController.am_option_enable_session_timers(0) != 0) {
				Log.e(TAG,
						"am_option_enable_session_timers failed");
			}

			if (mAmsipController.am_option_enable_symmetric_rtp(1) != 0) {
				Log.e(TAG,
						"am_option_enable_symmetric_rtp failed");
			}

			if (mAmsipController.am_option_set_password("",
					mIdentity, "pass") != 0) {
				Log.e(TAG,
						"am_option_set_password failed");
			}

			if (mAmsipController.am_option_enable_optionnal_encryption(0) != 0) {
				Log.e(TAG,
						"am_option_enable_optionnal_encryption failed");
			}

			if (mAmsipController.am_option_set_initial_audio_port(Settings.getSettings().getConfigurationManager()
					.getAudioRtpStartPort()) != 0) {
				Log.e(TAG,
						"am_option_set_initial_audio_port failed");
			}
			if (mAmsipController.am_option_set_initial_video_port(Settings.getSettings().getConfigurationManager()
					.getVideoRtpStartPort()) != 0) {
				Log.e(TAG,
						"am_option_set_initial_video_port failed");
			}

			// The gateway address is set only when a local IPv4 address is known. Otherwise amsip
			// runs without it.
			String localIP = NetworkManager.getNetworkManager().getLocalIpAddress();
			if (localIP != null) {
				if (mAmsipController.am_option_set_ipv4_for_gateway(localIP) < 0) {
					Log.e(TAG,
							"am_option_set_ipv4_for_gateway failed");
				}
			} else {
				Log.e(TAG, "Can't set local IP. It is null!");
			}

			// Disable TLS check of SIP certificates
			if (mAmsipController.am_option_disable_tls_certificate() < 0) {
				Log.e(TAG,
						"am_option_disable_tls_certificate failed");
			}

			if (mAmsipController.am_network_start("udp", Settings.getSettings().getConfigurationManager()
					.getSipSignalingPort()) < 0) {
				Log.e(TAG, "am_network_start failed");
			}

			if (mAmsipController
					.am_option_set_auto_masquerade_enable(Settings.getSettings()
					.getAmsipAutoContactMasquearadeEnabled()) < 0) {
				Log.e(TAG,
						"am_option_set_auto_masquerade_enable failed");
			}

			// Event delivery begins only after all options are in place. Events then arrive on
			// messageHandler.
			mAmsipController.start(messageHandler);

		}
	}

	/**
	 * Used before every restart as well as on disconnect and destroy. It leaves audio in normal
	 * mode and stops the RTP idle timer.
	 */
	private void stopAmsip() {
		mAmsipController.stop();
		setAudioNormalMode();
		if (mAmsipController
				.am_reset(6) != 0) {
			Log.e(TAG, "am_reset failed\n");
		}
	}

	/**
	 * mTimerCall must capture mCurrentCall before scheduling, so callers set mCurrentCall first.
	 * Re-posting cancels any earlier pending run, so only one call timer exists.
	 */
	private void startCallTimer(int delay) {
		mTimerCall = mCurrentCall;
		stopCallTimer();
		callTimerHandler.postDelayed(callTimerRunnable, delay);
	}

	private void stopCallTimer() {
		callTimerHandler.removeCallbacks(callTimerRunnable);
	}

	// Auto remove task
	private Runnable callTimerRunnable = new Runnable() {
		@Override
		public void run() {
			onCallTimerFinished();
		}
	};

	/**
	 * Applies to outgoing, monitoring, group and page calls that are still establishing or
	 * established. Incoming and incoming-paging calls are never ended by this timer.
	 */
	private void onCallTimerFinished() {
		// Only act if the call the timer was started for is still the current one
		if ((mCurrentCall != null) && (mTimerCall != null)
				&& (mCurrentCall.getCallType() != CallType.Incoming)
				&& (mCurrentCall.getCallType() != CallType.IncomingPaging)
				&& mTimerCall.equals(mCurrentCall)
				&& ((mCurrentCall.getCallState().getState() == CallState.STATE_CALL_ESTABLISHING) ||
						(mCurrentCall.getCallState().getState() == CallState.STATE_CALL_ESTABLISHED))) {
			// A call that got a SIP reply (PROCEEDING, or setCallTimers) ends as TIMEOUT. One with
			// no reply at all ends as COMMUNICATION_ERROR.
			if (mCurrentCall.isSipReplyReceived()) {
				terminateCall(mCurrentCall, DisconnectReason.TIMEOUT);
			} else {
				terminateCall(mCurrentCall, DisconnectReason.COMMUNICATION_ERROR);
			}
		}
	}

	private void startRtpTimer() {
		stopRtpTimer();
		rtpTimerHandler.postDelayed(rtpTimerRunnable, mRtpIdleTimer);
	}

	/**
	 * Gives an incoming page 5 s longer than normal before the first idle check, so the first
	 * check sees its audio.
	 */
	private void startRtpIncomingPagingTimer() {
		stopRtpTimer();
		rtpTimerHandler.postDelayed(rtpTimerRunnable, mRtpIdleTimer + PAGING_INCOMING_RTP_IDLE_ADDITIONAL_TIMER);
	}

	private void stopRtpTimer() {
		rtpTimerHandler.removeCallbacks(rtpTimerRunnable);
	}

	// Auto remove task
	private Runnable rtpTimerRunnable = new Runnable() {
		@Override
		public void run() {
			onRtpTimerFinished();
		}
	};

	/**
	 * Checks whether media still flows for the current call. The check is rearmed only while the
	 * call qualifies, so the check chain ends by itself when the call leaves these states.
	 */
	private void onRtpTimerFinished() {
		boolean isIncomingVideo = true;
		if ((mCurrentCall != null) && (mCurrentCall.getStation() != null)) {
			int callState = mCurrentCall.getCallState().getState();
			int deviceKind = mCurrentCall.getStation().getDeviceKind();
			// isIncomingVideo stays true only for a camera door phone whose call is WAITING or
			// ESTABLISHING, i.e. video shown before answering.
			if ((callState != CallState.STATE_CALL_WAITING)
					&& (callState != CallState.STATE_CALL_ESTABLISHING)
					|| (deviceKind != XHeaderConstants.CAMERADOOPHONE_DEVICE_KIND)) {
				isIncomingVideo = false;
			}
			CallType callType = mCurrentCall.getCallType();
			// RTP is checked for established calls, for ringing video door calls and for incoming
			// pages still establishing. Other states end the chain without rescheduling.
			if ((callState == CallState.STATE_CALL_ESTABLISHED) || isIncomingVideo
					|| (callType == CallType.IncomingPaging && callState == CallState.STATE_CALL_ESTABLISHING)) {
				float rtp_audio_speed = mAmsipController
						.am_session_get_audio_download_bandwidth(mCurrentCall.getDialogId());
				float rtp_video_speed = mAmsipController
						.am_session_get_video_download_bandwidth(mCurrentCall.getDialogId());
				// Example: audio 0.0 and video -1.0 counts as valid because audio exceeds -1.0,
				// and as idle because both are below 1.0, so the call ends. Audio 0.5 and video
				// 3.2 keeps it running.
				if ((rtp_audio_speed > RTP_VALID_SPEED)
						|| (rtp_video_speed > RTP_VALID_SPEED)) {
					// RTP statistics is valid
					if ((rtp_audio_speed < RTP_IDLE_THRESHOLD)
							&& (rtp_video_speed < RTP_IDLE_THRESHOLD)) {
						Log.w(TAG,
								"RTP idle is detected. The call will be terminated.");
						terminateCall(mCurrentCall, DisconnectReason.COMMUNICATION_ERROR);
					} else {
						// RTP is running. Start timer again.
						startRtpTimer();
					}
				} else {
					Log.i(TAG,
							"Can not get RTP statistic for this call.");
					// Let's continue using this call. Start timer again.
					startRtpTimer();
				}
			}
		}
	}

	/**
	 * Each call restarts the 10 s window, so repeated events keep the lock held until 10 s after
	 * the last one.
	 */
	private void startWakeLockTimer(int delay) {
		wakeLockHandler.removeCallbacks(wakeLockRunnable);
		wakeLockHandler.postDelayed(wakeLockRunnable, delay);
	}

	private Runnable wakeLockRunnable = new Runnable() {
		@Override
		public void run() {
			onWakeLockTimerFinished();
		}
	};

	private void onWakeLockTimerFinished() {
		if ((mPowerLock != null) && mPowerLock.isHeld()) {
			mPowerLock.release();
			Log.i(TAG, "CPU WakeLock is released.");
		}
	}

	/**
	 * Polls every 300 ms after processPageAck until audio for the incoming page starts arriving.
	 */
	private void startPagingAudioCheckTimer() {
		pagingAudioCheckHandler.removeCallbacks(pagingAudioCheckRunnable);
		pagingAudioCheckHandler.postDelayed(pagingAudioCheckRunnable, PAGING_AUDIO_CHECK_TIMER);
	}

	private Runnable pagingAudioCheckRunnable = new Runnable() {
		@Override
		public void run() {
			onPagingAudioCheckFinished();
		}
	};

	/**
	 * Runs only while an incoming page is still establishing; otherwise polling stops.
	 */
	private void onPagingAudioCheckFinished() {
		if ((mCurrentCall != null)
			&& (mCurrentCall.getCallType() == CallType.IncomingPaging)
			&& (mCurrentCall.getCallState().getState() == CallState.STATE_CALL_ESTABLISHING)
		) {
			if (mAmsipController
					.am_session_get_audio_download_bandwidth(mCurrentCall
							.getDialogId()) > RTP_IDLE_THRESHOLD) {
				// The ringtone is played once audio bandwidth exceeds 1.0. AudioEngine later calls
				// onPagingRingtoneFinished. If the ringtone cannot start, that method is invoked
				// directly so the page still becomes established.
				if (!mAudioEngine.playPagingRingtone()) {
					onPagingRingtoneFinished();
				}
			} else {
				// keep waiting
				startPagingAudioCheckTimer();
			}
		}
	}

	/**
	 * Starts the destination-response poll for an outgoing page. The counter is reset so a
	 * previous page's attempts do not count.
	 */
	private void pagingWaitForDestinations() {
		mPagingWaitDestinationAttempt = 0;
		startPagingWaitDestinationTimer();
	}

	private void startPagingWaitDestinationTimer() {
		pagingWaitDestinationHandler.removeCallbacks(pagingWaitDestinationRunnable);
		pagingWaitDestinationHandler.postDelayed(pagingWaitDestinationRunnable, PAGING_WAIT_DESTINATION_TIMER);
		// The counter increases when a poll is scheduled, so the check after the first second sees
		// 1.
		mPagingWaitDestinationAttempt++;
	}

	private Runnable pagingWaitDestinationRunnable = new Runnable() {
		@Override
		public void run() {
			onPagingWaitDestinationFinished();
		}
	};

	/**
	 * Trace: polls run at 1 s to 6 s. At the sixth poll the counter is 6 > 5, so the page stops
	 * waiting. It ends if no destination answered, otherwise it goes on with the ones that did.
	 */
	private void onPagingWaitDestinationFinished() {
		if ((mCurrentCall != null)
				&& mCurrentCall.isPageCall()
				&& (!mPagingCall.isEmpty())) {
			int callsNumber = mPagingCall.getNumberOfCalls();
			int establishedCallsNumber = mPagingCall.getNumberOfEstablishedCalls();
			// All remaining destinations answered, so paging mode starts at once without waiting
			// for further polls.
			if (callsNumber == establishedCallsNumber) {
				Log.i(TAG, "Paging: Received all responses. Go to preparing Paging Session Mode...");
				preparePagingMode();
			} else if (mPagingWaitDestinationAttempt > PAGING_WAIT_DESTINATION_TRIES) {
				// stop waiting, some destinations did not respond or sent an error
				Log.i(TAG, "Paging: Attempts are exceeded.");
				// With no answering destination the page is ended here directly rather than
				// through terminateCall, so no paging disconnect is sent for the aggregate call.
				if (establishedCallsNumber == 0) {
					Log.i(TAG, "Paging: Terminate this call. We don't have at least one Response.");
					mCurrentCall.getCallState().setState(CallState.STATE_CALL_TERMINATED, CallState.REASON_COMMUNICATION_ERROR);
					IXLog.logMsg(IXLogEntry.makeCallEndEvent(mCurrentCall, EndType.COMMUNICATION_ERROR));
					notifyListeners(mCurrentCall.getCallState());
					stopRingback();
					mCurrentCall = null;
					updateCallNotification(mCurrentCall);
					setAudioNormalMode();
					checkQueueForCalls();
				} else {
					Log.i(TAG, "Paging: Received some responses, go to preparing paging session...");
					preparePagingMode();
				}
				// Runs in both outcomes. In the failure case every member is not established, so
				// all of them get a TIMEOUT paging disconnect.
				disconnectNotEstablishedPaging();
			} else {
				//keep waiting
				startPagingWaitDestinationTimer();
			}
		}
	}

	private void startAppServerBeepTimer() {
		mExactTimer.startBeepTimer(BEEP_APP_SERVER_MISSING_TIMER);
	}

	private void stopAppServerBeepTimer() {
		mExactTimer.cancelBeepTimer();
	}

	/**
	 * Plays the silent or normal beep according to the app-server mute flag. The timer is
	 * rescheduled unconditionally, so while disconnected the beep repeats every 180 s.
	 */
	private void onAppServerBeepTimeout() {
		// Beep only while the App Server is unreachable and the app is unlocked.
		if (!mAppServerConnectivity.isConnectionOk() && isAppUnlocked) {
			if (mAppServerConnectivity.isMute()) {
				mAudioEngine.beepSilent();
			} else {
				mAudioEngine.beepNormal();
			}
		}

		startAppServerBeepTimer();
	}

	/**
	 * Outgoing paging with the mic muted: ringback stops, in-call audio (with RTP idle monitoring)
	 * starts, and 3 s later onPagingSilenceRtpFinished moves the page to established and unmutes
	 * the mic.
	 */
	private void preparePagingMode() {
		stopRingback();
		muteMic(true);
		setAudioInCallMode();
		startPagingSilenceRtpTimer();
	}

	/**
	 * Each destination still unanswered gets a paging disconnect with the TIMEOUT reason and is
	 * removed from mPagingCall.
	 */
	private void disconnectNotEstablishedPaging() {
		Log.i(TAG, "Paging: Disconnect from not established paging calls.");
		for (Call item : mPagingCall.getNotEstablishedCalls()) {
			int cid = item.getCallId();
			int did = item.getDialogId();
			Log.i(TAG, "Paging: Disconnect from station: "
					+ item.getStation().getStationName() + ", ip: "
					+ item.getStation().getIpv4String());
			mAmsipController.ix_paging_disconnect(cid, did,
					DisconnectReason.TIMEOUT.getPagingConstant());
			mPagingCall.removeCall(item);
		}
	}

	private void startPagingSilenceRtpTimer() {
		pagingSilenceRtpHandler.removeCallbacks(pagingSilenceRtpRunnable);
		pagingSilenceRtpHandler.postDelayed(pagingSilenceRtpRunnable, PAGING_SILENCE_RTP_TIMER);
	}

	private Runnable pagingSilenceRtpRunnable = new Runnable() {
		@Override
		public void run() {
			onPagingSilenceRtpFinished();
		}
	};

	/**
	 * After the 3 s silence the outgoing page is treated as if its ringtone finished, which makes
	 * it established and unmutes the mic.
	 */
	private void onPagingSilenceRtpFinished() {
		if ((mCurrentCall != null)
			&& mCurrentCall.isPageCall()
			&& (!mPagingCall.isEmpty())) {
			onPagingRingtoneFinished();
		}
	}

	/**
	 * Listeners are called synchronously on the service thread and receive the same mutable State
	 * object, so they see its later changes too.
	 */
	private void notifyListeners(State state) {
		for (IXAppServiceListener item : activityListeners) {
			item.onStateChanged(state);
		}
	}

	/**
	 * A null call cancels and drops the notification. The first non-null call creates and shows
	 * it, and later calls only swap the call and redraw.
	 */
	private void updateCallNotification(Call call) {
		if (call == null) {
			if (mCallNotification != null) {
				mCallNotification.cancel();
				mCallNotification = null;
			}
		} else {
			if (mCallNotification == null) {
				mCallNotification = new CallNotification(call, this);
				mCallNotification.show();
			} else {
				mCallNotification.setCall(call);
				mCallNotification.invalidate();
			}
		}
	}
	
	/**
	 * The notification exists only while the app is backgrounded and unlocked. It is created
	 * lazily and cancelled as soon as either condition fails.
	 */
	private void updateAppServerNotification() {
		if(isBackground() && isAppUnlocked) {
			if (mAppServerNotification == null) {
				mAppServerNotification = new AppServerNotification(mAppServerConnectivity,
						mAudioEngine, this);
			} 			

			mAppServerNotification.invalidate();
		} else {
			if (mAppServerNotification != null) {
				mAppServerNotification.cancel();
				mAppServerNotification = null;
			} 			

		}
	}
	
	// ////////////////////////////////////////////////////////////////////
	// //////////////////// NetworkListener interface /////////////////////
	// ////////////////////////////////////////////////////////////////////
	@Override
	public void onNetworkConnected() {
		// Amsip is fully restarted so it binds to the new local address, and app-server monitoring
		// starts again on the new link.
		stopAmsip();
		startAmsip();
		mAppServerConnectivity.restartMonitoring();
	}

	@Override
	public void onNetworkDisconnected() {
		// Loss of network is logged as a connection error for the local station, and amsip stops
		// without ending calls through terminateCall.
		IXLog.logMsg(IXLogEntry.makeDataCommunicationErrorEvent(ErrorType.CONNECTION_ERROR, AddressBookType.getLocal()));
		stopAmsip();
	}

	/**
	 * Start call screen activity when call is incoming. <br>
	 */
	private void riseCallScreen() {
		// NEW_TASK is required to start an activity from a service context. SINGLE_TOP and
		// CLEAR_TOP reuse an existing CallActivity instead of stacking another.
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(getApplicationContext(), CallActivity.class);
		startActivity(intent);
	}

	// ////////////////////////////////////////////////////////////////////
	// ////////////////// Start AmsipEvents related code //////////////////
	// ////////////////////////////////////////////////////////////////////

	/**
	 * Invoked when an AmsipEvent is received. <br>
	 */
	private void onAmsipCallEvent(int type, int cid, int tid, int did,
			long evt) {
		Log.i(TAG, "onAmsipCallEvent - cid: " + cid
				+ ", tid: " + tid + ", did: "
				+ did);
		// The call id is looked up first in mCurrentCall, then the queue, then the group members,
		// then the paging members. The first match gets the event's dialog id.
		Call call = (mCurrentCall != null && mCurrentCall.getCallId() == cid) ? mCurrentCall
				: mCallQueue.findById(cid);
		
		if (call == null) {
			call = mGroupCall.findById(cid);
		}
		
		if (call == null) {
			call = mPagingCall.findById(cid);
		}

		if (call != null) {
			// The transaction id is not updated for in-call message events
			if (type != 14) {
				call.setTransactionId(tid);
			}
			call.setDialogId(did);
		} else {
			Log.i(TAG,
					"Could not find call in the Queue, GroupCall or PageCall list with id "
							+ cid);
		}

		// Amsip flags paging events itself, so the same numeric event types are interpreted by
		// processPageEvent or processSipEvent depending on that flag.
		if (mAmsipController.ix_is_event_paging(evt)) {
			processPageEvent(call, type, cid, tid, did, evt);
		} else {
			processSipEvent(call, type, cid, tid, did, evt);
		}
	}

	/**
	 * Processes Sip message depending on eventType. <br>
	 * 
	 * @param call
	 * @param type
	 * @param cid
	 * @param tid
	 * @param did
	 * @param evt
	 */
	private void processSipEvent(Call call, int type, int cid, int tid,
			int did, long evt) {
		// Types are amsip event codes, named in the log lines. Types 3, 6 and 16 are only logged,
		// and unlisted types fall to the default log.
		switch (type) {
		case 2:
			Log.i(TAG,
					"EXOSIP_CALL_INVITE");
			wakeUpDevice();
			processSipInvite(call, cid, tid, did, evt);
			break;
		case 3:
			Log.i(TAG,
					"EXOSIP_CALL_REINVITE");
			break;
		case 4:
			Log.i(TAG,
					"EXOSIP_CALL_NOANSWER");
			processSipNoAnswer(call);
			break;
		case 5:
			Log.i(TAG,
					"EXOSIP_CALL_PROCEEDING");
			processSipTrying(call);
			break;
		case 6:
			Log.i(TAG,
					"EXOSIP_CALL_RINGING");
			break;
		case 7:
			Log.i(TAG,
					"EXOSIP_CALL_ANSWERED");
			processSipOk(call, cid, tid, did, evt);
			break;
		// Types 9, 10 and 11 are all handled as a failed call by processSipFailure.
		case 9:
		case 10:
		case 11:
			Log.i(TAG, "EXOSIP_CALL_FAILURE!");
			processSipFailure(call);
			break;
		case 12:
			Log.i(TAG,
					"EXOSIP_CALL_ACK");
			processSipAck(call, evt);
			break;
		case 14:
			Log.i(TAG,
					"EXOSIP_CALL_MESSAGE_NEW");
			processSipInfo(call, tid, did, evt);
			break;
		case 16:
			Log.i(TAG,
					"EXOSIP_CALL_MESSAGE_ANSWERED");
			break;
		case 21:
			Log.i(TAG,
					"EXOSIP_CALL_CLOSED");
			processSipBye(call);
			break;
		case 22:
			Log.i(TAG,
					"EXOSIP_CALL_RELEASED");
			processSipRelease(call);
			break;
		case 23:
			// Type 23 carries out-of-dialog requests. Only REFER and NOTIFY are acted on; other
			// requests under this type are ignored.
			if (mAmsipController.ix_is_refer(evt)) {					
				Log.i(TAG, "REFER message received.");
				processSipRefer(tid, evt);
			} else if (mAmsipController.ix_is_notify(evt)) {
				Log.i(TAG, "NOTIFY message received.");				
				processSipNotify(tid, evt);
			}

			break;
		default:
			Log.i(TAG,
					"EXOSIP_CALL_UNKNOWN event.");
			break;
		}		
	}

	/**
	 * Keeps the CPU awake for 10 s so an incoming invite or a timer callback can be processed with
	 * the screen off. Without the lock, nothing happens.
	 */
	private void wakeUpDevice() {
		if(mPowerLock != null ) {
			if(!mPowerLock.isHeld()) {
				mPowerLock.acquire();
				Log.i(TAG, "CPU wake lock acquired");
			} else {
				Log.i(TAG, "CPU wake lock is already acquired.");
			}

			startWakeLockTimer(CPU_WAKE_LOCK_TIMER);
		} else {
			Log.w(TAG, "CPU wake lock is Null. Cannot wake up the device.");
		}
	}

	/**
	 * Process message from remote station. <br>
	 * 
	 * @param call
	 * @param cid
	 * @param tid
	 * @param did
	 * @param evt
	 */
	private void processSipInvite(Call call, int cid, int tid, int did,
			long evt) {
		// Builds a Call for a new incoming invite from its X-headers and the From header. It then
		// rejects, rings, queues or swaps it in as current depending on queue size, self-calls,
		// transfers and priority.
		if ((cid > 0) && call == null) {
			Log.i(TAG, "Creating new Call object.");
			int device_kind = mAmsipController.ix_get_device_kind(evt, true);
			int priority = mAmsipController.ix_get_call_kind(evt, true);
			String staLoc = mAmsipController.ix_get_location(evt);
			String sipHeader = mAmsipController
					.am_event_get_request_header(evt, "from", 0);
			AddressBookType station = Settings.getConfManager()
					.findAddressBookRecord(sipHeader, device_kind, staLoc);
			// The first invite from an INTERPHONE device unlocks the app persistently. This
			// enables the app-server warnings.
			if(!isAppUnlocked && device_kind == XHeaderConstants.INTERPHONE_DEVICE_KIND) {
				Settings.getSettings().setAppUnlocked();
				isAppUnlocked = true;
			}
			Call newCall = new Call(cid, priority, station);
			newCall.setDialogId(did);
			newCall.setTransactionId(tid);
			IXLog.logMsg(IXLogEntry.makeCallStartEvent(newCall));
			parseDoorStatesFromXHeaders(newCall, evt, true);
			addRecentCall(newCall);
			// With a full queue, a new call whose priority is not higher than the last queued one
			// is refused with SIP 486 Busy Here. E.g. last priority 2 and new 2 is refused; new 3
			// makes the last call terminate as BUSY instead.
			if (mCallQueue.getSize() >= MAX_NUMBER_OF_CALLS_IN_QUEUE) {
				Call lastCall = mCallQueue.getLastCall();
				if (lastCall != null) {
					if (newCall.getPriority() <= lastCall.getPriority()) {
						IXLog.logMsg(IXLogEntry.makeCallEndEvent(newCall, EndType.BUSY));
						mAmsipController.am_session_answer(tid, did, 486, 0);
						return;
					} else {
						// The new call has greater priority than the call in
						// end of queue (which has lowest priority among other
						// calls in queue)
						// - terminate this call.
						terminateCall(lastCall, DisconnectReason.BUSY);
					}
				}
			}

			// A station whose IPv4 matches our own local address is answered with 486 Busy Here,
			// so we never ring for ourselves.
			if ((station != null) && NetworkManager.getNetworkManager().getLocalIpAddress().equals(station.getIpv4String())) {
				IXLog.logMsg(IXLogEntry.makeCallEndEvent(newCall, EndType.BUSY));
				mAmsipController.am_session_answer(tid, did, 486, 0);
			} else {
				// Send Ringing sip reply
				mAmsipController.am_session_answer(tid, did, 180, 0);

				boolean isVideoCall;
				int transferIncoming;

				if (device_kind == XHeaderConstants.CAMERADOOPHONE_DEVICE_KIND) {
					isVideoCall = true;
				} else {
					isVideoCall = false;
				}


				// Read before the monitoring check so transfer handling below knows whether the
				// invite replaces an existing call.
				transferIncoming = mAmsipController
						.ix_parse_transfer_message(evt);

				if ((mCurrentCall != null)
						&& (mCurrentCall.getCallType() == CallType.Monitoring)
						&& (mCurrentCall.getCallState().getState() == CallState.STATE_CALL_ESTABLISHED)) {
					// We have established monitoring. Terminate monitoring
					// session in order to dispatch incoming call.
					terminateCall(mCurrentCall, DisconnectReason.NORMAL);
				}

				// With no current call the invite rings at once. Video door calls start video
				// reception before answering, and the RTP timer watches that preview stream.
				if (mCurrentCall == null) {
					if (isVideoCall) {
						mAmsipController.ix_answer_start_video_reception(tid,
								did);
						startRtpTimer();
					}

					playRingtone(priority);
					mCurrentCall = newCall;
					updateCallNotification(mCurrentCall);
					riseCallScreen();
				} else {
					// Check is incoming transfer call
					if (transferIncoming == XHeaderConstants.TRANSFER_INCOMING_BYCONNECT) {
						// matters only for outgoing calls
						if ((mCurrentCall != null)
								&& (mCurrentCall.getCallState().getState() == CallState.STATE_CALL_ESTABLISHED)) {
							// Terminate outgoing call and make incoming one
							// active.
							mAmsipController
									.ix_disconnect(
											mCurrentCall
													.getCallId(),
											mCurrentCall
													.getDialogId(),
											DisconnectReason.NORMAL
													.getXHeaderConstant());
							// The existing Call object is reused with the new ids and station, so
							// the screen keeps tracking the same object across the transfer.
							mCurrentCall.getCallState().setState(
									CallState.STATE_CALL_ESTABLISHING);
							mCurrentCall.setCallId(newCall.getCallId());
							mCurrentCall.setTransactionId(newCall
									.getTransactionId());
							mCurrentCall.setDialogId(newCall.getDialogId());
							mCurrentCall.setStation(newCall.getStation());
							answerToCallTransfer(mCurrentCall,
									isVideoCall);
							notifyListeners(mCurrentCall.getCallState());
							Toast
									.makeText(
											getApplicationContext(),
											R.string.service_call_transfer,
											Toast.LENGTH_SHORT).show();
						} else {
							Log.w(TAG,
									"The call was transferred to us, but there are no active (established) calls at the moment.");
						}
					} else {
						// The incoming call has greater priority than the
						// current ringing call - replace the current call.
						if ((mCurrentCall.getCallState().getState() == CallState.STATE_CALL_WAITING)
								&& (newCall.getPriority() > mCurrentCall
										.getPriority())) {
							if (mCurrentCall.isVideoAvailable()) {
								mAmsipController.ix_postpone_video_call(
										mCurrentCall.getCallId(),
										mCurrentCall.getDialogId());
								mCurrentCall.setVideoAvailable(false);
								mCurrentCall.setVideoPostponed(true);
								stopRtpTimer();
							}

							// The ringing call being displaced keeps its place in the queue with
							// video postponed. checkQueueForCalls resumes that video when it
							// returns to current.
							mCallQueue.addToQueue(mCurrentCall);
							mCurrentCall = newCall;
							updateCallNotification(mCurrentCall);
							if (isVideoCall) {
								mAmsipController
										.ix_answer_start_video_reception(tid,
												did);
								newCall.setVideoPostponed(false);
								startRtpTimer();
							}
							playRingtone(newCall.getPriority());
							notifyListeners(newCall.getCallState());
						} else {
							// A lower-priority or non-preempting call is queued, and its video
							// preview is declined until it becomes current.
							if (isVideoCall) {
								mAmsipController
										.ix_answer_ignore_video_reception(tid,
												did);
								newCall.setVideoPostponed(true);
							}

							mCallQueue.addToQueue(newCall);
							notifyListeners(newCall.getCallState());
						}

						// Lets AudioEngine react to the new queue length, e.g. for ringtone
						// handling of waiting calls.
						mAudioEngine.notifyCallQueueUpdated();
					}
				}
			}
		} else {
			Log.e(TAG, "Sip Invite - Failed. Unknown call.");
		}
	}

	/**
	 * Process SIP ACK when we are initiators. <br>
	 */
	private void processSipAck(Call call, long evt) {
		// ACK arrives for incoming calls we answered. It makes the call current and removes it
		// from the queue. Video door calls go to WAITING with video available, and other calls
		// become ESTABLISHED.
		if (call == null) {
			Log.w(TAG, "processSipAck - call is Null.");
		} else {
			if (call.isVideoPostponed()) {
				// ACK for a postponed video call. Nothing to do.
				Log.i(TAG,
						"Video was postponed - ACK");
			} else {
				boolean isVideoStateUpdated = false;
				mCurrentCall = call;
				mCallQueue.removeCall(call.getCallId());
				// The device kind is read from the request X-headers of the ACK.
				if (mAmsipController
						.ix_get_device_kind(evt, true) == XHeaderConstants.CAMERADOOPHONE_DEVICE_KIND) {
					if (call.isVideoAvailable()) {
						Log.e(TAG,
								"FATAL: Double ACK received for video call!");
					} else {
						call.getCallState().setState(CallState.STATE_CALL_WAITING);
						call.setVideoAvailable(true);
						isVideoStateUpdated = true;
					}
				} else {
					call.getCallState()
							.setState(CallState.STATE_CALL_ESTABLISHED);
					stopRingtoneIfNecessary();
					setAudioInCallMode();
					if (call.getCallState().getPrevState() != call
							.getCallState().getState()) {
						IXLog.logMsg(IXLogEntry.makeCallStartEvent(call));
					}
				}

				updateCallNotification(mCurrentCall);
				// Listeners are notified only when the state actually changed or video became
				// available, so a repeated ACK does not send duplicate updates.
				if ((call.getCallState().getPrevState() != call
						.getCallState().getState())
						|| isVideoStateUpdated) {
					notifyListeners(call.getCallState());
				}
			}
		}
	}

	/**
	 * Process sip information from remote station. <br>
	 */
	private void processSipTrying(Call call) {
		if (call == null) {
			Log.w(TAG, "processSipTrying - call is Null.");
		} else {
			// Marking a reply means a later call-timer expiry ends the call as TIMEOUT rather than
			// COMMUNICATION_ERROR. For a group call the aggregate call is marked too, since the
			// timer checks mCurrentCall.
			call.setSipReplyReceived(true);
			if ((mCurrentCall != null) && mCurrentCall.isGroupCall()) {
				mCurrentCall.setSipReplyReceived(true);
			}
		}
	}

	/**
	 * Process OK sip message. <br>
	 */
	private void processSipOk(Call call, int cid, int tid, int did, long evt) {
		// 200 OK for our outgoing, monitoring, group or resumed calls. A reply for an unknown call
		// id is disconnected straight away.
		if (call == null) {
			Log.w(TAG,
					"We got OK for non-existent call, try to disconnect...");
			mAmsipController.ix_disconnect(cid, did,
					3);
		} else {
			int device_kind;

			device_kind = mAmsipController.ix_get_device_kind(evt, false);
			parseDoorStatesFromXHeaders(call, evt, false);
			if ((mCurrentCall != null) && mCurrentCall.equals(call)
					&& (call.isVideoPostponed() == true)) {
				// OK in response to the re-INVITE for postponed video
				call.setVideoAvailable(true);
				call.setVideoPostponed(false);
				call.getCallState().setState(CallState.STATE_CALL_WAITING);
			} else if (call.isVideoPostponed() == true) {
				// OK for a call whose video is postponed.
				call.getCallState().setState(CallState.STATE_CALL_WAITING);
			} else {
				// The first member of a group call to answer takes over the aggregate call: it
				// copies its ids and station into mCurrentCall and becomes a plain outgoing call.
				// Every other member is cancelled.
				if ((mCurrentCall != null) && mCurrentCall.isGroupCall()) {
					mCurrentCall.setGroup(null);
					mCurrentCall.setCallType(CallType.Outgoing);
					mCurrentCall.setCallId(cid);
					mCurrentCall.setTransactionId(tid);
					mCurrentCall.setDialogId(did);
					mCurrentCall.setStation(call.getStation());
					// Terminate all other GroupCalls
					for (Call item : mGroupCall.getCalls()) {
						if (item != call) {
							cancelGroupCall(item);
						}
					}

					mGroupCall.removeAllCalls();
					call = mCurrentCall;
				}

				call.getCallState().setState(CallState.STATE_CALL_ESTABLISHED);
				stopRingback();
				stopRingtoneIfNecessary();
				setAudioInCallMode();
				IXLog.logMsg(IXLogEntry.makeCallStartEvent(call));
				setCallTimers();
				// SIF communication is begun only for outgoing-type calls; monitoring and incoming
				// calls are skipped.
				if (call.getCallType() != CallType.Monitoring &&
					call.getCallType() != CallType.Incoming) {
					SifEngine.getSifEngine().beginCommunication(call.getStation().getStationNumber(), call.getPriority());
				}

				// A device kind above X_HEADER_NOT_RECEIVED came in the response headers. It
				// decides whether video is available and updates the station's kind.
				if (device_kind > XHeaderConstants.X_HEADER_NOT_RECEIVED) {
					call.setVideoAvailable((device_kind == XHeaderConstants.CAMERADOOPHONE_DEVICE_KIND) ? true : false);
					call.getStation().setDeviceKind(device_kind);
				}
			}

			updateCallNotification(call);
			notifyListeners(call.getCallState());
		}
	}

	/**
	 * Process a sip information message received during a active call. <br>
	 */
	private void processSipInfo(Call call, int tid, int did, long evt) {
		// The in-dialog message is answered with 200 before any parsing, even when the call is
		// already gone.
		mAmsipController.am_session_answer_request(tid, did, 200);
		if (call == null) {
			Log.d(TAG,
					"The call has been already removed. Nothing to do.");
		} else {
			parseDoorStatesFromXHeaders(call, evt, true);
		}
	}

	/**
	 * Process BYE received from the remote station. <br>
	 */
	private void processSipBye(Call call) {
		if (call == null) {
			Log.d(TAG,
					"The call has been already removed.");
		} else {
			// The current call loses audio and notification here. A non-current call is only
			// removed from the queue and group lists.
			if (call.equals(mCurrentCall)) {
				stopRingback();
				setAudioNormalMode();
				mCurrentCall = null;
				updateCallNotification(null);
			} else {
				mCallQueue.removeCall(call);
				mGroupCall.removeCall(call);
			}

			// Ringtone stops only when no queued call still needs it and the current call is in a
			// state that allows stopping.
			if (mCallQueue.isEmpty()) {
				stopRingtoneIfNecessary();
			}

			if (call.getCallType() == CallType.Outgoing &&  call.getStation()!= null) {
				SifEngine.getSifEngine().endCommunication(call.getStation().getStationNumber());
			}				

			call.getCallState().setState(CallState.STATE_CALL_TERMINATED);
			IXLog.logMsg(IXLogEntry.makeCallEndEvent(call, EndType.ENDED_BY_DESTINATION));

			notifyListeners(call.getCallState());
			checkQueueForCalls();
		}
	}

	private void processSipRelease(Call call) {
		if (call != null) {
			call.getCallState().setState(CallState.STATE_CALL_TERMINATED);
			if (call.equals(mCurrentCall)) {
				stopRingtoneIfNecessary();
				stopRingback();
				setAudioNormalMode();
				mCurrentCall = null;
				updateCallNotification(null);
			} else {
				mCallQueue.removeCall(call);
				mGroupCall.removeCall(call);
			}

            // The call is logged with end type OTHER, unlike BYE which logs ENDED_BY_DESTINATION.
            IXLog.logMsg(IXLogEntry.makeCallEndEvent(call,
                    EndType.OTHER));

			notifyListeners(call.getCallState());
			checkQueueForCalls();
		} else {
			Log.d(TAG,
					"The call is already removed!");
		}
	}

	/**
	 * Process the case when no SIP ACK is received in time. <br>
	 */
	private void processSipNoAnswer(Call call) {
		if (call == null) {
			Log.w(TAG,
					"processSipNoAnswer - call is Null.");
		} else {
			// NOANSWER always ends the call with an unknown-error reason. The queue is checked
			// only if it was the current call.
			mGroupCall.removeCall(call);
			call.getCallState().setState(CallState.STATE_CALL_TERMINATED,
					State.REASON_UNKNOWN_ERROR);
			IXLog.logMsg(IXLogEntry.makeCallEndEvent(call,
					EndType.FAIL_SAFE_TIMEOUT));

			notifyListeners(call.getCallState());
			if (call.equals(mCurrentCall)) {
				mCurrentCall = null;
				checkQueueForCalls();
			}
		}
	}

	/**
	 * Process failure sip message. <br>
	 */
	private void processSipFailure(Call call) {
		if (call == null) {
			Log.i(TAG,
					"Call is null. No processing is necessary.");
		} else {
			// Failure of one group member removes only that member. The group call as a whole ends
			// just when mGroupCall becomes empty.
			if (call.equals(mCurrentCall)) {
				stopRingtoneIfNecessary();
				stopRingback();
				setAudioNormalMode();
				mCurrentCall = null;
				updateCallNotification(null);
			} else {
				mCallQueue.removeCall(call);
				mGroupCall.removeCall(call);
			}

			if (call.getCallType() == CallType.Outgoing &&  call.getStation()!= null) {
				SifEngine.getSifEngine().endCommunication(call.getStation().getStationNumber());
			}				

			// End the group call when none of its member calls is left.
			if ((mCurrentCall != null) && mCurrentCall.isGroupCall()) {
				if (mGroupCall.isEmpty()) {
					mCurrentCall.getCallState().setState(CallState.STATE_CALL_TERMINATED, State.REASON_UNKNOWN_ERROR);
					notifyListeners(mCurrentCall.getCallState());
					// Terminate GroupCall.
					mCurrentCall = null;
					stopRingback();
					updateCallNotification(mCurrentCall);
				}
			}
			// Every failure is logged as BUSY with an unknown-error reason, regardless of the SIP
			// failure code.
			call.getCallState().setState(CallState.STATE_CALL_TERMINATED,
					State.REASON_UNKNOWN_ERROR);
			IXLog.logMsg(IXLogEntry.makeCallEndEvent(call,
					EndType.BUSY));

			notifyListeners(call.getCallState());
			checkQueueForCalls();
		}
	}

	/**
	 * Process REFER message. <br>
	 */
	private void processSipRefer(int tid, long evt) {
		// Handles a REFER asking us to call another station. The reply uses SIP codes: 202
		// Accepted, 486 Busy Here if the target is already in the group, and 487 Request
		// Terminated when a station is unknown or there is no call.
		if (mCurrentCall != null) {
			String refer_to = mAmsipController.ix_get_refer_to_header(evt);
			String referred_by = mAmsipController
					.ix_get_referred_by_header(evt);
			// Both address book lookups use an empty location and the camera door phone device
			// kind.
			String staLoc = "";
			AddressBookType refAddr = null;
			AddressBookType refByAddr = null;
			if (refer_to != null) {
				refAddr = Settings.getConfManager()
						.findAddressBookRecord(refer_to, XHeaderConstants.CAMERADOOPHONE_DEVICE_KIND, staLoc);
			}

			if (referred_by != null) {
				refByAddr = Settings.getConfManager()
						.findAddressBookRecord(referred_by, XHeaderConstants.CAMERADOOPHONE_DEVICE_KIND, staLoc);
			}

			if (refAddr != null) {
				Log.i(TAG, "Refer_to: " + refer_to);
				if (mCurrentCall.isGroupCall() == true) {
					if (mCurrentCall.getGroup().isStationInGroup(refAddr)) {
						mAmsipController.am_session_answer_message_request(
								tid, 486);
						Log.i(TAG,
								"The reffered station is already in group-call list.");
					} else if (refByAddr != null) {
						// In a group call the referring member is cancelled and replaced by a new
						// member call to the referred station, at the group's priority.
						mAmsipController.am_session_answer_message_request(
								tid, 202);
						Call refByCall = mGroupCall
								.findCallByStation(refByAddr);
						if (refByCall != null) {
							cancelGroupCall(refByCall);
							mGroupCall.removeCall(refByCall);
						}

						Call refCall = new Call(mCurrentCall.getPriority(),
								refAddr);
						refCall.setCallId(makeCallForGroup(refCall));
						mGroupCall.addCall(refCall);
					} else {
						mAmsipController.am_session_answer_message_request(
								tid, 487);
						Log.w(TAG,
								"Referred-By parsing error. The station is unknown.");
					}
				} else {
					// For a single call, the current dialog is disconnected and a new call is
					// placed to the referred station. Its ids are then copied into mCurrentCall so
					// the UI keeps the same Call object.
					mAmsipController.am_session_answer_message_request(tid, 202);
					mAmsipController
							.ix_disconnect(
									mCurrentCall
											.getCallId(),
									mCurrentCall
											.getDialogId(),
									DisconnectReason.NORMAL.getXHeaderConstant());

					// The individual transfer method makes a basic video call (isForward true).
					// Any other method uses the transfer video call request.
					int transfer_method = mAmsipController
							.ix_get_transfer_method(evt);
					Call referCall = new Call(
							mCurrentCall.getPriority(),
							refAddr);
					makeCallTransfer(referCall,
							transfer_method == XHeaderConstants.INDIVIDUAL_TRANSFER_METHOD);
					mCurrentCall.setCallId(referCall.getCallId());
					mCurrentCall.setTransactionId(referCall
							.getTransactionId());
					mCurrentCall.setDialogId(referCall.getDialogId());
					mCurrentCall.setStation(referCall.getStation());
					updateCallNotification(mCurrentCall);
					notifyListeners(mCurrentCall.getCallState());
				}

				Toast.makeText(getApplicationContext(),
						R.string.service_call_transfer, Toast.LENGTH_SHORT).show();
			} else {
				Log.w(TAG,
						"Refer-to parsing error. Station is not found.");
				mAmsipController.am_session_answer_message_request(tid, 487);
			}
		} else {
			Log.w(TAG,
					"Refer for outgoing call is received, but there are no active calls.");
			mAmsipController.am_session_answer_message_request(tid, 487);
		}
	}

	private void processSipNotify(int tid, long evt) {
		// Need to response on the any NOTIFY message to avoid TimeOut Failures.
		mAmsipController.am_session_answer_message_request(tid, 202);
		
		// Door and camera states from a NOTIFY are applied only during a page-to-call
		// conversation.
		if (mCurrentCall != null && mCurrentCall.isPageToCall()) {
			parseDoorStatesFromXHeaders(mCurrentCall, evt, true);
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// ////////////////// End AmsipEvents related code ////////////////////
	// ////////////////////////////////////////////////////////////////////

	// ////////////////////////////////////////////////////////////////////
	// //////////////////// Paging related code ///////////////////////////
	// ////////////////////////////////////////////////////////////////////

	private void processPageEvent(Call call, int type, int cid, int tid,
			int did, long evt) {
		// Call errors 9 to 11 and CLOSED share processPageBye, so any failing destination is
		// removed like a hang-up. Types not listed are only logged.
		switch (type) {
		case 2:
			Log.i(TAG, "PAGING: EXOSIP_CALL_INVITE");
			wakeUpDevice();
			processPageInvite(call, cid, tid, did, evt);
			break;
		case 3:
			Log.i(TAG, "PAGING: EXOSIP_CALL_REINVITE");
			processPageReinvite(call, cid, tid, did, evt);
			break;
		case 7:
			Log.i(TAG, "PAGING: EXOSIP_CALL_ANSWERED");
			processPageOk(call);
			break;
		case 9:
		case 10:
		case 11:
			// Page call error
			// fall through
		case 21:
			Log.i(TAG, "PAGING: EXOSIP_CALL_CLOSED or Failure");
			processPageBye(call, evt);
			break;
		case 12:
			Log.i(TAG, "PAGING: EXOSIP_CALL_ACK");
			processPageAck(call);
			break;
		case 22:
			Log.i(TAG, "PAGING: EXOSIP_CALL_RELEASED");
			processPageRelease(call);
			break;
		default:
			Log.i(TAG, "PAGING: unknown event received. Event type: " + type);
			break;
		}

	}

	private void processPageInvite(Call call, int cid, int tid, int did,
			long evt) {
		// Creates the Call for an incoming page in ESTABLISHING state. It is then rejected,
		// preempts or queues the current call, or answers at once with mic and speaker on.
		if ((cid > 0) && call == null) {
			int priority = mAmsipController.ix_paging_get_call_kind(evt);
			String staNumber = mAmsipController
					.ix_paging_get_station_number(evt);
			String staName = mAmsipController.ix_paging_get_station_name(evt);
			String staLocation = mAmsipController
					.ix_paging_get_station_location(evt);
			String staIP = mAmsipController.ix_paging_get_station_ip(evt);
			AddressBookType station = Settings.getConfManager()
					.findAddressBookRecord(staNumber, staName, staLocation, staIP);
			Call newCall = new Call(cid, priority, station);
			newCall.setDialogId(did);
			newCall.setTransactionId(tid);
			newCall.setCallType(CallType.IncomingPaging);
			newCall.getCallState().setState(CallState.STATE_CALL_ESTABLISHING);
			IXLog.logMsg(IXLogEntry.makeCallStartEvent(newCall));

			// Turning incoming paging off in settings refuses every page with BUSY. The call is
			// not current, so terminateCall only sends the paging disconnect.
			if (Settings.getSettings().isIncomingPagingEnabled() == false) {
				terminateCall(newCall, DisconnectReason.BUSY);
			} else {

				addRecentCall(newCall);

				// A non-ringing current call is ended if the page has higher priority or the
				// current call is only monitoring. terminateCall may then promote a queued call
				// into mCurrentCall in WAITING state, which the WAITING branch below puts back in
				// the queue.
				if ((mCurrentCall != null)
						&& (mCurrentCall.getCallState().getState() != CallState.STATE_CALL_WAITING)) {
					if ((priority > mCurrentCall.getPriority())
							|| (mCurrentCall.getCallType() == CallType.Monitoring)) {
						terminateCall(mCurrentCall, DisconnectReason.FORCED);
					}
				}

				// The page is answered immediately. There is no ringing for incoming pages; the
				// RTP timer with the 5 s extra catches a far side that stops sending.
				if (mCurrentCall == null) {
					mCurrentCall = newCall;
					updateCallNotification(mCurrentCall);
					mAudioEngine.notifyCallQueueUpdated();
					stopRingtoneIfNecessary();
					// Incoming call - SetupEstablshed - connected
					// Microphone+Speakers on (activate hardware), launch
					// playback engine, start hardware buffers.
					mAmsipController.ix_answer_paging_start(tid, did, 0, 0);
					muteMic(false);
					muteSpeaker(false);
					// a timer to catch the BYE message from a far side
					startRtpIncomingPagingTimer();
					riseCallScreen();
				} else {
					// A ringing call yields to the page and waits in the queue. An active call of
					// equal or higher priority makes the page get BUSY.
					if (mCurrentCall.getCallState().getState() == CallState.STATE_CALL_WAITING) {
						mCallQueue.addToQueue(mCurrentCall);
						mCurrentCall = newCall;
						updateCallNotification(mCurrentCall);
						mAudioEngine.notifyCallQueueUpdated();
						stopRingback();
						stopRingtoneIfNecessary();
						// Incoming call - SetupEstablshed - connected.
						// Microphone+Speakers on (activate hardware), launch
						// playback engine, start hardware buffers.
						mAmsipController.ix_answer_paging_start(tid, did, 0, 0);
						muteMic(false);
						muteSpeaker(false);
						startRtpIncomingPagingTimer();
						notifyListeners(newCall.getCallState());
					} else {
						terminateCall(newCall, DisconnectReason.BUSY);
					}
				}
			}
		} else {
			Log.e(TAG, "PAGING: EXOSIP_CALL_INVITE - Failed");
		}
	}

	private void processPageReinvite(Call call, int cid, int tid, int did,
			long evt) {
		// The paging station turned its page into a call with us. Other paging sessions are
		// dropped, and the current page becomes an established incoming call with the sender's
		// station.
		if (call == null) {
			Log.w(TAG,
					"processPageReinvite - call is Null.");
		} else {
			// Every paging member except this call id gets an ENDED_BY_SOURCE disconnect before
			// mPagingCall is cleared.
			terminatePageForCall(cid);
			mPagingCall.removeAllCalls();

			// Disconnect and multicast sender.
			int status = 0;
			int electricKeyFlag = 0;
			mAmsipController.ix_answer_paging_to_call(cid, did, status,
					electricKeyFlag);
			// Needs an active paging call to convert. The paging answer above is sent even when
			// there is none.
			if (mCurrentCall != null) {
				mCurrentCall.setCallType(CallType.Incoming);

				String staNumber = mAmsipController
						.ix_paging_get_station_number(evt);
				String staName = mAmsipController
						.ix_paging_get_station_name(evt);
				String staLocation = mAmsipController
						.ix_paging_get_station_location(evt);
				AddressBookType station = Settings.getConfManager()
						.findAddressBookRecord(staNumber, staName, staLocation, "");
				mCurrentCall.setStation(station);
				mCurrentCall.setGroup(null);
				mCurrentCall.setPageToCall(true);
				mCurrentCall.setCallId(cid);
				mCurrentCall.setTransactionId(tid);
				mCurrentCall.setDialogId(did);

				setAudioInCallMode();
				mCurrentCall.getCallState()
						.setState(CallState.STATE_CALL_ESTABLISHED);
				SifEngine.getSifEngine().endBroadcast();
				SifEngine.getSifEngine().beginCommunication(station.getStationNumber(), mCurrentCall.getPriority());
				IXLog.logMsg(IXLogEntry.makeCallStartEvent(mCurrentCall));
				notifyListeners(mCurrentCall.getCallState());
				updateCallNotification(mCurrentCall);
				setCallTimers();
				// Mic opens only if the call was not muted and PTT is not forced by settings.
				if (call.getMuteState().getState() == MuteState.STATE_OFF && !Settings.getSettings().isForcePtt()) {
					muteMic(false);
				} else {
					muteMic(true);
				}

			} else {
				Log.e(TAG,
						"We received Page-To-Call, but we don't have an active call!");
			}
		}
	}

	/**
	 * processPageAck - VIDEO - incoming paging. <br>
	 */
	private void processPageAck(Call call) {
		if (call == null) {
			Log.w(TAG,
					"processPageAck - call is Null.");
		} else {
			// ACK of an incoming page answer starts the 300 ms audio poll that leads to the paging
			// ringtone.
			startPagingAudioCheckTimer();
			setCallTimers();
		}
	}

	private void processPageOk(Call call) {
		if (call == null) {
			Log.i(TAG, "call is Null. No processing.");
		} else {
			// For a page-to-call we requested, the OK establishes the conversation. The broadcast
			// is begun and call timers are started.
			if (call.isPageToCall()) {
				stopRingback();
				setAudioInCallMode();
				call.getCallState().setState(CallState.STATE_CALL_ESTABLISHED);
				notifyListeners(call.getCallState());
				updateCallNotification(mCurrentCall);
				IXLog.logMsg(IXLogEntry.makeCallStartEvent(call));
				SifEngine.getSifEngine().begingBroadcast(call.getPriority());
				setCallTimers();
			} else {
				// For an outgoing page destination the OK only marks that member established,
				// which onPagingWaitDestinationFinished counts.
				call.getCallState().setState(CallState.STATE_CALL_ESTABLISHED);
			}
		}
	}

	private void processPageBye(Call call, long evt) {
		if (call == null) {
			Log.i(TAG, "Call is null. No processing.");
		} else {
			// Only processed while a paging session is the current call.
			if ((mCurrentCall != null)
					&& (mCurrentCall.isPageCall()
							|| (mCurrentCall.getCallType() == CallType.IncomingPaging) || mCurrentCall
								.isPageToCall())) {
				// Destinations drop out one by one. The paging session ends for the user only when
				// the last member is gone.
				mPagingCall.removeCall(call);
				if (mPagingCall.isEmpty()) {
					int status = mAmsipController.ix_paging_get_status(evt);
					int reason = mAmsipController.ix_paging_get_reason(evt);
					// A missing status header means a communication error, a busy paging reason
					// means unknown error, and any other reason is a normal termination.
					if (status == XHeaderConstants.X_HEADER_NOT_RECEIVED) {
						mCurrentCall.getCallState().setState(
								CallState.STATE_CALL_TERMINATED, CallState.REASON_COMMUNICATION_ERROR);
						IXLog.logMsg(IXLogEntry.makeCallEndEvent(call, EndType.COMMUNICATION_ERROR));
					} else if (reason == XHeaderConstants.PDR_BUSY) {
						mCurrentCall.getCallState().setState(
								CallState.STATE_CALL_TERMINATED, State.REASON_UNKNOWN_ERROR);
						IXLog.logMsg(IXLogEntry.makeCallEndEvent(call, EndType.OTHER));
					} else {
						mCurrentCall
								.getCallState()
								.setState(CallState.STATE_CALL_TERMINATED);
						IXLog.logMsg(IXLogEntry.makeCallEndEvent(call, EndType.OTHER));
					}

					notifyListeners(mCurrentCall.getCallState());

					// Outgoing pages end the SIF broadcast. A page-to-call we started (type not
					// Incoming) ends SIF communication with the station.
					if (mCurrentCall.getCallType() != CallType.IncomingPaging && !mCurrentCall.isPageToCall()) {
						SifEngine.getSifEngine().endBroadcast();
					} else if (mCurrentCall.isPageToCall() && mCurrentCall.getCallType() != CallType.Incoming) {
						SifEngine.getSifEngine().endCommunication(mCurrentCall.getStation().getStationNumber());
					}				

					stopRingback();
					mCurrentCall = null;
					updateCallNotification(mCurrentCall);
					setAudioNormalMode();
					checkQueueForCalls();
				}
			}
		}
	}

	private void processPageRelease(Call call) {
		if (call != null) {
			// Released paging sessions are only removed. State, audio and queue are left to
			// processPageBye.
			mPagingCall.removeCall(call);
		} else {
			Log.i(TAG, "Call is null. No processing.");
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// ///////////////// End Paging related code ///////////////////////////
	// ////////////////////////////////////////////////////////////////////

	private void playRingtone(int priority) {
		mAudioEngine.startPlayingRingtone(priority);
	}

	/**
	 * Trace: with an empty queue the ringtone stops when no call is current or the current call is
	 * established, ending, ended or an incoming page. With queued calls it stops only if the
	 * current call is established or an incoming page, since queued calls still ring otherwise.
	 */
	private void stopRingtoneIfNecessary() {
		boolean stop = false;

		if (mCallQueue.isEmpty()) {
			if ((mCurrentCall == null)
					|| (mCurrentCall.getCallState().getState() == CallState.STATE_CALL_ESTABLISHED)
					|| (mCurrentCall.getCallState().getState() == CallState.STATE_CALL_TERMINATION)
					|| (mCurrentCall.getCallState().getState() == CallState.STATE_CALL_TERMINATED)
					|| (mCurrentCall.getCallType() == CallType.IncomingPaging)) {
				stop = true;
			}
		} else {
			if ((mCurrentCall != null)
					&& ((mCurrentCall.getCallState().getState() == CallState.STATE_CALL_ESTABLISHED) || (mCurrentCall
							.getCallType() == CallType.IncomingPaging))) {
				stop = true;
			}
		}

		if (stop) {
			mAudioEngine.stopPlayingRingtone();
		}
	}

	private void playRingback() {
		mAudioEngine.startPlayingRingback();
	}

	private void stopRingback() {
		mAudioEngine.stopPlayingRingback();
	}

	/**
	 * Monitoring, outgoing and page-group or page-all calls get their configured timeout; other
	 * types get none. The reply flag is set, so expiry ends them as TIMEOUT.
	 */
	private void setCallTimers() {
		if (mCurrentCall != null) {
			CallType type = mCurrentCall.getCallType();
			if (type == CallType.Monitoring) {
				startCallTimer(Settings.getSettings().getMonitorTimeout());
			} else if (type == CallType.Outgoing) {
				startCallTimer(Settings.getSettings().getCallTimeout());
			} else if (type == CallType.PageGroup || type == CallType.PageAll) {
				startCallTimer(Settings.getSettings().getPagingTimeout());
			}

			mCurrentCall.setSipReplyReceived(true);
		}
	}

	/**
	 * Entering in-call audio also arms the RTP idle check, and setAudioNormalMode disarms it, so
	 * the two must be used in pairs.
	 */
	private void setAudioInCallMode() {
		startRtpTimer();
		mAudioEngine.turnOnCommunicationMode();
	}

	private void setAudioNormalMode() {
		stopRtpTimer();
		mAudioEngine.turnOffCommunicationMode();
	}

	// /Should be called every time when we need to receive next call.
	private void checkQueueForCalls() {
		// Acts only when no call is current. The next queued call is removed from the queue, its
		// postponed video is resumed, its ringtone restarts and it is shown as WAITING.
		if (mCurrentCall == null) {
			Call nextCall = mCallQueue.getNextCall();
			if (nextCall != null) {
				mCurrentCall = nextCall;
				updateCallNotification(mCurrentCall);
				mCallQueue.removeCall(nextCall.getCallId());
				// A call whose video was postponed while it waited gets video reception resumed.
				// The RTP timer watches the resumed stream.
				if (mCurrentCall.isVideoPostponed() == true) {
					mCurrentCall.setVideoAvailable(false);
					mAmsipController.ix_resume_video_call(
							mCurrentCall.getCallId(),
							mCurrentCall.getDialogId());

					startRtpTimer();
				}

				// Reset ringtone to the new call
				playRingtone(mCurrentCall.getPriority());
				mCurrentCall.getCallState().setState(
						CallState.STATE_CALL_WAITING);
				notifyListeners(mCurrentCall.getCallState());
			}
		}
	}

	/**
	 * cmd.getCall() is dereferenced in the log line, so every CallCommand reaching here must carry
	 * a call.
	 */
	private void processCallCommand(CallCommand cmd) {
		Log.i(TAG, String.format(
				"Received call cmd: action %d, call id %d, tid %d, did %d, state %d  ",
				cmd.getAction(), cmd.getCall().getCallId(), cmd.getCall()
						.getTransactionId(), cmd.getCall().getDialogId(), cmd
						.getCall().getCallState().getState()));
		PendingCallCommand pcmd = new PendingCallCommand(cmd);

		switch (cmd.getAction()) {
		case CallCommand.ACTION_ESTABLISH_CALL: {
			Call call = cmd.getCall();
			// A request for the call that is already current turns a monitoring session into a
			// real call, turns an incoming page into a page-to-call, or answers a ringing or video
			// call. A repeat request otherwise only logs a warning.
			if (mCurrentCall == null) {
				pcmd.execute();
			} else if (mCurrentCall.equals(call)) {
				// Support of sending MAKE_CALL cmd for call from queue
				if (mCurrentCall.getCallType() == CallType.Monitoring) {
					// Make real call from monitoring session
					call.setCallType(CallType.Outgoing);
					call.getCallState().setState(CallState.STATE_CALL_ESTABLISHING);
					IXLog.logMsg(IXLogEntry.makeCallStartEvent(call));
					updateCallNotification(mCurrentCall);
					notifyListeners(call.getCallState());
					int monitor_timeout = Settings.getSettings()
							.getMonitorTimeout();
					if (mCurrentCall.getStation().getDeviceKind() == XHeaderConstants.CAMERADOOPHONE_DEVICE_KIND) {
						Log.i(TAG, "ixmonitortransition videodoor");
						mAmsipController.ix_monitor_transition_video_door(
								mCurrentCall.getCallId(),
								mCurrentCall.getDialogId(), monitor_timeout);
					} else {
						Log.i(TAG, "ixmonitortransition audiodoor");
						mAmsipController.ix_monitor_transition_audio_door(
								mCurrentCall.getCallId(),
								mCurrentCall.getDialogId(), monitor_timeout);
					}

					checkPttState(call);
					SifEngine.getSifEngine().beginCall(call.getStation().getStationNumber(), call.getPriority());
				} else if (mCurrentCall.getCallType() == CallType.IncomingPaging) {
					call.setCallType(CallType.Outgoing);
					call.getCallState().setState(CallState.STATE_CALL_ESTABLISHING);
					call.setPageToCall(true);
					updateCallNotification(mCurrentCall);
					IXLog.logMsg(IXLogEntry.makeCallStartEvent(call));
					notifyListeners(call.getCallState());
					int paging_timeout = Settings.getSettings()
							.getPagingTimeout() / 1000;
					int electricKeyFlag = 0;
					String location = Settings.getConfManager().getLocation();
					mAmsipController.ix_paging_to_call(call.getCallId(),
							call.getDialogId(), paging_timeout, electricKeyFlag,
							location, mIdentity, mDeviceName);
					checkPttState(call);
				} else if ((mCurrentCall.isVideoAvailable()) || (call.getCallState().getState() == CallState.STATE_CALL_WAITING)) {
					pcmd.execute();
				} else {
					Log.w(TAG,
							"Duplicate ACTION_ESTABLISH_CALL cmd!");
				}
			} else {
				// A different call requested while the current one is ringing queues the ringing
				// call (postponing its video) and handles the new one at once.
				if (mCurrentCall.getCallState().getState() == CallState.STATE_CALL_WAITING) {
					if (mCurrentCall.isVideoAvailable()) {
						mAmsipController.ix_postpone_video_call(
								mCurrentCall.getCallId(),
								mCurrentCall.getDialogId());
						mCurrentCall.setVideoAvailable(false);
						mCurrentCall.setVideoPostponed(true);
						stopRtpTimer();
					}

					mCallQueue.addToQueue(mCurrentCall);
					mCurrentCall = call;
					updateCallNotification(mCurrentCall);
					if (mCurrentCall.isVideoPostponed() == true) {
						call.setVideoPostponed(false);
						call.setVideoAvailable(true);
					}

					pcmd.execute();
				} else {
					// While the current call is active, the new request is stored first and the
					// current call is ended. terminateCall then replays it.
					setPendingCallCommand(pcmd);
					terminateCall(mCurrentCall, DisconnectReason.NORMAL);
				}
			}
		}
			break;
		case CallCommand.ACTION_TERMINATE_CALL:
			pcmd.execute();
			break;
		default:
			Log.e(TAG,
					"Unknown call action. Add mising functionality!");
			break;
		}
	}

	/**
	 * Single end path for all call kinds. It ends SIF sessions by type, publishes TERMINATION,
	 * tears down by kind, publishes TERMINATED with the reason, then runs the pending command
	 * before checking the queue.
	 */
	private void terminateCall(Call call, DisconnectReason reason) {
		if ((call.getCallType() == CallType.Outgoing) && (call.getStation() != null)) {
			SifEngine.getSifEngine().endCommunication(call.getStation().getStationNumber());
		}

		if ((call.getCallType() == CallType.CallGroup) && (call.getGroup() != null)) {
			SifEngine.getSifEngine().endCommunication(call.getGroup().getGroupNumberString());
		}

		if ((call.getCallType() == CallType.Incoming) && (call.isPageToCall())) {
			SifEngine.getSifEngine().endCommunication(call.getStation().getStationNumber());
		}				

		if ((call.getCallType() == CallType.PageGroup) || (call.getCallType() == CallType.PageAll)) {
			SifEngine.getSifEngine().endBroadcast();
		}				

		// Listeners see TERMINATION before teardown and TERMINATED after, so the screen can show
		// the call as ending. Only NORMAL is logged as ended by source; every other reason logs
		// OTHER.
		call.getCallState().setState(CallState.STATE_CALL_TERMINATION);
		EndType etype = EndType.OTHER;
		if (reason == DisconnectReason.NORMAL) {
			etype = EndType.ENDED_BY_SOURCE;
		}
		IXLog.logMsg(IXLogEntry.makeCallEndEvent(call, etype));
		notifyListeners(call.getCallState());
		if (call.isGroupCall()) {
			terminateGroupCall(call);
		} else if (call.isPageCall()) {
			terminatePageCall(call, reason);
		} else if (call.getCallType() == CallType.IncomingPaging || call.isPageToCall()) {
			terminateIncomingPagingCall(call, reason);
		} else {
			terminateSingleCall(call, reason);
		}
		call.getCallState().setState(CallState.STATE_CALL_TERMINATED, reason.getStateConstant());
		notifyListeners(call.getCallState());
		// The pending command runs before the queue check, so a newly requested call becomes
		// current and checkQueueForCalls then leaves queued calls waiting.
		executePendingCallCommand();
		checkQueueForCalls();
	}

	private void terminateSingleCall(Call call, DisconnectReason reason) {
		Log.i(TAG, "terminate single call: cid=" + call.getCallId() + " did=" + call.getDialogId());

		mAmsipController.ix_disconnect(call.getCallId(), call.getDialogId(),
				reason.getXHeaderConstant());
		// Called before mCurrentCall is cleared. The call is in TERMINATION at this point, so with
		// an empty queue the ringtone stops.
		stopRingtoneIfNecessary();
		if (call.equals(mCurrentCall)) {
			mCurrentCall = null;
			updateCallNotification(null);
			setAudioNormalMode();
			stopRingback();
		} else {
			mCallQueue.removeCall(call.getCallId());
		}
	}

	private void terminateGroupCall(Call groupCall) {
		// Each member session is cancelled with the cancel-group reason, then the member list is
		// cleared whether or not the group was current.
		for (Call item : mGroupCall.getCalls()) {
			cancelGroupCall(item);
		}

		if (groupCall.equals(mCurrentCall)) {
			mCurrentCall = null;
			updateCallNotification(null);
			setAudioNormalMode();
			stopRingback();
		}

		mGroupCall.removeAllCalls();
	}

	private void cancelGroupCall(Call call) {
		mAmsipController.ix_disconnect(call.getCallId(), call.getDialogId(),
				XHeaderConstants.REASON_CANCEL_GROUP);
	}

	private void terminatePageCall(Call pageCall, DisconnectReason reason) {
		// Each paging destination gets a disconnect carrying the reason's paging constant, then
		// the list is emptied.
		for (Call item : mPagingCall.getCalls()) {
			mAmsipController.ix_paging_disconnect(item.getCallId(), item.getDialogId(),
					reason.getPagingConstant());
		}

		if (pageCall.equals(mCurrentCall)) {
			mCurrentCall = null;
			updateCallNotification(null);
			setAudioNormalMode();
			stopRingback();
		}

		mPagingCall.removeAllCalls();
	}

	/**
	 * Used when a page turns into a call: the session with exceptCid survives and all others are
	 * ended as source-ended.
	 */
	private void terminatePageForCall(int exceptCid) {
		for (Call item : mPagingCall.getCalls()) {
			int cid = item.getCallId();
			int did = item.getDialogId();
			if (cid != exceptCid) {
				mAmsipController.ix_paging_disconnect(cid, did,
						XHeaderConstants.PDR_ENDED_BY_SOURCE);
			}
		}
	}

	private void terminateIncomingPagingCall(Call pageCall,
			DisconnectReason reason) {
		// Incoming pages and page-to-call conversations are single sessions, so one paging
		// disconnect ends them.
		mAmsipController.ix_paging_disconnect(pageCall.getCallId(), pageCall.getDialogId(),
				reason.getPagingConstant());
		if (pageCall.equals(mCurrentCall)) {
			mCurrentCall = null;
			updateCallNotification(null);
			setAudioNormalMode();
			stopRingback();
		}
	}

	private void establishCall(Call call) {
		// Monitoring is listen-only with the speaker on. Other calls get mic and speaker set from
		// PTT state before being placed or answered.
		if (call.getCallType() != CallType.Monitoring) {
			checkPttState(call);
		} else {
			muteSpeaker(false);
		}

		switch (call.getCallType()) {
		case Incoming:
			answerToCall(call);
			break;
		case Monitoring:
			makeMonitorStation(call);
			break;
		case Outgoing:
			makeCall(call);
			break;
		case CallGroup:
			makeGroupCall(call);
			break;
		case PageGroup:
			makePageGroup(call);
			break;
		case PageAll:
			makePageGroup(call);
			break;
		default:
			Log.w(TAG,
					"Error: could not establish call. Call type is unknown!");
			break;
		}
	}

	private void makeMonitorStation(Call call) {
		AddressBookType station = call.getStation();
		if (station == null) {
			Log.e(TAG,
					"Error: could not make monitor. Station is NULL!");
		} else {
			int priority = call.getPriority();
			String staId = station.getStationNumber();
			String dest = station.getIpv4String();
			// Target and identity follow SIP URI form: sip:station@stationIp and
			// deviceName<sip:nodeNo@localIp>.
			String target = String.format("sip:%s@%s", staId, dest);
			String identity = String.format("%s<sip:%s@%s>", mDeviceName,
					mIdentity, NetworkManager.getNetworkManager().getLocalIpAddress());

			String location = Settings.getConfManager().getLocation();
			int monitorTimeout = Settings.getSettings().getMonitorTimeout();
			//for last Fail Safe time out
			int ringTimeout = Settings.getSettings().getOutgoingCallTimeout();

			call.getCallState().setState(CallState.STATE_CALL_ESTABLISHING);
			IXLog.logMsg(IXLogEntry.makeCallStartEvent(call));

			// A call id of 0 or below means amsip could not start the session. The call then ends
			// at once with an unknown error and is never made current.
			int cid = mAmsipController.ix_monitor_video_door(identity, target,
					"sip:" + dest, null, location, priority, monitorTimeout);

			if (cid <= 0) {
				Log.e(TAG, "makeMonitorStation Failed");
				call.getCallState().setState(CallState.STATE_CALL_TERMINATED, State.REASON_UNKNOWN_ERROR);
				IXLog.logMsg(IXLogEntry.makeCallEndEvent(call, EndType.COMMUNICATION_ERROR));
				notifyListeners(call.getCallState());
			} else {
				call.setCallId(cid);
				mCurrentCall = call;
				updateCallNotification(mCurrentCall);
				notifyListeners(call.getCallState());
				playRingback();
				startCallTimer(ringTimeout);
			}
		}
	}

	/**
	 * Starts call to the requested station. <br>
	 * 
	 * @param call
	 */
	private void makeCall(Call call) {
		AddressBookType station = call.getStation();
		if (station == null) {
			Log.e(TAG,
					"Error: could not make call. Station is NULL!");
		} else {
			// Recorded in recent calls before dialling, so failed attempts appear there too.
			addRecentCall(call);
			call.getCallState().setState(CallState.STATE_CALL_ESTABLISHING);
			IXLog.logMsg(IXLogEntry.makeCallStartEvent(call));
			int priority = call.getPriority();
			String staId = station.getStationNumber();
			String dest = station.getIpv4String();
			String target = String.format("sip:%s@%s", staId, dest);
			String identity = String.format("%s<sip:%s@%s>", mDeviceName,
					mIdentity, NetworkManager.getNetworkManager().getLocalIpAddress());
			String location = Settings.getConfManager().getLocation();
			//for session_timer parameter call timeout
			int callTimeout = Settings.getSettings().getCallTimeout();
			//for last Fail Safe time out cancel call and terminate call action
			int ringTimeout = Settings.getSettings().getOutgoingCallTimeout();
			int cid = mAmsipController.ix_establish_basic_video_call(identity,
					target, "sip:" + dest, null, location, priority,
					ringTimeout, callTimeout);

			if (cid <= 0) {
				Log.e(TAG, "makeCall Failed");
				call.getCallState().setState(CallState.STATE_CALL_TERMINATED, State.REASON_UNKNOWN_ERROR);
				IXLog.logMsg(IXLogEntry.makeCallEndEvent(call, EndType.COMMUNICATION_ERROR));
				notifyListeners(call.getCallState());
			} else {
				call.setCallId(cid);
				mCurrentCall = call;
				updateCallNotification(mCurrentCall);
				notifyListeners(call.getCallState());
				playRingback();
				// The call timer uses the outgoing ring timeout as a fail-safe. setCallTimers
				// replaces it with the call timeout once answered.
				startCallTimer(ringTimeout);
				SifEngine.getSifEngine().beginCall(staId, priority);
			}
		}
	}

	private void makeGroupCall(Call groupCall) {
		addRecentCall(groupCall);
		// The group's stations are added as member calls. Each member without an id is dialled,
		// and members whose dial failed are discarded via removeInvalidCalls.
		mGroupCall.addGroupCall(groupCall);
		for (Call item : mGroupCall.getCalls()) {
			if (item.getCallId() == Call.INVALID_CALL_ID) {
				item.setCallId(makeCallForGroup(item));
			}
		}

		// If every member failed, the group call ends immediately. Otherwise it becomes current
		// with ringback until a member answers in processSipOk.
		mGroupCall.removeInvalidCalls();
		groupCall.getCallState().setState(CallState.STATE_CALL_ESTABLISHING);
		IXLog.logMsg(IXLogEntry.makeCallStartEvent(groupCall));
		if (mGroupCall.isEmpty()) {
			Log.e(TAG, "makeGroupCall Failed");
			groupCall.getCallState().setState(CallState.STATE_CALL_TERMINATED, State.REASON_UNKNOWN_ERROR);
			IXLog.logMsg(IXLogEntry.makeCallEndEvent(groupCall, EndType.COMMUNICATION_ERROR));
			notifyListeners(groupCall.getCallState());
		} else {
			mCurrentCall = groupCall;
			updateCallNotification(mCurrentCall);
			notifyListeners(groupCall.getCallState());
			playRingback();
			//for last Fail Safe time out
			startCallTimer(Settings.getSettings().getOutgoingCallTimeout());
			SifEngine.getSifEngine().beginCall(groupCall.getGroup().getGroupNumberString(), groupCall.getPriority());
		}
	}

	/**
	 * Starts call to the requested station which is a part of groupCall. <br>
	 */
	private int makeCallForGroup(Call call) {
		// Returns the amsip call id for one group member, or CALL_ID_ERROR when the member has no
		// station.
		AddressBookType station = call.getStation();
		int result;
		if (station == null) {
			Log.e(TAG,
					"Error: could not make group call. Station is NULL!");
			result = CALL_ID_ERROR;
		} else {
			int priority = call.getPriority();
			String staId = station.getStationNumber();
			String dest = station.getIpv4String();
			String target = String.format("sip:%s@%s", staId, dest);
			String identity = String.format("%s<sip:%s@%s>", mDeviceName,
					mIdentity, NetworkManager.getNetworkManager().getLocalIpAddress());
			String location = Settings.getConfManager().getLocation();
			//for last Fail Safe time out cancel call and terminate call action
			int ring_timeout =
				Settings.getSettings().getOutgoingCallTimeout();

			//for session_timer parameter call timeout
			int call_timeout = Settings.getSettings().getCallTimeout();
			if (call.isMulticast()) {
				result = mAmsipController
						.ix_establish_group_call(identity, target, "sip:"
										+ dest,
								null,
								location, priority, ring_timeout, call_timeout);

			} else {
				result = mAmsipController
						.ix_establish_group_call(identity, target, "sip:"
										+ dest,
								null,
								location, priority, ring_timeout, call_timeout);
			}
		}

		return result;
	}

	private void makePageGroup(Call call) {
		addRecentCall(call);
		// One fresh group id is shared by every multicast destination of this page.
		int ugid = generateGid();

		mPagingCall.addGroupCall(call);

		// Start paging for every destination
		for (Call item : mPagingCall.getCalls()) {
			if (item.getCallId() == Call.INVALID_CALL_ID) {
				item.setCallId(makePageForGroup(item, ugid));
			}
		}

		// A missing multicast address only warns the user. makePageForGroup returns CALL_ID_ERROR
		// for those members, so they are dropped below.
		if (mPagingCall.hasMulticastCall()) {
			if (Settings.getConfManager().getMcastIpv4Addr().isEmpty()) {
				// GUI Warning - multicast address not configured
				Toast.makeText(getApplicationContext(),
						R.string.service_multicast_address_not_configured,
						Toast.LENGTH_SHORT).show();
			}
		}

		mPagingCall.removeInvalidCalls();
		call.getCallState().setState(CallState.STATE_CALL_ESTABLISHING);
		IXLog.logMsg(IXLogEntry.makeCallStartEvent(call));
		if (mPagingCall.isEmpty()) {
			Log.e(TAG, "makeGroupCall Failed");
			call.getCallState().setState(CallState.STATE_CALL_TERMINATED, State.REASON_UNKNOWN_ERROR);
            IXLog.logMsg(IXLogEntry.makeCallEndEvent(call,
                    EndType.COMMUNICATION_ERROR));
			notifyListeners(call.getCallState());
		} else {
			mCurrentCall = call;
			updateCallNotification(mCurrentCall);
			notifyListeners(call.getCallState());
			playRingback();
			//for last Fail Safe time out
			startCallTimer(Settings.getSettings().getOutgoingCallTimeout());
			// After ringback starts, the 1 s destination poll decides when paging mode begins or
			// whether the page is abandoned.
			pagingWaitForDestinations();
		}
	}

	/**
	 * Pre-increments, so ids run 2, 3, 4 and so on over the service lifetime.
	 */
	private int generateGid() {
		mNextGid++;
		return mNextGid;
	}

	private int makePageForGroup(Call call, int ugid) {
		AddressBookType station = call.getStation();
		int result;
		if (station == null) {
			Log.e(TAG, "Error: could not make group page. Station is NULL!");
			result = CALL_ID_ERROR;
		} else {
			int priority = call.getPriority();
			String target = String.format("<sip:%s@%s>", station.getStationNumber(),
					station.getIpv4String());
	
			String staNumber = Settings.getConfManager().getNodeNo();
			String staName = Settings.getConfManager().getDeviceName();
			String staLocation = Settings.getConfManager().getLocation();
			String staIp = NetworkManager.getNetworkManager().getLocalIpAddress();
			// Paging timeout is kept in milliseconds; amsip gets whole seconds, e.g. 30000 becomes
			// 30.
			int inCallTimer = Settings.getSettings().getPagingTimeout() / 1000;
	
			// Codec name defaults to uLaw and switches to aLaw only when the configured audio
			// encoder is A-law.
			String codec = PAGING_CODEC_U_LAW;
			if (Settings.getConfManager().getAudioEncoder() ==
					SettingsConstants.AUDIO_ENCODER_A_LAW) {
				codec = PAGING_CODEC_A_LAW;
			}
	
			// Multicast destinations need a configured multicast address and use the group id and
			// multicast port. Unicast ones stream to the fixed unicast port.
			if (call.isMulticast()) {
				String mcastAddr = Settings.getConfManager().getMcastIpv4Addr();
	
				if (mcastAddr.isEmpty()) {
					result = CALL_ID_ERROR;
					Log.w(TAG,
							"MultiCast Address is not defined in config file! This MultiCast call will be discarded.");
				} else {
					result = mAmsipController.ix_paging_start_multicast(target,
							staNumber, staName, staLocation, staIp, inCallTimer,
							codec, priority, mcastAddr, PAGING_MULTI_CAST_PORT,
							ugid);
				}
			} else {
				result = mAmsipController.ix_paging_start_unicast(target, staNumber,
						staName, staLocation, staIp, PAGING_UNI_CAST_PORT,
						inCallTimer, codec, priority);
			}
		}

		return result;
	}

	/**
	 * Answers the given incoming call. <br>
	 * 
	 * @param call
	 */
	private void answerToCall(Call call) {
		int cid = call.getCallId();
		int did = call.getDialogId();
		int tid = call.getTransactionId();

		Log.i(TAG, "answer - cid: " + cid + " tid:" + tid + " did:" + did);
		AddressBookType station = call.getStation();
		int answer_result;

		// Video door stations are answered by call id with video enabled, others by transaction id
		// as audio-only.
		if (station.getDeviceKind() == XHeaderConstants.CAMERADOOPHONE_DEVICE_KIND) {
			call.setVideoAvailable(true);
			call.setVideoPostponed(false);
			answer_result = mAmsipController.ix_answer_video_door(cid, did,
					mIdentity);
		} else {
			answer_result = mAmsipController
					.ix_answer_audio_door(tid, did, mIdentity);
		}

		// A failed answer removes the call from the queue and ends it as a communication error.
		// Success makes it current in ESTABLISHING until the ACK arrives.
		if (answer_result != CALL_ANSWER_OK) {
			Log.e(TAG, "Answer Failed, answer_result: "
					+ answer_result);
			mCallQueue.removeCall(call.getCallId());
			terminateCall(call, DisconnectReason.COMMUNICATION_ERROR);
		} else {
			call.getCallState().setState(CallState.STATE_CALL_ESTABLISHING);
			mCurrentCall = call;
			updateCallNotification(mCurrentCall);
			// Remove call from queue
			mCallQueue.removeCall(call.getCallId());
			notifyListeners(call.getCallState());
		}
	}

	private void answerToCallTransfer(Call call, boolean isVideoCall) {
		int cid = call.getCallId();
		int did = call.getDialogId();
		int tid = call.getTransactionId();

		Log.i(TAG,
				"answerToCallTransfer - cid: " + cid + " tid:" + tid + " did:"
						+ did);
		int answer_result;

		// Transferred video calls are answered immediately with video. Failure ends the call, but
		// success leaves state handling to the caller.
		if (isVideoCall) {
			call.setVideoAvailable(true);
			call.setVideoPostponed(false);
			answer_result = mAmsipController
					.ix_answer_video_door_immediately(cid, tid, did,
							mIdentity);
		} else {
			answer_result = mAmsipController
					.ix_answer_audio_door(tid, did, mIdentity);
		}

		if (answer_result != CALL_ANSWER_OK) {
			Log.e(TAG,
					"answerToCallTransfer Failed, answer_result: "
							+ answer_result);
			terminateCall(call, DisconnectReason.COMMUNICATION_ERROR);
		}
	}

	private void makeCallTransfer(Call call, boolean isForward) {
		AddressBookType station = call.getStation();
		if (station == null) {
			Log.e(TAG,
					"Error: could not make call transfer. Station is NULL!");

		} else {
			call.getCallState().setState(CallState.STATE_CALL_ESTABLISHING);
			IXLog.logMsg(IXLogEntry.makeCallStartEvent(call));

			int priority = call.getPriority();
			String staId = station.getStationNumber();
			String dest = station.getIpv4String();
			String target = String.format("sip:%s@%s", staId, dest);
			String identity = String.format("%s<sip:%s@%s>", mDeviceName,
					mIdentity, NetworkManager.getNetworkManager().getLocalIpAddress());
			String location = Settings.getConfManager().getLocation();
			//for session_timer parameter call timeout
			int callTimeout = Settings.getSettings().getCallTimeout();
			//for last Fail Safe time out cancel call and terminate call action
			int ringTimeout = Settings.getSettings().getOutgoingCallTimeout();
			int cid;

			// The new call's id is set here but it is not made current. processSipRefer copies the
			// ids into mCurrentCall afterwards.
			if (isForward) {
				cid = mAmsipController.ix_establish_basic_video_call(identity,
						target, "sip:" + dest, null, location, priority,
						ringTimeout, callTimeout);
			} else {
				cid = mAmsipController.ix_establish_transfer_video_call(
						identity, target, "sip:" + dest, null, location,
						priority, ringTimeout, callTimeout);
			}

			if (cid <= 0) {
				Log.e(TAG, "makeCallTransfer Failed");
				call.getCallState().setState(CallState.STATE_CALL_TERMINATED, State.REASON_UNKNOWN_ERROR);
				IXLog.logMsg(IXLogEntry.makeCallEndEvent(call, EndType.COMMUNICATION_ERROR));
				notifyListeners(call.getCallState());
			} else {
				call.setCallId(cid);
				playRingback();
				startCallTimer(ringTimeout);
				SifEngine.getSifEngine().beginCall(staId, priority);
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// ////////// IXAppServiceInterface related code //////////////////////
	// ////////////////////////////////////////////////////////////////////
	/**
	 * Should be invoked if a headphone button is pressed.
	 * Answers a ringing call or terminates an established one.
	 */
	@Override
	public void onMediaButtonPressed() {
		/* Used by headphone button */
		if (mCurrentCall != null) {
			// Only WAITING and ESTABLISHED act. In WAITING the call is answered directly through
			// answerToCall without a PTT check.
			int call_state = mCurrentCall.getCallState().getState();
			if (call_state == CallState.STATE_CALL_WAITING) {
				answerToCall(mCurrentCall);
			} else if (call_state == CallState.STATE_CALL_ESTABLISHED) {
				terminateCall(mCurrentCall, DisconnectReason.NORMAL);
			}
		}
	}

	/**
	 * Invoked when an IncomingPaging ringtone finished playing.
	 * For used by AudioEngine
	 */
	@Override
	public void onPagingRingtoneFinished() {
		// Shared end of ringing for both incoming pages (after the ringtone) and outgoing pages
		// (after the 3 s silence). It requires an ESTABLISHING call and, for outgoing pages, at
		// least one remaining destination.
		if ((mCurrentCall != null)
				&& (mCurrentCall.getCallState().getState() == CallState.STATE_CALL_ESTABLISHING)
				&& ((mCurrentCall.isPageCall()
							&& (!mPagingCall.isEmpty()))
						|| (mCurrentCall.getCallType() == CallType.IncomingPaging))) {
			mCurrentCall.getCallState().setState(CallState.STATE_CALL_ESTABLISHED);
			notifyListeners(mCurrentCall.getCallState());
			updateCallNotification(mCurrentCall);
			
			IXLog.logMsg(IXLogEntry.makeCallStartEvent(mCurrentCall));

			// Only outgoing pages start the SIF broadcast and call timers and open the mic.
			// Incoming pages keep the mic setting chosen when they were answered.
			if (mCurrentCall.isPageCall()) {
				SifEngine.getSifEngine().begingBroadcast(mCurrentCall.getPriority());
				setCallTimers();
				muteMic(false);
			}

			setAudioInCallMode();
		}
	}

	/**
	 * Used by IxappServiceBinder in order to return it to IXAppServiceInterface
	 */
	@Override
	public CallQueue getCallQueue() {
		return mCallQueue;
	}

	/**
	 * Used by CallNotificationBroadcastReceiver
	 * 
	 * @param callId
	 * @param action
	 */
	@Override
	public void onCallCmdReceived(int callId, int action) {
		Log.d(TAG,
				"Received call brodcast meessage for call with ID " + callId
						+ ". Action - " + action);
		// callId only goes into the log; the command always targets mCurrentCall, and nothing
		// happens when there is none.
		if (mCurrentCall != null) {
			riseCallScreen();
			sendCmd(new CallCommand(action, mCurrentCall));
		}
	}

	/**
	 * Used by CallNotificationBroadcastReceiver
	 * 
	 * @param callId
	 * @param action
	 */
	@Override
	public void onMuteCmdReceived(int callId, int action) {
		Log.d(TAG,
				"Received mute brodcast meessage for call with ID " + callId
						+ ". Action - " + action);
		if (mCurrentCall != null) {
			sendCmd(new MuteCommand(action));
		}
	}

	@Override
	public void sendCmd(Command cmd) {
		// Dispatches on the concrete command class. Unknown command types are only logged.
		if (cmd instanceof CallCommand) {
			processCallCommand((CallCommand) cmd);
		} else if (cmd instanceof DoorCommand) {
			processDoorCommand((DoorCommand) cmd);
		} else if (cmd instanceof MuteCommand) {
			processMuteCommand((MuteCommand) cmd);
		} else if (cmd instanceof CameraAdjustmentsCommand) {
			processCameraAdjustmentsCommand();
		} else if (cmd instanceof PttCommand) {
			processPttCommand((PttCommand) cmd);
		} else {
			Log.e(TAG,
					"Command cannot be handled. Add mising functionality!");
		}
	}

	/**
	 * Used by IxappServiceBinder in order to return it to
	 * IXAppServiceInterface
	 */
	@Override
	public Call getCurrentCall() {
		return mCurrentCall;
	}

	@Override
	public void reloadSettings() {
		// Restarts amsip so changed configuration (identity, ports, timers) takes effect, then
		// confirms with a toast.
		stopAmsip();
		startAmsip();
		Toast.makeText(getApplicationContext(),
				R.string.service_config_updated, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void shutdownApp() {
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// MainActivity is expected to act on the EXIT_APP extra. CLEAR_TOP removes activities
		// above it.
		intent.putExtra("EXIT_APP", true);
		startActivity(intent);
	}

	@Override
	public void stopService() {
		stopSelf();
	}

	@Override
	public AppServerConnectivity getAppServerConnectivity() {
		return mAppServerConnectivity;
	}

	// ////////////////////////////////////////////////////////////////////
	// ////////////////////// Command processing code /////////////////////
	// ////////////////////////////////////////////////////////////////////

	/*
	 * Stores a call command to be executed once the current call is terminated.
	 */
	private void setPendingCallCommand(PendingCallCommand cmd) {
		// Only the first pending command is kept, so a second one before termination completes is
		// dropped.
		if (mPendingCallCommand == null) {
			mPendingCallCommand = cmd;
		}
	}

	/*
	 * Executes a call command that is waiting to be done.
	 */
	private void executePendingCallCommand() {
		// Cleared after execution. A command that stores a new pending command while running would
		// therefore lose it.
		if (mPendingCallCommand != null) {
			mPendingCallCommand.execute();
			mPendingCallCommand = null;
		}
	}

	/** 
	 * Checks and executes mute and unmute commands <br>
	 * 
	 * @param cmd
	 */
	private void processMuteCommand(MuteCommand cmd) {
		if (mCurrentCall == null) {
			Log.w(TAG,
					"processMuteCommand - Null current call. Ignore this command.");
		} else if (mCurrentCall.getMuteState() == null) {
			Log.w(TAG,
					"processMuteCommand - getMuteState returned Null.");
		} else {
			MuteState state = mCurrentCall.getMuteState();
			// Listeners see the transitional SWITCHIN state and then the final state, each in a
			// separate notification.
			switch (cmd.getAction()) {
			case MuteCommand.ACTION_MUTE_ON:
				state.setState(MuteState.STATE_SWITCHIN_ON);
				notifyListeners(state);
				muteMic(true);
				state.setState(MuteState.STATE_ON);
				notifyListeners(state);
				break;
			case MuteCommand.ACTION_MUTE_OFF:
				state.setState(MuteState.STATE_SWITCHIN_OFF);
				notifyListeners(state);
				muteMic(false);
				state.setState(MuteState.STATE_OFF);
				notifyListeners(state);
				break;
			default:
				break;
			}

			updateCallNotification(mCurrentCall);
		}
	}

	/** 
	 * Sets/Unsets mute mode of microphone. <br>
	 * 
	 * @param isMute
	 */
	private void muteMic(boolean isMute) {
		Log.d(TAG, "muteMic  - " + String.valueOf(isMute));
		// The engine API takes an enabled flag, hence the inversion.
		mAudioEngine.setMicEnabled(!isMute);
	}

	/** 
	 * Sets/Unsets mute mode of speaker. <br>
	 * 
	 * @param isMute
	 */
	private void muteSpeaker(boolean isMute) {
		Log.d(TAG, "muteSpeaker  - " + String.valueOf(isMute));
		mAudioEngine.setSpeakerEnabled(!isMute);
	}

	/** 
	 * Checks and executes the command for camera adjustments. <br>
	 */
	private void processCameraAdjustmentsCommand() {
		if (mCurrentCall == null) {
			Log.w(TAG,
					"processCameraAdjustmentsCommand - Null current call. Ignore this command.");
		} else if (mCurrentCall.getCameraAdjustmentsState() == null) {
			Log.w(TAG, "processCameraAdjustmentsCommand - getCameraAdjustmentsState returned Null.");
		} else {
			// Camera compensation is requested by sending an INFO on the current dialog. The
			// resulting mode comes back through parseDoorStatesFromXHeaders.
			mAmsipController
					.ix_send_info(mCurrentCall.getDialogId(), "compensationpressed");
		}
	}

	/** 
	 * Checks and executes Ptt mode relative command. <br>
	 * 
	 * @param cmd
	 */
	private void processPttCommand(PttCommand cmd) {
		if (mCurrentCall == null) {
			Log.w(TAG,
					"processPttCommand - Null current call. Ignore this command.");
		} else if (mCurrentCall.getPttState() == null) {
			Log.w(TAG,
					"processPttCommand - getPttState returned Null.");
		} else {
			PttState state = mCurrentCall.getPttState();
			Log.d(TAG, "processPttCommand");
			switch (cmd.getAction()) {
			case PttCommand.ACTION_ON:
				// The PTT_MODE flag switches push-to-talk mode itself. Without it the command is a
				// talk press or release: talking opens the mic and mutes the speaker, and
				// releasing does the reverse.
				if (cmd.getFlag() == PttState.PTT_MODE) {
					Log.d(TAG, "Enable PTT mode");
					muteMic(true);
					muteSpeaker(false);

					state.setPttModeEnabled(true);
					notifyListeners(state);
				} else {
					Log.d(TAG, "processPttCommand - ON");
					muteMic(false);
					muteSpeaker(true);
					state.onPtt();
					notifyListeners(state);
				}
				break;
			case PttCommand.ACTION_OFF:
				if (cmd.getFlag() == PttState.PTT_MODE) {
					Log.d(TAG, "Desable PTT mode");
					muteMic(false);
					muteSpeaker(false);
					state.setPttModeEnabled(false);
					notifyListeners(state);
				} else {
					Log.d(TAG, "processPttCommand - OFF");
					muteMic(true);
					muteSpeaker(false);
					state.offPtt();
					notifyListeners(state);
				}
				break;
			default:
				break;
			}
		}
	}

	/** 
	 * Sets Ptt mode accordingly to a current call state. <br>
	 * 
	 * @param call
	 */
	private void checkPttState(Call call) {
		// Forced PTT from settings turns PTT mode on with the talk flag set. The mic and speaker
		// are then set from the mode and flag: mic only while talking, speaker only while not
		// talking, or both on without PTT.
		if (!call.isPttModeEnabled()) {
			if (Settings.getSettings().isForcePtt()) {
				call.getPttState().setPttModeEnabled(true);
				call.getPttState().setState(PttState.PTT_ON, true);
				notifyListeners(call.getPttState());
			}
		}

		if (call.isPttModeEnabled()) {
			if (call.getPttState().isFlagSet(PttState.PTT_ON)) {
				muteMic(false);
				muteSpeaker(true);
			} else {
				muteMic(true);
				muteSpeaker(false);
			}
		} else {
			muteMic(false);
			muteSpeaker(false);
		}
	}

	/** 
	 * Adds a new call to the list of recent calls. <br>
	 */
	private void addRecentCall(Call call) {
		// Each added call is immediately dumped by RecentCallsQueue.
		RecentCallsQueue.getInstance().addCall(call);
		RecentCallsQueue.getInstance().dump();
	}

	/** 
	 * Parses door states contained in the X-headers of the current amsip session. <br>
	 * 
	 * @param call, evt, isRequest
	 */
	private void parseDoorStatesFromXHeaders(Call call, long evt,
			boolean isRequest) {
		int electrickey_state = mAmsipController
				.ix_get_electrickey_state(evt, isRequest);
		int backlight_state = mAmsipController
				.ix_get_backlight_state(evt, isRequest);
		// Values at or below X_HEADER_NOT_RECEIVED mean the header was absent, and unrecognised
		// values are ignored, so the state is left unchanged.
		if (backlight_state > XHeaderConstants.X_HEADER_NOT_RECEIVED) {
			if (backlight_state == XHeaderConstants.NOTIFY_DISABLE_COMPENSATION) {
				call.getCameraAdjustmentsState().setState(
						CameraAdjustmentsState.UNSET_ALL);
				notifyListeners(call.getCameraAdjustmentsState());
			} else if (backlight_state == XHeaderConstants.NOTIFY_BACKLIGHT_COMPENSATION) {
				call.getCameraAdjustmentsState().setState(
						CameraAdjustmentsState.FLAG_BLC);
				notifyListeners(call.getCameraAdjustmentsState());
			} else if (backlight_state == XHeaderConstants.NOTIFY_NIGHT_COMPENSATION) {
				call.getCameraAdjustmentsState().setState(
						CameraAdjustmentsState.FLAG_LOW_LIGHT);
				notifyListeners(call.getCameraAdjustmentsState());
			}
		}

		// Electric key states are mapped to door opened or closed, logged as door release events
		// and broadcast.
		if (electrickey_state > XHeaderConstants.X_HEADER_NOT_RECEIVED) {
			if (electrickey_state == XHeaderConstants.ON_ELECTRIC_KEY_STATE) {
				call.getDoorState().setState(DoorState.STATE_OPENED);
				IXLog.logMsg(IXLogEntry.makeDoorReleaseEvent(call.getDoorState(), false));
				notifyListeners(call.getDoorState());
			} else if (electrickey_state == XHeaderConstants.OFF_ELECTRIC_KEY_STATE) {
				call.getDoorState().setState(
						DoorState.STATE_CLOSED);
				IXLog.logMsg(IXLogEntry.makeDoorReleaseEvent(call.getDoorState(), false));
				notifyListeners(call.getDoorState());
			}
		}

		Log.d(TAG,
				"INFO - backlight/electric_key state received, ligt="
						+ backlight_state + ", electric_key="
						+ electrickey_state);
	}

	/** 
	 * Releases or locks the door. <br>
	 */
	private void processDoorCommand(DoorCommand cmd) {
		if (mCurrentCall == null) {
			Log.w(TAG,
					"processDoorCommand - Null current call. Ignore this command.");
		} else if (mCurrentCall.getDoorState() == null) {
			Log.w(TAG,
					"processDoorCommand - getDoorState returned Null.");
		} else {
			DoorState state = mCurrentCall.getDoorState();
			switch (cmd.getAction()) {
			// Opening sends the unlock message to the command's station and also issues the SIF
			// door release instruction. The outcome comes back through mDoorReleaseMessageListener
			// and onMsgReceived.
			case DoorCommand.ACTION_OPEN_DOOR:
				state.setState(DoorState.STATE_OPENING);
				IXLog.logMsg(IXLogEntry.makeDoorReleaseEvent(state, false));
				notifyListeners(state);
				DoorReleaseMessage drm = new DoorReleaseMessage(this, cmd.getStation());
				drm.sendUnlockMessage(mDoorReleaseMessageListener);

				// Call door release instruction.
				SifEngine.getSifEngine().doorReleaseInstruction(cmd.getStation().getStationNumber(), cmd.getStation().getDoorReleaseKey());
				break;
			// Closing sends only the lock message; no SIF instruction is issued.
			case DoorCommand.ACTION_CLOSE_DOOR:
				state.setState(DoorState.STATE_CLOSING);
				IXLog.logMsg(IXLogEntry.makeDoorReleaseEvent(state, false));
				notifyListeners(state);
				drm = new DoorReleaseMessage(this, cmd.getStation());
				drm.sendLockMessage(mDoorReleaseMessageListener);
				break;
			default:
				break;
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// ////////// End IXAppServiceInterface related code //////////////////
	// ////////////////////////////////////////////////////////////////////
  
	// ////////////////////////////////////////////////////////////////////
	// //////////// SSlServer Listener related code /////////////
	// ////////////////////////////////////////////////////////////////////
	/**
	 * Invoked when a message has been received by the SslServer. <br>
	 * <br>
	 * 
	 * @param remoteHost
	 * @param msg
	 * @param error
	 */
	@Override
	public void onMsgReceived(String remoteHost, String msg, String error) {

		// A non-empty msg is a message from a peer station, and an empty one means our own send
		// failed with error. UNLOCKRESP:ERR reverts a pending open or close on the current call to
		// its previous state.
		if (TextUtils.isEmpty(msg) == false) {
			if (msg.equals("UNLOCKRESP:ERR") == true) {
				// It is a response for last sent Unlock message.
				if (mCurrentCall != null) {
					DoorState state = mCurrentCall.getDoorState();
					state.setReason(DoorState.REASON_ERROR_ON_STATION);
					if (state.getState() == DoorState.STATE_OPENING) {
						state.setState(DoorState.STATE_CLOSED);
						notifyListeners(state);
					} else if (state.getState() == DoorState.STATE_CLOSING) {
						state.setState(DoorState.STATE_OPENED);
						notifyListeners(state);
					}
				}
			} else if (msg.startsWith("LOCK:") != false
					|| msg.startsWith("UNLOCK:") != false) {
				Log.d(TAG, String.format("Send UNLOCK_RESP_ERR msg to remote host %s.",
					remoteHost));

				// Lock or unlock requests from other stations are never executed. They are logged
				// as a closed local door and answered with UNLOCKRESP:ERR.
				IXLog.logMsg(IXLogEntry.makeDoorReleaseEvent(
								new DoorState(DoorState.STATE_CLOSED, AddressBookType.getLocal()),
								true));

				// It is the first unlock msg. Let's send a response with error to
				// the requester.
				new SslCommand(this).sendAsyncMessage(remoteHost,
						"UNLOCKRESP:ERR", null);
			}
		} else {
			// A failure reverts the door state only when it came from the current call's station,
			// so errors from other hosts do not touch this call.
			if (mCurrentCall != null && mCurrentCall.getStation() != null &&
				remoteHost != null) {
				String stationIp = mCurrentCall.getStation().getIpv4String();
				Log.e(TAG,
						String.format("DoorCommand failed: %s. Remote Host/Station (%s/%s)",
									(error == null) ? "Unknown error" : error,
									remoteHost,
									stationIp));
				if (remoteHost.equals(stationIp)) {
					DoorState state = mCurrentCall.getDoorState();
					if (state.getState() == DoorState.STATE_OPENING) {
						mCurrentCall.getDoorState().setState(
								DoorState.STATE_CLOSED);
						mCurrentCall.getDoorState().setReason(
								State.REASON_UNKNOWN_ERROR);
						notifyListeners(mCurrentCall.getDoorState());
					} else if (state.getState() == DoorState.STATE_CLOSING) {
						mCurrentCall.getDoorState().setState(
								DoorState.STATE_OPENED);
						mCurrentCall.getDoorState().setReason(
								State.REASON_UNKNOWN_ERROR);
						notifyListeners(mCurrentCall.getDoorState());
					}
				}
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// //////////// End SslServer Listener related code ///////////////////
	// ////////////////////////////////////////////////////////////////////

	// ////////////////////////////////////////////////////////////////////
	// ////////////////// Door Release related code ////////////////////////
	// ////////////////////////////////////////////////////////////////////
	private SslCommand.SslCommandListener mDoorReleaseMessageListener = new SslCommand.SslCommandListener() {
		/**
		 * Invoked when a response is received. <br>
		 */
		@Override
		public void onResponseReceived(boolean status) {

			Log.i(TAG,
					String.format("DoorCommand - onResponseReceived: status - %s", String.valueOf(status)));
			
			if (mCurrentCall != null) {
				// Only a failed send is handled; the door state is reverted and a network error is
				// logged. Success leaves the transitional state until the station reports back.
				if (status == false) {
					DoorState state = mCurrentCall.getDoorState();
					state.setReason(DoorState.REASON_NETWORK_ERROR);
					if (state.getState() == DoorState.STATE_OPENING) {
						state.setState(DoorState.STATE_CLOSED);
					} else if (state.getState() == DoorState.STATE_CLOSING) {
						state.setState(DoorState.STATE_OPENED);
					}

					IXLog.logMsg(IXLogEntry.makeDataCommunicationErrorEvent(ErrorType.CONNECTION_ERROR, state.getStation()));
					notifyListeners(mCurrentCall.getDoorState());
				}
			}
		}
	};
//*****************************************************************************	
	
	/**
	 * Used by AppServerConnectivity
	 * */
	@Override
	public void onAppServerUpdated() {
		boolean connected = mAppServerConnectivity.isConnectionOk();
		
		// Toasts are shown only on a change between connected and disconnected while unlocked. A
		// loss also resets the notification flag and beeps at once instead of waiting up to 180 s.
		if(mIsPreviousAppServerConnected && !connected && isAppUnlocked) {
			Toast.makeText(getApplicationContext(), R.string.service_app_server_disconnected, Toast.LENGTH_LONG).show();
			
			AppServerNotification.resetShowFlag();
			onAppServerBeepTimeout();

		} else if(!mIsPreviousAppServerConnected && connected && isAppUnlocked) {
			Toast.makeText(getApplicationContext(), R.string.service_app_server_connected, Toast.LENGTH_LONG).show();
		}

		// Stored before updating the notification so the next update compares against this result.
		mIsPreviousAppServerConnected = connected;

		updateAppServerNotification();
	}	
	
	@Override
	public void onAppServerNotificationMute() {
		if(mAppServerConnectivity != null) {
			mAppServerConnectivity.muteOn();
		}
	}

	@Override
	public void onAppServerNotificationShutdown() {
		shutdownApp();
	}

	@Override
	public void onAppServerNotificationForeground() {
		Log.i(TAG, "App is in Foreground mode.");

		// Monitoring mode switches with the app's visibility, and the notification is shown or
		// cancelled accordingly.
		updateAppServerNotification();
		mAppServerConnectivity.startMonitoringInForeground();
	}

	@Override
	public void onAppServerNotificationBackground() {
		Log.i(TAG, "App is in Background mode.");
		
		updateAppServerNotification();
		mAppServerConnectivity.startMonitoringInBackground();
	}

	@Override
	public void onExactTimerRingtone() {
		// The wake lock is taken first so the beep and its rescheduling can run with the screen
		// off.
		wakeUpDevice();
		onAppServerBeepTimeout();
	}

	@Override
	public void onExactTimerConnection() {
		// Connectivity timeouts from ExactTimer are forwarded to AppServerConnectivity while the
		// CPU is held awake.
		wakeUpDevice();
		mAppServerConnectivity.onTimeout();
	}

}
