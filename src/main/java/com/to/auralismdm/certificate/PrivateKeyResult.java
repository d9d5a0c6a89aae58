package com.to.auralismdm.certificate;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A private key with its certificate chain, the leaf certificate first.
 */
public class PrivateKeyResult {
    private final PrivateKey key;
    private final X509Certificate[] chain;

    public PrivateKeyResult(PrivateKey key, X509Certificate[] chain) {
        this.key = key;
        this.chain = chain;
    }

    public PrivateKey getKey() {
        return key;
    }

    public X509Certificate[] getChain() {
        return chain;
    }
}
