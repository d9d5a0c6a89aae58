/*
 * Installs a certificate or PKCS#12 bundle that arrives as intent extras, and broadcasts whether
 * it succeeded. For PKCS12, a dialog first shows the password and waits for OK. For CERT on
 * Android 11 and later, start() switches to a manual flow: the certificate is saved to Downloads
 * and a screen asks the user to confirm once it has been added. Every other case shows nothing and
 * hands the data to the KeyChain install intent. Results from that intent and from the manual
 * buttons all go through onActivityResult, which either finishes with a broadcast or, when forced,
 * starts again.
 */
package com.to.auralismdm.certificate;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.security.KeyChain;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.NotificationHelper;
import com.to.auralismdm.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class InstallCertificateActivity extends Activity {

    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";
    /**
     * When true, cancelling does not end the flow: CERT installs are retried and no cancel button
     * is offered.
     */
    public static final String EXTRA_FORCE = "force";
    public static final int REQUEST_INSTALL = 1;

    protected String type;
    protected String notificationId;
    protected boolean force;
    /**
     * Set once the certificate has been written to Downloads, so forced retries reuse the same
     * file instead of writing it again.
     */
    private String caFilename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if(intent.hasExtra(EXTRA_NOTIFICATION_ID)) {
            notificationId = getIntent().getStringExtra(EXTRA_NOTIFICATION_ID);
        }
        type = intent.getStringExtra(EXTRA_TYPE);
        force = intent.getBooleanExtra(EXTRA_FORCE, false);

        if(type.equals("PKCS12")) {
            setContentView(R.layout.activity_install_cert);
            this.setFinishOnTouchOutside(false);

            TextView text = findViewById(R.id.description);
            char[] password = intent.getCharArrayExtra(EXTRA_PASSWORD);
            // The PKCS#12 password is shown to the user, who will need to type it into the system
            // installer.
            text.setText(getString(R.string.cert_install_description, new String(password)));
            Button okButton = findViewById(R.id.ok_button);
            okButton.setOnClickListener(view -> start());
        } else {
            // the manual CA install needs a visible screen, otherwise hide it
            if ("CERT".equals(type) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                start();
            } else {
                // The no-display theme must be set before any content is shown, so this screen
                // stays invisible while the system installer runs.
                setTheme(android.R.style.Theme_NoDisplay);
                start();
            }

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.setVisible(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Also called directly by the manual CA flow, with a result code chosen from its buttons
        // or checks.
        if (REQUEST_INSTALL == requestCode) {
            if(resultCode == RESULT_CANCELED) {
                if(!force) {
                    sendBroadcast(false);
                    finish();
                } else {
                    // For a forced CERT install, a cancel restarts the flow. For other forced
                    // types nothing more happens here.
                    if(type.equals("CERT")) {
                        start();
                    }
                }
            } else {
                if(notificationId != null) {
                    // Clears the notification that launched this install, if there was one.
                    NotificationHelper.getInstance(this).cancel(notificationId, 0);
                }
                sendBroadcast(true);
                finish();
            }
        }
    }

    protected void start() {
        if ("CERT".equals(type) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            doManualCACertInstall();
        } else {
            Intent installIntent = KeyChain.createInstallIntent();
            // The type string doubles as the extra key, matching KeyChain's CERT and PKCS12
            // extras. The name extra labels the installed entry.
            installIntent.putExtra(getIntent().getStringExtra(EXTRA_TYPE), getIntent().getByteArrayExtra(EXTRA_DATA));
            installIntent.putExtra(EXTRA_NAME,getIntent().getStringExtra(EXTRA_NAME));
            startActivityForResult(installIntent, REQUEST_INSTALL);
        }
    }

    protected void sendBroadcast(boolean success) {
        Intent broadcast = new Intent(AuralisAgent.ACTION_CERT_INSTALLED);
        broadcast.putExtra("success", success);
        broadcast.putExtra(EXTRA_NAME,getIntent().getStringExtra(EXTRA_NAME));
        sendBroadcast(broadcast);
    }

    @Override
    public void onBackPressed() {
        /* do nothing */
    }

    private X509Certificate getCertificate() {
        X509Certificate certificate;
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream bis = new ByteArrayInputStream(getIntent().getByteArrayExtra(EXTRA_DATA));
            certificate = (X509Certificate) factory.generateCertificate(bis);
        } catch (CertificateException e){
            throw new RuntimeException(e);
        }
        return certificate;
    }

    private void doManualCACertInstall() {

        // Writes the file only on the first pass. If writing fails, it is reported as a
        // cancellation, which goes through the same force handling.
        if(caFilename == null) {
            try {
                storeCertificateAsFile();
            } catch (IOException e) {
                Log.e(AuralisAgent.TAG, "Storing certificate as file failed", e);
                onActivityResult(REQUEST_INSTALL, RESULT_CANCELED, getIntent());
                return;
            }
        }

        setContentView(R.layout.activity_install_cert);
        this.setFinishOnTouchOutside(false);
        TextView text = findViewById(R.id.description);
        text.setText(getString(R.string.cert_install_android11_description, caFilename));
        Button okButton = findViewById(R.id.ok_button);
        okButton.setText(R.string.done_button);
        okButton.setOnClickListener(
                (view) -> {
                    X509Certificate certificate = getCertificate();
                    // Done succeeds only if the certificate now appears in the Android CA store.
                    // Otherwise it counts as a cancel, which re-shows this screen when forced.
                    if (AuralisAgent.getInstance(getApplicationContext()).getDevice().isCertInAndroidCAStore(certificate)) {
                        onActivityResult(REQUEST_INSTALL, RESULT_OK, getIntent());
                    } else {
                        onActivityResult(REQUEST_INSTALL, RESULT_CANCELED, getIntent());
                    }
                }
        );
        // Without force the user may give up, which broadcasts failure and finishes.
        if(!force) {
            Button cancelButton = findViewById(R.id.cancel_button);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(
                    (view) -> {
                        onActivityResult(REQUEST_INSTALL, RESULT_CANCELED, getIntent());
                    }
            );
        }
    }

    private void storeCertificateAsFile() throws IOException {
        ContentResolver resolver = getApplicationContext().getContentResolver();
        // Targets the Downloads collection on the primary external volume, where the user can pick
        // the file up.
        Uri collection = MediaStore.Downloads.getContentUri("external_primary");

        ContentValues values = new ContentValues();
        // The entry name from the intent plus ".pem" is the requested display name. The raw
        // EXTRA_DATA bytes are written to it unchanged.
        String filename = getIntent().getStringExtra(EXTRA_NAME) + ".pem";
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
        Uri uri = resolver.insert(collection, values);
        try (OutputStream os = resolver.openOutputStream(uri)) {
            os.write(getIntent().getByteArrayExtra(EXTRA_DATA));
        }
        // The stored path is read back instead of assumed, so the screen names the file that was
        // actually created. If the query returns no row, caFilename stays null.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if(cursor.moveToFirst()) {
                String dataFile =
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.
                                FileColumns.DATA));

                caFilename = Uri.parse(dataFile).getLastPathSegment();
            }
        }
    }
}
