package com.to.auralismdm.profile;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dd.plist.NSDictionary;
import com.to.auralismdm.profile.exception.InvalidProfileException;
import com.to.auralismdm.profile.exception.ProfileInstallationFailedException;

/**
 * Common header for all profiles. Header fields are read once at construction and are not
 * refreshed if the dictionary changes.
 */
public abstract class Profile implements Parcelable {

    protected NSDictionary dictionary;

    protected String version;
    protected String UUID;
    protected String identifier;
    protected String name;
    protected String description;

    /**
     * Constructs a profile from the given {@link NSDictionary}
     * parsed from a profile plist
     *
     * @param dictionary
     *          the NSDictionary containing the parsed profile
     *          plist representation
     */
    public Profile(NSDictionary dictionary) {

        this.dictionary = dictionary;

        PlistParser parser = new PlistParser(dictionary);

        // Absent header keys become "", never null.
        version = parser.getString("PayloadVersion");
        UUID = parser.getString("PayloadUUID");
        identifier = parser.getString("PayloadIdentifier");
        name = parser.getString("PayloadDisplayName");
        description = parser.getString("PayloadDescription");
    }

    /**
     * Installs the profile on the device.
     *
     * @param context
     *          the context in which this method is called
     * @throws ProfileInstallationFailedException if installation fails
     */
    public abstract void install(Context context) throws ProfileInstallationFailedException;

    /**
     * Removes the profile on the device
     *
     * @param context
     *          the context in which this method is called
     */
    public abstract void remove(Context context);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole plist is written as ASCII text. The receiver re-parses it, so any state not
        // held in the dictionary, such as parsed payloads, is rebuilt.
        dest.writeString(dictionary.toASCIIPropertyList());
    }

    @Override
    public String toString() {
        return "Profile {" +
                "type = " + dictionary.objectForKey("PayloadType") +
                ", id = " + identifier +
                ", name = " + name +
                ", description = " + description +
                ", uuid = " + UUID +
                '}';
    }

    public static final Creator<Profile> CREATOR = new Creator<Profile>() {

        @Override
        public Profile createFromParcel(Parcel source) {
            try {
                // On parse failure the stack trace is printed and null is returned, so unparcelled
                // entries may be null.
                return ProfileFactory.createProfile(source.readString());

            } catch (InvalidProfileException e) { e.printStackTrace(); }

            return null;
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };
}
