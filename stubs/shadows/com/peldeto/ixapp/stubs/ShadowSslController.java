/*
 * Stand-in for the native half of service/ssl/SslController (an OpenSSL-based library that can't be
 * had): a Robolectric shadow of initIxSsl, setUpListener and sendMessage doing real TLS with the PEM
 * private key (PKCS#8 RSA, "BEGIN PRIVATE KEY", as ssl.Constants holds) and certificate files it is
 * given, trusting that certificate. The listener serves on 127.0.0.1 (a wildcard bind would keep
 * test stations from listening on their own 127.0.0.x at the same port), one line per connection.
 * Only 127.0.0.0/8 is ever contacted.
 */
package com.peldeto.ixapp.stubs;

import com.peldeto.ixapp.service.ssl.SslController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

@Implements(SslController.class)
public class ShadowSslController {

	private static SSLContext sContext;
	private static ServerSocket sServer;

	@Implementation
	protected static void initIxSsl(String keyPath, String certPath) {
		try {
			String pem = new String(Files.readAllBytes(Paths.get(keyPath)), StandardCharsets.US_ASCII);
			byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
			Certificate cert;
			try (FileInputStream in = new FileInputStream(certPath)) {
				cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
			}
			char[] pass = "ix".toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(null, null);
			ks.setKeyEntry("key", key, pass, new Certificate[] { cert });
			ks.setCertificateEntry("peer", cert);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			sContext = context;
		} catch (Exception e) {
			sContext = null;
		}
	}

	/** Serves until its thread is interrupted or a later call takes the port over. */
	@Implementation
	protected int setUpListener(int port, Object listener) {
		ServerSocket server;
		synchronized (ShadowSslController.class) {
			// A thread interrupted before it got here belongs to a listener already stopped.
			if (sContext == null || Thread.currentThread().isInterrupted()) {
				return -1;
			}
			try {
				if (sServer != null) {
					sServer.close();
				}
				for (int tries = 1;; tries++) {
					server = sContext.getServerSocketFactory().createServerSocket();
					server.setReuseAddress(true);
					try {
						server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
						break;
					} catch (BindException e) {
						// The socket taken over is freed once its pending accept returns.
						if (tries == 20) {
							throw e;
						}
						Thread.sleep(50);
					}
				}
				server.setSoTimeout(500);
				sServer = server;
			} catch (IOException | InterruptedException e) {
				return -1;
			}
		}
		while (!server.isClosed() && !Thread.currentThread().isInterrupted()) {
			try (Socket connection = server.accept()) {
				connection.setSoTimeout(3000);
				String msg = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.US_ASCII)).readLine();
				if (msg != null) {
					((SslController) listener).onMessageReceived(port, connection.getInetAddress().getHostAddress(), msg);
				}
			} catch (SocketTimeoutException e) {
			} catch (IOException e) {
				if (server.isClosed()) {
					break;
				}
			}
		}
		try {
			server.close();
		} catch (IOException e) {
		}
		return 0;
	}

	@Implementation
	protected int sendMessage(String host, int port, String msg) {
		SSLContext context = sContext;
		try {
			InetAddress address = InetAddress.getByName(host);
			if (context == null || !address.isLoopbackAddress()) {
				return -1;
			}
			try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket()) {
				socket.connect(new InetSocketAddress(address, port), 3000);
				socket.startHandshake();
				OutputStream os = socket.getOutputStream();
				os.write(msg.getBytes(StandardCharsets.US_ASCII));
				os.flush();
			}
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}
}
