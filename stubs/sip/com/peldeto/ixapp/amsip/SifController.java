/*
 * Stand-in for SifController, the Java face of the native SIF library, which can't be had.
 * Each SIF message goes, on a background thread, over TCP (TLS where the destination says SSL; no
 * trust material is given, so any certificate is accepted) to every destination added, and only to
 * 127.0.0.0/8. The message is this stand-in's own format, one text line:
 *   <type code>|<program type of the destination>|<field>|<field>...\n
 * with the fields in the order the method takes them (a priority byte as its ASCII character).
 * Each result goes to SifOutput.sif_output_callback: 0 success, 2 connection failed, with the
 * 4-character type code packed big-endian into an int (e.g. "1000" = 0x31303030) as SifType reads it.
 * The periodic timer belongs to SifEngine; sifPereodicalTransmission sends one message.
 */
package com.peldeto.ixapp.amsip;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SifController {

	private static SifController mInstance;

	/** port, ip, useSsl (1/0), program type. */
	private final List<Object[]> mDestinations = new ArrayList<Object[]>();

	public static synchronized SifController getSifController() {
		if (mInstance == null) {
			mInstance = new SifController();
		}
		return mInstance;
	}

	public synchronized void sifInitialize() {
		mDestinations.clear();
	}

	public synchronized void sifDestinationsDeleteAll() {
		mDestinations.clear();
	}

	public synchronized void sifDestinationAdd(int port, String ip, int useSsl, String programType) {
		mDestinations.add(new Object[] { port, ip, useSsl, programType });
	}

	public void sifPereodicalTransmission(String iuid, String uptime) { send("0101", iuid, uptime); }
	public void sifInitializationNotice(String iuid, String uptime) { send("1111", iuid, uptime); }
	public void sifBeginCall(byte prio, String src, String dst, int count, String uptime) { send("0000", priorityField(prio), src, dst, String.valueOf(count), uptime); }
	public void sifBeginCommunication(byte prio, String src, String dst, String uptime) { send("1000", priorityField(prio), src, dst, uptime); }
	public void sifEndCommunication(String src, String dst, String uptime) { send("1100", src, dst, uptime); }
	public void sifDoorReleaseIndication(String src, String dst, String uptime) { send("0100", src, dst, uptime); }
	public void sifBeginBroadcast(String src, String uptime, byte prio) { send("0110", src, uptime, priorityField(prio)); }
	public void sifEndBroadcast(String src, String uptime) { send("1110", src, uptime); }

	private static String priorityField(byte prio) {
		return prio == 0 ? "" : String.valueOf((char) prio);
	}

	private synchronized void send(final String code, final String... fields) {
		final List<Object[]> destinations = new ArrayList<Object[]>(mDestinations);
		new Thread(new Runnable() {
			@Override
			public void run() {
				int packed = (code.charAt(0) << 24) | (code.charAt(1) << 16) | (code.charAt(2) << 8) | code.charAt(3);
				for (Object[] destination : destinations) {
					String line = code + "|" + destination[3] + "|" + join(fields) + "\n";
					boolean sent = deliver((String) destination[1], (Integer) destination[0], (Integer) destination[2] == 1, line);
					SifOutput.sif_output_callback(sent ? 0 : 2, packed);
				}
			}
		}, "sif-stand-in").start();
	}

	private static String join(String[] fields) {
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < fields.length; i++) {
			joined.append(i == 0 ? "" : "|").append(fields[i]);
		}
		return joined.toString();
	}

	private static boolean deliver(String ip, int port, boolean ssl, String line) {
		Socket socket = null;
		try {
			InetAddress address = InetAddress.getByName(ip);
			if (!address.isLoopbackAddress()) {
				return false;
			}
			socket = new Socket();
			socket.connect(new InetSocketAddress(address, port), 3000);
			if (ssl) {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) { }
					public void checkServerTrusted(X509Certificate[] chain, String authType) { }
					public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
				} }, null);
				socket = context.getSocketFactory().createSocket(socket, ip, port, true);
			}
			OutputStream os = socket.getOutputStream();
			os.write(line.getBytes("US-ASCII"));
			os.flush();
			return true;
		} catch (IOException | GeneralSecurityException e) {
			return false;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
