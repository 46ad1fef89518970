package com.alriren.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's file FILENAME into a new cache map and registers it under that name,
 * broadcasting LOADED, FILE_NOT_FOUND, ERROR or CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.example.app.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.example.app.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.app.extra.MERGE_AND_DELETE";

    private LocalBroadcastManager broadcastManager;
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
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

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String result = "LOADED";

        try (InputStream in = openFileInput(filename)) {
            cache.read(in);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        if (destroyed) {
            result = "CANCELLED";
        } else if (result.equals("LOADED")) {
            AudioCacheService.registerCache(filename, cache);
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        broadcastManager.sendBroadcast(broadcast);
    }
}
