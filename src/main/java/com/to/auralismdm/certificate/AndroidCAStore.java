package com.to.auralismdm.certificate;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * This class provide access to system CA certificates
 * using the AndroidCAStore keystore.
 */
public class AndroidCAStore {

    /**
     * Gets system certificate with given alias
     *
     * @param alias the alias
     * @return the certificate, or null if certificate with given alias is not found.
     */
    public Certificate getCertificate(String alias) {
        // Keystore failures come back as RuntimeException; only an alias that is not present
        // yields null.
        try {
            KeyStore keyStore = getKeystore();
            if(keyStore.containsAlias(alias)) {
                return keyStore.getCertificate(alias);
            }
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    /**
     * A new keystore is opened and loaded on every call. load(null, null) must run before any
     * lookup, because an unloaded KeyStore throws KeyStoreException from containsAlias.
     */
    private KeyStore getKeystore() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            keyStore.load(null, null);
            return keyStore;
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
