/*
 * Stand-in for the Knox SDK's keystore entry description (Samsung devices only; not served by any
 * registry here). None is handed out, since reading the keystore needs a Knox licence.
 */
package com.samsung.android.knox.keystore;

public class CertificateInfo {
    private String alias;
    private boolean hasPrivateKey;

    public String getAlias() {
        return alias;
    }

    public boolean getHasPrivateKey() {
        return hasPrivateKey;
    }
}
