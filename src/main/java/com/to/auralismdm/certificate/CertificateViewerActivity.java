/*
 * Parses the X.509 certificate passed as bytes in EXTRA_DATA and shows it as a two-column table of
 * issuer, subject, validity, fingerprints, details, public key and signature. When the screen
 * finishes, it broadcasts whether the user accepted it. Every row goes through appendTxtRow: a
 * single value becomes a bold section heading, and two values become a label/value row. The
 * accepted field starts false and only the continue button sets it, so back, cancel or any other
 * finish reports false.
 */
package com.to.auralismdm.certificate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.R;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Formatter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.x500.RDN;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;

public class CertificateViewerActivity extends Activity {

    public static final String EXTRA_DATA = "data";

    /**
     * Read in onDestroy; it is true only after onContinueClicked.
     */
    private boolean accepted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificate_viewer);

        TableLayout table = findViewById(R.id.table);

        // Stays null if parsing fails; the table is then left empty, but the buttons and the
        // finish broadcast still work.
        X509Certificate certificate = null;
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream bis = new ByteArrayInputStream(getIntent().getByteArrayExtra(EXTRA_DATA));
            certificate = (X509Certificate) factory.generateCertificate(bis);
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        if (certificate != null) {
            appendTxtRow(table, R.string.cert_info_issued_by);
            try {
                // The issuer is read as an X500Name so that individual attributes can be listed.
                // If re-encoding fails, the whole principal string is shown in one row instead.
                X500Name x500name = new JcaX509CertificateHolder(certificate).getIssuer();
                insertX500Name(table, x500name);
            } catch (CertificateEncodingException e) {
                appendTxtRow(table, certificate.getIssuerX500Principal().toString());
            }

            appendTxtRow(table, R.string.cert_info_issued_to);
            try {
                X500Name x500name = new JcaX509CertificateHolder(certificate).getSubject();
                insertX500Name(table, x500name);
            } catch (CertificateEncodingException e) {
                appendTxtRow(table, certificate.getSubjectX500Principal().toString());
            }

            appendTxtRow(table, R.string.cert_info_validity);
            // Uses the device's short date format, so the dates follow the user's locale settings.
            java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(getApplicationContext());
            appendTxtRow(table, getString(R.string.cert_info_issued_on), df.format(certificate.getNotBefore()));
            appendTxtRow(table, getString(R.string.cert_info_expires_on), df.format(certificate.getNotAfter()));

            // Both fingerprints hash the DER encoding. If encoding fails, the heading stays and
            // the remaining fingerprint rows are skipped.
            try {
                appendTxtRow(table, R.string.cert_info_fingerprints);
                byte[] data = certificate.getEncoded();
                appendTxtRow(table, "SHA1", getHex(DigestUtils.sha1(data)));
                appendTxtRow(table, "MD5", getHex(DigestUtils.md5(data)));
            } catch (Exception e) {
                // continue
            }

            appendTxtRow(table, R.string.cert_info_cert_details);
            appendTxtRow(table, getString(R.string.cert_info_ser_num), certificate.getSerialNumber().toString());
            appendTxtRow(table, getString(R.string.cert_info_ver), String.valueOf(certificate.getVersion()));
            appendTxtRow(table, getString(R.string.cert_info_sign_alg), String.valueOf(certificate.getSigAlgName()));

            appendTxtRow(table, R.string.cert_info_pub_key_info);
            String alg =  certificate.getPublicKey().getAlgorithm();
            appendTxtRow(table, getString(R.string.cert_info_alg), alg);
            if(alg.equals("RSA")) {
                RSAPublicKey pubKey = (RSAPublicKey) certificate.getPublicKey();
                byte[] modulus = pubKey.getModulus().toByteArray();
                // BigInteger.toByteArray adds a leading sign byte when the top bit is set, so one
                // is subtracted from the count. For example, a 2048-bit modulus gives 257 bytes
                // and is shown as 256.
                String value = getString(R.string.cert_info_key_bytes_print, String.valueOf(modulus.length-1), getHex(modulus));
                appendTxtRow(table, getString(R.string.cert_info_pub_key), value);
                appendTxtRow(table, getString(R.string.cert_info_exp), String.valueOf(pubKey.getPublicExponent()));
                // The key size shown is the modulus bit length, for example 2048.
                value = getString(R.string.cert_info_key_bits_print , String.valueOf(pubKey.getModulus().bitLength()));
                appendTxtRow(table, getString(R.string.cert_info_key_size), value);
            } else if(alg.equals("DSA")) {
                DSAPublicKey pubKey = (DSAPublicKey) certificate.getPublicKey();
                // For DSA only the public value Y is shown, in lowercase hex without separators.
                appendTxtRow(table, "Y:", pubKey.getY().toString(16));
            }

            // The signature byte count is shown next to its spaced uppercase hex.
            String value = getString(R.string.cert_info_key_bytes_print, String.valueOf(certificate.getSignature().length), getHex(certificate.getSignature()));
            appendTxtRow(table, getString(R.string.cert_info_sign), value);
        }
    }

    /**
     * Lists the subject or issuer attributes in a fixed order, country through email.
     * LinkedHashMap keeps that insertion order.
     */
    private void insertX500Name(TableLayout table, X500Name x500name) {
        Map<Integer, ASN1ObjectIdentifier> attributes = new LinkedHashMap<>();
        attributes.put(R.string.cert_info_country, BCStyle.C);
        attributes.put(R.string.cert_info_state, BCStyle.ST);
        attributes.put(R.string.cert_info_location, BCStyle.L);
        attributes.put(R.string.cert_info_organization, BCStyle.O);
        attributes.put(R.string.cert_info_ou, BCStyle.OU);
        attributes.put(R.string.cert_info_cn, BCStyle.CN);
        attributes.put(R.string.cert_info_email, BCStyle.EmailAddress);
        attributes.entrySet().forEach( (entry) -> {
            String value = null;
            RDN[] rdns = x500name.getRDNs(entry.getValue());
            if(rdns.length != 0) {
                // Only the first RDN of each type, and its first value, is shown. Multi-valued or
                // repeated attributes show just one entry.
                value = IETFUtils.valueToString(rdns[0].getFirst().getValue());
            }
            // Every attribute gets a row, even when absent; the value is then null.
            appendTxtRow(table, getString(entry.getKey()), value);
        });
    }

    private void appendTxtRow(TableLayout table, int stringId) {
        appendTxtRow(table, getString(stringId));
    }

    /**
     * With one value the text is bolded with a leading line break, gets a colon, and spans both
     * columns as a heading. With several values the first gets a colon as a label and the rest are
     * shown as they are. An empty call adds an empty row.
     */
    private void appendTxtRow(TableLayout table, String... values) {
        final TableRow tableRow = new TableRow(this);
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            final TextView textView = new TextView(this);
            if(i == 0 && values.length == 1) {
                textView.setText(Html.fromHtml("<br /><b>" + value + ":</b>"));
            } else if(i == 0) {
                textView.setText(value + ":");
            } else {
                textView.setText(value);
            }
            if(values.length == 1) {
                TableRow.LayoutParams params = new TableRow.LayoutParams(
                        TableRow.LayoutParams.WRAP_CONTENT,
                        TableRow.LayoutParams.WRAP_CONTENT);
                params.span = 2;
                textView.setLayoutParams(params);
            }
            tableRow.addView(textView);
        }
        table.addView(tableRow, new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT,
                TableLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Hashes the DER encoding with the named digest. An unknown algorithm is rethrown as
     * CertificateException.
     */
    private static String getThumbprint(X509Certificate cert, String hashAlgorithm)
            throws CertificateException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(hashAlgorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        }
        byte[] der = cert.getEncoded();
        md.update(der);
        byte[] digest = md.digest();
        return toHex(digest);
    }

    /**
     * Passes null through as null instead of failing in toHex.
     */
    private String getHex(byte[] bytes) {
        if(bytes == null) {
            return null;
        }
        return toHex(bytes);
    }

    /**
     * Each byte becomes two uppercase hex digits plus a space. For example, {0x0A, 0xFF} gives "0A
     * FF " with a trailing space, which is why the capacity is three characters per byte.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        try (Formatter formatter = new Formatter(sb)) {
            for (byte b : bytes)
                formatter.format("%02X ", b);
            return sb.toString();
        }
    }

    private void doCancel() {
        accepted = false;
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a real finish sends the result. A destroy caused by a configuration change does not
        // broadcast.
        if(isFinishing()) {
            Intent broadcast = new Intent(AuralisAgent.ACTION_CA_ACCEPTED);
            broadcast.putExtra("accepted", accepted);
            sendBroadcast(broadcast);
        }
    }

    @Override
    public void onBackPressed() {
        Log.i(AuralisAgent.TAG, "back pressed");
        doCancel();
    }

    public void onCancelClicked(View view) {
        doCancel();
    }

    /**
     * The only path that reports acceptance.
     */
    public void onContinueClicked(View view) {
        accepted = true;
        finish();
    }
}
