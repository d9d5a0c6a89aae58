/*
 * Drives ProfileService with XML property-list profiles and then inspects the device state the app
 * changes: the files directory, device policy, configured Wi-Fi networks, the agent's key store,
 * notifications and shared preferences. The install helper starts the service and waits for the
 * PROFILE_INSTALL_FINISHED broadcast caught by the receiver registered in setUp. It returns that
 * broadcast's success flag. Static builders assemble the profile and payload dictionaries. Every
 * profile built here carries the identifier com.test.profile, so a second install in the same test
 * replaces the first one rather than adding another. setUp also creates an RSA key pair and a
 * self-signed certificate, used both as a root-certificate payload and as the identity that
 * decrypts an encrypted profile.
 */
package com.to.auralismdm.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.to.auralismdm.AdminReceiver;
import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.Host;
import com.to.auralismdm.certificate.CertificateUtil;
import com.to.auralismdm.profile.exception.InvalidProfileException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.cms.CMSAlgorithm;
import org.spongycastle.cms.CMSEnvelopedDataGenerator;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.spongycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.imageio.ImageIO;
import javax.security.auth.x500.X500Principal;

/** Configuration profiles installed, updated and removed as the app does it. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationProfileTest {
    private Host host;
    /**
     * Last install-finished broadcast, written by the receiver from setUp; install clears it to
     * null first, so a non-null value always belongs to the current install.
     */
    private Intent finished;
    /**
     * Used both to sign the certificate below and, in the encryption test, as the private key
     * installed under the "enroll" alias.
     */
    private KeyPair keyPair;
    private X509Certificate certificate;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Registered on the app context before any install, so the service's result broadcast is
        // always seen.
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished = intent;
            }
        }, new IntentFilter("com.to.auralisagent.action.PROFILE_INSTALL_FINISHED"));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keyPair = generator.generateKeyPair();
        // Self-signed, so subject and issuer are both CN=Test Root; the root payload and the CMS
        // recipient both use this certificate.
        certificate = CertificateUtil.generateSelfSignedCertificate(
                new X500Principal("CN=Test Root"), keyPair, "SHA256WithRSA");
    }

    @Test
    public void profileIsInstalledUpdatedAndRemovedWithItsPayloads() throws Exception {
        NSDictionary restrictions = payload("de.auralis.android.restrictions", "r");
        restrictions.put("ForceEncryption", true);
        NSDictionary mdm = payload("com.apple.mdm", "m");
        mdm.put("ServerURL", "https://mdm.example/mdm");
        NSDictionary root = payload("com.apple.security.root", "c");
        root.put("PayloadDisplayName", "Test Root");
        root.put("PayloadContent", new NSData(certificate.getEncoded()));
        NSDictionary passcode = payload("de.auralis.android.passcode", "p");
        passcode.put("MinLength", 6);

        // an unknown payload type is skipped, not a failure
        assertTrue(install(profile(restrictions, mdm, root, passcode, wifi("office"), webClip("Docs"),
                payload("dummy", "d"), payload("com.example.unknown", "u"))));

        // The profile is stored under its identifier, so com.test.profile becomes
        // profiles/com.test.profile.plist.
        assertTrue(new File(host.app.getFilesDir(), "profiles/com.test.profile.plist").exists());
        assertTrue(storageEncryptionRequired());
        // The mdm payload's ServerURL is read back from the agent's preferences under the key
        // mdm_server.
        assertEquals("https://mdm.example/mdm",
                AuralisAgent.getInstance(host.app).getSharedPreferences().getString("mdm_server", null));
        // The root payload's PayloadDisplayName, "Test Root", is the alias the certificate is
        // looked up by in the device key store.
        assertEquals(certificate, deviceCertificate("Test Root"));
        assertNotNull(wifiNetwork("office"));
        // The web clip shows up as a notification tagged with its payload identifier,
        // com.test.clip.Docs, with id 0.
        assertNotNull(notifications().getNotification("com.test.clip.Docs", 0));

        // the update drops the Wi-Fi and the certificate, keeps the rest
        assertTrue(install(profile(restrictions, mdm, passcode, webClip("Docs"), wifi("guest"))));
        // "office" is absent from the second profile, so the update must remove it while adding
        // "guest".
        assertNull(wifiNetwork("office"));
        assertNotNull(wifiNetwork("guest"));
        assertNull(deviceCertificate("Test Root"));
        // The restrictions payload is still in the update, so encryption stays required across the
        // replacement.
        assertTrue(storageEncryptionRequired());

        // After removal, every effect checked above (file, encryption policy, Wi-Fi, web-clip
        // notification) is expected to be gone.
        ProfileFactory.removeProfile(host.app, "com.test.profile");
        assertFalse(new File(host.app.getFilesDir(), "profiles/com.test.profile.plist").exists());
        assertFalse(storageEncryptionRequired());
        assertNull(wifiNetwork("guest"));
        assertNull(notifications().getNotification("com.test.clip.Docs", 0));
    }

    @Test
    public void failedPayloadRollsTheWholeProfileBack() throws Exception {
        // The first install succeeds, so there is a saved version to roll back to.
        assertTrue(install(profile(wifi("office"))));

        NSDictionary broken = payload("com.apple.security.root", "c");
        // The bytes are plain text rather than an encoded certificate, so this root payload fails
        // while "guest" in the same profile may already be applied.
        broken.put("PayloadContent", new NSData("no certificate".getBytes()));
        assertFalse(install(profile(wifi("guest"), broken)));

        // The failing profile is undone as a whole: the earlier "office" network survives and the
        // "guest" network from the failed attempt is removed.
        assertNotNull(wifiNetwork("office"));
        assertNull(wifiNetwork("guest"));
        // The profile read back is still the first version, with its single Wi-Fi payload.
        NSDictionary saved = ((ConfigurationProfile) ProfileFactory.getProfile(host.app, "com.test.profile")).dictionary;
        // NSDictionary equality compares contents, so a freshly built wifi("office") matches the
        // stored payload.
        assertEquals(wifi("office"), ((NSArray) saved.get("PayloadContent")).objectAtIndex(0));
    }

    @Test
    public void encryptedPayloadIsDecryptedWithTheDeviceKey() throws Exception {
        AuralisAgent agent = AuralisAgent.getInstance(host.app);
        agent.getDevice().installPrivateKey("enroll", keyPair.getPrivate(), "secret".toCharArray(),
                new Certificate[]{certificate});
        // Points the agent at the key installed above, the private half of the certificate the
        // content is encrypted to.
        agent.setEnrollPrivateKeyAlias("enroll");

        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        // The content key is wrapped with the certificate's RSA public key, so only the "enroll"
        // private key can recover it.
        generator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate));
        // a binary plist, whose bytes are not valid text
        byte[] content = BinaryPropertyListWriter.writeToArray(new NSArray(wifi("secret")));
        NSDictionary profile = profile();
        // With PayloadContent removed, the Wi-Fi payload can only come from decrypting
        // EncryptedPayloadContent.
        profile.remove("PayloadContent");
        profile.put("EncryptedPayloadContent", new NSData(generator.generate(new CMSProcessableByteArray(content),
                new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded()));

        assertTrue(install(profile));
        assertNotNull(wifiNetwork("secret"));
    }

    @Test
    public void payloadsThatFailToParseFailEveryTime() throws Exception {
        NSDictionary dictionary = profile();
        // The second entry is a string, not a dictionary, so it cannot become a payload.
        dictionary.put("PayloadContent", new NSArray(wifi("office"), new NSString("no payload")));
        ConfigurationProfile profile = (ConfigurationProfile) ProfileFactory.createProfile(dictionary);
        // The second identical call checks that a retry throws again rather than returning a
        // result left from the first attempt.
        assertThrows(InvalidProfileException.class, () -> profile.getPayloads(host.app));
        assertThrows(InvalidProfileException.class, () -> profile.getPayloads(host.app));
    }

    /**
     * Returns false when SUCCESS is missing from the broadcast; the identifier is checked first,
     * so a result for another profile fails the test.
     */
    private boolean install(NSDictionary profile) {
        finished = null;
        host.app.startService(new Intent(host.app, ProfileService.class)
                .putExtra(ProfileService.PROFILE_STRING, profile.toXMLPropertyList()));
        // Waits, up to 120,000 ms, for the receiver to record the broadcast.
        host.runUntil(() -> finished != null, 120_000);
        assertEquals("com.test.profile", finished.getStringExtra(ProfileService.IDENTIFIER));
        return finished.getBooleanExtra(ProfileService.SUCCESS, false);
    }

    public static NSDictionary profile(NSDictionary... payloads) {
        // The outer dictionary uses the same builder, so it gets PayloadType "Configuration",
        // identifier com.test.profile and UUID com.test.profile-uuid.
        NSDictionary profile = payload("Configuration", "com.test.profile");
        profile.put("PayloadContent", new NSArray(payloads));
        return profile;
    }

    public static NSDictionary payload(String type, String identifier) {
        NSDictionary payload = new NSDictionary();
        payload.put("PayloadType", type);
        payload.put("PayloadIdentifier", identifier);
        // The UUID is derived from the identifier, so "c" gives "c-uuid" and equal identifiers
        // give equal UUIDs.
        payload.put("PayloadUUID", identifier + "-uuid");
        payload.put("PayloadVersion", 1);
        return payload;
    }

    public static NSDictionary webClip(String label) {
        // The identifier is prefixed, so label "Docs" gives com.test.clip.Docs, the tag the tests
        // look the notification up by.
        NSDictionary clip = payload("com.apple.webClip.managed", "com.test.clip." + label);
        clip.put("Label", label);
        clip.put("URL", "https://docs.example/");
        // a real 2x2 PNG, as the server sends it
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        } catch (IOException e) {
            // ImageIO writing to memory should not fail, so a failure ends the test as an
            // assertion error.
            throw new AssertionError(e);
        }
        clip.put("Icon", new NSData(png.toByteArray()));
        return clip;
    }

    private static NSDictionary wifi(String ssid) {
        // Each SSID gets its own identifier, e.g. "office" becomes w.office, so two networks never
        // share one.
        NSDictionary wifi = payload("de.auralis.android.wifi", "w." + ssid);
        wifi.put("SSID", ssid);
        wifi.put("EncryptionType", "WPA");
        wifi.put("Password", "password");
        return wifi;
    }

    private WifiConfiguration wifiNetwork(String ssid) {
        for (WifiConfiguration config : host.app.getSystemService(WifiManager.class).getConfiguredNetworks()) {
            // Android keeps a text SSID wrapped in double quotes, so "office" is compared as
            // "\"office\"".
            if (config.SSID.equals("\"" + ssid + "\"")) {
                return config;
            }
        }
        return null;
    }

    private Certificate deviceCertificate(String alias) throws Exception {
        return AuralisAgent.getInstance(host.app).getDevice().getKeyStore().getCertificate(alias);
    }

    private boolean storageEncryptionRequired() {
        // Reads the policy as set for the app's AdminReceiver component.
        return host.app.getSystemService(DevicePolicyManager.class)
                .getStorageEncryption(new ComponentName(host.app, AdminReceiver.class));
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf(host.app.getSystemService(NotificationManager.class));
    }
}
