package com.to.auralismdm.profile.payload;

import com.dd.plist.NSDictionary;

/**
 * Device restrictions payload made of boolean switches, each read from its own key with a fixed
 * default that applies when the dictionary leaves that key out. Nearly every key reads as allowed
 * when absent, so a sparse dictionary restricts little; the two encryption keys are the only ones
 * that default to false. No getter combines or checks keys against one another, so related
 * switches are read and reported independently.
 */
public class RestrictionsPayload extends AbstractPayload {

    public static final String TYPE = "de.auralis.android.restrictions";

    public RestrictionsPayload(NSDictionary config) {
        super(config);
    }

    public boolean isAllowCamera() {
        // Defaults to true, so a payload without AllowCamera reports the camera as allowed.
        return parser.getBoolean("AllowCamera", true);
    }

    public boolean isForceEncryption() {
        // Defaults to false, so encryption is forced only when the dictionary sets this key to
        // true.
        return parser.getBoolean("ForceEncryption", false);
    }

    public boolean isForceExternalEncryption() {
        // Same default as ForceEncryption, but read from a separate key and therefore set
        // independently of it.
        return parser.getBoolean("ForceExternalEncryption", false);
    }

    public boolean isAllowLockScreenView() {
        return parser.getBoolean("AllowLockScreenView", true);
    }

    public boolean isAllowAndroidBeam() {
        return parser.getBoolean("AllowAndroidBeam", true);
    }

    public boolean isAllowAudioRecord() {
        return parser.getBoolean("AllowAudioRecord", true);
    }

    public boolean isAllowBackgroundProcessLimit() {
        return parser.getBoolean("AllowBackgroundProcessLimit", true);
    }

    public boolean isAllowBluetooth() {
        return parser.getBoolean("AllowBluetooth", true);
    }

    public boolean isAllowClipboardShare() {
        // AllowClipboardShare is a separate key from AllowClipboard, and each getter reads only
        // its own, so both must be set to turn clipboard use off entirely.
        return parser.getBoolean("AllowClipboardShare", true);
    }

    public boolean isAllowFactoryReset() {
        return parser.getBoolean("AllowFactoryReset", true);
    }

    public boolean isAllowGoogleCrashReport() {
        return parser.getBoolean("AllowGoogleCrashReport", true);
    }

    public boolean isAllowKillingActivitiesOnLeave() {
        return parser.getBoolean("AllowKillingActivitiesOnLeave", true);
    }

    public boolean isAllowOTAUpgrade() {
        return parser.getBoolean("AllowOTAUpgrade", true);
    }

    public boolean isAllowPowerOff() {
        return parser.getBoolean("AllowPowerOff", true);
    }

    public boolean isAllowSBeam() {
        return parser.getBoolean("AllowSBeam", true);
    }

    public boolean isAllowSDCardWrite() {
        return parser.getBoolean("AllowSDCardWrite", true);
    }

    public boolean isAllowSVoice() {
        return parser.getBoolean("AllowSVoice", true);
    }

    public boolean isAllowSafeMode() {
        return parser.getBoolean("AllowSafeMode", true);
    }

    public boolean isAllowSettingsChanges() {
        return parser.getBoolean("AllowSettingsChanges", true);
    }

    public boolean isAllowShareList() {
        return parser.getBoolean("AllowShareList", true);
    }

    public boolean isAllowStatusBarExpansion() {
        return parser.getBoolean("AllowStatusBarExpansion", true);
    }

    public boolean isAllowStopSystemApp() {
        return parser.getBoolean("AllowStopSystemApp", true);
    }

    public boolean isAllowUsbHostStorage() {
        return parser.getBoolean("AllowUsbHostStorage", true);
    }

    public boolean isAllowUserMobileDataLimit() {
        return parser.getBoolean("AllowUserMobileDataLimit", true);
    }

    public boolean isAllowVideoRecord() {
        return parser.getBoolean("AllowVideoRecord", true);
    }

    public boolean isAllowVpn() {
        return parser.getBoolean("AllowVpn", true);
    }

    public boolean isAllowWallpaperChange() {
        return parser.getBoolean("AllowWallpaperChange", true);
    }

    public boolean isAllowWiFi() {
        return parser.getBoolean("AllowWiFi", true);
    }

    public boolean isAllowWifiDirect() {
        return parser.getBoolean("AllowWifiDirect", true);
    }

    public boolean isAllowNonMarketApps() {
        // Defaults to true, so apps from outside the market are allowed unless the dictionary sets
        // this key to false.
        return parser.getBoolean("AllowNonMarketApps", true);
    }

    public boolean isAllowBackgroundData() {
        return parser.getBoolean("AllowBackgroundData", true);
    }

    public boolean isAllowBackup() {
        return parser.getBoolean("AllowBackup", true);
    }

    public boolean isAllowTethering() {
        // AllowTethering and the Bluetooth, USB and Wi-Fi tethering keys are read independently;
        // setting only this one to false leaves the others reporting their own values.
        return parser.getBoolean("AllowTethering", true);
    }

    public boolean isAllowBluetoothTethering() {
        return parser.getBoolean("AllowBluetoothTethering", true);
    }

    public boolean isAllowUsbTethering() {
        return parser.getBoolean("AllowUsbTethering", true);
    }

    public boolean isAllowWifiTethering() {
        return parser.getBoolean("AllowWifiTethering", true);
    }

    public boolean isAllowCellularData() {
        // Defaults to true like the network switches above it, so cellular data stays allowed when
        // the key is missing.
        return parser.getBoolean("AllowCellularData", true);
    }

    public boolean isAllowClipboard() {
        return parser.getBoolean("AllowClipboard", true);
    }

    public boolean isAllowNFC() {
        return parser.getBoolean("AllowNFC", true);
    }

    public boolean isAllowMicrophone() {
        return parser.getBoolean("AllowMicrophone", true);
    }

    public boolean isAllowScreenCapture() {
        return parser.getBoolean("AllowScreenCapture", true);
    }

    public boolean isAllowSdCard() {
        return parser.getBoolean("AllowSdCard", true);
    }

    public boolean isAllowUsbDebugging() {
        // Defaults to true, so USB debugging reads as allowed unless the dictionary sets this key
        // to false.
        return parser.getBoolean("AllowUsbDebugging", true);
    }

    public boolean isAllowUsbMediaPlayer() {
        return parser.getBoolean("AllowUsbMediaPlayer", true);
    }

    @Override
    public String getMappedIdentifier() {
        // Constant, so every restrictions payload shares one mapped identifier.
        return TYPE;
    }

}
