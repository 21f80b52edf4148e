/*
 * Stand-in for the Android system (the host) under Robolectric, for the start command and the tests.
 * It does the system's part and no more: gives the phone a Wi-Fi network on a loopback address,
 * starts the activities the app asks for (with results back to the caller), creates IXAppService
 * when it is started or bound (Robolectric's real bound services, robolectric.bindRealServices),
 * stops it when it stops itself, runs the main looper and its clock in step with real time, and
 * lets an AlarmManager alarm go off when a test says its time has come.
 */
package com.peldeto.ixapp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;

import com.peldeto.ixapp.service.IXAppService;
import com.peldeto.ixapp.service.IXAppServiceBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Host {

	/** Activities in the back stack, the last one on top. */
	public static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** Intents for other apps (browser, mail, ringtone picker, system settings). */
	public static final List<Intent> external = new ArrayList<>();

	private static final List<Activity> parents = new ArrayList<>();
	private static final List<Integer> requestCodes = new ArrayList<>();
	private static final Set<ConnectivityManager.NetworkCallback> notified = new HashSet<>();
	/** Permission prompts shown to the user (who allowed them). */
	public static final Set<ShadowActivity.PermissionsRequest> prompted = new HashSet<>();
	private static IXAppService service;
	private static ServiceConnection connection;
	private static Network network;
	/** Activities in the stack that are stopped (not on screen). */
	private static final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();

	private Host() {
	}

	static {
		System.setProperty("robolectric.bindRealServices", "true");
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The phone joins a Wi-Fi network on which its own address is ip. */
	public static void network(String ip) throws Exception {
		install();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(ni);
		network = ShadowNetwork.newInstance(1);
		notified.clear();
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** The phone loses its network. */
	public static void networkLost() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		for (ConnectivityManager.NetworkCallback cb : callbacks())
			if (notified.contains(cb))
				cb.onLost(network);
		network = null;
		notified.clear();
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Install time: BLUETOOTH, which the manifest asks for, is granted (the app targets SDK 25), and
	 * BLUETOOTH_CONNECT, which SDK 35 checks in its place.
	 */
	private static void install() {
		shadowOf(app()).grantPermissions("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_CONNECT");
		// The phone's shared storage (/sdcard) is mounted.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// The media player plays any sound file as half a second of silence (no audio here).
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
				source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/** The phone has booted: the system delivers BOOT_COMPLETED to the app's receivers. */
	public static void boot() {
		install();
		deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
	}

	/** The system delivers a broadcast to the receivers the app's manifest declares for it. */
	public static void deliver(Intent intent) {
		intent.setPackage(app().getPackageName());
		for (android.content.pm.ResolveInfo ri : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
			try {
				((android.content.BroadcastReceiver) Class.forName(ri.activityInfo.name).newInstance())
						.onReceive(app(), intent);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		run(100);
	}

	/** The user taps the app's icon: the task comes to the front, or its launcher activity starts. */
	public static void launch() {
		if (!stack.isEmpty()) {
			// The app's task comes back to the front as it was left.
			if (stopped.remove(stack.get(stack.size() - 1)))
				stack.get(stack.size() - 1).restart().resume().windowFocusChanged(true);
			run(100);
			return;
		}
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app().startActivity(intent);
		run(100);
	}

	/** Runs the system and the app for about ms milliseconds of real and looper time. */
	public static void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			step();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
		} while (System.currentTimeMillis() < end);
		step();
	}

	/** Runs until cond holds or ms pass; returns whether it holds. */
	public static boolean runUntil(java.util.concurrent.Callable<Boolean> cond, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!cond.call()) {
			if (System.currentTimeMillis() > end)
				return false;
			run(20);
		}
		return true;
	}

	private static void step() {
		shadowOf(Looper.getMainLooper()).idle();
		boolean busy = true;
		while (busy) {
			busy = false;
			Intent svc;
			while ((svc = shadowOf(app()).getNextStartedService()) != null) {
				if (connection == null && svc.getComponent() != null
						&& svc.getComponent().getClassName().equals(IXAppService.class.getName()))
					startService(svc);
			}
			if (service != null && shadowOf(service).isStoppedBySelf()) {
				app().unbindService(connection);
				connection = null;
				service = null;
			}
			for (ConnectivityManager.NetworkCallback cb : callbacks()) {
				if (network != null && wantsWifi(cb) && notified.add(cb)) {
					cb.onAvailable(network);
					busy = true;
				}
			}
			Activity top = top();
			ShadowActivity.PermissionsRequest ask = top == null ? null : shadowOf(top).getLastRequestedPermission();
			if (ask != null && prompted.add(ask)) {
				// The system's prompt, where the user allows what the app asks for.
				shadowOf(app()).grantPermissions(ask.requestedPermissions);
				int[] granted = new int[ask.requestedPermissions.length];
				top.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, granted);
				busy = true;
			}
			Intent next = shadowOf(app()).getNextStartedActivity();
			if (next != null) {
				startActivity(next);
				busy = true;
			}
			for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
				if (controller.get().isFinishing()) {
					finishActivity(controller);
					busy = true;
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Whether the callback's request is met by the Wi-Fi network (no transport asked, or Wi-Fi). */
	private static boolean wantsWifi(ConnectivityManager.NetworkCallback cb) {
		try {
			java.lang.reflect.Field field = org.robolectric.shadows.ShadowConnectivityManager.class.getDeclaredField("networkCallbacks");
			field.setAccessible(true);
			Object reg = ((java.util.Map<?, ?>) field.get(null)).get(cb);
			field = reg.getClass().getDeclaredField("request");
			field.setAccessible(true);
			android.net.NetworkRequest request = (android.net.NetworkRequest) field.get(reg);
			return request == null || request.getTransportTypes().length == 0
					|| request.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The alarm set for this action goes off (its time has come); false if none is set. */
	public static boolean alarm(String action) {
		android.app.AlarmManager am = (android.app.AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				shadowOf(am).fireAlarm(alarm);
				run(50);
				return true;
			}
		}
		return false;
	}

	private static Set<ConnectivityManager.NetworkCallback> callbacks() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		return new HashSet<>(shadowOf(cm).getNetworkCallbacks());
	}

	private static void startService(Intent intent) {
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = ((IXAppServiceBinder) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		app().bindService(new Intent(intent), connection, Context.BIND_AUTO_CREATE);
	}

	@SuppressWarnings("unchecked")
	private static void startActivity(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn == null || !cn.getPackageName().equals(app().getPackageName())) {
			external.add(intent);
			return;
		}
		Activity parent = top();
		int requestCode = -1;
		ShadowActivity.IntentForResult forResult = parent == null ? null
				: shadowOf(parent).peekNextStartedActivityForResult();
		if (forResult != null && forResult.intent.filterEquals(intent)) {
			shadowOf(parent).getNextStartedActivityForResult();
			requestCode = forResult.requestCode;
		}
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			// An activity that is finishing is no longer there to clear to.
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().getClass() == cls && !stack.get(i).get().isFinishing()) {
					while (stack.size() > i + 1)
						destroy(stack.get(stack.size() - 1));
					if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
						stack.get(i).newIntent(intent);
						return;
					}
					destroy(stack.get(i));
					break;
				}
			}
		}
		if (!stack.isEmpty() && stopped.add(stack.get(stack.size() - 1)))
			stack.get(stack.size() - 1).pause().stop();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		stack.add(controller);
		parents.add(requestCode >= 0 ? parent : null);
		requestCodes.add(requestCode);
		controller.create();
		if (controller.get().isFinishing())
			stopped.add(controller); // finished in its onCreate: the system neither starts nor resumes it
		else
			controller.start().postCreate(null).resume().visible().topActivityResumed(true);
	}

	private static void finishActivity(ActivityController<? extends Activity> controller) {
		int index = stack.indexOf(controller);
		Activity parent = parents.get(index);
		int requestCode = requestCodes.get(index);
		boolean wasTop = index == stack.size() - 1;
		destroy(controller);
		if (parent != null && stack.contains(controllerOf(parent)))
			shadowOf(parent).callOnActivityResult(requestCode, shadowOf(controller.get()).getResultCode(),
					shadowOf(controller.get()).getResultIntent());
		if (wasTop && !stack.isEmpty() && stopped.remove(stack.get(stack.size() - 1)))
			stack.get(stack.size() - 1).restart().resume();
	}

	private static ActivityController<? extends Activity> controllerOf(Activity activity) {
		for (ActivityController<? extends Activity> controller : stack)
			if (controller.get() == activity)
				return controller;
		return null;
	}

	private static void destroy(ActivityController<? extends Activity> controller) {
		int index = stack.indexOf(controller);
		stack.remove(index);
		parents.remove(index);
		requestCodes.remove(index);
		if (!stopped.remove(controller))
			controller.pause().stop();
		controller.destroy();
		// The system drops the service connections the destroyed activity left bound.
		for (ServiceConnection sc : new ArrayList<>(shadowOf(app()).getBoundServiceConnections())) {
			for (java.lang.reflect.Field field : sc.getClass().getDeclaredFields()) {
				try {
					field.setAccessible(true);
					if (field.get(sc) == controller.get()) {
						app().unbindService(sc);
						break;
					}
				} catch (ReflectiveOperationException | RuntimeException e) {
				}
			}
		}
	}

	/** The activity on top, or null. */
	public static Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** The running service, or null. */
	public static IXAppService service() {
		return service;
	}

	/** The user presses Home: the top activity loses the focus and stops; the app is in background. */
	public static void home() {
		if (stopped.add(stack.get(stack.size() - 1)))
			stack.get(stack.size() - 1).pause().windowFocusChanged(false).stop();
		run(50);
	}

	/** The user presses Back on the top activity. */
	public static void back() {
		top().onBackPressed();
		run(50);
	}

	/** Ends the app as the system would when its process goes: every activity and the service. */
	public static void shutdown() {
		while (!stack.isEmpty())
			destroy(stack.get(stack.size() - 1));
		shadowOf(Looper.getMainLooper()).idle();
		if (connection != null)
			app().unbindService(connection);
		connection = null;
		service = null;
		shadowOf(Looper.getMainLooper()).idle();
		external.clear();
		prompted.clear();
		// A new process next time: the app's singletons start again.
		for (String name : new String[] { "settings.Settings", "network.NetworkManager", "service.RecentCallsQueue",
				"amsip.SifEngine", "amsip.SifController", "amsip.AmsipController", "service.ssl.SslController",
				"log.applog.Log", "log.ixlog.IXLog" }) {
			try {
				Class<?> cls = Class.forName("com.peldeto.ixapp." + name);
				for (java.lang.reflect.Field field : cls.getDeclaredFields()) {
					if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == cls) {
						field.setAccessible(true);
						field.set(null, null);
					}
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
