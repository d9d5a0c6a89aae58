/*
 * Options for HTTP connections. getDefault returns a new empty set each call, so callers can add
 * flags without affecting other callers.
 */
package com.to.auralismdm.security.http;

import java.util.EnumSet;

public enum HttpConnectionFlag {
    NO_CERT_VERIFY;

    public static EnumSet<HttpConnectionFlag> getDefault() {
        return EnumSet.noneOf(HttpConnectionFlag.class);
    }
}
