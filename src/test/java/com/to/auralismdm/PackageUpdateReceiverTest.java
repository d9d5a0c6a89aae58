/*
 * Checks that the package-replaced broadcast runs the upgrade step once. On the first round, a key
 * store file written under the previous password ends up openable with the current password, and
 * the version preference reads 144. On the second round, the same old-password file is written
 * again and the broadcast sent again, but this time the file is left alone and the current
 * password no longer opens it. The version stored on the first round is what keeps the step from
 * running twice.
 */
package com.to.auralismdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.to.auralismdm.certificate.CertificateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyPairGenerator;
import java.security.KeyStore;

import javax.security.auth.x500.X500Principal;

@RunWith(RobolectricTestRunner.class)
public class PackageUpdateReceiverTest {
    private final Host host = new Host();

    /** The key store file as an agent before version 133 left it: under the previous password. */
    private void storeUnderPreviousPassword(AuralisAgent agent) throws Exception {
        // The RSA key only signs the single self-signed CA entry, so the file holds exactly one
        // certificate for the upgrade to carry over.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyStore keyStore = KeyStore.getInstance("BKS", "SC");
        // Loading with a null stream and password initialises an empty BKS store; entries cannot
        // be set until a load has happened.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", CertificateUtil.generateSelfSignedCertificate(
                new X500Principal("CN=Auralis Root"), generator.generateKeyPair(), "SHA256withRSA"));
        try (OutputStream out = host.app.openFileOutput("certs", 0)) {
            // The password comes from the device's private method through reflection, so the file
            // is written exactly as the device would have written it under the old password.
            keyStore.store(out, ReflectionHelpers.callInstanceMethod(agent.getDevice(), "getPreviousKeystorePassword"));
        }
        // a new process after the upgrade
        agent.resetDevice();
    }

    /**
     * A wrong BKS password shows up as an IOException from load, which maps to false; any other
     * exception propagates and fails the test.
     */
    private boolean opensWithCurrentPassword(AuralisAgent agent) throws Exception {
        try (FileInputStream in = host.app.openFileInput("certs")) {
            KeyStore.getInstance("BKS", "SC").load(in, ReflectionHelpers.callInstanceMethod(agent.getDevice(), "getKeystorePassword"));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void upgradeRunsTheVersionStepsOnceAndStoresTheVersion() throws Exception {
        AuralisAgent agent = AuralisAgent.getInstance(host.app);

        storeUnderPreviousPassword(agent);
        host.app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // settle lets the receiver's work finish before the file and preferences are read.
        host.settle();
        assertTrue(opensWithCurrentPassword(agent));
        assertEquals(144, agent.getSharedPreferences().getInt(AuralisAgent.PREF_VERSION, 0));

        // The second round repeats the setup against a version that is already stored.
        storeUnderPreviousPassword(agent);
        host.app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        host.settle();
        assertFalse(opensWithCurrentPassword(agent));
    }
}
