package com.peldeto.ixapp;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldeto.ixapp.activities.screencalls.CallActivity;
import com.peldeto.ixapp.activities.screenmain.MainActivity;
import com.peldeto.ixapp.host.Host;
import com.peldeto.ixapp.service.Call;
import com.peldeto.ixapp.service.ssl.Constants;
import com.peldeto.ixapp.settings.Settings;
import com.peldeto.ixapp.settings.Shortcut;
import com.peldeto.ixapp.stubs.AppServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.IntSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Base of the job tests: the phone on 127.0.0.1, the app-server stand-in, and the app started from its icon. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected AppServerStandIn appServer;

	/** Activities the system made again from their saved state, outside the host's stack; ended after the test. */
	private final List<ActivityController<? extends Activity>> remade = new ArrayList<>();

	@Before
	public void setUpHost() throws Exception {
		appServer = new AppServerStandIn(5061);
		appServer.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("key_app_server_ip", "127.0.0.1").putInt("key_app_server_port", 5061).commit();
		Host.network("127.0.0.1");
	}

	@After
	public void tearDownHost() {
		for (ActivityController<? extends Activity> c : remade)
			c.pause().windowFocusChanged(false).stop().destroy();
		Host.shutdown();
		appServer.stop();
	}

	/** Starts the app from its icon and waits for the main screen with the service running. */
	protected MainActivity startApp() throws Exception {
		Host.launch();
		assertTrue(Host.runUntil(() -> Host.top() instanceof MainActivity && Host.service() != null, 10000));
		Host.run(300);
		return (MainActivity) Host.top();
	}

	/** The system ends the process while the top activity shows; the user comes back to it, made again from its saved state. */
	protected Activity remakeTop() {
		ActivityController<? extends Activity> top = Host.stack.get(Host.stack.size() - 1);
		Bundle saved = new Bundle();
		top.saveInstanceState(saved);
		remade.add(Robolectric.buildActivity(top.get().getClass(), top.get().getIntent()).setup(saved));
		return remade.get(remade.size() - 1).get();
	}

	/** Starts the app with these shortcuts saved the way the app saves them. */
	protected static MainActivity startWith(AppTest test, Shortcut... shortcuts) throws Exception {
		Settings.getSettings().setShortcuts(Arrays.asList(shortcuts));
		return test.startApp();
	}

	/** The user taps shortcut i of the main screen. */
	protected static void tap(MainActivity main, int i) {
		((ViewGroup) main.findViewById(R.id.activity_main_shortcut_container)).getChildAt(i).performClick();
		Host.run(100);
	}

	/** The station calls in; returns the app's 180 Ringing once the call screen is up. */
	protected static String ring(Station s, String... headers) throws Exception {
		s.invite(headers);
		String ringing = s.await("SIP/2.0 180", 5000);
		assertNotNull(ringing);
		assertTrue(Host.runUntil(() -> Host.top() instanceof CallActivity, 5000));
		return ringing;
	}

	protected static CallActivity screen() {
		return (CallActivity) Host.top();
	}

	/** The station acknowledges the app's 200 OK, which it returns; the call is then established. */
	protected static String ack(Station s) throws Exception {
		String ok = s.await("SIP/2.0 200", 5000);
		assertNotNull(ok);
		s.request("ACK", ok, 1);
		assertTrue(Host.runUntil(() -> state() == 3, 5000));
		return ok;
	}

	/** The user answers with the Answer button and the station acknowledges; returns the call screen. */
	protected static CallActivity answer(Station s) throws Exception {
		CallActivity screen = screen();
		screen.findViewById(R.id.btnAnswerCall).performClick();
		ack(s);
		return screen;
	}

	/** The current call's state, 0 without a call. */
	protected static int state() {
		Call c = Host.service().getCurrentCall();
		return c == null ? 0 : c.getCallState().getState();
	}

	protected static String number(Call c) {
		return c.getStation().getStationNumber();
	}

	protected static boolean mainScreenBack() throws Exception {
		return Host.runUntil(() -> Host.top() instanceof MainActivity && Host.service().getCurrentCall() == null, 10000);
	}

	/** The station calls the app and hangs up while it rings. */
	protected static void missedCall(Station s) throws Exception {
		s.request("CANCEL", ring(s, "X-Device-Kind: 0", "X-Call-Kind: 0"), 1);
		assertTrue(mainScreenBack());
	}

	/** The app leaves its lock as it does for the user: a master station calls (and hangs up). */
	protected static void unlock() throws Exception {
		try (Station master = new Station("0002", "Master Station", "127.0.0.2")) {
			missedCall(master);
		}
	}

	/** Files (and sockets) the test's process holds open. */
	protected static int openFiles() {
		return new java.io.File("/proc/self/fd").list().length;
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Lets the app's timers run for d of its clock. */
	protected static void later(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
		Host.run(100);
	}

	/** Counts, from now on, the media players the app makes and has not released. */
	protected static IntSupplier unreleasedPlayers() {
		List<ShadowMediaPlayer> made = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> made.add(shadow));
		return () -> (int) made.stream().filter(p -> p.getState() != ShadowMediaPlayer.State.END).count();
	}

	/** A station's TLS context: the key pair every station shares (ssl.Constants), trusting only that certificate. */
	protected static SSLContext tls() throws Exception {
		byte[] der = Base64.getMimeDecoder().decode(new String(Constants.getPKEY(), US_ASCII).replaceAll("-----[A-Z ]+-----", ""));
		Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Constants.getCRT()));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("key", KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der)), "ix".toCharArray(), new Certificate[] { cert });
		ks.setCertificateEntry("peer", cert);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "ix".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext c = SSLContext.getInstance("TLS");
		c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return c;
	}
}
