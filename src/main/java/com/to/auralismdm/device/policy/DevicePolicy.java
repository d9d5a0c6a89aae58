/*
 * Applies device-admin policy through the platform DevicePolicyManager, always naming the app's
 * AdminReceiver component as the admin. Restrictions, encryption, wipe, lock and password settings
 * go through these methods; subclasses replace individual ones, and handleRestrictions calls them
 * through the overridable setters. External-storage encryption has no platform backing here: its
 * getters report false and its setter does nothing.
 */
package com.to.auralismdm.device.policy;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.to.auralismdm.AdminReceiver;
import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.profile.payload.RestrictionsPayload;

public class DevicePolicy {
    /**
     * Package-visible so that subclasses in this package reuse the same context, manager and admin
     * component.
     */
    Context context;
    DevicePolicyManager dpm;
    ComponentName deviceAdmin;

    public DevicePolicy(Context context) {
        this.context = context;
        dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        deviceAdmin = new ComponentName(context, AdminReceiver.class);
    }

    public boolean isAdminActive() {
        return dpm.isAdminActive(deviceAdmin);
    }
    public PasswordPolicy getPasswordPolicy() { return new PasswordPolicy(deviceAdmin, dpm); }

    /**
     * b is an allow flag, so it is inverted: allowing the camera clears the disabled state.
     */
    public void setAllowCamera(boolean b) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Disabling the camera is not supported from Android 10 on
            return;
        } else {
            dpm.setCameraDisabled(deviceAdmin, !b);
        }
    }

    public boolean getStorageEncryption() {
        return dpm.getStorageEncryption(deviceAdmin);
    }
    public void setStorageEncryption(boolean state) {
        dpm.setStorageEncryption(deviceAdmin, state);
    }
    public boolean isStorageEncrypted() {
        // Any status other than inactive counts as encrypted, so activating, active and
        // unsupported all return true.
        return dpm.getStorageEncryptionStatus() != DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE;
    }

    public boolean getExternalEncryption() {
        return false;
    }

    public void setExternalEncryption(boolean state) {

    }

    public boolean isExternalEncrypted() {
        return false;
    }

    /**
     * Camera, storage and external encryption are applied in that order through overridable
     * setters, so a subclass's overrides take effect here.
     */
    public void handleRestrictions(RestrictionsPayload restrictionsPayload) {
        setAllowCamera(restrictionsPayload.isAllowCamera());
        setStorageEncryption(restrictionsPayload.isForceEncryption());
        setExternalEncryption(restrictionsPayload.isForceExternalEncryption());
    }

    public void removeAdmin() {
        dpm.removeActiveAdmin(deviceAdmin);
    }

    public void wipe() {
        Log.i(AuralisAgent.TAG, "using default android wipe");
        dpm.wipeData(0);
    }

    public void lock() {
        dpm.lockNow();
    }

    /**
     * Request code 1 with FLAG_UPDATE_CURRENT means repeated calls reuse one pending activity
     * intent and update it.
     */
    public PendingIntent createEncryptionIntent(Context context) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
