/*
 * Stand-in for the DownloadCallback of the com.coolerfall.download download manager (not served
 * by any registry here). Every callback runs on the main thread.
 */
package com.coolerfall.download;

public class DownloadCallback {
    public void onStart(int id, long totalBytes) {
    }

    /**
     * totalBytes is -1 when the server sends no length.
     */
    public void onProgress(int id, long downloadBytes, long totalBytes) {
    }

    public void onSuccess(int id, String path) {
    }

    /**
     * statusCode is the last HTTP status, or 0 when no response came.
     */
    public void onFailure(int id, int statusCode, String errMsg) {
    }
}
