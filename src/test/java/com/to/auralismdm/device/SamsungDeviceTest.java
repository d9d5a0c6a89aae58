/*
 * Runs a rollout against a locally started MdmServer while the knox.api.level property makes the
 * device report that API level. Once the server's certificate is accepted in the viewer, the
 * rollout fails on licence activation. The test checks the single ROLLOUT_FAILED message, and that
 * the device is neither marked rolled out nor left as a SamsungDevice.
 */
package com.to.auralismdm.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.Host;
import com.to.auralismdm.R;
import com.to.auralismdm.ServerSettings;
import com.to.auralismdm.certificate.CertificateViewerActivity;
import com.to.auralismdm.rollout.RolloutService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mdmserver.MdmServer;

@RunWith(RobolectricTestRunner.class)
public class SamsungDeviceTest {
    private MdmServer server;

    /**
     * Clearing both properties and stopping the server keeps later tests from inheriting this
     * device setup or port.
     */
    @After
    public void tearDown() throws Exception {
        System.clearProperty("knox.api.level");
        System.clearProperty("mdm.port");
        server.stop();
    }

    @Test
    public void knoxLicenceRefusalEndsTheRolloutWithTheLicenceMessage() throws Exception {
        // Port 0 makes the server pick a free port, which getPort returns.
        System.setProperty("mdm.port", "0");
        server = new MdmServer();
        server.start();
        // A device that reports Knox; its licence can't be activated.
        System.setProperty("knox.api.level", "30");
        Host host = new Host();

        // The rollout as RolloutActivity starts it; its end is broadcast with the message.
        List<String> messages = new ArrayList<>();
        // Collects the message extra of every ROLLOUT_FAILED broadcast, in order.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra(AuralisAgent.ACTION_ROLLOUT_EXTRA_MESSAGE));
            }
        }, new IntentFilter(AuralisAgent.ACTION_ROLLOUT_FAILED));
        ServerSettings settings = new ServerSettings(new URL("https://localhost:" + server.getPort()), "user", "password");
        host.app.startService(new Intent(host.app, RolloutService.class).putExtra(RolloutService.EXTRA_SETTINGS, settings));
        // The rollout first shows the server's certificate for approval; the test waits up to two
        // minutes for that screen.
        host.runUntil(() -> host.find(CertificateViewerActivity.class) != null, 120_000);
        // Calling the handler with a null view accepts the certificate as a tap on Continue would.
        host.find(CertificateViewerActivity.class).onContinueClicked(null);

        host.runUntil(() -> !messages.isEmpty(), 120_000);
        // Exactly one failure is expected: the licence error text followed by ": Invalid license".
        assertEquals(Arrays.asList(host.app.getString(R.string.error_license_failed) + ": Invalid license"), messages);
        AuralisAgent agent = AuralisAgent.getInstance(host.app);
        assertFalse(agent.getSharedPreferences().getBoolean("rolled_out", false));
        // After the refusal, the agent's device is not a SamsungDevice.
        assertFalse(agent.getDevice() instanceof SamsungDevice);
    }
}
