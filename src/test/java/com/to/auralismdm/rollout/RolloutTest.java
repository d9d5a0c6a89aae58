/*
 * Runs enrolment end to end. The rollout helper starts the MdmServer on a local port, fills in the
 * main screen's host, user and password fields, and triggers the rollout. It then steps through
 * the certificate viewer and the CA install screen by calling their handlers and clicking OK. The
 * success test continues through two more certificate installs and checks preferences, keys and
 * the sync time. The failure test checks the rollout-failed broadcast. The server started by
 * rollout is stopped after each test.
 */
package com.to.auralismdm.rollout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.Host;
import com.to.auralismdm.MainActivity;
import com.to.auralismdm.R;
import com.to.auralismdm.RolloutActivity;
import com.to.auralismdm.certificate.CertificateViewerActivity;
import com.to.auralismdm.certificate.InstallCertificateActivity;

import mdmserver.MdmServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Enrolment end to end against the management-server stand-in, started as the user starts it. */
@RunWith(RobolectricTestRunner.class)
public class RolloutTest {
    /**
     * Upper limit in milliseconds for each wait: 120,000 ms.
     */
    private static final long TIMEOUT = 120_000;
    private final Host host = new Host();
    private MdmServer server;

    @After
    public void stopServer() throws Exception {
        // server is only assigned inside rollout, which both tests call first.
        server.stop();
    }

    private MainActivity rollout(String password) throws Exception {
        // Port 0 asks for any free port; the hostname field below uses server.getPort() rather
        // than a fixed number.
        System.setProperty("mdm.port", "0");
        server = new MdmServer();
        server.start();
        MainActivity main = host.start(MainActivity.class, new Intent());
        ((EditText) main.findViewById(R.id.hostname)).setText("localhost:" + server.getPort());
        ((EditText) main.findViewById(R.id.username)).setText("user");
        ((EditText) main.findViewById(R.id.password)).setText(password);
        // Calls the button handler directly, passing no view.
        main.onRollout(null);
        // The user accepts the server's CA and installs it in the phone's settings.
        host.runUntil(() -> host.find(CertificateViewerActivity.class) != null, TIMEOUT);
        host.find(CertificateViewerActivity.class).onContinueClicked(null);
        host.runUntil(() -> host.find(InstallCertificateActivity.class) != null, TIMEOUT);
        // The CA is placed in the emulated CA store before OK is pressed, so the install step
        // finds it present.
        Host.caStore.put("auralis CA", server.getCaCertificate());
        host.find(InstallCertificateActivity.class).findViewById(R.id.ok_button).performClick();
        return main;
    }

    @Test
    public void enrolsStepByStepAndShowsTheStatusView() throws Exception {
        MainActivity main = rollout("password");
        // The enrolment identity and the MDM identity each go through the system installer.
        for (int i = 0; i < 2; i++) {
            host.runUntil(() -> host.find(InstallCertificateActivity.class) != null, TIMEOUT);
            host.find(InstallCertificateActivity.class).findViewById(R.id.ok_button).performClick();
        }
        // The status view, with its last_synced field, replaces the form once enrolment completes.
        host.runUntil(() -> main.findViewById(R.id.last_synced) != null, TIMEOUT);

        AuralisAgent agent = AuralisAgent.getInstance(main);
        SharedPreferences prefs = agent.getSharedPreferences();
        assertTrue(prefs.getBoolean("rolled_out", false));
        // the CA was loaded and shown once: no second viewer is left open
        assertNull(host.find(CertificateViewerActivity.class));
        assertEquals("https://localhost:" + server.getPort() + "/mdm", prefs.getString("mdm_server", null));
        // The MDM identity and the enrolment identity are both present as private keys.
        assertNotNull(agent.getPrivateKey(agent.getMdmPrivateKeyAlias()));
        assertNotNull(agent.getPrivateKey());
        // A later sync writes a non-zero last_synced time, so the test waits for it rather than
        // reading it once.
        host.runUntil(() -> prefs.getLong("last_synced", 0) != 0, TIMEOUT);
    }

    @Test
    public void aWrongPasswordEndsTheRolloutWithTheDownloadFailure() throws Exception {
        MainActivity main = rollout("wrong");
        host.runUntil(() -> failure() != null, TIMEOUT);
        // The message is the download-failed text followed by ": 401: Unauthorized", the server's
        // answer to the wrong password.
        assertEquals(main.getString(R.string.error_download_failed) + ": 401: Unauthorized", failure().getStringExtra("message"));
        // The rollout screen closes after the failure.
        host.runUntil(() -> host.find(RolloutActivity.class) == null, TIMEOUT);
        assertEquals(false, AuralisAgent.getInstance(main).getSharedPreferences().getBoolean("rolled_out", false));
    }

    private Intent failure() {
        // Scans every broadcast the app has sent and returns the first rollout-failed one, or null
        // if none has been sent yet.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (AuralisAgent.ACTION_ROLLOUT_FAILED.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}
