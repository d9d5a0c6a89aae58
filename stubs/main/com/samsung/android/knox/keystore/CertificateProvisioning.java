/*
 * Stand-in for the Knox SDK's CertificateProvisioning (Samsung devices only; not served by any
 * registry here). Every call throws SecurityException, as on a device without an active Knox
 * licence.
 */
package com.samsung.android.knox.keystore;

import java.util.List;

public class CertificateProvisioning {
    public void installCertificateToKeystore(String type, byte[] data, String alias, String password,
            int keystore) {
        throw noLicense();
    }

    public void deleteCertificateFromKeystore(CertificateInfo certificate, int keystore) {
        throw noLicense();
    }

    public List<CertificateInfo> getCertificatesFromKeystore(int keystore) {
        throw noLicense();
    }

    private static SecurityException noLicense() {
        return new SecurityException("No active Knox licence");
    }
}
