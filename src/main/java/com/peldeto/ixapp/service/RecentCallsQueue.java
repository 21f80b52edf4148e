package com.peldeto.ixapp.service;

import com.peldeto.ixapp.application.IXAppApplication;
import com.peldeto.ixapp.log.applog.Log;
import com.peldeto.ixapp.settings.AddressBookType;
import com.peldeto.ixapp.settings.SettingsConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Process-wide list of recent calls, kept in recent_calls.bin in the settings folder of the app's
 * files (the folder Settings creates). getInstance() loads it, dump() writes it back.
 */
public class RecentCallsQueue {

	private static final String TAG = "RecentCallsQueue";
	private static final String FILE_NAME = "recent_calls.bin";

	public enum RecentCallType {
		Incoming, Outgoing, GroupCall, IncomingPage, OutgoingPage
	}

	/**
	 * id is the station number for Incoming, Outgoing and IncomingPage, and the group number as
	 * decimal text for GroupCall and OutgoingPage (-999 for the page-all group).
	 */
	public static class RecentCall {
		public RecentCallType type;
		public Date date;
		public String id;
		private int mSessionType;
		private AddressBookType mStation;

		/**
		 * The station stored with the call, null for group calls and pages.
		 */
		public AddressBookType getStation() {
			return mStation;
		}

		/**
		 * One of SettingsConstants.Session_CallStation, _CallGroup, _PageGroup, _AllPage.
		 */
		public int getSessionType() {
			return mSessionType;
		}
	}

	private static volatile RecentCallsQueue mInstance;

	private final List<RecentCall> mCalls = new ArrayList<RecentCall>();

	private RecentCallsQueue() {
		load();
	}

	public static RecentCallsQueue getInstance() {
		if (mInstance == null) {
			synchronized (RecentCallsQueue.class) {
				if (mInstance == null) {
					mInstance = new RecentCallsQueue();
				}
			}
		}
		return mInstance;
	}

	/**
	 * Monitoring calls are not recent calls and are ignored.
	 */
	public synchronized void addCall(Call call) {
		RecentCall rc = new RecentCall();
		rc.date = call.getCallCreated();
		switch (call.getCallType()) {
		case Incoming:
			rc.type = RecentCallType.Incoming;
			rc.mSessionType = SettingsConstants.Session_CallStation;
			break;
		case IncomingPaging:
			rc.type = RecentCallType.IncomingPage;
			rc.mSessionType = SettingsConstants.Session_CallStation;
			break;
		case Outgoing:
			rc.type = RecentCallType.Outgoing;
			rc.mSessionType = SettingsConstants.Session_CallStation;
			break;
		case CallGroup:
			rc.type = RecentCallType.GroupCall;
			rc.mSessionType = SettingsConstants.Session_CallGroup;
			break;
		case PageGroup:
			rc.type = RecentCallType.OutgoingPage;
			rc.mSessionType = SettingsConstants.Session_PageGroup;
			break;
		case PageAll:
			rc.type = RecentCallType.OutgoingPage;
			rc.mSessionType = SettingsConstants.Session_AllPage;
			break;
		default:
			return;
		}
		if (rc.type == RecentCallType.GroupCall || rc.type == RecentCallType.OutgoingPage) {
			rc.id = String.valueOf(call.getGroup().getGroupNumber());
		} else {
			rc.mStation = call.getStation();
			rc.id = rc.mStation != null ? rc.mStation.getStationNumber() : null;
		}
		mCalls.add(rc);
	}

	/**
	 * Returns a copy, in the order the calls were added.
	 */
	public synchronized Collection<RecentCall> getCalls() {
		return new ArrayList<RecentCall>(mCalls);
	}

	public synchronized void remove(RecentCall call) {
		mCalls.remove(call);
	}

	public synchronized void clear() {
		mCalls.clear();
	}

	/**
	 * The file holds an int count, then per call: type ordinal, date in ms, id, session type, a
	 * flag for the station and, if set, the station's number, name, location, type, IPv4 and
	 * device kind. Failures are logged, not thrown.
	 */
	public synchronized void dump() {
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(getFileName())));
			out.writeInt(mCalls.size());
			for (RecentCall rc : mCalls) {
				out.writeInt(rc.type.ordinal());
				out.writeLong(rc.date.getTime());
				writeString(out, rc.id);
				out.writeInt(rc.mSessionType);
				out.writeBoolean(rc.mStation != null);
				if (rc.mStation != null) {
					writeString(out, rc.mStation.getStationNumber());
					writeString(out, rc.mStation.getStationName());
					writeString(out, rc.mStation.getLocation());
					out.writeInt(rc.mStation.getType());
					writeString(out, rc.mStation.getIpv4String());
					out.writeInt(rc.mStation.getDeviceKind());
				}
			}
		} catch (IOException ex) {
			Log.e(TAG, "Could not write recent calls: " + ex.getMessage());
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException ex) {
				Log.e(TAG, "Could not write recent calls: " + ex.getMessage());
			}
		}
	}

	/**
	 * A missing file leaves the list empty; a truncated one keeps the calls read before the end.
	 */
	private void load() {
		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(getFileName())));
			int size = in.readInt();
			for (int i = 0; i < size; ++i) {
				RecentCall rc = new RecentCall();
				rc.type = RecentCallType.values()[in.readInt()];
				rc.date = new Date(in.readLong());
				rc.id = in.readUTF();
				rc.mSessionType = in.readInt();
				if (in.readBoolean()) {
					String number = in.readUTF();
					String name = in.readUTF();
					String location = in.readUTF();
					int type = in.readInt();
					String ipv4 = in.readUTF();
					int deviceKind = in.readInt();
					rc.mStation = new AddressBookType(number, name, location, type, ipv4, deviceKind);
				}
				mCalls.add(rc);
			}
		} catch (IOException ex) {
			Log.w(TAG, "Could not read recent calls: " + ex.getMessage());
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException ex) {
			}
		}
	}

	private static void writeString(DataOutputStream out, String value) throws IOException {
		out.writeUTF(value != null ? value : "");
	}

	private static String getFileName() {
		return IXAppApplication.getAppContext().getFilesDir().getAbsolutePath()
				+ "/" + SettingsConstants.settingsSubDir + "/" + FILE_NAME;
	}
}
