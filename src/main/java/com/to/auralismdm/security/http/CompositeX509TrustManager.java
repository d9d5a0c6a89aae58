/*
 * Combines several X509TrustManagers into one that accepts a chain as soon as any of them accepts
 * it. Each check tries the managers in list order and returns on the first success. Rejections are
 * swallowed until the list is exhausted, and then a single CertificateException is thrown, which
 * also happens for an empty list. The accepted issuers are the concatenation of every manager's
 * issuers.
 */
package com.to.auralismdm.security.http;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.X509TrustManager;

public class CompositeX509TrustManager implements X509TrustManager {
    private final List<X509TrustManager> trustManagers;

    public CompositeX509TrustManager(final List<X509TrustManager> trustManagers) {
        // The list is copied, so later changes to the caller's list do not affect trust decisions.
        this.trustManagers = new ArrayList<>(trustManagers);
    }

    public CompositeX509TrustManager(final KeyStore trustStore) throws KeyStoreException {
        // The system default manager is tried first and the one built from the given store second.
        // A chain signed by a private CA that the default rejects is then accepted through the
        // store.
        this.trustManagers = Arrays.asList(X509TrustManagerFactory.getDefaultTrustManager(),
                X509TrustManagerFactory.getTrustManager(trustStore));
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        // For example, if the first manager throws and the second returns normally, the loop stops
        // at the second and the chain counts as trusted.
        for (final X509TrustManager trustManager: trustManagers) {
            try {
                trustManager.checkClientTrusted(chain, authType);
                return;
            } catch (CertificateException ignored) {
            }
        }

        throw new CertificateException("None of the TrustManagers trust this certificate chain");
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        for (final X509TrustManager trustManager: trustManagers) {
            try {
                trustManager.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException ignored) {
            }
        }

        throw new CertificateException("None of the TrustManagers trust this certificate chain");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        final List<X509Certificate> acceptedIssuers = new ArrayList<>();

        for (final X509TrustManager trustManager : trustManagers) {
            // Issuers are appended in manager order, and duplicates across managers are kept.
            Collections.addAll(acceptedIssuers, trustManager.getAcceptedIssuers());
        }

        return acceptedIssuers.toArray(new X509Certificate[0]);
    }
}
