/*
 * Holds a server URL with a username and password, and is Parcelable so it can travel in an Intent
 * or Bundle. writeToParcel stores the URL in its external form followed by the two strings, and
 * the Parcel constructor reads them back in that same order.
 */
package com.to.auralismdm;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;

public class ServerSettings implements Parcelable {

    protected URL url;
    protected String username;
    protected String password;

    public ServerSettings(URL url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    private ServerSettings(Parcel in) {
        try {
            // A URL string that does not parse is rethrown as an unchecked exception.
            this.url = new URL(in.readString());
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }

        this.username = in.readString();
        this.password = in.readString();
    }

    public URL getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The parcel holds no file descriptors, hence 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(url.toExternalForm());
        parcel.writeString(username);
        parcel.writeString(password);
    }

    public static final Parcelable.Creator<ServerSettings> CREATOR = new Parcelable.Creator<ServerSettings>() {
        @Override
        public ServerSettings createFromParcel(Parcel in) {
            return new ServerSettings(in);
        }

        @Override
        public ServerSettings[] newArray(int size) {
            return new ServerSettings[size];
        }
    };
}
