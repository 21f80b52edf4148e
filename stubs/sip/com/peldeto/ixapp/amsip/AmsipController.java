/*
 * Stand-in for AmsipController, the Java face of the native SIP/media library, which can't be had.
 * Signalling only, no audio or video: plain SIP text over one UDP socket, bound by am_network_start
 * to the address given to am_option_set_ipv4_for_gateway (loopback when none) and only ever sending
 * to 127.0.0.0/8. Every request or response that arrives becomes an event posted to the Handler given
 * to start(): msg.what = eXosip-style type, msg.obj = Long handle for the am_event_* / ix_get_* getters.
 * Types: 2 new INVITE, 3 re-INVITE, 5 1xx, 6 180/183, 7 2xx, 8/9/10/11 3xx/4xx/5xx/6xx (to INVITE),
 * 12 ACK, 13 CANCEL, 14 INFO in a dialog, 15..20 1xx..6xx to INFO, 21 BYE, 22 call released,
 * 23 REFER/NOTIFY/MESSAGE or any other request (cid 0). cid = did = one number per call.
 * Headers read and written: X-Device-Kind, X-Call-Kind, X-Location, X-Electric-Key, X-Backlight,
 * X-Transfer, X-Transfer-Method, Refer-To, Referred-By, X-Reason, X-Monitor, X-Paging (marks a page),
 * X-Paging-Station-Number/-Name/-Location/-Ip, X-Paging-Status, X-Paging-Reason, X-Paging-Timer,
 * X-Paging-Codec, X-Paging-Port, X-Paging-Multicast, X-Paging-Group. Absent numbers read as -1
 * (an absent X-Transfer as 0, none); a URI without a port means this stack's own SIP port.
 * Media is not played: UDP reaching the audio RTP port is only counted per sender, which gives the
 * audio download bandwidth of a call with that peer (-1, no statistics, until some came).
 */
package com.peldeto.ixapp.amsip;

import android.os.Handler;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class AmsipController {

	private static AmsipController mInstance;

	public volatile boolean thread_started;

	private DatagramSocket mSocket;
	private String mAddress;
	private Handler mHandler;
	private int mNextId;
	private final Random mRandom = new Random();
	private final Map<Integer, Dialog> mDialogs = new HashMap<Integer, Dialog>();
	private final Map<Integer, Msg> mRequests = new HashMap<Integer, Msg>();
	private final Map<Long, Event> mEvents = new HashMap<Long, Event>();
	/** The audio RTP port: UDP arriving there is only counted, per sender, as {bytes, since ms}. */
	private int mAudioPort;
	private DatagramSocket mRtpSocket;
	private final Map<InetAddress, long[]> mRtp = new HashMap<InetAddress, long[]>();

	/** One SIP message as received: first line split, headers in order (names in lower case). */
	private static class Msg {
		String method, seqMethod;
		int status, seq, cid;
		InetSocketAddress from;
		List<String[]> headers = new ArrayList<String[]>();

		String get(String name, int pos) {
			for (String[] header : headers) {
				if (header[0].equals(name) && pos-- == 0) {
					return header[1];
				}
			}
			return null;
		}
	}

	/** A call: cid (also its did), peer, Call-ID, From/To values of our side and theirs, last INVITE. */
	private static class Dialog {
		int cid, cseq, inviteTid;
		boolean outgoing, paging, answered;
		InetSocketAddress peer;
		String callId, tag, local, remote, uri;
	}

	private static class Event {
		int cid, tid;
		boolean paging;
		Msg msg;
	}

	public static synchronized AmsipController getAmsipController() {
		if (mInstance == null) {
			mInstance = new AmsipController();
		}
		return mInstance;
	}

	// ---- lifecycle and options ----

	public int am_init(int level) { return 0; }
	public int register_audio() { return 0; }
	public int am_option_disable_filter(String name) { return 0; }
	public int am_option_enable_filter(String name) { return 0; }
	public int am_option_enable_webrtc_apm(int echoCancel, int aec, int aecmComfortNoise, int aecmRoutingMode, int ns, int nsLevel,
			int agc, int agcMode, int agcTargetLevelDbfs, int agcCompressionGainDb, int highPassFilter) { return 0; }
	public int am_option_set_rate(int rate) { return 0; }
	public int am_option_enable_rport(int enable) { return 0; }
	public int am_option_set_dns_capabilities(int value) { return 0; }
	public int am_option_set_automatic_rfc(int value) { return 0; }
	public int am_option_select_in_sound_card(int card) { return 0; }
	public int am_option_select_out_sound_card(int card) { return 0; }
	public int am_option_set_allowed_methods(String methods) { return 0; }
	public int am_option_enable_session_timers(int enable) { return 0; }
	public int am_option_enable_symmetric_rtp(int enable) { return 0; }
	public int am_option_set_password(String realm, String user, String password) { return 0; }
	public int am_option_enable_optionnal_encryption(int enable) { return 0; }
	public synchronized int am_option_set_initial_audio_port(int port) { mAudioPort = port; return 0; }
	public int am_option_set_initial_video_port(int port) { return 0; }
	public int am_option_disable_tls_certificate() { return 0; }
	public int am_option_set_auto_masquerade_enable(int enable) { return 0; }

	/** kbit/s of RTP received from the call's peer since the last query; -1 while none came (no statistics). */
	public synchronized float am_session_get_audio_download_bandwidth(int did) {
		Dialog dialog = mDialogs.get(did);
		long[] counted = dialog == null ? null : mRtp.get(dialog.peer.getAddress());
		if (counted == null) {
			return -1f;
		}
		long now = System.currentTimeMillis();
		float kbps = counted[0] * 8f / Math.max(1, now - counted[1]);
		counted[0] = 0;
		counted[1] = now;
		return kbps;
	}

	public float am_session_get_video_download_bandwidth(int did) { return -1f; }

	public synchronized int am_option_set_ipv4_for_gateway(String address) {
		mAddress = address;
		return 0;
	}

	/** Binds the UDP socket of the stack; the receive thread starts with start(). */
	public synchronized int am_network_start(String transport, int port) {
		close();
		for (int tries = 1;; tries++) {
			try {
				InetAddress address = mAddress == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(mAddress);
				mSocket = new DatagramSocket(new InetSocketAddress(address, port));
				return 0;
			} catch (BindException e) {
				// A socket just closed is freed once its receive thread has left receive().
				if (tries == 20) {
					return -1;
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException x) {
					return -1;
				}
			} catch (IOException e) {
				return -1;
			}
		}
	}

	public synchronized void start(Handler handler) {
		mHandler = handler;
		thread_started = true;
		final DatagramSocket socket = mSocket;
		if (socket != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					receive(socket);
				}
			}, "sip-stand-in").start();
			try {
				final DatagramSocket rtpSocket = new DatagramSocket(null);
				rtpSocket.setReuseAddress(true);
				rtpSocket.bind(new InetSocketAddress(socket.getLocalAddress(), mAudioPort));
				mRtpSocket = rtpSocket;
				new Thread(new Runnable() {
					@Override
					public void run() {
						count(rtpSocket);
					}
				}, "rtp-stand-in").start();
			} catch (IOException e) {
				mRtpSocket = null;
			}
		}
	}

	private void count(DatagramSocket socket) {
		byte[] buf = new byte[2048];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				break;
			}
			synchronized (this) {
				long[] counted = mRtp.get(packet.getAddress());
				if (counted == null) {
					mRtp.put(packet.getAddress(), counted = new long[] { 0, System.currentTimeMillis() });
				}
				counted[0] += packet.getLength();
			}
		}
	}

	public synchronized void stop() {
		thread_started = false;
		close();
	}

	public synchronized int am_reset(int level) {
		close();
		mAddress = null;
		return 0;
	}

	public synchronized int am_quit() {
		stop();
		return 0;
	}

	private void close() {
		if (mSocket != null) {
			mSocket.close();
			mSocket = null;
		}
		if (mRtpSocket != null) {
			mRtpSocket.close();
			mRtpSocket = null;
		}
		mRtp.clear();
		mDialogs.clear();
		mRequests.clear();
		mEvents.clear();
	}

	// ---- events ----

	public synchronized int am_event_get_cid(long evt) { Event event = mEvents.get(evt); return event == null ? 0 : event.cid; }
	public synchronized int am_event_get_tid(long evt) { Event event = mEvents.get(evt); return event == null ? 0 : event.tid; }
	public synchronized int am_event_get_did(long evt) { return am_event_get_cid(evt); }
	public synchronized void am_event_release(long evt) { mEvents.remove(evt); }
	public synchronized boolean ix_is_event_paging(long evt) { Event event = mEvents.get(evt); return event != null && event.paging; }
	public synchronized boolean ix_is_refer(long evt) { Msg message = msg(evt); return message != null && "REFER".equals(message.method); }
	public synchronized boolean ix_is_notify(long evt) { Msg message = msg(evt); return message != null && "NOTIFY".equals(message.method); }

	/** From and To come without their tag, e.g. "Name" <sip:0002@127.0.0.2>. */
	public synchronized String am_event_get_request_header(long evt, String name, int pos) {
		Msg message = msg(evt);
		String lowerName = name.toLowerCase(Locale.US);
		String value = message == null ? null : message.get(lowerName, pos);
		if (value != null && (lowerName.equals("from") || lowerName.equals("to")) && value.indexOf('>') > 0) {
			value = value.substring(0, value.lastIndexOf('>') + 1);
		}
		return value;
	}

	public synchronized int ix_get_device_kind(long evt, boolean isRequest) { return num(evt, "x-device-kind"); }
	public synchronized int ix_get_call_kind(long evt, boolean isRequest) { return num(evt, "x-call-kind"); }
	public synchronized String ix_get_location(long evt) { return header(evt, "x-location"); }
	public synchronized int ix_get_electrickey_state(long evt, boolean isRequest) { return num(evt, "x-electric-key"); }
	public synchronized int ix_get_backlight_state(long evt, boolean isRequest) { return num(evt, "x-backlight"); }
	public synchronized int ix_parse_transfer_message(long evt) { return Math.max(XHeaderConstants.TRANSFER_INCOMING_NONE, num(evt, "x-transfer")); }
	public synchronized int ix_get_transfer_method(long evt) { return num(evt, "x-transfer-method"); }
	public synchronized String ix_get_refer_to_header(long evt) { return header(evt, "refer-to"); }
	public synchronized String ix_get_referred_by_header(long evt) { return header(evt, "referred-by"); }
	public synchronized int ix_paging_get_call_kind(long evt) { return num(evt, "x-call-kind"); }
	public synchronized String ix_paging_get_station_number(long evt) { return header(evt, "x-paging-station-number"); }
	public synchronized String ix_paging_get_station_name(long evt) { return header(evt, "x-paging-station-name"); }
	public synchronized String ix_paging_get_station_location(long evt) { return header(evt, "x-paging-station-location"); }
	public synchronized String ix_paging_get_station_ip(long evt) { return header(evt, "x-paging-station-ip"); }
	public synchronized int ix_paging_get_status(long evt) { return num(evt, "x-paging-status"); }
	public synchronized int ix_paging_get_reason(long evt) { return num(evt, "x-paging-reason"); }

	private Msg msg(long evt) {
		Event event = mEvents.get(evt);
		return event == null ? null : event.msg;
	}

	private String header(long evt, String name) {
		Msg message = msg(evt);
		return message == null ? null : message.get(name, 0);
	}

	private int num(long evt, String name) {
		try {
			return Integer.parseInt(header(evt, name).trim());
		} catch (RuntimeException e) {
			return XHeaderConstants.X_HEADER_NOT_RECEIVED;
		}
	}

	// ---- calls we make ----

	public synchronized int ix_establish_basic_video_call(String identity, String target, String proxy, String route,
			String location, int priority, int ringTimeout, int callTimeout) {
		return invite(identity, target, false, kind(location, priority));
	}

	public synchronized int ix_establish_transfer_video_call(String identity, String target, String proxy, String route,
			String location, int priority, int ringTimeout, int callTimeout) {
		return invite(identity, target, false, kind(location, priority) + "X-Transfer: " + XHeaderConstants.TRANSFER_INCOMING_BYCONNECT + "\r\n");
	}

	public synchronized int ix_establish_group_call(String identity, String target, String proxy, String route,
			String location, int priority, int ringTimeout, int callTimeout) {
		return invite(identity, target, false, kind(location, priority));
	}

	public synchronized int ix_monitor_video_door(String identity, String target, String proxy, String route,
			String location, int priority, int monitorTimeout) {
		return invite(identity, target, false, kind(location, priority) + "X-Monitor: 1\r\n");
	}

	public synchronized int ix_paging_start_unicast(String target, String number, String name, String location, String ip,
			int port, int inCallTimer, String codec, int priority) {
		return invite("\"" + name + "\"<sip:" + number + "@" + ip + ">", target, true,
				page("unicast", number, name, location, ip, inCallTimer, codec, priority) + "X-Paging-Port: " + port + "\r\n");
	}

	public synchronized int ix_paging_start_multicast(String target, String number, String name, String location, String ip,
			int inCallTimer, String codec, int priority, String mcastAddr, int port, int groupId) {
		return invite("\"" + name + "\"<sip:" + number + "@" + ip + ">", target, true,
				page("multicast", number, name, location, ip, inCallTimer, codec, priority)
				+ "X-Paging-Multicast: " + mcastAddr + ":" + port + "\r\nX-Paging-Group: " + groupId + "\r\n");
	}

	private static String kind(String location, int priority) {
		return "X-Call-Kind: " + priority + "\r\nX-Location: " + location + "\r\n";
	}

	private static String page(String mode, String number, String name, String location, String ip, int timer, String codec, int priority) {
		return "X-Paging: " + mode + "\r\nX-Paging-Station-Number: " + number + "\r\nX-Paging-Station-Name: " + name
				+ "\r\nX-Paging-Station-Location: " + location + "\r\nX-Paging-Station-Ip: " + ip + "\r\nX-Call-Kind: " + priority
				+ "\r\nX-Paging-Timer: " + timer + "\r\nX-Paging-Codec: " + codec + "\r\n";
	}

	/** Sends a new INVITE to the host (and port, else our own SIP port) of the target URI; the new cid or -1. */
	private int invite(String identity, String target, boolean paging, String extra) {
		Dialog dialog = new Dialog();
		dialog.uri = uriOf(target);
		dialog.peer = peerOf(dialog.uri);
		if (dialog.peer == null) {
			return -1;
		}
		dialog.cid = ++mNextId;
		dialog.outgoing = true;
		dialog.paging = paging;
		dialog.tag = Integer.toHexString(mRandom.nextInt());
		dialog.callId = Integer.toHexString(mRandom.nextInt()) + "-" + dialog.cid + "@" + mAddress;
		dialog.local = identity + ";tag=" + dialog.tag;
		dialog.remote = "<" + dialog.uri + ">";
		dialog.cseq = 1;
		dialog.inviteTid = ++mNextId;
		if (!request(dialog, "INVITE", dialog.inviteTid, dialog.cseq, dialog.remote, extra, "")) {
			return -1;
		}
		mDialogs.put(dialog.cid, dialog);
		return dialog.cid;
	}

	public synchronized int ix_monitor_transition_video_door(int cid, int did, int monitorTimeout) { return reinvite(cid, "X-Monitor: 0\r\n"); }
	public synchronized int ix_monitor_transition_audio_door(int cid, int did, int monitorTimeout) { return reinvite(cid, "X-Monitor: 0\r\n"); }

	/** Turns an incoming page into a call: a re-INVITE naming this station, answered by ix_answer_paging_to_call. */
	public synchronized int ix_paging_to_call(int cid, int did, int pagingTimeout, int electricKeyFlag, String location, String nodeNo, String deviceName) {
		return reinvite(cid, "X-Paging: to-call\r\nX-Paging-Station-Number: " + nodeNo + "\r\nX-Paging-Station-Name: " + deviceName
				+ "\r\nX-Paging-Station-Location: " + location + "\r\nX-Paging-Timer: " + pagingTimeout + "\r\n");
	}

	private int reinvite(int cid, String extra) {
		Dialog dialog = mDialogs.get(cid);
		if (dialog == null) {
			return -1;
		}
		dialog.inviteTid = ++mNextId;
		return request(dialog, "INVITE", dialog.inviteTid, ++dialog.cseq, dialog.remote, extra, "") ? 0 : -1;
	}

	public synchronized int ix_send_info(int did, String text) {
		Dialog dialog = mDialogs.get(did);
		return dialog != null && request(dialog, "INFO", ++mNextId, ++dialog.cseq, dialog.remote, "Content-Type: text/plain\r\n", text) ? 0 : -1;
	}

	/** BYE once answered, CANCEL while our INVITE rings, 603 while theirs rings; the call is released at once. */
	public synchronized int ix_disconnect(int cid, int did, int reason) {
		return end(cid, "X-Reason: " + reason + "\r\n");
	}

	public synchronized int ix_paging_disconnect(int cid, int did, int reason) {
		return end(cid, "X-Paging-Status: 0\r\nX-Paging-Reason: " + reason + "\r\n");
	}

	private int end(int cid, String extra) {
		Dialog dialog = mDialogs.get(cid);
		if (dialog == null) {
			return -1;
		}
		boolean sent;
		if (dialog.answered) {
			sent = request(dialog, "BYE", ++mNextId, ++dialog.cseq, dialog.remote, extra, "");
		} else if (dialog.outgoing) {
			sent = request(dialog, "CANCEL", dialog.inviteTid, dialog.cseq, "<" + dialog.uri + ">", extra, "");
		} else {
			sent = respond(dialog.inviteTid, 603, null, extra);
		}
		drop(dialog);
		return sent ? 0 : -1;
	}

	// ---- answers ----

	public synchronized int am_session_answer(int tid, int did, int status, int withSdp) { return respond(tid, status, null, "") ? 0 : -1; }
	public synchronized int am_session_answer_request(int tid, int did, int status) { return respond(tid, status, null, "") ? 0 : -1; }
	public synchronized int am_session_answer_message_request(int tid, int status) { return respond(tid, status, null, "") ? 0 : -1; }
	public synchronized int ix_answer_audio_door(int tid, int did, String nodeNo) { return respond(tid, 200, nodeNo, "") ? 0 : -1; }
	public synchronized int ix_answer_video_door_immediately(int cid, int tid, int did, String nodeNo) { return respond(tid, 200, nodeNo, "") ? 0 : -1; }
	public synchronized int ix_answer_paging_start(int tid, int did, int status, int electricKeyFlag) {
		return respond(tid, 200, null, "X-Paging-Status: " + status + "\r\n") ? 0 : -1;
	}

	public synchronized int ix_answer_video_door(int cid, int did, String nodeNo) {
		Dialog dialog = mDialogs.get(cid);
		return dialog != null && respond(dialog.inviteTid, 200, nodeNo, "") ? 0 : -1;
	}

	public synchronized int ix_answer_paging_to_call(int cid, int did, int status, int electricKeyFlag) {
		Dialog dialog = mDialogs.get(cid);
		return dialog != null && respond(dialog.inviteTid, 200, null, "X-Paging-Status: " + status + "\r\n") ? 0 : -1;
	}

	// Video only: nothing to signal without a media stack.
	public synchronized int ix_answer_start_video_reception(int tid, int did) { return 0; }
	public synchronized int ix_answer_ignore_video_reception(int tid, int did) { return 0; }
	public synchronized int ix_postpone_video_call(int cid, int did) { return 0; }
	public synchronized int ix_resume_video_call(int cid, int did) { return 0; }

	// ---- the wire ----

	private void receive(DatagramSocket socket) {
		byte[] buf = new byte[65536];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				break;
			}
			Msg message = parse(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
			if (message != null) {
				message.from = (InetSocketAddress) packet.getSocketAddress();
				onMessage(socket, message);
			}
		}
	}

	private static Msg parse(String text) {
		try {
			String[] lines = text.replace("\r\n", "\n").split("\n\n", 2)[0].split("\n");
			String[] first = lines[0].split(" ", 3);
			Msg message = new Msg();
			if (first[0].startsWith("SIP/")) {
				message.status = Integer.parseInt(first[1]);
			} else {
				message.method = first[0];
			}
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				if (colon > 0) {
					message.headers.add(new String[] { lines[i].substring(0, colon).trim().toLowerCase(Locale.US), lines[i].substring(colon + 1).trim() });
				}
			}
			String[] cseq = message.get("cseq", 0).split("\\s+");
			message.seq = Integer.parseInt(cseq[0]);
			message.seqMethod = cseq[1];
			return message.get("call-id", 0) != null && message.get("from", 0) != null && message.get("to", 0) != null ? message : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private synchronized void onMessage(DatagramSocket socket, Msg message) {
		if (socket != mSocket) {
			return;
		}
		Dialog dialog = null;
		for (Dialog known : mDialogs.values()) {
			if (known.callId.equals(message.get("call-id", 0))) {
				dialog = known;
			}
		}
		if (message.method == null) {
			if (dialog == null) {
				return;
			}
			int code = message.status;
			int tid = tidOf(message);
			if (!"INVITE".equals(message.seqMethod)) {
				post(15 + code / 100 - 1, dialog, tid, message);
				return;
			}
			if (message.get("to", 0).contains(";tag=")) {
				dialog.remote = message.get("to", 0);
			}
			if (code >= 200) {
				request(dialog, "ACK", code < 300 ? ++mNextId : tid, message.seq, message.get("to", 0), "", "");
			}
			dialog.answered |= code >= 200 && code < 300;
			post(code < 200 ? (code == 180 || code == 183 ? 6 : 5) : 5 + code / 100, dialog, tid, message);
			if (code >= 300 && !dialog.answered) {
				drop(dialog);
			}
			return;
		}
		if (message.method.equals("ACK")) {
			if (dialog != null && dialog.answered) {
				post(12, dialog, ++mNextId, message);
			}
			return;
		}
		int tid = ++mNextId;
		mRequests.put(tid, message);
		String method = message.method;
		if (method.equals("INVITE")) {
			if (dialog == null) {
				dialog = new Dialog();
				dialog.cid = ++mNextId;
				dialog.peer = message.from;
				dialog.callId = message.get("call-id", 0);
				dialog.tag = Integer.toHexString(mRandom.nextInt());
				dialog.local = message.get("to", 0) + ";tag=" + dialog.tag;
				dialog.remote = message.get("from", 0);
				dialog.uri = uriOf(message.get("contact", 0) != null ? message.get("contact", 0) : dialog.remote);
				dialog.paging = message.get("x-paging", 0) != null;
				mDialogs.put(dialog.cid, dialog);
				post(2, dialog, tid, message);
			} else {
				post(3, dialog, tid, message);
			}
			message.cid = dialog.cid;
			dialog.inviteTid = tid;
		} else if (dialog != null && method.equals("BYE")) {
			message.cid = dialog.cid;
			respond(tid, 200, null, "");
			post(21, dialog, tid, message);
			drop(dialog);
		} else if (dialog != null && method.equals("CANCEL")) {
			message.cid = dialog.cid;
			respond(tid, 200, null, "");
			if (!dialog.answered) {
				respond(dialog.inviteTid, 487, null, "");
				post(13, dialog, tid, message);
				drop(dialog);
			}
		} else if (method.equals("BYE") || method.equals("CANCEL")) {
			respond(tid, 481, null, "");
		} else if (dialog != null && method.equals("INFO")) {
			message.cid = dialog.cid;
			post(14, dialog, tid, message);
		} else {
			post(23, null, tid, message);
		}
	}

	private void post(int type, Dialog dialog, int tid, Msg message) {
		if (!thread_started || mHandler == null) {
			return;
		}
		Event event = new Event();
		event.cid = dialog == null ? 0 : dialog.cid;
		event.tid = tid;
		event.paging = dialog != null && dialog.paging;
		event.msg = message;
		long handle = ++mNextId;
		mEvents.put(handle, event);
		mHandler.obtainMessage(type, Long.valueOf(handle)).sendToTarget();
	}

	private void drop(Dialog dialog) {
		if (mDialogs.remove(dialog.cid) != null) {
			post(22, dialog, 0, null);
		}
	}

	/** A response to the received request tid, sent back to where it came from. */
	private boolean respond(int tid, int code, String user, String extra) {
		Msg received = mRequests.get(tid);
		DatagramSocket socket = mSocket;
		if (received == null || socket == null) {
			return false;
		}
		Dialog dialog = mDialogs.get(received.cid);
		String to = received.get("to", 0);
		if (!to.contains(";tag=")) {
			to += ";tag=" + (dialog != null ? dialog.tag : Integer.toHexString(tid));
		}
		StringBuilder response = new StringBuilder("SIP/2.0 " + code + " " + phrase(code) + "\r\n");
		for (String[] header : received.headers) {
			if (header[0].equals("via")) {
				response.append("Via: ").append(header[1]).append("\r\n");
			}
		}
		response.append("From: ").append(received.get("from", 0)).append("\r\nTo: ").append(to).append("\r\nCall-ID: ").append(received.get("call-id", 0))
				.append("\r\nCSeq: ").append(received.get("cseq", 0)).append("\r\n");
		if (code >= 200 && code < 300 && "INVITE".equals(received.method)) {
			response.append("Contact: <sip:").append(user != null ? user : userOf(to)).append("@").append(me(socket)).append(">\r\n");
			if (dialog != null) {
				dialog.answered = true;
			}
		}
		boolean sent = send(received.from, response.append(extra).toString(), "");
		if (dialog != null && code >= 300 && !dialog.answered && "INVITE".equals(received.method)) {
			drop(dialog);
		}
		return sent;
	}

	private boolean request(Dialog dialog, String method, int tid, int cseq, String to, String extra, String body) {
		DatagramSocket socket = mSocket;
		if (socket == null) {
			return false;
		}
		return send(dialog.peer, method + " " + dialog.uri + " SIP/2.0\r\nVia: SIP/2.0/UDP " + me(socket) + ";branch=z9hG4bK" + tid
				+ "\r\nMax-Forwards: 70\r\nFrom: " + dialog.local + "\r\nTo: " + to + "\r\nCall-ID: " + dialog.callId
				+ "\r\nCSeq: " + cseq + " " + method + "\r\nContact: <sip:" + userOf(dialog.local) + "@" + me(socket) + ">\r\n" + extra, body);
	}

	private boolean send(InetSocketAddress to, String head, String body) {
		DatagramSocket socket = mSocket;
		if (socket == null || to == null || to.getAddress() == null || !to.getAddress().isLoopbackAddress()) {
			return false;
		}
		try {
			byte[] bodyBytes = body.getBytes("UTF-8");
			byte[] text = (head + "Content-Length: " + bodyBytes.length + "\r\n\r\n" + body).getBytes("UTF-8");
			socket.send(new DatagramPacket(text, text.length, to));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static String me(DatagramSocket socket) {
		return socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
	}

	private static String phrase(int code) {
		switch (code) {
		case 180: return "Ringing";
		case 200: return "OK";
		case 202: return "Accepted";
		case 481: return "Call Does Not Exist";
		case 486: return "Busy Here";
		case 487: return "Request Terminated";
		case 603: return "Decline";
		default: return "Status";
		}
	}

	/** The URI inside <...> if any, else the text up to its parameters. */
	private static String uriOf(String text) {
		int lt = text.indexOf('<');
		if (lt >= 0) {
			return text.substring(lt + 1, text.indexOf('>', lt));
		}
		int semi = text.indexOf(';');
		return (semi < 0 ? text : text.substring(0, semi)).trim();
	}

	private static String userOf(String text) {
		String uri = uriOf(text);
		int at = uri.indexOf('@');
		return at < 0 ? "" : uri.substring(uri.indexOf(':') + 1, at);
	}

	/** host[:port] of a SIP URI; without a port, the port this stack listens on (the system's SIP port). */
	private InetSocketAddress peerOf(String uri) {
		String hostAndPort = uri.substring(uri.indexOf('@') + 1);
		if (hostAndPort.startsWith("sip:")) {
			hostAndPort = hostAndPort.substring(4);
		}
		int colon = hostAndPort.lastIndexOf(':');
		try {
			int port = colon < 0 ? mSocket.getLocalPort() : Integer.parseInt(hostAndPort.substring(colon + 1));
			InetSocketAddress address = new InetSocketAddress(colon < 0 ? hostAndPort : hostAndPort.substring(0, colon), port);
			return address.isUnresolved() ? null : address;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static int tidOf(Msg message) {
		String via = message.get("via", 0);
		int i = via == null ? -1 : via.indexOf("branch=z9hG4bK");
		int j = i + 14;
		while (i >= 0 && j < via.length() && Character.isDigit(via.charAt(j))) {
			j++;
		}
		return i < 0 || j == i + 14 ? 0 : Integer.parseInt(via.substring(i + 14, j));
	}
}
