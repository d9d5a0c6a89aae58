/*
 * Downloads the device's first configuration profile during rollout, checks its signature and
 * hands it to the profile service. On a worker thread, doInBackground sends a Basic-authenticated
 * request for "/download" without following redirects. It parses a 2xx body as CMS signed data,
 * verifies it against the server's TLS certificate and wraps the signed payload in an intent. Any
 * failure is kept in the exception field instead. On the main thread, onPostExecute either
 * broadcasts the failure message or announces login success and starts the service.
 */
package com.to.auralismdm.rollout.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.R;
import com.to.auralismdm.ServerSettings;
import com.to.auralismdm.certificate.CMSSignedDataVerifier;
import com.to.auralismdm.certificate.exception.InvalidPkcs7Exception;
import com.to.auralismdm.profile.ProfileService;
import com.to.auralismdm.rollout.exception.RolloutException;
import com.to.auralismdm.security.http.Exception.HttpResponseException;
import com.to.auralismdm.security.http.HttpClient;
import com.to.auralismdm.security.http.HttpRequest;
import com.to.auralismdm.security.http.HttpResponse;
import com.to.auralismdm.security.http.HttpURLConnectionClient;

import java.io.IOException;
import java.security.cert.X509Certificate;

import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSSignedData;

public class GetInitialProfileTask
        extends AsyncTask<ServerSettings, Void, Intent> {
    private final Context context;
    /**
     * Written only by doInBackground and read by onPostExecute, which AsyncTask runs afterwards on
     * the main thread. When non-null, doInBackground has returned null, so onPostExecute checks
     * this field before touching its argument.
     */
    private Exception exception;

    public GetInitialProfileTask(final Context context) {
        this.context = context;
    }

    @Override
    protected Intent doInBackground(ServerSettings... params) {
        ServerSettings serverSettings = params[0];

        Log.i(AuralisAgent.TAG, "Download initial profile");

        try {
            String profileDownloadUrl = serverSettings.getUrl()+"/download" ;
            // Credentials are joined as "user:password" and Base64-encoded, so "u:p" becomes
            // "dTpw". NO_WRAP keeps line breaks out of the header value.
            String authHeader = Base64.encodeToString(
                    (serverSettings.getUsername() + ":" + serverSettings.getPassword()).getBytes(), Base64.NO_WRAP);

             // A redirect is not followed. If the client returns it, a 302 falls outside 200–299
             // and is reported as a login failure.
             HttpRequest request = new HttpRequest(profileDownloadUrl)
                     .setFollowRedirects(false)
                     .setHeader("Authorization", "Basic " + authHeader);

            HttpClient httpClient = new HttpURLConnectionClient(context);

            HttpResponse response = httpClient.execute(request);
            if (response.isSuccessful()) {
                byte[] pkcs7signature = response.getContent();

                CMSSignedData content = new CMSSignedData(pkcs7signature);
                X509Certificate[] serverCertificates = response.getServerCertificates();

                // Verification uses the last certificate of the chain the server presented. With
                // three certificates it uses index 2. An empty array throws an index exception,
                // which the RuntimeException branch records.
                CMSSignedDataVerifier.verify(content, serverCertificates[serverCertificates.length -1] );
                // The encapsulated payload of the signed message, which is the profile text
                // itself.
                byte[] signedContent = (byte[]) content.getSignedContent().getContent();

                Intent profilePull = new Intent(context, ProfileService.class);
                // The payload is decoded with the platform default charset.
                profilePull.putExtra(ProfileService.PROFILE_STRING, new String(signedContent));
                return profilePull;
            } else {
                Log.i(AuralisAgent.TAG, "Login failed");
                // Reached when the client returns a non-2xx response rather than throwing.
                exception = new RolloutException(context.getString(R.string.error_login_failed));
            }
        } catch (HttpResponseException e) {
            HttpResponse response = e.getResponse();
            String errorMessage = "Initial profile request failed with HTTP status: " + response.getStatusCode() + " ("
                    + response.getReasonPhrase() + ")";
            Log.e(AuralisAgent.TAG, errorMessage);
            // The user-facing message adds the status to the localized text, for example ": 503:
            // Service Unavailable".
            exception = new RolloutException(context.getString(R.string.error_download_failed) + ": " + response.getStatusCode() + ": " + response.getReasonPhrase());
        } catch (IOException | CMSException | InvalidPkcs7Exception | RuntimeException e) {
            Log.e(AuralisAgent.TAG, "Downloading initial profile failed", e);
            exception = e;
        }

        return null;
    }

    @Override
    protected void onPostExecute(final Intent profilePull) {
        if (exception != null) {
            Intent intent = new Intent(AuralisAgent.ACTION_ROLLOUT_FAILED);
            intent.putExtra(AuralisAgent.ACTION_ROLLOUT_EXTRA_MESSAGE, exception.getLocalizedMessage());
            context.sendBroadcast(intent);
        } else {
            // An intent without an action is the explicit ProfileService intent built above. An
            // intent with an action is broadcast instead.
            if (profilePull.getAction() == null) { // Intent for the profile service
                context.sendBroadcast(new Intent(AuralisAgent.ACTION_LOGIN_SUCCESS));
                context.startService(profilePull);
            } else {
                context.sendBroadcast(profilePull);
            }
        }
    }
}
