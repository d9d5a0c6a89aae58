/*
 * Supplies the download library with connections for app downloads: open builds a plain
 * HttpURLConnection for the URL and, only when it is HTTPS, installs the socket factory of
 * HttpURLConnectionClient with server verification on. The server chain is therefore checked, and
 * the stored MDM identity, if any, is offered as client certificate. Instances are made only
 * through create.
 */
package com.to.auralismdm.download;

import android.content.Context;

import com.coolerfall.download.Downloader;
import com.to.auralismdm.security.http.HttpURLConnectionClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Opens app downloads with the same server trust and client identity as HttpURLConnectionClient,
 * so APKs can come from the management server.
 */
public class URLDownloader implements Downloader {
    private final Context context;

    private URLDownloader(final Context context) {
        this.context = context;
    }

    public static URLDownloader create(final Context context) {
        return new URLDownloader(context);
    }

    @Override
    public HttpURLConnection open(final String url) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Plain HTTP connections are returned untouched; no TLS settings apply to them.
        if (connection instanceof HttpsURLConnection) {
            try {
                ((HttpsURLConnection) connection).setSSLSocketFactory(
                        HttpURLConnectionClient.getSocketFactory(context, true));
            } catch (GeneralSecurityException e) {
                // Wrapped because open may only throw IOException, so a failure to build the TLS
                // context reaches the caller as an IOException.
                throw new IOException(e);
            }
        }
        return connection;
    }
}
