/*
 * On the worker thread each request opens an HTTP connection, checks the status and content type,
 * then streams the body to the file in 8 KiB chunks, broadcasting progress after each. A cancel is
 * recorded on the main thread in onStartCommand, so it takes effect while a download is running
 * rather than waiting in the queue. The in-flight download compares its URI with that field after
 * every chunk, then deletes its partial file and broadcasts CANCELLED.
 */
package com.selrilin.lagubtsoffline.rasendria;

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

/**
 * Downloads FROM_URI to TO_PATH over HTTP on its worker thread, one request after another. Each
 * broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries the request's extras.
 * A response that is not 200, or whose type is one of UNACCEPTABLE_MIME_TYPES, is an ERROR, and
 * no file is kept.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.selrilin.lagubtsoffline.rasendria.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.selrilin.lagubtsoffline.rasendria.FileDownloader.broadcast.";
    private static final String EXTRA = "com.selrilin.lagubtsoffline.rasendria.extra.";

    /**
     * Set on the main thread by CANCEL and read by the download running on the worker thread.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread while the worker is blocked in a download,
            // which is why the cancel is recorded here and not in onHandleIntent.
            cancelledUri = intent.getStringExtra(EXTRA + "FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents still reach the queue after being recorded and are skipped here.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(fromUri + ": " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are stripped before matching, so "audio/mpeg; charset=x" is checked as
            // "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException(fromUri + ": " + type + " is not audio");
            }
            // -1 when the server sends no length; receivers get that value as TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            broadcast("DOWNLOADING", intent);
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                // read returns -1 at the end of the stream; cancellation is checked only after a
                // chunk has been written and reported.
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    broadcast("PROGRESS", new Intent(intent)
                            .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                            .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                    cancelled = fromUri.equals(cancelledUri);
                }
            }
            if (cancelled) {
                // Cleared so that a later request for the same URI is not cancelled at once.
                cancelledUri = null;
                file.delete();
                broadcast("CANCELLED", intent);
            } else {
                broadcast("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            // Removes a partial or rejected file so no incomplete download is left at TO_PATH.
            file.delete();
            broadcast("ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            // Releases the connection whether the download finished, was cancelled or failed.
            if (connection != null) connection.disconnect();
        }
    }

    private void broadcast(String name, Intent request) {
        Intent broadcastIntent = new Intent(BROADCAST + name);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
