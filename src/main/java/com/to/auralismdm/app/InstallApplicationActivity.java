/*
 * Installs one App received as a parcel extra and finishes with a result code that says which path
 * was taken. An app already on the device finishes at once. An app with a manifest URL is first
 * downloaded, and later installed from the cached APK, through a PackageInstaller session from
 * Lollipop on. Any other app opens its store listing. Every path ends in handleResult, which saves
 * acceptance or rejection, clears the notification and schedules a recheck while the app is still
 * missing.
 */
package com.to.auralismdm.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.coolerfall.download.DownloadRequest;
import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.NotificationHelper;
import com.to.auralismdm.R;
import com.to.auralismdm.profile.ProfileEnforcer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InstallApplicationActivity extends Activity
{
    public static final String EXTRA_APP = "app";
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";

    /**
     * Custom result codes start at RESULT_FIRST_USER, which keeps them apart from RESULT_OK and
     * RESULT_CANCELED.
     */
    private static final int RESULT_DOWNLOAD = RESULT_FIRST_USER;
    private static final int RESULT_FAILED = RESULT_FIRST_USER + 1;
    private static final int RESULT_INSTALL_APK = RESULT_FIRST_USER + 2;
    private static final int RESULT_INSTALL_FROM_STORE = RESULT_FIRST_USER + 3;
    private static final int RESULT_NO_APP_STORE = RESULT_FIRST_USER + 4;
    private static final int RESULT_UNKNOWN = RESULT_FIRST_USER + 5;

    private static final int REQUEST_INSTALL_APK = 1;

    private static final String TAG = "InstallApp";
    private static final String ACTION_INSTALL_COMPLETE = "com.to.auralisagent.action.APP_INSTALL_COMPLETE";

    private static final int DEFAULT_BUFFER_SIZE = 65536;

    private App app;
    private String notificationId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // An install-complete intent built by getIntentSender carries no app extra, so a launch
        // with this action finishes immediately with RESULT_UNKNOWN and hands the intent back.
        if (ACTION_INSTALL_COMPLETE.equals(getIntent().getAction()))
        {
            setResult(RESULT_UNKNOWN, getIntent());
            finish();
            return;
        }

        app = getIntent().getParcelableExtra(EXTRA_APP);
        notificationId = getIntent().getStringExtra(EXTRA_NOTIFICATION_ID);
        Log.i(AuralisAgent.TAG, "installing app " + app.identifier);

        if (app.isInstalled(this))
        {
            handleResult(RESULT_OK);
            return;
        }

        if (app.hasManifestURL())
        {
            handleCustomApk(app);
        }
        else
        {
            handleStoreApp(app);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        setVisible(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Whatever the installer screen returned is reported as RESULT_INSTALL_APK, so the app is
        // accepted and rechecked later if it is still missing.
        if (requestCode == REQUEST_INSTALL_APK)
        {
            handleResult(RESULT_INSTALL_APK);
        }
    }

    private void handleResult(int resultCode)
    {
        // Only these two codes count as rejection. RESULT_FAILED, RESULT_DOWNLOAD, RESULT_UNKNOWN
        // and the other install codes mark the app as accepted.
        if (resultCode == RESULT_CANCELED || resultCode == RESULT_NO_APP_STORE)
        {
            app.downloadSuccessful = false;
            getAppManager().reject(app);
        }
        else
        {
            getAppManager().accepted(app);
        }

        NotificationHelper.getInstance(this).cancel(notificationId, 0);
        // Check again later while the app is still missing.
        if (!app.isInstalled(this))
        {
            ProfileEnforcer.schedule(this, 30000);
        }
        setResult(resultCode);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        if (ACTION_INSTALL_COMPLETE.equals(intent.getAction()))
        {
            // PENDING_USER_ACTION means the installer's confirmation intent has to be started; its
            // outcome then returns through onActivityResult. Any status other than success is
            // treated as RESULT_CANCELED, which means rejection.
            int status = intent.getExtras().getInt(PackageInstaller.EXTRA_STATUS);
            switch (status)
            {
                case PackageInstaller.STATUS_PENDING_USER_ACTION:
                    startActivityForResult((Intent) intent.getExtras().get(Intent.EXTRA_INTENT), REQUEST_INSTALL_APK);
                    break;
                case PackageInstaller.STATUS_SUCCESS:
                    handleResult(RESULT_OK);
                    break;
                default:
                    handleResult(RESULT_CANCELED);
            }
        }
    }

    private void handleCustomApk(App app)
    {
        File file = getAppManager().getApkFile(app);
        // The cached APK is reused only if the last download was marked successful and the file
        // still exists. Otherwise the APK is downloaded again.
        if (app.downloadSuccessful && file.isFile())
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                // Before Lollipop there are no PackageInstaller sessions, so the file goes to
                // InstallApplicationUtil and the activity finishes.
                InstallApplicationUtil.installApk(this, file);
                handleResult(RESULT_INSTALL_APK);
            }
            else
            {
                installApk(file);
            }
        }
        else
        {
            downloadApk(file);
        }
    }

    private void downloadApk(File file)
    {
        int id = AuralisAgent.getInstance(this).getDownloadManager().add(new DownloadRequest.Builder()
                .url(app.manifestURL)
                .retryTime(3)
                .destinationFilePath(file.getPath())
                .downloadCallback(new AppDownloadCallback(getApplicationContext(), app, notificationId))
                .build());
        // An id of -1 means the request was not queued, so downloadId is left unchanged.
        // handleResult then saves the app and finishes while AppDownloadCallback follows the
        // download.
        if (id != -1)
        {
            app.downloadId = id;
        }
        handleResult(RESULT_DOWNLOAD);
    }

    private void installApk(File apk)
    {
        PackageInstaller installer = getPackageManager().getPackageInstaller();

        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(app.identifier);
        params.setAppLabel(app.name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            params.setInstallReason(PackageManager.INSTALL_REASON_POLICY);
        }

        // Try-with-resources closes the session after commit. The install result arrives later
        // through the intent sender. An IOException shows a dialog, and dismissing it finishes
        // with RESULT_FAILED.
        try (PackageInstaller.Session session =
                     installer.openSession(installer.createSession(params)))
        {
            writeFileToSession(apk, session);
            session.commit(getIntentSender());
        }
        catch (IOException e)
        {
            Log.e(TAG, "Installing APK failed", e);
            new AlertDialog.Builder(this)
                    .setIcon(ContextCompat.getDrawable(this, android.R.drawable.ic_dialog_alert))
                    .setMessage(getString(R.string.error_install_apk_failed, e.getLocalizedMessage()))
                    .setOnDismissListener(dialog -> handleResult(RESULT_FAILED))
                    .create()
                    .show();
        }
    }

    private void writeFileToSession(File file, PackageInstaller.Session session) throws IOException
    {
        try (InputStream input = new FileInputStream(file))
        {
            // The stream is opened at offset 0 with length -1, meaning the size is unknown. fsync
            // runs before the stream closes, so every byte is stored before commit.
            try (OutputStream output = session.openWrite(file.getName(), 0, -1))
            {
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                int bytes;
                while ((bytes = input.read(buffer)) != -1)
                {
                    output.write(buffer, 0, bytes);
                }
                session.fsync(output);
            }
        }
    }

    private IntentSender getIntentSender()
    {
        Intent intent = new Intent(this, InstallApplicationActivity.class);
        intent.setAction(ACTION_INSTALL_COMPLETE);
        // The installer's result is delivered by starting this activity again with
        // ACTION_INSTALL_COMPLETE and the installer's extras. It arrives in onNewIntent, or in
        // onCreate if a new instance is created.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        return pendingIntent.getIntentSender();
    }

    private void handleStoreApp(App app)
    {
        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse("market://details?id=" + app.identifier))
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            handleResult(RESULT_INSTALL_FROM_STORE);
        }
        catch (ActivityNotFoundException e)
        {
            Log.e(AuralisAgent.TAG, "no app store installed");
            handleResult(RESULT_NO_APP_STORE);
        }
    }

    private AppManager getAppManager()
    {
        return AppManager.getInstance(this);
    }
}
