/*
 * Asks the user to uninstall one App through the system uninstall screen. On success it clears the
 * app's notification and removes the app's files and queue entry through AppManager. An app that
 * is already absent counts as an immediate success.
 */
package com.to.auralismdm.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.NotificationHelper;

public class UninstallApplicationActivity extends Activity
{
    public static final String EXTRA_APP = "app";
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";

    private static final int REQUEST_UNINSTALL_APP = 1;

    private App app;
    private String notificationId;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        app = getIntent().getParcelableExtra(EXTRA_APP);
        notificationId = getIntent().getStringExtra(EXTRA_NOTIFICATION_ID);
        Log.i(AuralisAgent.TAG, "uninstalling app " + app.identifier);

        if (!app.isInstalled(this))
        {
            handleResult(RESULT_OK);
            return;
        }

        Uri uri = Uri.parse("package:" + app.identifier);
        // EXTRA_RETURN_RESULT asks the uninstaller to report its outcome, so onActivityResult
        // receives RESULT_OK only when the package was actually removed.
        startActivityForResult(new Intent(Intent.ACTION_UNINSTALL_PACKAGE, uri)
                .putExtra(Intent.EXTRA_RETURN_RESULT, true), REQUEST_UNINSTALL_APP);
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
        if (requestCode == REQUEST_UNINSTALL_APP)
        {
            handleResult(resultCode);
        }
    }

    private void handleResult(int resultCode)
    {
        // Only RESULT_OK removes the records. On any other result the plist, the queue entry and
        // the notification stay, so the app remains queued for another attempt.
        if (resultCode == RESULT_OK)
        {
            NotificationHelper.getInstance(this).cancel(notificationId, 0);
            getAppManager().remove(app);
        }
        setResult(resultCode);
        finish();
    }

    private AppManager getAppManager()
    {
        return AppManager.getInstance(this);
    }
}
