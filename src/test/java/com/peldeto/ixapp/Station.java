/*
 * Plays a remote station with one UDP socket bound to port 5060 on its own loopback address. It
 * sends hand-built SIP text to port 5060 at the app's address and reads what comes back. await
 * alternates short socket reads with Host.run so the app keeps working while a test waits. invite
 * opens a dialog, reply answers a request from the app, and request sends a follow-up inside a
 * dialog; reply and request copy their headers from earlier messages through header(). Close it
 * after use so the address is freed.
 */
package com.peldeto.ixapp;

import com.peldeto.ixapp.host.Host;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/** A remote station in a test: a UDP socket on its own loopback address speaking plain SIP to the app. */
public class Station implements AutoCloseable {

	public final String number;
	public final String name;
	public final String ip;
	private final DatagramSocket socket;
	/**
	 * Shared by invite and request, so the values they build from it (Call-IDs, tags, branch
	 * values) do not repeat within one station.
	 */
	private int seq;
	/** The phone's address the station sends to. */
	public String app = "127.0.0.1";

	public Station(String number, String name, String ip) throws Exception {
		this.number = number;
		this.name = name;
		this.ip = ip;
		// Created unbound, because SO_REUSEADDR only has an effect if it is set before bind. This
		// lets a later test bind the same address again soon after a close.
		socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(ip, 5060));
		// The 20 ms timeout makes receive return, so await can run the app between reads.
		socket.setSoTimeout(20);
	}

	public void send(String text) throws Exception {
		// First turns CRLF into LF so existing pairs are not doubled, then turns every LF into
		// CRLF. Example: "a\r\nb\n" becomes "a\nb\n" and then "a\r\nb\r\n".
		byte[] b = text.replace("\r\n", "\n").replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8);
		socket.send(new DatagramPacket(b, b.length, InetAddress.getByName(app), 5060));
	}

	/** Runs the app until a message starting with start arrives; returns it, or null after ms. */
	public String await(String start, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		byte[] buf = new byte[8192];
		while (System.currentTimeMillis() < end) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				// A received message that does not start with start is dropped and cannot be
				// awaited later.
				socket.receive(p);
				String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
				if (msg.startsWith(start))
					return msg;
			} catch (SocketTimeoutException e) {
				Host.run(20);
			}
		}
		return null;
	}

	/** Sends an INVITE with the given extra headers (e.g. "X-Device-Kind: 0"); returns its Call-ID. */
	public String invite(String... headers) throws Exception {
		// With seq 1, station 0002 gets "c1-0002@" followed by its IP. The branch is built from
		// this id's hash, and the From tag from seq.
		String callId = "c" + (++seq) + "-" + number + "@" + ip;
		StringBuilder b = new StringBuilder();
		b.append("INVITE sip:0001@127.0.0.1 SIP/2.0\n")
				.append("Via: SIP/2.0/UDP ").append(ip).append(":5060;branch=z9hG4bK").append(callId.hashCode()).append('\n')
				.append("From: \"").append(name).append("\" <sip:").append(number).append('@').append(ip).append(">;tag=t").append(seq).append('\n')
				.append("To: <sip:0001@127.0.0.1>\n")
				.append("Call-ID: ").append(callId).append('\n')
				.append("CSeq: 1 INVITE\n");
		for (String h : headers)
			b.append(h).append('\n');
		b.append("Content-Length: 0\n\n");
		send(b.toString());
		return callId;
	}

	/** Sends a request (ACK, BYE, CANCEL, INFO, ...) in the dialog of a response or request received. */
	public void request(String method, String inDialogOf, int cseq, String... headers) throws Exception {
		StringBuilder b = new StringBuilder();
		b.append(method).append(" sip:0001@127.0.0.1 SIP/2.0\n")
				.append("Via: SIP/2.0/UDP ").append(ip).append(":5060;branch=z9hG4bKr").append(++seq).append('\n');
		// Checks whether the earlier message's From is this station. If it is, From and To are
		// copied as they are; if not, they are swapped, so that From always names this station.
		boolean mine = header(inDialogOf, "From").contains("sip:" + number + "@");
		b.append("From: ").append(header(inDialogOf, mine ? "From" : "To")).append('\n');
		b.append("To: ").append(header(inDialogOf, mine ? "To" : "From")).append('\n');
		b.append("Call-ID: ").append(header(inDialogOf, "Call-ID")).append('\n');
		b.append("CSeq: ").append(cseq).append(' ').append(method).append('\n');
		for (String h : headers)
			b.append(h).append('\n');
		b.append("Content-Length: 0\n\n");
		send(b.toString());
	}

	/** Answers a request received from the app. */
	public void reply(String request, int code, String reason, String... headers) throws Exception {
		StringBuilder b = new StringBuilder("SIP/2.0 ").append(code).append(' ').append(reason).append('\n');
		for (String h : new String[] { "Via", "From" })
			b.append(h).append(": ").append(header(request, h)).append('\n');
		String to = header(request, "To");
		// Adds a To tag only when the request has none yet, reusing any tag the dialog already
		// carries.
		b.append("To: ").append(to).append(to.contains("tag=") ? "" : ";tag=s" + number).append('\n');
		b.append("Call-ID: ").append(header(request, "Call-ID")).append('\n');
		b.append("CSeq: ").append(header(request, "CSeq")).append('\n');
		b.append("Contact: <sip:").append(number).append('@').append(ip).append(":5060>\n");
		for (String h : headers)
			b.append(h).append('\n');
		b.append("Content-Length: 0\n\n");
		send(b.toString());
	}

	public static String header(String msg, String name) {
		// Splits on CRLF, so it expects text in the form sent over the wire. The name and colon
		// are matched case-insensitively, and only the first matching line counts, so
		// header("X-Paging: unicast", "x-paging") gives "unicast".
		for (String line : msg.split("\r\n"))
			if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
				return line.substring(name.length() + 1).trim();
		return null;
	}

	@Override
	public void close() {
		socket.close();
	}
}
