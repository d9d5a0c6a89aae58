package com.to.auralismdm.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Hands a downloaded APK to the system installer.
 */
public final class InstallApplicationUtil
{
    /**
     * Must match the FileProvider authority in the manifest, whose paths (res/xml/file_paths.xml)
     * cover AppManager.getApkFile.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.to.auralismdm.fileprovider";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    private InstallApplicationUtil()
    {
    }

    public static void installApk(Context context, String path)
    {
        installApk(context, new File(path));
    }

    /**
     * From Android 7 the installer gets a content URI, since file URIs may not leave the app.
     */
    public static void installApk(Context context, File apk)
    {
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            intent.setDataAndType(FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, apk), APK_MIME_TYPE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        else
        {
            intent.setDataAndType(Uri.fromFile(apk), APK_MIME_TYPE);
        }
        context.startActivity(intent);
    }
}
