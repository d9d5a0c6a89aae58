/*
 * Drives a whole enrolment through Host in one test and prints the screen texts and new
 * notifications at each step. It fills MainActivity's form from system properties, then waits with
 * runUntil for each screen the rollout reaches and plays the user's taps. At the end it waits
 * until the first sync has finished or the rollout has stopped. Each step needs the previous
 * screen to appear within the timeout, or runUntil fails the test.
 */
package com.to.auralismdm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.to.auralismdm.certificate.CertificateViewerActivity;
import com.to.auralismdm.certificate.InstallCertificateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The app started in its host, as a person would use it: MainActivity first, then enrolment
 * against the running management-server stand-in (localhost, port mdm.port, mdm.user and
 * mdm.password), printing what the app shows at each step, up to the status view after a sync.
 * Run it with the README's command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    /**
     * Each wait may last 120000 ms before runUntil fails.
     */
    private static final long TIMEOUT = 120_000;
    private final Host host = new Host();
    private final List<String> shown = new ArrayList<>();

    @Test
    public void enrolAndSync() throws Exception {
        // The port comes from -Dmdm.port and is 8443 when unset; user and password fall back to
        // fixed values the same way.
        String server = "localhost:" + System.getProperty("mdm.port", "8443");
        MainActivity main = host.start(MainActivity.class, new Intent());
        show("launch");
        ((EditText) main.findViewById(R.id.hostname)).setText(server);
        ((EditText) main.findViewById(R.id.username)).setText(System.getProperty("mdm.user", "user"));
        ((EditText) main.findViewById(R.id.password)).setText(System.getProperty("mdm.password", "password"));
        // Submits the form as the Rollout button would; the host launches what it starts on the
        // next settle inside runUntil.
        main.onRollout(null);

        host.runUntil(() -> host.find(CertificateViewerActivity.class) != null, TIMEOUT);
        show("the server's CA, user taps Continue");
        host.find(CertificateViewerActivity.class).onContinueClicked(null);
        host.runUntil(() -> host.find(InstallCertificateActivity.class) != null, TIMEOUT);
        show("user installs the CA in the phone's settings, then taps Done");
        // Puts the device's CA certificate into the host's CA store as the user's install would,
        // so reads through AndroidCAStore find it under this alias.
        Host.caStore.put("auralis CA", AuralisAgent.getInstance(main).getDevice().getCaCert());
        host.find(InstallCertificateActivity.class).findViewById(R.id.ok_button).performClick();

        // Each round waits for another install screen, the status view or the end of the rollout;
        // only another install screen keeps the loop going, and OK is tapped on each one.
        while (true) {
            host.runUntil(() -> host.find(InstallCertificateActivity.class) != null
                    || main.findViewById(R.id.last_synced) != null || !running(main), TIMEOUT);
            if (host.find(InstallCertificateActivity.class) == null) {
                break;
            }
            show("an identity for the system installer, user taps OK");
            host.find(InstallCertificateActivity.class).findViewById(R.id.ok_button).performClick();
        }
        // The first sync's rounds, the TokenUpdate and the Idle with its commands, have all ended.
        host.runUntil(() -> !running(main) || host.quiet() && AuralisAgent.getInstance(main).getSharedPreferences()
                .getLong("last_synced", 0) != 0, TIMEOUT);
        show("done");
    }

    /**
     * The && binds first: running while MainActivity stays and a RolloutActivity is live, or
     * whenever the status view exists; a finished rollout without that view counts as stopped.
     */
    private boolean running(MainActivity main) {
        return !main.isFinishing() && host.find(RolloutActivity.class) != null || main.findViewById(R.id.last_synced) != null;
    }

    /** Prints the texts of the top screen and the notifications posted so far. */
    private void show(String step) {
        System.out.println("== " + step);
        // The last non-finishing activity in launch order is taken as the top screen.
        Activity top = null;
        for (Activity activity : host.activities) {
            if (!activity.isFinishing()) {
                top = activity;
            }
        }
        if (top != null) {
            List<String> texts = new ArrayList<>();
            texts(top.getWindow().getDecorView(), texts);
            System.out.println("   screen " + top.getClass().getSimpleName() + ": " + String.join(" | ", texts));
        }
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification posted : notifications.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            String line = notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            // Notifications are keyed by title and text, so each is printed once even though it
            // stays active across steps.
            if (!shown.contains(line)) {
                shown.add(line);
                System.out.println("   notification " + line);
            }
        }
    }

    /**
     * Walks the view tree depth first, skipping whole subtrees that are not VISIBLE and empty
     * TextViews; newlines become spaces so a screen prints on one line.
     */
    private static void texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
