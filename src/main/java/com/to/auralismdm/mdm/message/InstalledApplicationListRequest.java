package com.to.auralismdm.mdm.message;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class InstalledApplicationListRequest extends AbstractMdmMessage
        implements MdmCommand {
    public static final String TAG = "com.to.auralis.InstalledApplicationList";
    public static final String TYPE = "InstalledApplicationList";

    public InstalledApplicationListRequest(NSDictionary dict) {
        super(dict);
    }

    @Override
    public MdmResult getResult(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);
        // Slots follow the package list's indexes, so a package skipped for lacking a name leaves
        // its slot unset.
        NSArray apps = new NSArray(installedPackages.size());
        for (int i = 0; i < installedPackages.size(); ++i) {
            PackageInfo packageInfo = installedPackages.get(i);
            NSDictionary appEntry = new NSDictionary();
            if (packageInfo.packageName != null) {
                appEntry.put("Identifier", packageInfo.packageName);
                // versionCode is the integer build number; versionName, when present, goes under
                // ShortVersion.
                appEntry.put("Version", packageInfo.versionCode);
                if (packageInfo.versionName != null) appEntry.put("ShortVersion", packageInfo.versionName);
                // Fall back to the package name if the label isn't plain ASCII
                String name = packageInfo.applicationInfo.loadLabel(packageManager).toString();
                // The char count equals the UTF-8 byte count only when every char encodes to one
                // byte; "Café" has 4 chars but 5 bytes, so the package name is used instead.
                if(name.length() != name.getBytes(StandardCharsets.UTF_8).length) {
                    name = packageInfo.packageName;
                }
                appEntry.put("Name", name);
                // No size data is gathered; both sizes are always reported as 0.
                appEntry.put("BundleSize", 0);
                appEntry.put("DynamicSize", 0);
                apps.setValue(i, appEntry);
            }
        }
        return new InstalledApplicationListResult(this, MdmResult.Status.Acknowledged, apps);
    }

    class InstalledApplicationListResult extends AbstractMdmResult
            implements MdmResult {
        private NSArray apps;

        protected InstalledApplicationListResult(MdmCommand command, Status status, NSArray apps) {
            super(command, status);
            this.apps = apps;
        }

        @Override
        public NSDictionary getDictionary(Context context) {
            NSDictionary dict = super.getDictionary(context);
            // An Error status drops the list so the reply carries only the base fields.
            if (!status.equals(Status.Error))
                dict.put("InstalledApplicationList", apps);
            return dict;
        }
    }
}
