/*
 * Sends HTTP requests over HttpURLConnection and builds the TLS socket factory that the SCEP
 * transport and downloads also use. getSocketFactory pairs a trust manager with the MDM identity
 * from AuralisAgent as client key: CompositeX509TrustManager over the device key store when
 * verifying, else one that accepts every chain. execute opens the connection and applies that
 * factory, then copies method, redirect setting, headers and body. It records the server
 * certificates, reads status, headers and body, and throws for 4xx or 5xx. The factory is rebuilt
 * for each HTTPS request, so a newly stored identity or CA counts from the next call.
 */
package com.to.auralismdm.security.http;

import android.content.Context;

import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.certificate.PrivateKeyResult;
import com.to.auralismdm.security.http.Exception.HttpResponseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HttpClient over HttpURLConnection. A 4xx or 5xx status throws HttpResponseException with the
 * response.
 */
public class HttpURLConnectionClient extends AbstractHttpClient {
    /**
     * Used only while server verification is off, e.g. to fetch the CA before it is trusted.
     */
    private static final X509TrustManager TRUST_ALL = new X509TrustManager() {
        @Override
        public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
        }

        @Override
        public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty array suggests no issuers to the peer.
            return new X509Certificate[0];
        }
    };

    /**
     * Paired with TRUST_ALL when verification is off, so a certificate issued for another host
     * name also passes.
     */
    private static final HostnameVerifier ANY_HOSTNAME = new HostnameVerifier() {
        @Override
        public boolean verify(final String hostname, final SSLSession session) {
            return true;
        }
    };

    private final Context context;

    public HttpURLConnectionClient(final Context context) {
        this.context = context;
    }

    /**
     * With verifyServer the server chain must pass the system CAs or the device key store, else any
     * chain passes. The stored MDM identity, if any, is presented as client certificate.
     */
    public static SSLSocketFactory getSocketFactory(final Context context, final boolean verifyServer)
            throws GeneralSecurityException {
        final AuralisAgent agent = AuralisAgent.getInstance(context);
        final TrustManager trustManager = verifyServer
                ? new CompositeX509TrustManager(agent.getDevice().getKeyStore()) : TRUST_ALL;

        KeyManager[] keyManagers = null;
        final String alias = agent.getMdmPrivateKeyAlias();
        // No alias, or no stored key for it, leaves keyManagers null, so the TLS context offers no
        // client certificate.
        final PrivateKeyResult identity = alias == null ? null : agent.getPrivateKey(alias);
        if (identity != null) {
            // The same fixed password stores and unlocks the entry; it guards only this in-memory
            // store.
            final char[] password = "secret".toCharArray();
            final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try {
                // Loading with null creates an empty store held only in memory; a key store must
                // be loaded before entries can be set.
                keyStore.load(null, null);
            } catch (IOException e) {
                throw new KeyStoreException(e);
            }
            // The chain must start with the leaf, as PrivateKeyResult holds it.
            keyStore.setKeyEntry(alias, identity.getKey(), password, identity.getChain());

            final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(
                    KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, password);
            keyManagers = keyManagerFactory.getKeyManagers();
        }

        final SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the provider choose its default source.
        sslContext.init(keyManagers, new TrustManager[]{trustManager}, null);
        return sslContext.getSocketFactory();
    }

    @Override
    public HttpResponse execute(final HttpRequest httpRequest) throws HttpResponseException, IOException {
        final HttpURLConnection connection = (HttpURLConnection) httpRequest.getUrl().openConnection();
        try {
            // Plain HTTP skips all TLS settings.
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(
                        getSocketFactory(context, isVerifyServerCertificate()));
                // Host name checking is separate from the trust manager, so without this the
                // default verifier would still reject a mismatched name.
                if (!isVerifyServerCertificate()) {
                    ((HttpsURLConnection) connection).setHostnameVerifier(ANY_HOSTNAME);
                }
            }

            connection.setRequestMethod(httpRequest.getMethod());
            connection.setInstanceFollowRedirects(httpRequest.isFollowRedirects());
            for (final Map.Entry<String, List<String>> header : httpRequest.getHeaders().entrySet()) {
                for (final String value : header.getValue()) {
                    connection.addRequestProperty(header.getKey(), value);
                }
            }

            // Output is enabled only when there is a body; getOutputStream throws when doOutput is
            // false.
            connection.setDoOutput(httpRequest.getData() != null);
            connection.connect();
            // Read while the connection is open: an answer without a body closes it at once.
            final HttpResponse.Builder builder = HttpResponse.newBuilder();
            if (connection instanceof HttpsURLConnection) {
                // Server certificates exist only after the handshake, which connect performs.
                builder.serverCertificates(CertificateConverter.toX509(
                        ((HttpsURLConnection) connection).getServerCertificates()));
            }
            if (httpRequest.getData() != null) {
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(httpRequest.getData());
                }
            }

            // getResponseCode completes the request, including any body written above, and waits
            // for the status line.
            final int statusCode = connection.getResponseCode();
            builder.statusCode(statusCode)
                    .reasonPhrase(connection.getResponseMessage())
                    .headers(connection.getHeaderFields());
            // Any status from 400 up counts as an error; 3xx responses that are not followed are
            // returned normally.
            final boolean error = statusCode >= 400;
            final HttpResponse response = builder
                    .content(read(error ? connection.getErrorStream() : connection.getInputStream()))
                    .build();

            if (error) {
                // The response is built in full first, so the exception carries status, headers,
                // certificates and body.
                throw new HttpResponseException(response);
            }
            return response;
        } catch (GeneralSecurityException e) {
            // TLS setup failures are reported as IOException, the other checked type execute
            // declares.
            throw new IOException(e);
        } finally {
            // Runs on success and failure alike, after the body has been copied into memory.
            connection.disconnect();
        }
    }

    /**
     * A null stream (an error status without a body) gives empty content.
     */
    private static byte[] read(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            // try-with-resources closes the stream even when a read fails.
            try (InputStream stream = in) {
                final byte[] buffer = new byte[4096];
                // Reads at most 4096 bytes per call until read returns -1; a 10,000-byte body
                // could arrive as 4096, 4096 and 1808 bytes.
                for (int count = stream.read(buffer); count != -1; count = stream.read(buffer)) {
                    out.write(buffer, 0, count);
                }
            }
        }
        return out.toByteArray();
    }
}
