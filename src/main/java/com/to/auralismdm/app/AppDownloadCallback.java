/*
 * Shows the progress of one app's APK download in a notification and records the outcome through
 * AppManager. A single builder is created in the constructor and reused by every callback, so each
 * update changes the same notification. On success the state is saved and the file is passed to
 * the installer; on failure a separate, dismissible notification is shown.
 */
package com.to.auralismdm.app;

import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.coolerfall.download.DownloadCallback;
import com.to.auralismdm.NotificationHelper;
import com.to.auralismdm.R;

public class AppDownloadCallback extends DownloadCallback
{
    private final Context context;
    private final App app;
    private final String notificationId;
    private final NotificationHelper notificationHelper;
    private final NotificationCompat.Builder notification;

    public AppDownloadCallback(Context context, App app, String notificationId)
    {
        this.context = context;
        this.app = app;
        this.notificationId = notificationId;

        notificationHelper = NotificationHelper.getInstance(context);
        // The notification stays ongoing and is not auto-cancelled while the download runs;
        // onFailure switches off the ongoing flag.
        notification = notificationHelper.createLowNotification(
                context.getString(R.string.notification_app_download_title, app.name),
                context.getString(R.string.notification_app_download_content_progress))
                .setAutoCancel(false)
                .setOngoing(true);
    }

    @Override
    public void onStart(int id, long totalBytes)
    {
        notification.setProgress(0, 0, true);
        // Removes any failure notice from an earlier attempt, so a retry does not show both
        // notifications at once.
        notificationHelper.cancel(notificationId + ".download_failed", 0);
        notificationHelper.notify(notificationId, 0, notification);
    }

    @Override
    public void onProgress(int progress, long downloadBytes, long totalBytes)
    {
        // When the total size is unknown, the bar is shown as indeterminate.
        if (totalBytes <= 0)
        {
            notification.setProgress(0, 0, true);
        }
        else
        {
            // The percentage is computed in double, which avoids integer division. For example,
            // 2,500,000 of 10,000,000 bytes gives 25.
            notification.setProgress(100, (int) ((double) downloadBytes / totalBytes * 100), false);
        }
        notificationHelper.notify(notificationId, 0, notification);
    }

    @Override
    public void onSuccess(int id, String path)
    {
        notificationHelper.cancel(notificationId, 0);
        // Resetting downloadId to 0 stops AppManager.install and remove from cancelling a download
        // that has already finished. Calling accepted then saves the plist with these values.
        app.downloadSuccessful = true;
        app.downloadId = 0;
        AppManager.getInstance(context).accepted(app);
        InstallApplicationUtil.installApk(context, path);
    }

    @Override
    public void onFailure(int id, int statusCode, String errMsg)
    {
        // The failure notice is posted under its own tag and is no longer ongoing, so the user can
        // dismiss it. Because downloadSuccessful is saved as false, handleCustomApk will download
        // the APK again the next time it runs.
        notification.setProgress(0, 0, false)
                .setContentText(context.getString(R.string.notification_app_download_content_failed))
                .setOngoing(false);
        notificationHelper.cancel(notificationId, 0);
        notificationHelper.notify(notificationId + ".download_failed", 0, notification);
        app.downloadSuccessful = false;
        app.downloadId = 0;
        AppManager.getInstance(context).accepted(app);
    }
}
