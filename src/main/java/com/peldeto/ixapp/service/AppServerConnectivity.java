/*
 * Checks on a timer whether the app server answers over TCP, and publishes the result to
 * registered listeners. Each ExactTimer expiry reaches onTimeout, which spawns a worker thread for
 * the check and schedules the next expiry, so checks repeat until stopMonitoring cancels the
 * timer. A worker connects, sends the packet built by AppServerRequestBuilder, and counts the
 * server as reachable only if the first three reply bytes are "ACK". Workers draw ids from a
 * shared counter, and a worker that sees a newer id gives up without touching state, so only the
 * latest check reports. Results are posted through a Handler, so listeners run on the Handler's
 * thread and not on the worker.
 */
package com.peldeto.ixapp.service;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.peldeto.ixapp.log.applog.Log;
import com.peldeto.ixapp.settings.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class AppServerConnectivity {

	private boolean mIsMute;
	/**
	 * Written by worker threads and read by callers on other threads, hence the synchronized
	 * accessors.
	 */
	private boolean mIsConnectionOk;

	/**
	 * Id of the newest check worker; an older worker compares its own id against this before each
	 * attempt and quits if it is behind.
	 */
	private long localActualThreadId;
	private static final int ATTEMPT_INTERVAL = 2000;
	private static final int BUFFER_IN_SIZE = 3;

	private ExactTimer mExactTimer;

	private static final int TCP_TIMEOUT = 1500;

	private static final String TAG = "AppServerConnectivity";

	private List<AppServerListener> mListeners = new ArrayList<AppServerListener>();

	private static final int CHECK_INTERVAL_FOREGROUND = 8000;
	private static final int CHECK_INTERVAL_BACKGROUND = 170000;
	/**
	 * Foreground intervals are shifted by up to 499 ms either way, giving 7501 to 8499 ms.
	 */
	private static final int CHECK_INTERVAL_FOREGROUND_RANDOM_RANGE = 500;

	private static final int TRIES_COUNT_FOREGROUND = 2;
	private static final int TRIES_COUNT_BACKGROUND = 5;

	/**
	 * Chooses the interval and the number of tries, and is read by each worker when it starts. It
	 * starts true, so a new instance uses the background values until startMonitoringInForeground
	 * is called.
	 */
	private boolean mIsBackgroundMode;

	public interface AppServerListener {
		void onAppServerUpdated();
	}

	public AppServerConnectivity(ExactTimer exactTimer) {
		setConnectionOk(false);
		setMute(false);
		mIsBackgroundMode = true;
		mExactTimer = exactTimer;
		localActualThreadId = 0;
	}

	public synchronized void registerAppServerListener(AppServerListener listener) {
		mListeners.add(listener);
	}

	public synchronized void unregisterAppServerListener(AppServerListener listener) {
		mListeners.remove(listener);
	}

	public void startMonitoringInBackground() {
		mIsBackgroundMode = true;
		startTimer();
	}

	public void startMonitoringInForeground() {
		mIsBackgroundMode = false;
		startTimer();
	}

	/**
	 * Cancels the pending expiry and runs a check at once; onTimeout then schedules the next one.
	 */
	public void restartMonitoring() {
		mExactTimer.cancelConnectionTimer();
		onTimeout();
	}

	public void stopMonitoring() {
		mExactTimer.cancelConnectionTimer();
		// While no checks are scheduled, the connection is reported as OK whatever the last check
		// found.
		setConnectionOk(true);
	}

	/**
	 * Unlike check results, mute changes reach listeners synchronously on the calling thread.
	 */
	public void muteOn() {
		setMute(true);
		notifyListeners();
	}

	public void muteOff() {
		setMute(false);
		notifyListeners();
	}

	private void startTimer() {
		Random randomGenerator = new Random();

		// Example: nextInt gives 320 and nextBoolean gives false, so rand is -320 and the
		// foreground interval is 7680 ms; the background interval gets no shift.
		int rand = randomGenerator.nextInt(CHECK_INTERVAL_FOREGROUND_RANDOM_RANGE);
		int sign = (randomGenerator.nextBoolean()) ? 1 : -1;

		rand *= sign;

		int timerInterval;

		if (mIsBackgroundMode) {
			timerInterval = CHECK_INTERVAL_BACKGROUND;
		} else {
			timerInterval = CHECK_INTERVAL_FOREGROUND + rand;
		}
		mExactTimer.startConnectionTimer(timerInterval);
	}

	public void onTimeout() {
		// The check runs on its own thread, so the next timer starts at once instead of waiting
		// for the attempts to end.
		connectToAppServer();
		startTimer();
	}

	/**
	 * Called once by each worker at its start; the increment marks every older worker as outdated.
	 */
	private synchronized long createActualLocalThreadId() {
		localActualThreadId++;
		return localActualThreadId;
	}

	private synchronized long getActualLocalThreadId() {
		return localActualThreadId;
	}

	private void connectToAppServer() {
		Thread job = new Thread(new Runnable() {

			@Override
			public void run() {

				String ip = Settings.getSettings().getAppServerIp();
				int port = Settings.getSettings().getAppServerPort();
				String srcTermId = Settings.getConfManager().getNodeNo();

				final String threadId = "Thread# " + Thread.currentThread().getId() + ": ";

				long localId = createActualLocalThreadId();

				boolean shouldForceTerminatedWithoutStateUpdating = false;
				boolean isConnected = false;

				int triesCount;

				if (mIsBackgroundMode) {
					triesCount = TRIES_COUNT_BACKGROUND;
				} else {
					triesCount = TRIES_COUNT_FOREGROUND;
				}

				for (int attempt = 1; attempt <= triesCount; attempt++) {
					if (isConnected) {
						break;
					}

					long currentId = getActualLocalThreadId();

					// A newer worker exists, for example because restartMonitoring ran while this
					// one slept; stopping without setting state keeps a stale result from
					// overwriting the newer one.
					if (currentId > localId) {
						shouldForceTerminatedWithoutStateUpdating = true;
						Log.i(TAG, threadId
								+ "INFO: the thread will be terminated, we have another(new) thread to check the connection.");
						break;
					}

					long startTime = System.currentTimeMillis();

					Log.i(TAG, threadId + "Trying to connect to App Server, attempt #" + attempt);

					if (attempt == triesCount) {
						Log.w(TAG, threadId + "It is the LAST attempt!");
					}

					Socket socket = new Socket();

					try {

						socket.connect(new InetSocketAddress(ip, port), TCP_TIMEOUT);
						InputStream socketIn = socket.getInputStream();
						OutputStream socketOut = socket.getOutputStream();

						socketOut.write(AppServerRequestBuilder.build(srcTermId));
						socketOut.flush();

						byte[] inBuffer = new byte[BUFFER_IN_SIZE];
						int bytes_read;
						int total_read = 0;

						List<Byte> completeMessage = new ArrayList<Byte>(BUFFER_IN_SIZE);

						// Set after connect, so each read waits at most 1500 ms; a silent server
						// raises an IOException and the attempt counts as failed.
						socket.setSoTimeout(TCP_TIMEOUT);

						// Reads until three bytes have arrived or the stream ends, since the reply
						// may come split over several reads.
						do {
							bytes_read = socketIn.read(inBuffer);
							total_read += bytes_read;

							for (int i = 0; i < bytes_read; i++) {
								completeMessage.add(inBuffer[i]);
							}
						} while ((bytes_read >= 0) && (total_read < BUFFER_IN_SIZE));

						// A shorter reply or other bytes leave isConnected false without an
						// exception, so no wait follows before the next attempt.
						if (completeMessage.size() >= BUFFER_IN_SIZE && completeMessage.get(0) == 'A'
								&& completeMessage.get(1) == 'C' && completeMessage.get(2) == 'K') {
							Log.i(TAG, threadId + "Successfully connected to App Server.");
							isConnected = true;
							// A successful check clears mute, but listeners learn of it only
							// through the message posted after the loop.
							setMute(false);
						}

						socketIn.close();
						socketOut.close();
						socket.close();

					} catch (IOException e) {
						Log.w(TAG, threadId + "Can not connect to App Server! Ip: " + ip + ":" + port);
						try {
							socket.close();
						} catch (IOException e2) {
						}

						if (e.getMessage() != null) {
							Log.w(TAG, e.getMessage());
						}

						// Pads each failed attempt to 2000 ms: a connect that timed out after 1500
						// ms sleeps 500 ms, one refused after 40 ms sleeps 1960 ms. No wait
						// follows the last attempt.
						long diff = System.currentTimeMillis() - startTime;
						long interval = ATTEMPT_INTERVAL - diff;

						if (interval > 0 && diff > 0 && attempt != triesCount) {
							try {
								Thread.sleep(interval);
							} catch (InterruptedException e1) {
								Log.w(TAG, e1.getMessage());
							}
						}
					}
				}

				if (!shouldForceTerminatedWithoutStateUpdating) {
					setConnectionOk(isConnected);
					// Hands the notification to the Handler, so listeners are not called on the
					// worker thread.
					eventFromConnectionHandler.sendMessage(Message.obtain());
				}
			}
		});

		job.start();
	}

	private synchronized void notifyListeners() {
		for (AppServerListener item : mListeners) {
			item.onAppServerUpdated();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler eventFromConnectionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			notifyListeners();
		}
	};


	/**
	 * Builds a fixed 328-byte request of zero bytes, apart from the ASCII program type at 0 to 3,
	 * the five-digit sequence number at 8 to 12 and the event type at 16 to 19.
	 */
	private static class AppServerRequestBuilder {

		private static final String EVENT_TYPE = "1110";
		private static final String PROGRAM_TYPE = "1111";
		private static final int SEQ_NO_POS = 8;
		private static final int PROGRAM_TYPE_POS = 0;
		private static final int EVENT_TYPE_POS = 16;
		private static final int UPTIME_POS = 236;
		private static final int SRC_TERM_ID_POS = 32;
		private static final int PRIORITY_POS = 24;

		private static final int PACKET_SIZE = 328;
		private static final int UPTIME_SIZE = 9;
		private static final int PROGRAM_TYPE_SIZE = 4;
		private static final int EVENT_TYPE_SIZE = 4;
		private static final int SEQ_NO_SIZE = 5;
		private static final int SRC_TERM_ID_SIZE = 6;

		private static final byte PRIORITY = 48;

		/**
		 * Static, so the sequence is shared by all instances and advances once per built request;
		 * build is synchronized, as overlapping check threads build requests at once.
		 */
		private static int seqNumber = 0;

		public static synchronized byte[] build(String srcTermId) {

			byte[] array = new byte[PACKET_SIZE];
			Arrays.fill(array, (byte) 0);

			fillByteArray(array, PROGRAM_TYPE_POS, PROGRAM_TYPE_SIZE, PROGRAM_TYPE);
			// Example: seqNumber 42 is written as "00042", and after the increment the next
			// request carries 43.
			fillByteArray(array, SEQ_NO_POS, SEQ_NO_SIZE, seqNumber);

			fillByteArray(array, EVENT_TYPE_POS, EVENT_TYPE_SIZE, EVENT_TYPE);

			seqNumber++;

			return array;
		}

		/**
		 * Copies exactly size bytes of val's default-charset encoding, starting at pos; val must
		 * encode to at least size bytes or the copy throws ArrayIndexOutOfBoundsException.
		 */
		private static void fillByteArray(byte[] buffer, int pos, int size, String val) {
			int j = 0;
			int length = pos + size;
			for (int i = pos; i < length; i++) {
				buffer[i] = val.getBytes()[j];
				j++;
			}
		}

		private static void fillByteArray(byte[] buffer, int pos, int size, int val) {
			// Zero-pads to size digits; a value with more digits keeps only its leading size
			// digits, so 123456 with size 5 becomes 12345.
			fillByteArray(buffer, pos, size, String.format("%0" + size + "d", val));
		}

		private static void fillByteArray(byte[] buffer, int pos, byte val) {
			buffer[pos] = val;
		}

		private static String getUptime() {
			// Whole seconds since boot, without deep-sleep time, as SystemClock.uptimeMillis
			// counts.
			long sec = SystemClock.uptimeMillis() / 1000;
			return String.valueOf(sec);
		}
	}

	public synchronized boolean isConnectionOk() {
		return mIsConnectionOk;
	}

	private synchronized void setConnectionOk(boolean isConnected) {
		mIsConnectionOk = isConnected;
	}

	public synchronized boolean isMute() {
		return mIsMute;
	}

	private synchronized void setMute(boolean isMute) {
		mIsMute = isMute;
	}

}
