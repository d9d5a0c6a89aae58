/*
 * Tests InstallCertificateActivity in three cases. A CA certificate is written to Downloads as a
 * .pem file, and Done succeeds only once the CA is found in Host.caStore. A PKCS#12 file shows its
 * password and then goes to the system installer, clearing the notification named in the intent. A
 * cancelled install fails unless the install was forced. Results are read from the success extra
 * of the CERT_INSTALLED broadcasts, filtered by name.
 */
package com.to.auralismdm.certificate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.security.KeyChain;
import android.view.View;
import android.widget.TextView;

import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.Host;
import com.to.auralismdm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

@RunWith(RobolectricTestRunner.class)
public class InstallCertificateActivityTest {
    private final Host host = new Host();

    private static X509Certificate caCertificate() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return CertificateUtil.generateSelfSignedCertificate(new X500Principal("CN=Auralis Root"),
                generator.generateKeyPair(), "SHA256withRSA");
    }

    /** The success extras of each CERT_INSTALLED broadcast for that name. */
    private List<Boolean> installed(String name) {
        List<Boolean> results = new ArrayList<>();
        for (Intent broadcast : shadowOf(host.app).getBroadcastIntents()) {
            if (AuralisAgent.ACTION_CERT_INSTALLED.equals(broadcast.getAction()) && name.equals(broadcast.getStringExtra("name"))) {
                // A broadcast without the success extra counts as a failure.
                results.add(broadcast.getBooleanExtra("success", false));
            }
        }
        return results;
    }

    private static String description(Activity activity) {
        return ((TextView) activity.findViewById(R.id.description)).getText().toString();
    }

    @Test
    public void caIsSavedToDownloadsAndDoneChecksTheCaStore() throws Exception {
        X509Certificate ca = caCertificate();
        AuralisAgent agent = AuralisAgent.getInstance(host.app);
        agent.resumed();
        // A CA install with force false goes through the activity, which saves the certificate to
        // Downloads instead of sending any installer request.
        agent.getDevice().installCert("auralis-ca", ca, false);
        host.settle();
        InstallCertificateActivity activity = host.find(InstallCertificateActivity.class);
        assertEquals(1, host.downloads.files.size());
        assertArrayEquals(ca.getEncoded(), Files.readAllBytes(host.downloads.files.get(0).toPath()));
        // The description names the saved file: the install name plus ".pem".
        assertEquals(activity.getString(R.string.cert_install_android11_description, "auralis-ca.pem"), description(activity));
        assertTrue(host.installerRequests.isEmpty());

        // With the CA present under a "user:" alias, the Done check finds it, reports success and
        // closes the activity.
        Host.caStore.put("user:auralis", ca);
        activity.findViewById(R.id.ok_button).performClick();
        host.settle();
        assertTrue(activity.isDestroyed());
        assertEquals(List.of(true), installed("auralis-ca"));
    }

    @Test
    public void pkcs12ShowsThePasswordBeforeTheInstallerAndClearsItsNotification() throws Exception {
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted beforehand under the tag the intent names, so that its removal
        // can be observed.
        notifications.notify("com.to.auralis.certificate.mdm", 0, new Notification());
        // These three bytes are passed through to the installer as they are; the test only checks
        // that they arrive unchanged.
        byte[] pkcs12 = {0x30, 0x01, 0x02};
        Intent intent = new Intent(host.app, InstallCertificateActivity.class)
                .putExtra("type", "PKCS12").putExtra("data", pkcs12).putExtra("name", "mdm")
                .putExtra("password", "secret".toCharArray())
                .putExtra("notification_id", "com.to.auralis.certificate.mdm");
        InstallCertificateActivity activity = host.start(InstallCertificateActivity.class, intent);
        // The PKCS#12 password is shown in the description before the installer is opened, which
        // is why no installer request exists yet.
        assertEquals(activity.getString(R.string.cert_install_description, "secret"), description(activity));
        assertTrue(host.installerRequests.isEmpty());

        activity.findViewById(R.id.ok_button).performClick();
        host.settle();
        Intent installer = host.installerRequests.get(0);
        assertEquals(KeyChain.createInstallIntent().getAction(), installer.getAction());
        assertArrayEquals(pkcs12, installer.getByteArrayExtra(KeyChain.EXTRA_PKCS12));
        assertEquals("mdm", installer.getStringExtra(KeyChain.EXTRA_NAME));
        assertEquals(List.of(true), installed("mdm"));
        assertNull(shadowOf(notifications).getNotification("com.to.auralis.certificate.mdm", 0));
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void cancelFailsUnlessForced() throws Exception {
        // The system installer answers RESULT_CANCELED for every request in this test.
        host.installerResult = Activity.RESULT_CANCELED;
        Intent intent = new Intent(host.app, InstallCertificateActivity.class)
                .putExtra("type", "PKCS12").putExtra("data", new byte[]{0x30}).putExtra("name", "mdm")
                .putExtra("password", "secret".toCharArray());
        host.start(InstallCertificateActivity.class, intent).findViewById(R.id.ok_button).performClick();
        host.settle();
        assertEquals(List.of(false), installed("mdm"));
        // A failed non-forced install finishes the activity.
        assertNull(host.find(InstallCertificateActivity.class));

        // A forced CA install keeps its screen and its one file until the CA is in the store.
        intent = new Intent(host.app, InstallCertificateActivity.class)
                .putExtra("type", "CERT").putExtra("data", caCertificate().getEncoded()).putExtra("name", "ca")
                .putExtra("force", true);
        InstallCertificateActivity activity = host.start(InstallCertificateActivity.class, intent);
        // A forced install offers no way to cancel.
        assertEquals(View.GONE, activity.findViewById(R.id.cancel_button).getVisibility());
        activity.findViewById(R.id.ok_button).performClick();
        host.settle();
        // Because the CA was never put into Host.caStore, OK leaves the activity open.
        assertFalse(activity.isFinishing());
        assertEquals(1, host.downloads.files.size());
        assertEquals(activity.getString(R.string.cert_install_android11_description, "ca.pem"), description(activity));
        // No result is broadcast while a forced install is still waiting.
        assertTrue(installed("ca").isEmpty());
    }
}
