/*
 * Robolectric test that drives AdminReceiver through three device admin events in order: a
 * password change, a request to disable, and the disable itself. For the first it checks the
 * scheduled ProfileEnforcer alarm and the broadcast; for the second, the warning text. For the
 * third it checks that rollout is cleared, the disabled broadcast is sent and MdmService is
 * started with a checkout request.
 */
package com.to.auralismdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.admin.DeviceAdminReceiver;
import android.content.Intent;

import com.to.auralismdm.mdm.MdmService;
import com.to.auralismdm.profile.ProfileEnforcer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdminReceiverTest {
    private final Host host = new Host();

    /**
     * Returns the action of the most recent broadcast; it throws when none has been sent.
     */
    private String lastBroadcast() {
        List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }

    @Test
    public void passwordChangeEnforcesAndDisablingWarnsThenChecksOut() {
        AdminReceiver receiver = new AdminReceiver();

        receiver.onReceive(host.app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED));
        // peekNextScheduledAlarm gives the alarm due soonest; its PendingIntent must target
        // ProfileEnforcer.
        ShadowAlarmManager.ScheduledAlarm enforcer = shadowOf(host.app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(ProfileEnforcer.class.getName(), shadowOf(enforcer.operation).getSavedIntent().getComponent().getClassName());
        // A trigger time no later than now means enforcement is due at once.
        assertTrue(enforcer.triggerAtTime <= System.currentTimeMillis());
        assertEquals(AuralisAgent.ACTION_PASSWORD_CHANGED, lastBroadcast());

        assertEquals(host.app.getString(R.string.admin_disable), receiver.onDisableRequested(host.app,
                new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED)));

        AuralisAgent agent = AuralisAgent.getInstance(host.app);
        // commit writes synchronously, so rollout is marked before the disable event is handled.
        agent.getSharedPreferences().edit().putBoolean("rolled_out", true).commit();
        receiver.onReceive(host.app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        // Handling the disable event must clear this flag.
        assertFalse(agent.getDevice().isRolledOut());
        assertEquals(AuralisAgent.ACTION_MDM_DISABLED, lastBroadcast());
        // The started service is recognised as a checkout by its "type" extra.
        Intent checkOut = shadowOf(host.app).getNextStartedService();
        assertEquals(MdmService.class.getName(), checkOut.getComponent().getClassName());
        assertEquals("checkout", checkOut.getStringExtra("type"));
    }
}
