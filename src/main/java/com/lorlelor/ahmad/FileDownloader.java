/*
 * Handles each request by checking whether TO_PATH already exists, then opening an HTTP
 * connection, rejecting non-2xx answers and listed MIME types, and streaming the body into the
 * file. A volatile stopped flag, set by onDestroy on the main thread, is read by the worker thread
 * between reads to cancel. Partial files are deleted on cancel and on any IOException. The answer
 * helpers build every broadcast from the request, so send, sendProgress and sendError share one
 * action prefix and category.
 */
package com.lorlelor.ahmad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time. Every broadcast it sends
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries the request's extras back.
 */
public class FileDownloader extends IntentService {

    private volatile boolean stopped; // set when the service is stopped: the running download is cancelled

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        File file = new File(request.getStringExtra("com.example.audio.extra.TO_PATH"));
        // Without OVERWRITE, an existing file counts as already downloaded: DOWNLOADED is sent
        // with no DOWNLOADING, no PROGRESS and no connection.
        if (!request.getBooleanExtra("com.example.audio.extra.OVERWRITE", false) && file.exists()) {
            send("DOWNLOADED", request);
            return;
        }
        send("DOWNLOADING", request);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra("com.example.audio.extra.FROM_URI")).openConnection();
            // A connect or read timeout throws an IOException, which reaches the catch below and
            // deletes the partial file.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.example.audio.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx codes go on; for example, a 404 answer gives an ERROR_MESSAGE of "HTTP 404
            // Not Found", and the file is left as it was.
            if (code < 200 || code > 299) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // The MIME type without parameters such as "; charset=utf-8".
            String type = connection.getContentType();
            // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg". A missing header becomes
            // "", which is rejected only if the list holds "".
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.example.audio.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                sendError(request, "Unacceptable MIME type " + type);
                return;
            }
            // An unknown length (-1) becomes 0, so a TOTAL_BYTES of 0 means the length is not
            // known.
            long total = Math.max(connection.getContentLengthLong(), 0L);
            long bytes = 0;
            long lastProgress = System.currentTimeMillis();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before every read, so a cancel takes effect after at most
                // one buffer, or after one read timeout.
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // At most four PROGRESS broadcasts a second while reading, and one at the end.
                    if (System.currentTimeMillis() - lastProgress >= 250) {
                        lastProgress = System.currentTimeMillis();
                        sendProgress(request, bytes, total);
                    }
                }
            }
            // The loop also ends when the flag is set, so this check tells a cancel apart from the
            // end of the stream.
            if (stopped) {
                file.delete();
                send("CANCELLED", request);
                return;
            }
            // This final PROGRESS always carries the full byte count, even when the last throttled
            // one was up to 250 ms earlier.
            sendProgress(request, bytes, total);
            send("DOWNLOADED", request);
        } catch (IOException e) {
            file.delete();
            sendError(request, e.toString());
        } finally {
            // This also runs on the early returns for a bad status or MIME type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    private Intent answer(String action, Intent request) {
        Intent intent = new Intent("com.example.audio.FileDownloader.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer(action, request));
    }

    private void sendProgress(Intent request, long bytes, long total) {
        Intent intent = answer("PROGRESS", request);
        intent.putExtra("com.example.audio.extra.PROGRESS_BYTES", bytes);
        intent.putExtra("com.example.audio.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = answer("ERROR", request);
        intent.putExtra("com.example.audio.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
