/*
 * Stand-in for the Knox SDK's RestrictionPolicy (Samsung devices only; not served by any registry
 * here). Every call throws SecurityException, as on a device without an active Knox licence.
 */
package com.samsung.android.knox.restriction;

/**
 * The allow and set methods are declared void here, while in the Knox SDK they return a boolean
 * telling whether the policy was applied. Since every call throws first, no caller gets a result
 * from either form.
 */
public class RestrictionPolicy {
    public void allowLockScreenView(int view, boolean allow) {
        throw noLicense();
    }

    public void isScreenCaptureEnabled(boolean allow) {
        throw noLicense();
    }

    public boolean isNonMarketAppAllowed() {
        throw noLicense();
    }

    public void setCameraState(boolean allow) {
        throw noLicense();
    }

    public void allowAndroidBeam(boolean allow) {
        throw noLicense();
    }

    public void allowAudioRecord(boolean allow) {
        throw noLicense();
    }

    public void allowBackgroundProcessLimit(boolean allow) {
        throw noLicense();
    }

    public void allowBluetooth(boolean allow) {
        throw noLicense();
    }

    public void allowClipboardShare(boolean allow) {
        throw noLicense();
    }

    public void allowFactoryReset(boolean allow) {
        throw noLicense();
    }

    public void allowGoogleCrashReport(boolean allow) {
        throw noLicense();
    }

    public void allowKillingActivitiesOnLeave(boolean allow) {
        throw noLicense();
    }

    public void allowOTAUpgrade(boolean allow) {
        throw noLicense();
    }

    public void allowPowerOff(boolean allow) {
        throw noLicense();
    }

    public void allowSBeam(boolean allow) {
        throw noLicense();
    }

    public void allowSDCardWrite(boolean allow) {
        throw noLicense();
    }

    public void allowSVoice(boolean allow) {
        throw noLicense();
    }

    public void allowSafeMode(boolean allow) {
        throw noLicense();
    }

    public void allowSettingsChanges(boolean allow) {
        throw noLicense();
    }

    public void allowShareList(boolean allow) {
        throw noLicense();
    }

    public void allowStatusBarExpansion(boolean allow) {
        throw noLicense();
    }

    public void allowStopSystemApp(boolean allow) {
        throw noLicense();
    }

    public void allowUsbHostStorage(boolean allow) {
        throw noLicense();
    }

    public void allowUserMobileDataLimit(boolean allow) {
        throw noLicense();
    }

    public void allowVideoRecord(boolean allow) {
        throw noLicense();
    }

    public void allowVpn(boolean allow) {
        throw noLicense();
    }

    public void allowWallpaperChange(boolean allow) {
        throw noLicense();
    }

    public void allowWiFi(boolean allow) {
        throw noLicense();
    }

    public void allowWifiDirect(boolean allow) {
        throw noLicense();
    }

    public void setAllowNonMarketApps(boolean allow) {
        throw noLicense();
    }

    public void setBackgroundData(boolean allow) {
        throw noLicense();
    }

    public void setBackup(boolean allow) {
        throw noLicense();
    }

    public void setTethering(boolean allow) {
        throw noLicense();
    }

    public void setBluetoothTethering(boolean allow) {
        throw noLicense();
    }

    public void setUsbTethering(boolean allow) {
        throw noLicense();
    }

    public void setWifiTethering(boolean allow) {
        throw noLicense();
    }

    public void setCellularData(boolean allow) {
        throw noLicense();
    }

    public void setClipboardEnabled(boolean allow) {
        throw noLicense();
    }

    public void setMicrophoneState(boolean allow) {
        throw noLicense();
    }

    public void setSdCardState(boolean allow) {
        throw noLicense();
    }

    public void setUsbDebuggingEnabled(boolean allow) {
        throw noLicense();
    }

    public void setUsbMediaPlayerAvailability(boolean allow) {
        throw noLicense();
    }

    private static SecurityException noLicense() {
        return new SecurityException("No active Knox licence");
    }
}
