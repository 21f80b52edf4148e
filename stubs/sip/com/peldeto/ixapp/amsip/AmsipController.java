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
			for (String[] h : headers) {
				if (h[0].equals(name) && pos-- == 0) {
					return h[1];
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
		Dialog d = mDialogs.get(did);
		long[] r = d == null ? null : mRtp.get(d.peer.getAddress());
		if (r == null) {
			return -1f;
		}
		long now = System.currentTimeMillis();
		float kbps = r[0] * 8f / Math.max(1, now - r[1]);
		r[0] = 0;
		r[1] = now;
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
				InetAddress a = mAddress == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(mAddress);
				mSocket = new DatagramSocket(new InetSocketAddress(a, port));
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
		final DatagramSocket s = mSocket;
		if (s != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					receive(s);
				}
			}, "sip-stand-in").start();
			try {
				final DatagramSocket r = new DatagramSocket(null);
				r.setReuseAddress(true);
				r.bind(new InetSocketAddress(s.getLocalAddress(), mAudioPort));
				mRtpSocket = r;
				new Thread(new Runnable() {
					@Override
					public void run() {
						count(r);
					}
				}, "rtp-stand-in").start();
			} catch (IOException e) {
				mRtpSocket = null;
			}
		}
	}

	private void count(DatagramSocket s) {
		byte[] buf = new byte[2048];
		while (!s.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				s.receive(p);
			} catch (IOException e) {
				break;
			}
			synchronized (this) {
				long[] r = mRtp.get(p.getAddress());
				if (r == null) {
					mRtp.put(p.getAddress(), r = new long[] { 0, System.currentTimeMillis() });
				}
				r[0] += p.getLength();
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

	public synchronized int am_event_get_cid(long evt) { Event e = mEvents.get(evt); return e == null ? 0 : e.cid; }
	public synchronized int am_event_get_tid(long evt) { Event e = mEvents.get(evt); return e == null ? 0 : e.tid; }
	public synchronized int am_event_get_did(long evt) { return am_event_get_cid(evt); }
	public synchronized void am_event_release(long evt) { mEvents.remove(evt); }
	public synchronized boolean ix_is_event_paging(long evt) { Event e = mEvents.get(evt); return e != null && e.paging; }
	public synchronized boolean ix_is_refer(long evt) { Msg m = msg(evt); return m != null && "REFER".equals(m.method); }
	public synchronized boolean ix_is_notify(long evt) { Msg m = msg(evt); return m != null && "NOTIFY".equals(m.method); }

	/** From and To come without their tag, e.g. "Name" <sip:0002@127.0.0.2>. */
	public synchronized String am_event_get_request_header(long evt, String name, int pos) {
		Msg m = msg(evt);
		String n = name.toLowerCase(Locale.US);
		String v = m == null ? null : m.get(n, pos);
		if (v != null && (n.equals("from") || n.equals("to")) && v.indexOf('>') > 0) {
			v = v.substring(0, v.lastIndexOf('>') + 1);
		}
		return v;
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
		Event e = mEvents.get(evt);
		return e == null ? null : e.msg;
	}

	private String header(long evt, String name) {
		Msg m = msg(evt);
		return m == null ? null : m.get(name, 0);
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
		Dialog d = new Dialog();
		d.uri = uriOf(target);
		d.peer = peerOf(d.uri);
		if (d.peer == null) {
			return -1;
		}
		d.cid = ++mNextId;
		d.outgoing = true;
		d.paging = paging;
		d.tag = Integer.toHexString(mRandom.nextInt());
		d.callId = Integer.toHexString(mRandom.nextInt()) + "-" + d.cid + "@" + mAddress;
		d.local = identity + ";tag=" + d.tag;
		d.remote = "<" + d.uri + ">";
		d.cseq = 1;
		d.inviteTid = ++mNextId;
		if (!request(d, "INVITE", d.inviteTid, d.cseq, d.remote, extra, "")) {
			return -1;
		}
		mDialogs.put(d.cid, d);
		return d.cid;
	}

	public synchronized int ix_monitor_transition_video_door(int cid, int did, int monitorTimeout) { return reinvite(cid, "X-Monitor: 0\r\n"); }
	public synchronized int ix_monitor_transition_audio_door(int cid, int did, int monitorTimeout) { return reinvite(cid, "X-Monitor: 0\r\n"); }

	/** Turns an incoming page into a call: a re-INVITE naming this station, answered by ix_answer_paging_to_call. */
	public synchronized int ix_paging_to_call(int cid, int did, int pagingTimeout, int electricKeyFlag, String location, String nodeNo, String deviceName) {
		return reinvite(cid, "X-Paging: to-call\r\nX-Paging-Station-Number: " + nodeNo + "\r\nX-Paging-Station-Name: " + deviceName
				+ "\r\nX-Paging-Station-Location: " + location + "\r\nX-Paging-Timer: " + pagingTimeout + "\r\n");
	}

	private int reinvite(int cid, String extra) {
		Dialog d = mDialogs.get(cid);
		if (d == null) {
			return -1;
		}
		d.inviteTid = ++mNextId;
		return request(d, "INVITE", d.inviteTid, ++d.cseq, d.remote, extra, "") ? 0 : -1;
	}

	public synchronized int ix_send_info(int did, String text) {
		Dialog d = mDialogs.get(did);
		return d != null && request(d, "INFO", ++mNextId, ++d.cseq, d.remote, "Content-Type: text/plain\r\n", text) ? 0 : -1;
	}

	/** BYE once answered, CANCEL while our INVITE rings, 603 while theirs rings; the call is released at once. */
	public synchronized int ix_disconnect(int cid, int did, int reason) {
		return end(cid, "X-Reason: " + reason + "\r\n");
	}

	public synchronized int ix_paging_disconnect(int cid, int did, int reason) {
		return end(cid, "X-Paging-Status: 0\r\nX-Paging-Reason: " + reason + "\r\n");
	}

	private int end(int cid, String extra) {
		Dialog d = mDialogs.get(cid);
		if (d == null) {
			return -1;
		}
		boolean sent;
		if (d.answered) {
			sent = request(d, "BYE", ++mNextId, ++d.cseq, d.remote, extra, "");
		} else if (d.outgoing) {
			sent = request(d, "CANCEL", d.inviteTid, d.cseq, "<" + d.uri + ">", extra, "");
		} else {
			sent = respond(d.inviteTid, 603, null, extra);
		}
		drop(d);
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
		Dialog d = mDialogs.get(cid);
		return d != null && respond(d.inviteTid, 200, nodeNo, "") ? 0 : -1;
	}

	public synchronized int ix_answer_paging_to_call(int cid, int did, int status, int electricKeyFlag) {
		Dialog d = mDialogs.get(cid);
		return d != null && respond(d.inviteTid, 200, null, "X-Paging-Status: " + status + "\r\n") ? 0 : -1;
	}

	// Video only: nothing to signal without a media stack.
	public synchronized int ix_answer_start_video_reception(int tid, int did) { return 0; }
	public synchronized int ix_answer_ignore_video_reception(int tid, int did) { return 0; }
	public synchronized int ix_postpone_video_call(int cid, int did) { return 0; }
	public synchronized int ix_resume_video_call(int cid, int did) { return 0; }

	// ---- the wire ----

	private void receive(DatagramSocket s) {
		byte[] buf = new byte[65536];
		while (!s.isClosed()) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				s.receive(p);
			} catch (IOException e) {
				break;
			}
			Msg m = parse(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
			if (m != null) {
				m.from = (InetSocketAddress) p.getSocketAddress();
				onMessage(s, m);
			}
		}
	}

	private static Msg parse(String text) {
		try {
			String[] lines = text.replace("\r\n", "\n").split("\n\n", 2)[0].split("\n");
			String[] first = lines[0].split(" ", 3);
			Msg m = new Msg();
			if (first[0].startsWith("SIP/")) {
				m.status = Integer.parseInt(first[1]);
			} else {
				m.method = first[0];
			}
			for (int i = 1; i < lines.length; i++) {
				int c = lines[i].indexOf(':');
				if (c > 0) {
					m.headers.add(new String[] { lines[i].substring(0, c).trim().toLowerCase(Locale.US), lines[i].substring(c + 1).trim() });
				}
			}
			String[] cseq = m.get("cseq", 0).split("\\s+");
			m.seq = Integer.parseInt(cseq[0]);
			m.seqMethod = cseq[1];
			return m.get("call-id", 0) != null && m.get("from", 0) != null && m.get("to", 0) != null ? m : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private synchronized void onMessage(DatagramSocket s, Msg m) {
		if (s != mSocket) {
			return;
		}
		Dialog d = null;
		for (Dialog i : mDialogs.values()) {
			if (i.callId.equals(m.get("call-id", 0))) {
				d = i;
			}
		}
		if (m.method == null) {
			if (d == null) {
				return;
			}
			int code = m.status;
			int tid = tidOf(m);
			if (!"INVITE".equals(m.seqMethod)) {
				post(15 + code / 100 - 1, d, tid, m);
				return;
			}
			if (m.get("to", 0).contains(";tag=")) {
				d.remote = m.get("to", 0);
			}
			if (code >= 200) {
				request(d, "ACK", code < 300 ? ++mNextId : tid, m.seq, m.get("to", 0), "", "");
			}
			d.answered |= code >= 200 && code < 300;
			post(code < 200 ? (code == 180 || code == 183 ? 6 : 5) : 5 + code / 100, d, tid, m);
			if (code >= 300 && !d.answered) {
				drop(d);
			}
			return;
		}
		if (m.method.equals("ACK")) {
			if (d != null && d.answered) {
				post(12, d, ++mNextId, m);
			}
			return;
		}
		int tid = ++mNextId;
		mRequests.put(tid, m);
		String method = m.method;
		if (method.equals("INVITE")) {
			if (d == null) {
				d = new Dialog();
				d.cid = ++mNextId;
				d.peer = m.from;
				d.callId = m.get("call-id", 0);
				d.tag = Integer.toHexString(mRandom.nextInt());
				d.local = m.get("to", 0) + ";tag=" + d.tag;
				d.remote = m.get("from", 0);
				d.uri = uriOf(m.get("contact", 0) != null ? m.get("contact", 0) : d.remote);
				d.paging = m.get("x-paging", 0) != null;
				mDialogs.put(d.cid, d);
				post(2, d, tid, m);
			} else {
				post(3, d, tid, m);
			}
			m.cid = d.cid;
			d.inviteTid = tid;
		} else if (d != null && method.equals("BYE")) {
			m.cid = d.cid;
			respond(tid, 200, null, "");
			post(21, d, tid, m);
			drop(d);
		} else if (d != null && method.equals("CANCEL")) {
			m.cid = d.cid;
			respond(tid, 200, null, "");
			if (!d.answered) {
				respond(d.inviteTid, 487, null, "");
				post(13, d, tid, m);
				drop(d);
			}
		} else if (method.equals("BYE") || method.equals("CANCEL")) {
			respond(tid, 481, null, "");
		} else if (d != null && method.equals("INFO")) {
			m.cid = d.cid;
			post(14, d, tid, m);
		} else {
			post(23, null, tid, m);
		}
	}

	private void post(int type, Dialog d, int tid, Msg m) {
		if (!thread_started || mHandler == null) {
			return;
		}
		Event e = new Event();
		e.cid = d == null ? 0 : d.cid;
		e.tid = tid;
		e.paging = d != null && d.paging;
		e.msg = m;
		long handle = ++mNextId;
		mEvents.put(handle, e);
		mHandler.obtainMessage(type, Long.valueOf(handle)).sendToTarget();
	}

	private void drop(Dialog d) {
		if (mDialogs.remove(d.cid) != null) {
			post(22, d, 0, null);
		}
	}

	/** A response to the received request tid, sent back to where it came from. */
	private boolean respond(int tid, int code, String user, String extra) {
		Msg r = mRequests.get(tid);
		DatagramSocket s = mSocket;
		if (r == null || s == null) {
			return false;
		}
		Dialog d = mDialogs.get(r.cid);
		String to = r.get("to", 0);
		if (!to.contains(";tag=")) {
			to += ";tag=" + (d != null ? d.tag : Integer.toHexString(tid));
		}
		StringBuilder b = new StringBuilder("SIP/2.0 " + code + " " + phrase(code) + "\r\n");
		for (String[] h : r.headers) {
			if (h[0].equals("via")) {
				b.append("Via: ").append(h[1]).append("\r\n");
			}
		}
		b.append("From: ").append(r.get("from", 0)).append("\r\nTo: ").append(to).append("\r\nCall-ID: ").append(r.get("call-id", 0))
				.append("\r\nCSeq: ").append(r.get("cseq", 0)).append("\r\n");
		if (code >= 200 && code < 300 && "INVITE".equals(r.method)) {
			b.append("Contact: <sip:").append(user != null ? user : userOf(to)).append("@").append(me(s)).append(">\r\n");
			if (d != null) {
				d.answered = true;
			}
		}
		boolean sent = send(r.from, b.append(extra).toString(), "");
		if (d != null && code >= 300 && !d.answered && "INVITE".equals(r.method)) {
			drop(d);
		}
		return sent;
	}

	private boolean request(Dialog d, String method, int tid, int cseq, String to, String extra, String body) {
		DatagramSocket s = mSocket;
		if (s == null) {
			return false;
		}
		return send(d.peer, method + " " + d.uri + " SIP/2.0\r\nVia: SIP/2.0/UDP " + me(s) + ";branch=z9hG4bK" + tid
				+ "\r\nMax-Forwards: 70\r\nFrom: " + d.local + "\r\nTo: " + to + "\r\nCall-ID: " + d.callId
				+ "\r\nCSeq: " + cseq + " " + method + "\r\nContact: <sip:" + userOf(d.local) + "@" + me(s) + ">\r\n" + extra, body);
	}

	private boolean send(InetSocketAddress to, String head, String body) {
		DatagramSocket s = mSocket;
		if (s == null || to == null || to.getAddress() == null || !to.getAddress().isLoopbackAddress()) {
			return false;
		}
		try {
			byte[] b = body.getBytes("UTF-8");
			byte[] text = (head + "Content-Length: " + b.length + "\r\n\r\n" + body).getBytes("UTF-8");
			s.send(new DatagramPacket(text, text.length, to));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static String me(DatagramSocket s) {
		return s.getLocalAddress().getHostAddress() + ":" + s.getLocalPort();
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
	private static String uriOf(String s) {
		int lt = s.indexOf('<');
		if (lt >= 0) {
			return s.substring(lt + 1, s.indexOf('>', lt));
		}
		int semi = s.indexOf(';');
		return (semi < 0 ? s : s.substring(0, semi)).trim();
	}

	private static String userOf(String s) {
		String u = uriOf(s);
		int at = u.indexOf('@');
		return at < 0 ? "" : u.substring(u.indexOf(':') + 1, at);
	}

	/** host[:port] of a SIP URI; without a port, the port this stack listens on (the system's SIP port). */
	private InetSocketAddress peerOf(String uri) {
		String h = uri.substring(uri.indexOf('@') + 1);
		if (h.startsWith("sip:")) {
			h = h.substring(4);
		}
		int colon = h.lastIndexOf(':');
		try {
			int port = colon < 0 ? mSocket.getLocalPort() : Integer.parseInt(h.substring(colon + 1));
			InetSocketAddress a = new InetSocketAddress(colon < 0 ? h : h.substring(0, colon), port);
			return a.isUnresolved() ? null : a;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static int tidOf(Msg m) {
		String via = m.get("via", 0);
		int i = via == null ? -1 : via.indexOf("branch=z9hG4bK");
		int j = i + 14;
		while (i >= 0 && j < via.length() && Character.isDigit(via.charAt(j))) {
			j++;
		}
		return i < 0 || j == i + 14 ? 0 : Integer.parseInt(via.substring(i + 14, j));
	}
}
