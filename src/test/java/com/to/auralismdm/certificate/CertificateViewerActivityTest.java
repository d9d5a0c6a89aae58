/*
 * Tests the certificate viewer by starting it with an encoded X.509 certificate, flattening its
 * table into one text line per row, and checking the issuer, subject, dates, fingerprints and key
 * fields against values computed from the same certificate. The buttons are pressed by finding
 * them through their label text. The accepted extras of the CA-accepted broadcasts record what
 * each press answered, in order.
 */
package com.to.auralismdm.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.to.auralismdm.Host;
import com.to.auralismdm.R;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CertificateViewerActivityTest {
    private final Host host = new Host();

    /** A server certificate issued by another name, as /cacert.pem may be. */
    static X509Certificate certificate(String issuer, String subject) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name(issuer), BigInteger.TEN, new Date(now - 86400000L), new Date(now + 86400000L),
                new X500Name(subject), keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
    }

    private CertificateViewerActivity show(X509Certificate certificate) throws Exception {
        Intent intent = new Intent(host.app, CertificateViewerActivity.class);
        intent.putExtra(CertificateViewerActivity.EXTRA_DATA, certificate.getEncoded());
        return host.start(CertificateViewerActivity.class, intent);
    }

    private List<Boolean> answers() {
        List<Boolean> answers = new ArrayList<>();
        for (Intent broadcast : shadowOf(host.app).getBroadcastIntents()) {
            if ("com.to.auralisagent.action.ACTION_CA_ACCEPTED".equals(broadcast.getAction())) {
                // A broadcast without the extra counts as accepted, so a false entry means the
                // activity set it explicitly.
                answers.add(broadcast.getBooleanExtra("accepted", true));
            }
        }
        return answers;
    }

    static void click(Activity activity, int text) {
        ArrayList<View> views = new ArrayList<>();
        // Views are matched by their displayed text, which is the resource string; the first match
        // is clicked, and an empty result throws IndexOutOfBoundsException.
        activity.getWindow().getDecorView().findViewsWithText(views, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    private static String spaced(String hex) {
        // Uppercases the text and puts a space after every pair except the final one: "ab12cd"
        // becomes "AB 12 CD".
        return hex.toUpperCase().replaceAll("(..)(?!$)", "$1 ");
    }

    @Test
    public void showsTheCertificateAndContinueAcceptsIt() throws Exception {
        X509Certificate certificate = certificate("CN=Auralis Root,O=Auralis,C=DE", "CN=Auralis Server,O=Auralis");
        CertificateViewerActivity activity = show(certificate);

        // Each table row becomes its cells' texts joined by single spaces, then trimmed.
        List<String> rows = new ArrayList<>();
        ViewGroup table = activity.findViewById(R.id.table);
        for (int i = 0; i < table.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) table.getChildAt(i);
            StringBuilder text = new StringBuilder();
            for (int j = 0; j < row.getChildCount(); j++) {
                text.append(((TextView) row.getChildAt(j)).getText()).append(' ');
            }
            rows.add(text.toString().trim());
        }
        // The issuer fields are taken to lie between "Issued by:" and "Issued to:". If either
        // header is missing (-1), or they appear in the other order, subList throws.
        int issuedBy = rows.indexOf("Issued by:");
        int issuedTo = rows.indexOf("Issued to:");
        assertTrue(rows.subList(issuedBy, issuedTo).contains("Common name: Auralis Root"));
        assertTrue(rows.subList(issuedBy, issuedTo).contains("Country: DE"));
        assertTrue(rows.subList(issuedTo, rows.size()).contains("Common name: Auralis Server"));
        // The expiry date uses the app's locale short date format, so the check follows whatever
        // locale the test runs in.
        assertTrue(rows.contains("Expires on: "
                + android.text.format.DateFormat.getDateFormat(host.app).format(certificate.getNotAfter())));
        assertTrue(rows.contains("SHA1: " + spaced(DigestUtils.sha1Hex(certificate.getEncoded()))));
        assertTrue(rows.contains("MD5: " + spaced(DigestUtils.md5Hex(certificate.getEncoded()))));
        assertTrue(rows.contains("Algorithm: RSA"));
        assertTrue(rows.contains("Key size: 2048 bits"));
        // A 2048-bit RSA key gives a 256-byte signature, which appears in the row as its byte
        // count followed by the spaced hex.
        assertTrue(rows.contains("Signature: 256 bytes: " + spaced(Hex.encodeHexString(certificate.getSignature()))));

        click(activity, R.string.continue_button);
        host.settle();
        assertTrue(activity.isDestroyed());
        assertEquals(List.of(true), answers());
    }

    @Test
    public void cancelAndBackDoNotAcceptIt() throws Exception {
        // A self-signed name, with the same issuer and subject.
        X509Certificate certificate = certificate("CN=Auralis Root", "CN=Auralis Root");
        click(show(certificate), R.string.cancel_button);
        host.settle();
        // Pressing back must answer the same as cancel, which gives the second false.
        show(certificate).onBackPressed();
        host.settle();
        assertEquals(List.of(false, false), answers());
    }
}
