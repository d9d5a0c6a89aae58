/*
 * Stand-in for the Knox SDK's DeviceSecurityPolicy (Samsung devices only; not served by any
 * registry here). Every call throws SecurityException, as on a device without an active Knox
 * licence.
 */
package com.samsung.android.knox.devicesecurity;

import android.content.ComponentName;

public class DeviceSecurityPolicy {
    public boolean getRequireDeviceEncryption(ComponentName admin) {
        throw noLicense();
    }

    public void setRequireDeviceEncryption(ComponentName admin, boolean require) {
        throw noLicense();
    }

    public boolean getRequireStorageCardEncryption(ComponentName admin) {
        throw noLicense();
    }

    public void setRequireStorageCardEncryption(ComponentName admin, boolean require) {
        throw noLicense();
    }

    public boolean isInternalStorageEncrypted() {
        throw noLicense();
    }

    public void setInternalStorageEncryption(boolean encrypt) {
        throw noLicense();
    }

    public boolean isExternalStorageEncrypted() {
        throw noLicense();
    }

    public void setExternalStorageEncryption(boolean encrypt) {
        throw noLicense();
    }

    public void wipeDevice(int flags) {
        throw noLicense();
    }

    private static SecurityException noLicense() {
        return new SecurityException("No active Knox licence");
    }
}
