/*
 * Checks MainActivity through Host. The tests cover what a launch shows before and after
 * enrolment, when the activity finishes for a missing permission, device admin or Play Services
 * package, how the rollout form validates its fields and builds the ServerSettings it hands to
 * RolloutActivity, and that the form survives recreation. Each test gets a fresh Host, so the
 * app's singletons, the CA store and the services start anew every time.
 */
package com.to.auralismdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.to.auralismdm.permissions.PermissionsDialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit creates a new instance for each test, so each test builds its own Host.
     */
    private final Host host = new Host();

    /**
     * Reads MainActivity's private menu field by reflection; renaming that field fails these tests
     * with an AssertionError.
     */
    private Menu menu(MainActivity activity) {
        // AppCompat builds the options menu on an animation frame.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        try {
            Field menu = MainActivity.class.getDeclaredField("menu");
            menu.setAccessible(true);
            return (Menu) menu.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void launchShowsTheFormAndOnceEnrolledTheStatusWithItsMenu() {
        MainActivity activity = host.start(MainActivity.class, new Intent());
        assertNotNull(activity.findViewById(R.id.hostname));
        assertFalse(menu(activity).findItem(R.id.sync_now).isVisible());
        assertFalse(menu(activity).findItem(R.id.check_out).isVisible());

        // With rolled_out committed, the next launch shows the status view; the first activity
        // stays live but is not the one checked.
        AuralisAgent.getInstance(activity).getSharedPreferences().edit().putBoolean("rolled_out", true).commit();
        activity = host.start(MainActivity.class, new Intent());
        // No sync has run yet, so the status reads main_sync_never.
        assertEquals(activity.getString(R.string.main_sync_never),
                ((TextView) activity.findViewById(R.id.last_synced)).getText().toString());
        assertTrue(menu(activity).findItem(R.id.sync_now).isVisible());
        assertTrue(menu(activity).findItem(R.id.check_out).isVisible());
    }

    @Test
    public void launchLeavesWithoutPlayServicesPermissionOrDeviceAdmin() {
        // With READ_PHONE_STATE denied, the launch shows PermissionsDialogFragment and waits; only
        // dismissing it and settling finishes the activity.
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = host.start(MainActivity.class, new Intent());
        PermissionsDialogFragment dialog = (PermissionsDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PermissionsDialogFragment.class.getName());
        assertFalse(activity.isFinishing());
        dialog.dismiss();
        host.settle();
        assertTrue(activity.isFinishing());
        // Granted back so the next launch gets past the permission check.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        DevicePolicyManager dpm = (DevicePolicyManager) host.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        dpm.removeActiveAdmin(new ComponentName(host.app, AdminReceiver.class));
        // With no admin and the admin screen answering RESULT_CANCELED, the host records the
        // ACTION_ADD_DEVICE_ADMIN request and the activity finishes.
        host.installerResult = Activity.RESULT_CANCELED;
        activity = host.start(MainActivity.class, new Intent());
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, host.installerRequests.get(host.installerRequests.size() - 1).getAction());
        assertTrue(activity.isFinishing());

        // Removing the Play Services package also leaves a launch finishing; installerResult is
        // still RESULT_CANCELED at this point.
        shadowOf(host.app.getPackageManager()).deletePackage("com.google.android.gms");
        assertTrue(host.start(MainActivity.class, new Intent()).isFinishing());
    }

    @Test
    public void rolloutFormMarksEachBadFieldAndStartsTheRolloutWithThePort() {
        MainActivity activity = host.start(MainActivity.class, new Intent());
        EditText hostname = activity.findViewById(R.id.hostname);
        EditText username = activity.findViewById(R.id.username);
        EditText password = activity.findViewById(R.id.password);

        // With all three fields empty, each gets an error and no activity start is recorded; peek
        // leaves the queue untouched.
        activity.onRollout(null);
        assertNotNull(hostname.getError());
        assertNotNull(username.getError());
        assertNotNull(password.getError());
        assertNull(shadowOf(host.app).peekNextStartedActivity());

        hostname.setText("mdm.example:port");
        username.setText("user");
        password.setText("secret");
        // Errors stay on the fields until cleared, so they are reset before the next attempt.
        hostname.setError(null);
        username.setError(null);
        password.setError(null);
        // A non-numeric port marks only the hostname as malformed.
        activity.onRollout(null);
        assertEquals(activity.getString(R.string.main_error_hostname_malformed), hostname.getError().toString());
        assertNull(username.getError());
        assertNull(shadowOf(host.app).peekNextStartedActivity());

        hostname.setText("mdm.example");
        activity.onRollout(null);
        // Without a port the URL gets 8443; getNextStartedActivity consumes this start so the next
        // read sees the following one.
        assertEquals("https://mdm.example:8443", settings(shadowOf(host.app).getNextStartedActivity()).getUrl().toString());

        hostname.setText("mdm.example:9443");
        activity.onRollout(null);
        // An explicit port is kept, and the intent targets RolloutActivity with settings carrying
        // all three fields.
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(RolloutActivity.class.getName(), started.getComponent().getClassName());
        ServerSettings settings = settings(started);
        assertEquals("https://mdm.example:9443", settings.getUrl().toString());
        assertEquals("user", settings.getUsername());
        assertEquals("secret", settings.getPassword());
    }

    @Test
    public void rolloutFormKeepsItsInputWhenTheScreenRotates() {
        // Built outside Host, so setup() drives the activity straight to resumed and nothing
        // settles.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.hostname)).setText("mdm.example");
        ((EditText) controller.get().findViewById(R.id.username)).setText("user");
        ((EditText) controller.get().findViewById(R.id.password)).setText("secret");

        // recreate destroys and rebuilds the activity through saved instance state, as a rotation
        // does, so the texts must come back from that state.
        controller.recreate();
        assertEquals("mdm.example", ((EditText) controller.get().findViewById(R.id.hostname)).getText().toString());
        assertEquals("user", ((EditText) controller.get().findViewById(R.id.username)).getText().toString());
        assertEquals("secret", ((EditText) controller.get().findViewById(R.id.password)).getText().toString());
    }

    /**
     * ServerSettings travels as the "settings" parcelable inside the "settingsBundle" extra.
     */
    private static ServerSettings settings(Intent intent) {
        return intent.getBundleExtra("settingsBundle").getParcelable("settings");
    }
}
