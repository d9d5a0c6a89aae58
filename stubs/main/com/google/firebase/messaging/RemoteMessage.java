/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (every served version needs AndroidX, and
 * the push servers can't be reached here). The app reads nothing from a push message.
 */
package com.google.firebase.messaging;

public class RemoteMessage {
}
