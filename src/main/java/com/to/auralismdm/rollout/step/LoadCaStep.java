/*
 * Fetches the server's CA certificate, shows it to the user and adds it to the device once the
 * user accepts it. execute downloads the settings URL plus "/cacert.pem" on an AsyncTask, stores
 * the bytes in caCert and opens CertificateViewerActivity with them; the step then waits for
 * ACTION_CA_ACCEPTED. On acceptance the bytes are parsed as X.509 and stored on the device under
 * Device.CERT_ALIAS_CA, and the step completes. A rejection, a failed download or a parse error
 * each fail the flow.
 */
package com.to.auralismdm.rollout.step;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.R;
import com.to.auralismdm.ServerSettings;
import com.to.auralismdm.certificate.CertificateViewerActivity;
import com.to.auralismdm.device.Device;
import com.to.auralismdm.rollout.RolloutFlow;
import com.to.auralismdm.rollout.RolloutStep;
import com.to.auralismdm.security.http.HttpClient;
import com.to.auralismdm.security.http.HttpURLConnectionClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class LoadCaStep extends RolloutStep {

    /**
     * Written in onPostExecute and read by the receiver, so an accept broadcast means something
     * only after the download has stored the bytes.
     */
    private byte[] caCert;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as a rejection.
            boolean accepted = intent.getBooleanExtra("accepted", false);

            if (!accepted) {
                flow.fail(LoadCaStep.this, context.getString(R.string.error_ca_not_accepted));
                return;
            }

            try {
                // generateCertificate reads either DER bytes or a PEM block, so the downloaded
                // .pem content can be passed as it is.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                InputStream certStream = new ByteArrayInputStream(caCert);
                X509Certificate cert = (X509Certificate) cf.generateCertificate(certStream);

                AuralisAgent agent = AuralisAgent.getInstance(context);
                // Stored under the same alias that InstallCaStep filters its install broadcasts
                // on.
                agent.getDevice().addCert(Device.CERT_ALIAS_CA, cert);
                
                flow.completeStep(LoadCaStep.this);
            } catch (CertificateException e) {
                e.printStackTrace();
                flow.fail(LoadCaStep.this, e.getMessage());
            }
        }
    };

    public LoadCaStep(RolloutFlow flow) {
        super(flow);

        IntentFilter filter = new IntentFilter();
        filter.addAction(AuralisAgent.ACTION_CA_ACCEPTED);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            flow.getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            flow.getContext().registerReceiver(receiver, filter);
        }
    }

    @Override
    public void execute() {
        AsyncTask<ServerSettings, Void, byte[]> getCaTask = new AsyncTask<ServerSettings, Void, byte[]>() {

            // Set on the worker thread and read in onPostExecute; AsyncTask makes the worker's
            // writes visible to onPostExecute.
            private Exception exception;

            @Override
            protected byte[] doInBackground(ServerSettings... params) {
                try {
                    ServerSettings settings = params[0];

                    // the CA is not trusted yet, it is shown to the user for acceptance afterwards
                    HttpClient client = new HttpURLConnectionClient(flow.getContext());
                    client.setVerifyServerCertificate(false);

                    // The path is added with no separator handling, so the settings URL is
                    // expected to have no trailing slash.
                    String url = settings.getUrl() + "/cacert.pem";
                    Log.i(AuralisAgent.TAG, "getting CA cert from " + url);

                    return client.get(new URL(url)).getContent();

                } catch (Exception e) {
                    this.exception = e;
                }

                return null;
            }

            @Override
            protected void onPostExecute(byte[] data) {
                if (this.exception != null) {
                    Log.e(AuralisAgent.TAG, "Downloading CA failed", exception);
                    // The user-facing message comes from resources, and the exception's localized
                    // text goes along as the details.
                    flow.fail(LoadCaStep.this, flow.getContext().getString(R.string.error_ca_download_failed), exception.getLocalizedMessage());

                } else {
                    caCert = data;

                    Intent intent = new Intent(flow.getContext(), CertificateViewerActivity.class);
                    intent.putExtra(CertificateViewerActivity.EXTRA_DATA, data);
                    // The flow's context may be the service rather than an activity, and starting
                    // an activity from a non-activity context requires NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // An existing viewer instance is brought to the front instead of being stacked
                    // a second time.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    flow.getContext().startActivity(intent);
                }
            }
        };
        // The flow's settings become params[0] in doInBackground.
        getCaTask.execute(flow.getSettings());
    }

    @Override
    public String getName() {
        return "rollout_step_load_ca";
    }

    @Override
    public void stop() {
        super.stop();
        // Unregisters the receiver, so an acceptance after stop has no effect.
        flow.getContext().unregisterReceiver(receiver);
    }
}
