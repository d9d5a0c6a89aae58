/*
 * Holds one managed app's settings and its download state. It is read from a plist dictionary
 * through PlistParser, written back by getDictionary under the same seven keys, and passed between
 * components as a Parcelable. isInstalled combines the download flag with a package lookup, and
 * getStatus turns that result and the rejected flag into a status string.
 */
package com.to.auralismdm.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.dd.plist.NSDictionary;
import com.to.auralismdm.profile.PlistParser;

public class App implements Parcelable
{
    /**
     * getStatus returns only the first three of these status strings.
     */
    public static final String APP_PROMPTING = "Prompting";
    public static final String APP_REJECTED = "UserRejected";
    public static final String APP_MANAGED = "Managed";
    public static final String APP_FAILED = "Failed";

    public String identifier;
    public String name;
    public String manifestURL;
    public boolean force;

    /**
     * The rejected flag is set by AppManager.reject and cleared by AppManager.accepted. A nonzero
     * downloadId marks a queued download, and the download callback resets it to 0 when the
     * download ends.
     */
    public boolean rejected = false;
    public int downloadId = 0;
    public boolean downloadSuccessful = false;

    /**
     * CREATOR uses this empty constructor and then assigns every field directly.
     */
    public App()
    {
    }

    /**
     * These keys must match the ones in getDictionary, so that a saved plist reads back into the
     * same field values.
     */
    public App(PlistParser parser)
    {
        identifier = parser.getString("Identifier");
        name = parser.getString("Name");
        manifestURL = parser.getString("ManifestURL");
        force = parser.getBoolean("Force");
        rejected = parser.getBoolean("Rejected");
        downloadId = parser.getInt("DownloadId");
        downloadSuccessful = parser.getBoolean("DownloadSuccessful");
    }

    public App(NSDictionary dict)
    {
        this(new PlistParser(dict));
    }

    public boolean isInstalled(Context context)
    {
        // An app with a ManifestURL counts as installed only after its own APK download has
        // succeeded. For example, if manifestURL is set and downloadSuccessful is false, this
        // returns false even when a package with the same identifier is on the device.
        if (hasManifestURL() && !downloadSuccessful)
        {
            return false;
        }

        PackageManager pm = context.getPackageManager();
        try
        {
            // Flags of 0 are enough because only the package's existence matters here.
            // NameNotFoundException means the package is absent.
            pm.getPackageInfo(identifier, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order here must match the read order in createFromParcel exactly. Each boolean
        // travels as a single byte, 1 or 0.
        dest.writeString(identifier);
        dest.writeString(name);
        dest.writeString(manifestURL);
        dest.writeByte((byte) (force ? 1 : 0));
        dest.writeByte((byte) (rejected ? 1 : 0));
        dest.writeInt(downloadId);
        dest.writeByte((byte) (downloadSuccessful ? 1 : 0));
    }

    public static final Creator<App> CREATOR = new Creator<App>()
    {
        @Override
        public App createFromParcel(Parcel in)
        {
            App app = new App();
            app.identifier = in.readString();
            app.name = in.readString();
            app.manifestURL = in.readString();
            app.force = in.readByte() != 0;
            app.rejected = in.readByte() != 0;
            app.downloadId = in.readInt();
            app.downloadSuccessful = in.readByte() != 0;
            return app;
        }

        @Override
        public App[] newArray(int size)
        {
            return new App[size];
        }
    };

    public NSDictionary getDictionary()
    {
        NSDictionary dict = new NSDictionary();
        dict.put("Identifier", identifier);
        dict.put("Name", name);
        dict.put("ManifestURL", manifestURL);
        dict.put("Force", force);
        dict.put("Rejected", rejected);
        dict.put("DownloadId", downloadId);
        dict.put("DownloadSuccessful", downloadSuccessful);
        return dict;
    }

    public String getStatus(Context context)
    {
        String status;

        // Being installed takes priority over the rejected flag, so a rejected app that is on the
        // device reports Managed.
        if (isInstalled(context))
        {
            status = APP_MANAGED;
        }
        else if (rejected)
        {
            status = APP_REJECTED;
        }
        else
        {
            status = APP_PROMPTING;
        }

        return status;
    }

    public boolean hasManifestURL()
    {
        // A null or an empty URL both mean there is no custom APK, and InstallApplicationActivity
        // then sends the user to the store.
        return manifestURL != null && !manifestURL.isEmpty();
    }
}
