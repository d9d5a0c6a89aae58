/*
 * Stand-in for the Downloader of the com.coolerfall.download download manager (not served by any
 * registry here): opens the connection for a download, so the app chooses how (e.g. its TLS
 * trust).
 */
package com.coolerfall.download;

import java.io.IOException;
import java.net.HttpURLConnection;

public interface Downloader {
    HttpURLConnection open(String url) throws IOException;
}
