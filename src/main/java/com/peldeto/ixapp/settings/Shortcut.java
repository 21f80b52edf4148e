/*
 * Describes one quick-dial target as a session type, an index into a station or group list, and a
 * priority, each -1 when unset. A station looked up through the configuration manager is cached
 * and parcelled with the three ints. getAddressBookType resolves stations for monitor and call
 * sessions, and getGroup resolves groups for the other sessions. setDestinationId recomputes the
 * cache from the current session type, so the session type should be set first.
 */
package com.peldeto.ixapp.settings;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The class is used for holding information about station or group.
 *
 */
public class Shortcut implements Parcelable {
    private int sessionType;
    private int destinationId;
    private int priority;
    /**
     * Cached station; null means not yet looked up or not a station session.
     */
    private AddressBookType mAddressBookType = null;

    public Shortcut() {
        sessionType = SettingsConstants.Session_Undefined;
        destinationId = SettingsConstants.Destination_Undefined;
        priority = SettingsConstants.Priority_Undefined;
    }

    public Shortcut(int sessionType, int destinationId, int priority) {
        this.sessionType = sessionType;
        this.destinationId = destinationId;
        this.priority = priority;
    }

    /**
     * Also drops the cached station, so a reused Shortcut cannot return the old one.
     */
    public void resetShortcut() {
        sessionType = SettingsConstants.Session_Undefined;
        destinationId = SettingsConstants.Destination_Undefined;
        priority = SettingsConstants.Priority_Undefined;
        mAddressBookType = null;
    }

    /**
     * Shares the source's cached station object instead of looking it up again.
     */
    public void copyValues(Shortcut s) {
        sessionType = s.sessionType;
        destinationId = s.destinationId;
        priority = s.priority;
        mAddressBookType = s.mAddressBookType;
    }

    public int getSessionType() {
        return sessionType;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    public int getDestinationId() {
        return destinationId;
    }

    public void setDestinationId(int destinationId) {
        this.destinationId = destinationId;
        // Clearing first forces a fresh lookup; with session type 0 and destination 2, the cache
        // becomes the door station stored under 2.
        mAddressBookType = null;
        getAddressBookType();
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sessionType);
        dest.writeInt(destinationId);
        dest.writeInt(priority);
        // The station goes after the three ints, and the Parcel constructor reads in that same
        // order; a null station is written and read back as null.
        dest.writeParcelable(mAddressBookType, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }

    public static final Parcelable.Creator<Shortcut> CREATOR = new Parcelable.Creator<Shortcut>() {
        @Override
        public Shortcut[] newArray(int size) {
            return new Shortcut[size];
        }

        @Override
        public Shortcut createFromParcel(Parcel source) {
            return new Shortcut(source);
        }
    };

    private Shortcut(Parcel in) {
        sessionType = in.readInt();
        destinationId = in.readInt();
        priority = in.readInt();
        mAddressBookType = in.readParcelable(AddressBookType.class.getClassLoader());
    }

    /**
     * Returns the cache when set; for any session other than 0 or 1 it stays null.
     */
    public AddressBookType getAddressBookType() {
        if (mAddressBookType == null) {
            if (sessionType == SettingsConstants.Session_MonitorDoorStation)
                mAddressBookType = Settings.getConfManager().getAddressBookDoorStations().get(destinationId);
            else if (sessionType == SettingsConstants.Session_CallStation)
                mAddressBookType = Settings.getConfManager().getAddressBook().get(destinationId);
        }

        return mAddressBookType;
    }

    public Shortcut(AddressBookType station, int sessionType, int priority) {
        mAddressBookType = station;
        this.sessionType = sessionType;
        // indexOf gives -1 for a station not in the address book, which equals
        // Destination_Undefined.
        destinationId = Settings.getConfManager().getAddressBook().indexOf(station);
        this.priority = priority;
    }

    /**
     * Keeps no cached station; a model absent from the group list gives -1.
     */
    public Shortcut(GroupModel model, int sessionType, int priority) {
        destinationId = Settings.getConfManager().getGroups().indexOf(model);
        this.priority = priority;
        this.sessionType = sessionType;
    }

    /**
     * All-page ignores destinationId; for call and page groups an out-of-range index such as -1 is
     * caught and null is returned.
     */
    public GroupModel getGroup() {
        GroupModel group = null;
        if (sessionType == SettingsConstants.Session_AllPage)
            group = Settings.getConfManager().getAllPageGroup();
        else if (sessionType == SettingsConstants.Session_CallGroup || sessionType == SettingsConstants.Session_PageGroup) {
            try {
                group = Settings.getConfManager().getGroups().get(destinationId);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        return group;
    }
}
