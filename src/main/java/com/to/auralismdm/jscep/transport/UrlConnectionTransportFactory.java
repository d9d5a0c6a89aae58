/*
 * Lets jscep send SCEP messages over HttpURLConnection with the socket factory of
 * HttpURLConnectionClient. The factory is built once, in the constructor, with server verification
 * on, so enrolment uses the same trust and client certificate as other server traffic.
 */
package com.to.auralismdm.jscep.transport;

import android.content.Context;

import com.to.auralismdm.security.http.HttpURLConnectionClient;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocketFactory;

/**
 * jscep's SCEP transport over HttpURLConnection, with the verified TLS trust and client identity of
 * HttpURLConnectionClient.
 */
public class UrlConnectionTransportFactory extends org.jscep.transport.UrlConnectionTransportFactory {
    public UrlConnectionTransportFactory(final Context context) {
        super(getSocketFactory(context));
    }

    private static SSLSocketFactory getSocketFactory(final Context context) {
        try {
            return HttpURLConnectionClient.getSocketFactory(context, true);
        } catch (GeneralSecurityException e) {
            // The factory must exist before super runs, so a checked failure is rethrown unchecked
            // and aborts construction.
            throw new RuntimeException(e);
        }
    }
}
