/*
 * Runs one-time upgrade steps chosen by the version stored under PREF_VERSION, then stores 144
 * there. A missing value reads as Integer.MIN_VALUE, so every step runs. Below 130 the
 * restrictions payload of the "com.to.auralis.device" profile is reapplied, below 131 forced app
 * stop is disabled on a SamsungDevice, and below 133 the device key store is fetched. With a
 * stored 131, only the key store step runs.
 */
package com.to.auralismdm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.to.auralismdm.device.Device;
import com.to.auralismdm.device.SamsungDevice;
import com.to.auralismdm.profile.ConfigurationProfile;
import com.to.auralismdm.profile.ProfileFactory;
import com.to.auralismdm.profile.exception.InvalidProfileException;
import com.to.auralismdm.profile.exception.PayloadInstallationFailedException;
import com.to.auralismdm.profile.exception.ProfileNotFoundException;
import com.to.auralismdm.profile.install.AllPayloadInstaller;
import com.to.auralismdm.profile.payload.RestrictionsPayload;

/**
 * Receives notifications that the agent was updated.
 *
 */
public class PackageUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int currentVersion = 144;
        int storedVersion = AuralisAgent.getInstance(context).getSharedPreferences().getInt(AuralisAgent.PREF_VERSION, Integer.MIN_VALUE);

        onUpgraded(context, currentVersion, storedVersion);
    }

    private void onUpgraded(Context context, int currentVersion, int storedVersion) {
        if (storedVersion < 130)
            fixAllowNonMarketApps(context);

        if (storedVersion < 131)
            disableForcedAppStop(context);

        // The key store result is discarded; only the call is made.
        if (storedVersion < 133)
            AuralisAgent.getInstance(context).getDevice().getKeyStore();

        SharedPreferences preferences = AuralisAgent.getInstance(context).getSharedPreferences();

        // Written under the shared edit lock, and apply stores it in the background. This runs
        // even when a step failed, and the new version then keeps any step from running again.
        synchronized (AuralisAgent.SHARED_PREFS_EDIT_LOCK) {
            preferences.edit().putInt(AuralisAgent.PREF_VERSION, currentVersion).apply();
        }
    }

    private void disableForcedAppStop(Context context) {
        Device device = AuralisAgent.getInstance(context).getDevice();

        if (device instanceof SamsungDevice)
            ((SamsungDevice) device).disableForcedAppStop();
    }

    /**
     * Runs only for a rolled-out device. Failures are logged and skipped, including any runtime
     * exception such as a profile that is not a ConfigurationProfile. A missing payload means
     * nothing is installed.
     */
    private void fixAllowNonMarketApps(Context context) {
        Device device = AuralisAgent.getInstance(context).getDevice();

        if (!device.isRolledOut())
            return;

        try {
            ConfigurationProfile profile = (ConfigurationProfile) ProfileFactory.getProfile(context, "com.to.auralis.device");
            RestrictionsPayload payload = profile.getFirstPayload(context, RestrictionsPayload.class);

            if (payload != null) {
                AllPayloadInstaller.create(context).install(payload);
            }
        } catch (ProfileNotFoundException | InvalidProfileException | RuntimeException | PayloadInstallationFailedException e) {
            Log.e(AuralisAgent.TAG, "Fixing allow non-market apps failed", e);
        }
    }
}
