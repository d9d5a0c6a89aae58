/*
 * Turns an array of generic certificates into X509Certificate objects with the same length and
 * order.
 */
package com.to.auralismdm.security.http;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public final class CertificateConverter {
    /**
     * X.509 instances are reused as they are, and others are re-parsed from their encoded bytes by
     * an X.509 CertificateFactory. An empty input gives an empty array. Bytes that are not X.509
     * make the factory throw a CertificateException.
     */
    public static X509Certificate[] toX509(final Certificate[] certs) throws CertificateException {
        final X509Certificate[] x509Certs = new X509Certificate[certs.length];
        final CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

        for (int i = 0; i < certs.length; ++i) {
            if (certs[i] instanceof X509Certificate) {
                x509Certs[i] = (X509Certificate) certs[i];
            } else {
                x509Certs[i] = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certs[i]
                        .getEncoded()));
            }
        }

        return x509Certs;
    }
}
