/*
 * Stand-in for the app server that AppServerConnectivity watches: a TCP server on 127.0.0.1 and the
 * given port that reads the 328-byte request of each connection and answers "ACK". setAnswering(false)
 * makes it close connections without an answer, and stop() closes the port, so a test can see the
 * server lost. getRequests() counts the requests read.
 */
package com.peldeto.ixapp.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class AppServerStandIn {

	private static final int REQUEST_SIZE = 328;

	private final int mPort;
	private volatile boolean mAnswering = true;
	private volatile int mRequests;
	private ServerSocket mServer;

	public AppServerStandIn(int port) {
		mPort = port;
	}

	public synchronized void start() throws IOException {
		stop();
		ServerSocket bound = null;
		for (int tries = 1; bound == null; tries++) {
			bound = new ServerSocket();
			bound.setReuseAddress(true);
			try {
				bound.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort));
			} catch (BindException e) {
				// A server just stopped on this port frees it once its pending accept returns.
				bound = null;
				if (tries == 20) {
					throw e;
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
		final ServerSocket server = bound;
		mServer = server;
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try (Socket connection = server.accept()) {
						connection.setSoTimeout(1500);
						InputStream in = connection.getInputStream();
						byte[] request = new byte[REQUEST_SIZE];
						int total = 0;
						int read = 0;
						while (total < REQUEST_SIZE && (read = in.read(request, total, REQUEST_SIZE - total)) > 0) {
							total += read;
						}
						mRequests++;
						if (mAnswering) {
							connection.getOutputStream().write("ACK".getBytes(StandardCharsets.US_ASCII));
							connection.getOutputStream().flush();
						}
					} catch (IOException e) {
					}
				}
			}
		}, "app-server-stand-in").start();
	}

	public synchronized void stop() {
		if (mServer != null) {
			try {
				mServer.close();
			} catch (IOException e) {
			}
			mServer = null;
		}
	}

	public void setAnswering(boolean answering) {
		mAnswering = answering;
	}

	public int getRequests() {
		return mRequests;
	}
}
