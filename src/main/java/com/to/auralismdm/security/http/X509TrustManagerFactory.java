/*
 * Builds an X509TrustManager from a key store: a TrustManagerFactory of the default algorithm is
 * initialised with the store, and the first X509TrustManager among its results is returned.
 * Passing null, as getDefaultTrustManager does, makes the factory use the platform's default CA
 * certificates.
 */
package com.to.auralismdm.security.http;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Builds the X509TrustManager of the platform's default algorithm for a key store.
 */
public final class X509TrustManagerFactory {
    /**
     * The trust manager over the platform's default CA certificates.
     */
    public static X509TrustManager getDefaultTrustManager() throws KeyStoreException {
        return getTrustManager(null);
    }

    public static X509TrustManager getTrustManager(final KeyStore keyStore) throws KeyStoreException {
        try {
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);

            // A factory may return several trust managers; only the first X509 one is used.
            for (final TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm is reported as KeyStoreException, so callers handle a single
            // checked type.
            throw new KeyStoreException(e);
        }

        // Reached when the factory returns no X509TrustManager at all.
        throw new KeyStoreException("No X509TrustManager available");
    }
}
