/*
 * Stand-in for the Knox SDK's NFC policy (Samsung devices only; not served by any registry here).
 * Every call throws SecurityException, as on a device without an active Knox licence.
 */
package com.samsung.android.knox.nfc;

public class NfcPolicy {
    public void allowNFCStateChange(boolean allow) {
        throw noLicense();
    }

    public void startNFC(boolean start) {
        throw noLicense();
    }

    private static SecurityException noLicense() {
        return new SecurityException("No active Knox licence");
    }
}
