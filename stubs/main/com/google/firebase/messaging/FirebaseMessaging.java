/*
 * Stand-in for Firebase Cloud Messaging's token calls (every served version needs AndroidX, and
 * the push servers can't be reached here). A token is made at random per sender id, kept in this
 * app's own preference file until it is deleted, and handed to the app's FirebaseMessagingService
 * (onNewToken) each time it is asked for; the service tells whether it is new to it.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final String PREFS_NAME = "com.google.firebase.messaging.tokens";

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static FirebaseMessaging getInstance(Context context) {
        return new FirebaseMessaging(context.getApplicationContext());
    }

    public String getToken(String senderId) {
        String token;
        synchronized (FirebaseMessaging.class) {
            SharedPreferences tokens = getTokens();
            token = tokens.getString(senderId, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                tokens.edit().putString(senderId, token).commit();
            }
        }
        context.startService(new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .setPackage(context.getPackageName())
                .putExtra(FirebaseMessagingService.EXTRA_NEW_TOKEN, token));
        return token;
    }

    /**
     * Forgets the sender's token if it is the given one.
     */
    public void deleteToken(String senderId, String token) {
        synchronized (FirebaseMessaging.class) {
            SharedPreferences tokens = getTokens();
            if (token.equals(tokens.getString(senderId, null))) {
                tokens.edit().remove(senderId).commit();
            }
        }
    }

    private SharedPreferences getTokens() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
