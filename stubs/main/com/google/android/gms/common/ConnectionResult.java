/*
 * Stand-in for the Google Play services client's ConnectionResult codes (no served client can see
 * Play services under Robolectric).
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {
    }
}
