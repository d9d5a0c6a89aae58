/*
 * Runs FirebaseMessaging.deleteToken for the given project and token on the AsyncTask background
 * thread, after logging; it returns nothing, so callers only execute it and do not learn the
 * outcome.
 */
package com.to.auralismdm.firebase;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.to.auralismdm.AuralisAgent;

/**
 * Deletes the push token of the project off the main thread.
 */
public class UnregisterTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final String project;
    private final String token;

    public UnregisterTask(final Context context, final String project, final String token) {
        this.context = context;
        this.project = project;
        this.token = token;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        Log.i(AuralisAgent.TAG, "unregistering from push messages");
        FirebaseMessaging.getInstance(context).deleteToken(project, token);
        return null;
    }
}
