/*
 * Replaces platform-level policy with Knox calls on an EnterpriseDeviceManager supplied by the
 * caller, while the superclass admin component stays in use. Encryption setters record the
 * requirement for the admin and also pass the state to the Knox storage-encryption call; the
 * getters split into the required flag and the current encrypted state. handleRestrictions runs
 * the superclass steps, which dispatch to the Knox overrides here, then pushes each remaining
 * payload flag to the Knox restriction and NFC policies. Wiping uses the Knox wipe, and the
 * encryption prompt becomes a broadcast to the app's own receiver.
 */
package com.to.auralismdm.device.policy;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.profile.SamsungEncryptionReceiver;
import com.to.auralismdm.profile.payload.RestrictionsPayload;

public class SamsungDevicePolicy extends DevicePolicy {
    /**
     * Supplied by the constructor; SamsungDevice passes its own instance, so both share one
     * manager.
     */
    EnterpriseDeviceManager edm;

    public SamsungDevicePolicy(Context context, EnterpriseDeviceManager edm) {
        super(context);
        this.edm = edm;
    }

    /**
     * Unlike the superclass there is no Android version check, and b is passed on directly as the
     * camera state, without inversion.
     */
    @Override
    public void setAllowCamera(boolean b) {
        edm.getRestrictionPolicy().setCameraState(b);
    }

    @Override
    public boolean getStorageEncryption() {
        return edm.getDeviceSecurityPolicy().getRequireDeviceEncryption(deviceAdmin);
    }
    /**
     * The requirement is recorded for the admin before the internal-storage call, and both get the
     * same state.
     */
    @Override
    public void setStorageEncryption(boolean state) {
        DeviceSecurityPolicy dsp = edm.getDeviceSecurityPolicy();
        dsp.setRequireDeviceEncryption(deviceAdmin, state);
        dsp.setInternalStorageEncryption(state);
    }
    /**
     * Reports the Knox internal-storage state instead of the platform encryption status.
     */
    @Override
    public boolean isStorageEncrypted() {
        return edm.getDeviceSecurityPolicy().isInternalStorageEncrypted();
    }

    @Override
    public boolean getExternalEncryption() {
        return edm.getDeviceSecurityPolicy().getRequireStorageCardEncryption(deviceAdmin);
    }
    /**
     * Mirrors setStorageEncryption for the storage card: the requirement comes first, then the
     * external-storage call.
     */
    @Override
    public void setExternalEncryption(boolean state) {
        DeviceSecurityPolicy dsp = edm.getDeviceSecurityPolicy();
        dsp.setRequireStorageCardEncryption(deviceAdmin, state);
        dsp.setExternalStorageEncryption(state);
    }
    @Override
    public boolean isExternalEncrypted() {
        return edm.getDeviceSecurityPolicy().isExternalStorageEncrypted();
    }

    /**
     * Uses the Knox wipeDevice call in place of the superclass's platform wipeData.
     */
    @Override
    public void wipe() {
        Log.i(AuralisAgent.TAG, "using samsung enterprise wipe");
        edm.getDeviceSecurityPolicy().wipeDevice(3);
    }

    /**
     * The superclass call comes first and, through virtual dispatch, applies the camera and both
     * encryption settings via this class's Knox overrides.
     */
    @Override
    public void handleRestrictions(RestrictionsPayload restrictionsPayload) {
        super.handleRestrictions(restrictionsPayload);

        RestrictionPolicy rp = edm.getRestrictionPolicy();
        // The same lock screen flag is applied under two different selectors.
        rp.allowLockScreenView(2, restrictionsPayload.isAllowLockScreenView());
        rp.allowLockScreenView(1, restrictionsPayload.isAllowLockScreenView());
        rp.allowAndroidBeam(restrictionsPayload.isAllowAndroidBeam());
        rp.allowAudioRecord(restrictionsPayload.isAllowAudioRecord());
        rp.allowBackgroundProcessLimit(restrictionsPayload.isAllowBackgroundProcessLimit());
        rp.allowBluetooth(restrictionsPayload.isAllowBluetooth());
        rp.allowClipboardShare(restrictionsPayload.isAllowClipboardShare());
        rp.allowFactoryReset(restrictionsPayload.isAllowFactoryReset());
        rp.allowGoogleCrashReport(restrictionsPayload.isAllowGoogleCrashReport());
        rp.allowKillingActivitiesOnLeave(restrictionsPayload.isAllowKillingActivitiesOnLeave());
        rp.allowOTAUpgrade(restrictionsPayload.isAllowOTAUpgrade());
        rp.allowPowerOff(restrictionsPayload.isAllowPowerOff());
        rp.allowSBeam(restrictionsPayload.isAllowSBeam());
        rp.allowSDCardWrite(restrictionsPayload.isAllowSDCardWrite());
        rp.allowSVoice(restrictionsPayload.isAllowSVoice());
        rp.allowSafeMode(restrictionsPayload.isAllowSafeMode());
        rp.allowSettingsChanges(restrictionsPayload.isAllowSettingsChanges());
        rp.allowShareList(restrictionsPayload.isAllowShareList());
        rp.allowStatusBarExpansion(restrictionsPayload.isAllowStatusBarExpansion());
        rp.allowStopSystemApp(restrictionsPayload.isAllowStopSystemApp());
        rp.allowUsbHostStorage(restrictionsPayload.isAllowUsbHostStorage());
        rp.allowUserMobileDataLimit(restrictionsPayload.isAllowUserMobileDataLimit());
        rp.allowVideoRecord(restrictionsPayload.isAllowVideoRecord());
        rp.allowVpn(restrictionsPayload.isAllowVpn());
        rp.allowWallpaperChange(restrictionsPayload.isAllowWallpaperChange());
        rp.allowWiFi(restrictionsPayload.isAllowWiFi());
        rp.allowWifiDirect(restrictionsPayload.isAllowWifiDirect());

        // Setter-style Knox calls continue the one-to-one mapping of payload flag to policy.
        rp.setAllowNonMarketApps(restrictionsPayload.isAllowNonMarketApps());
        rp.setBackgroundData(restrictionsPayload.isAllowBackgroundData());
        rp.setBackup(restrictionsPayload.isAllowBackup());
        rp.setTethering(restrictionsPayload.isAllowTethering());
        rp.setBluetoothTethering(restrictionsPayload.isAllowBluetoothTethering());
        rp.setUsbTethering(restrictionsPayload.isAllowUsbTethering());
        rp.setWifiTethering(restrictionsPayload.isAllowWifiTethering());
        rp.setCellularData(restrictionsPayload.isAllowCellularData());
        rp.setClipboardEnabled(restrictionsPayload.isAllowClipboard());
        // Changing NFC is allowed or blocked first; when NFC is disallowed it is also switched
        // off, while allowing it leaves the current NFC state as it is.
        edm.getNfcPolicy().allowNFCStateChange(restrictionsPayload.isAllowNFC());
        if(!restrictionsPayload.isAllowNFC()) {
            edm.getNfcPolicy().startNFC(false);
        }
        rp.setMicrophoneState(restrictionsPayload.isAllowMicrophone());
        rp.isScreenCaptureEnabled(restrictionsPayload.isAllowScreenCapture());
        rp.setSdCardState(restrictionsPayload.isAllowSdCard());
        rp.setUsbDebuggingEnabled(restrictionsPayload.isAllowUsbDebugging());
        rp.setUsbMediaPlayerAvailability(restrictionsPayload.isAllowUsbMediaPlayer());
    }

    /**
     * A broadcast to SamsungEncryptionReceiver with the Samsung encrypt action replaces the
     * platform encryption activity; request code 0 with FLAG_UPDATE_CURRENT reuses one pending
     * broadcast.
     */
    @Override
    public PendingIntent createEncryptionIntent(Context context) {
        Intent intent = new Intent(context, SamsungEncryptionReceiver.class);
        intent.setAction(AuralisAgent.ACTION_ENCRYPT_SAMSUNG_DEVICE);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
