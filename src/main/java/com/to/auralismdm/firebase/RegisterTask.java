package com.to.auralismdm.firebase;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.to.auralismdm.AuralisAgent;

/**
 * Gets the push token for the sender id off the main thread. The token reaches the app through
 * FirebaseMessageReceiver.onNewToken, which stores it and sends it to the server once.
 */
public class RegisterTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final String senderId;

    public RegisterTask(final Context context, final String senderId) {
        this.context = context;
        this.senderId = senderId;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        Log.i(AuralisAgent.TAG, "registering for push messages");
        FirebaseMessaging.getInstance(context).getToken(senderId);
        return null;
    }
}
