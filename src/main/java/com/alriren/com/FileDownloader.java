package com.alriren.com;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH in background, broadcasting DOWNLOADING, PROGRESS and then
 * DOWNLOADED, ERROR or CANCELLED.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.example.app.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.app.extra.";

    private LocalBroadcastManager broadcastManager;
    private volatile boolean destroyed;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        File target = new File(toPath);

        broadcast(intent, "DOWNLOADING");

        // Without OVERWRITE a file already at TO_PATH stays as it is and counts as downloaded.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.exists()) {
            broadcastDownloaded(intent);
            return;
        }

        try {
            URLConnection connection = new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code >= 400) {
                    broadcastError(intent, "HTTP " + code + " for " + fromUri);
                    return;
                }
            }

            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable content type " + type + " for " + fromUri);
                return;
            }

            long total = connection.getContentLengthLong();
            long progress = 0;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(target)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (destroyed) {
                        out.close();
                        target.delete();
                        broadcast(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, count);
                    progress += count;

                    Intent progressIntent = create(intent, "PROGRESS");
                    progressIntent.putExtra(EXTRA + "PROGRESS_BYTES", progress);
                    progressIntent.putExtra(EXTRA + "TOTAL_BYTES", total);
                    broadcastManager.sendBroadcast(progressIntent);
                }
            }
        } catch (IOException e) {
            target.delete();
            broadcastError(intent, e.toString());
            return;
        }

        broadcastDownloaded(intent);
    }

    private Intent create(Intent request, String result) {
        Intent intent = new Intent(BROADCAST + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void broadcast(Intent request, String result) {
        broadcastManager.sendBroadcast(create(request, result));
    }

    private void broadcastDownloaded(Intent request) {
        Intent intent = create(request, "DOWNLOADED");
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        if (request.hasExtra(EXTRA + "AUTOPLAY_INTENT"))
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = create(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }
}
