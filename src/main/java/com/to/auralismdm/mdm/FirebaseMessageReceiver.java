/*
 * Connects Firebase Cloud Messaging to the MDM sync: a push message asks MdmService to run now,
 * and a changed token is stored and forwarded to the server. Token handling holds the agent's
 * cloud-messaging lock so concurrent callbacks cannot interleave the compare, store and send
 * steps.
 */
package com.to.auralismdm.mdm;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.to.auralismdm.AuralisAgent;

public class FirebaseMessageReceiver extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(AuralisAgent.TAG, "Received push message");
        MdmService.schedule(getApplicationContext(), 0);
    }

    @Override
    public void onNewToken(String newToken) {
        AuralisAgent.CLOUD_MESSAGING_LOCK.lock();
        try {
            AuralisAgent agent = AuralisAgent.getInstance(this);
            SharedPreferences prefs = agent.getSharedPreferences();
            String tokenBefore = prefs.getString(AuralisAgent.PREF_FCM_TOKEN, null);
            // An unchanged token is neither stored nor sent again; the finally block still
            // releases the lock.
            if (newToken.equals(tokenBefore)) {
                return;
            }
            Log.i(AuralisAgent.TAG, "Received new FCM token");

            // Store the token
            synchronized (AuralisAgent.SHARED_PREFS_EDIT_LOCK) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(AuralisAgent.PREF_FCM_TOKEN, newToken);
                editor.commit();
            }

            // The stored sender id travels as the topic, or an empty string when none is stored.
            MdmService.sendTokenUpdateMessage(this, prefs.getString(
                    AuralisAgent.PREF_FCM_SENDER_ID, ""), newToken);
        } finally {
            AuralisAgent.CLOUD_MESSAGING_LOCK.unlock();
        }
    }
}
