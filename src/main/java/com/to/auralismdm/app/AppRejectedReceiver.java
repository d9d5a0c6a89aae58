/*
 * Receives a broadcast that carries a parcelled App and marks that app rejected through
 * AppManager. The saved flag makes getStatus report UserRejected until the app is accepted or
 * installed.
 */
package com.to.auralismdm.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.to.auralismdm.AuralisAgent;

public class AppRejectedReceiver extends BroadcastReceiver
{
    public static final String EXTRA_APP = "app";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        App app = intent.getParcelableExtra(EXTRA_APP);
        Log.i(AuralisAgent.TAG, "rejected app " + app.identifier);
        AppManager.getInstance(context).reject(app);
    }
}
