/*
 * Checks the enforcer broadcast receiver in two rounds. It first builds three open gaps: storage
 * encryption required but inactive, an app recorded as installed whose package is absent, and an
 * app recorded as uninstalled whose package is still present. It fires the enforcer and expects
 * one notification per gap plus a follow-up alarm. Then it closes all three gaps, fires it again,
 * and expects the notifications cleared and no new alarm. runEnforcer empties the alarm queue
 * before each run, so the alarm it returns can only come from that run.
 */
package com.to.auralismdm.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.to.auralismdm.AdminReceiver;
import com.to.auralismdm.Host;
import com.to.auralismdm.app.App;
import com.to.auralismdm.app.AppManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The enforcer notifies what the policy still misses and looks again in 30 minutes. */
@RunWith(RobolectricTestRunner.class)
public class ProfileEnforcerTest {
    private Host host;

    @Test
    public void enforcerNotifiesWhatIsMissingUntilAllIsDone() {
        host = new Host();
        DevicePolicyManager dpm = host.app.getSystemService(DevicePolicyManager.class);
        // Requires encryption through the app's admin component, while the shadow reports it
        // inactive, so the policy is unmet.
        dpm.setStorageEncryption(new ComponentName(host.app, AdminReceiver.class), true);
        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
        App notes = app("com.example.notes");
        App old = app("com.example.old");
        // The old package is put on the device before AppManager records it as uninstalled, so it
        // is still present when the enforcer looks.
        installPackage(old.identifier);
        AppManager apps = AppManager.getInstance(host.app);
        // notes is recorded as installed but has no package, which should produce an install
        // notification.
        apps.install(notes);
        apps.install(old);
        apps.uninstall(old);

        ShadowAlarmManager.ScheduledAlarm again = runEnforcer();
        assertNotNull(notification(ProfileEnforcer.NOTIFICATION_ENCRYPTION));
        assertNotNull(notification(ProfileEnforcer.NOTIFICATION_APP_INSTALL + ".com.example.notes"));
        assertNotNull(notification(ProfileEnforcer.NOTIFICATION_APP_UNINSTALL + ".com.example.old"));
        // 30 minutes is 1,800,000 ms; the 5,000 ms tolerance absorbs the time between the alarm
        // being set and this check.
        assertEquals(30 * 60 * 1000, again.triggerAtTime - System.currentTimeMillis(), 5000);

        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
        installPackage(notes.identifier);
        shadowOf(host.app.getPackageManager()).removePackage(old.identifier);

        // With every gap closed, the run sets no alarm, so peekNextScheduledAlarm gives null.
        assertNull(runEnforcer());
        assertNull(notification(ProfileEnforcer.NOTIFICATION_ENCRYPTION));
        assertNull(notification(ProfileEnforcer.NOTIFICATION_APP_INSTALL + ".com.example.notes"));
        assertNull(notification(ProfileEnforcer.NOTIFICATION_APP_UNINSTALL + ".com.example.old"));
    }

    /** Fires the enforcer as its alarm does; answers the alarm it sets for the next check. */
    private ShadowAlarmManager.ScheduledAlarm runEnforcer() {
        ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));
        // getNextScheduledAlarm removes the alarm it returns, so the empty-bodied loop drains
        // every pending alarm.
        while (alarms.getNextScheduledAlarm() != null) {
            // the checks scheduled so far are replaced by this run
        }
        // An explicit intent addressed to the receiver class, like the one its alarm delivers.
        host.app.sendBroadcast(new Intent(host.app, ProfileEnforcer.class));
        host.settle();
        // Peeks without removing, so the alarm stays queued until the next runEnforcer drains it.
        return alarms.peekNextScheduledAlarm();
    }

    private static App app(String identifier) {
        App app = new App();
        app.identifier = identifier;
        app.name = identifier;
        app.manifestURL = "";
        return app;
    }

    private void installPackage(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        shadowOf(host.app.getPackageManager()).installPackage(info);
    }

    private android.app.Notification notification(String tag) {
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(tag, 0);
    }
}
