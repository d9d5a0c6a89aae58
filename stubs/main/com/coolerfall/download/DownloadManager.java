/*
 * Stand-in for the DownloadManager of the com.coolerfall.download download manager (not served by
 * any registry here): a small working one. Each request is fetched through the Downloader on its
 * own thread into its destination file, retried as the request asks, and reported to its callback
 * on the main thread.
 */
package com.coolerfall.download;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class DownloadManager {
    /**
     * Progress is posted at most once per 300 ms at a fixed rate, unlike the library, where each
     * request can set its own progressInterval.
     */
    private static final long PROGRESS_INTERVAL_NANOS = 300_000_000L;

    private final Handler handler;
    private final Downloader downloader;
    private final Logger logger;
    private final AtomicInteger nextId = new AtomicInteger(1);
    /**
     * The running downloads by id, each with its cancel flag.
     */
    private final Map<Integer, AtomicBoolean> downloads = new ConcurrentHashMap<>();

    private DownloadManager(Builder builder) {
        handler = new Handler(builder.context.getMainLooper());
        downloader = builder.downloader;
        logger = builder.logger;
    }

    /**
     * Starts the download and returns its id, which is never 0 or -1.
     */
    public int add(final DownloadRequest request) {
        final int id = nextId.getAndIncrement();
        final AtomicBoolean canceled = new AtomicBoolean();
        downloads.put(id, canceled);
        // Each download gets a thread of its own, with no cap on how many run at once, unlike the
        // library, whose Builder takes a threadPoolSize.
        new Thread(() -> run(id, request, canceled), "download-" + id).start();
        return id;
    }

    public boolean isDownloading(int id) {
        return downloads.containsKey(id);
    }

    /**
     * Stops the download; its callback hears nothing more and the partial file is deleted.
     */
    public void cancel(int id) {
        AtomicBoolean canceled = downloads.remove(id);
        if (canceled != null) {
            canceled.set(true);
        }
    }

    private void run(final int id, final DownloadRequest request, final AtomicBoolean canceled) {
        final DownloadCallback callback = request.downloadCallback;
        final File file = new File(request.destinationFilePath);
        int statusCode = 0;
        String error = null;

        // A failed attempt is retried at once, with no wait, unlike the library, where a request
        // can set a retryInterval between attempts.
        for (int attempt = 0; attempt <= request.retryTime && !canceled.get(); attempt++) {
            logger.log("download " + id + " attempt " + (attempt + 1) + ": " + request.url);
            HttpURLConnection connection = null;
            try {
                connection = downloader.open(request.url);
                statusCode = connection.getResponseCode();
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    error = "HTTP " + statusCode + " " + connection.getResponseMessage();
                    continue;
                }

                final long totalBytes = connection.getContentLengthLong();
                handler.post(() -> callback.onStart(id, totalBytes));
                if (save(id, connection.getInputStream(), file, totalBytes, callback, canceled)) {
                    downloads.remove(id);
                    logger.log("download " + id + " saved to " + file);
                    handler.post(() -> callback.onSuccess(id, file.getPath()));
                    return;
                }
            } catch (IOException e) {
                error = e.toString();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            file.delete();
        }

        if (downloads.remove(id) == null) {
            logger.log("download " + id + " canceled");
            return;
        }
        logger.log("download " + id + " failed: " + error);
        final int finalStatusCode = statusCode;
        final String message = error;
        handler.post(() -> callback.onFailure(id, finalStatusCode, message));
    }

    /**
     * Returns false when the download was canceled on the way.
     */
    private boolean save(final int id, InputStream input, File file, final long totalBytes,
            final DownloadCallback callback, AtomicBoolean canceled) throws IOException {
        long bytes = 0;
        long lastReport = 0;
        try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                if (canceled.get()) {
                    return false;
                }
                out.write(buffer, 0, count);
                bytes += count;

                long now = System.nanoTime();
                if (lastReport == 0 || now - lastReport >= PROGRESS_INTERVAL_NANOS) {
                    lastReport = now;
                    final long downloadBytes = bytes;
                    handler.post(() -> callback.onProgress(id, downloadBytes, totalBytes));
                }
            }
        }
        return !canceled.get();
    }

    public static final class Builder {
        private Context context;
        private Downloader downloader;
        private Logger logger;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder downloader(Downloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public Builder logger(Logger logger) {
            this.logger = logger;
            return this;
        }

        public DownloadManager build() {
            return new DownloadManager(this);
        }
    }
}
