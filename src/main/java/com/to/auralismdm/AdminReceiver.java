package com.to.auralismdm;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.to.auralismdm.device.SamsungDevice;
import com.to.auralismdm.profile.ProfileEnforcer;

/**
 * Receives device administrator events.
 */
public class AdminReceiver extends DeviceAdminReceiver {
    /**
     * Called when an application is approved to be a device administrator.
     */
    @Override
    public void onEnabled(final Context context, final Intent intent) {
        // On Samsung devices the cached Device is dropped. The next getDevice builds a new one now
        // that admin rights are active.
        if (SamsungDevice.isAvailable(context)) {
            AuralisAgent.getInstance(context).resetDevice();
        }
    }

    /**
     * Called by the system to get the text shown when the application is about to be
     * deactivated as a device administrator.
     */
    @Override
    public CharSequence onDisableRequested(final Context context, final Intent intent) {
        return context.getString(R.string.admin_disable);
    }

    /**
     * Called when the application is no longer an active device administrator; checks the
     * device out.
     */
    @Override
    public void onDisabled(final Context context, final Intent intent) {
        // checkOut returns at once if the device was never rolled out.
        AuralisAgent.getInstance(context).checkOut();
    }

    /**
     * Called after the user has changed their password.
     */
    @Override
    public void onPasswordChanged(final Context context, final Intent intent) {
        // Enforcement is scheduled before the broadcast, so listeners of ACTION_PASSWORD_CHANGED
        // react after the enforcer has been queued.
        ProfileEnforcer.schedule(context, 0L);
        context.sendBroadcast(new Intent(AuralisAgent.ACTION_PASSWORD_CHANGED));
    }
}
