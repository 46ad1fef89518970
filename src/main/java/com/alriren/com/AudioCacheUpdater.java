package com.alriren.com;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in the cache file it was made for, when that file is not the
 * current one, broadcasting SAVED, ERROR or CANCELLED.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String SET_DOWNLOADED = "com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.example.app.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.example.app.extra.";

    private LocalBroadcastManager broadcastManager;
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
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
        if (intent == null || !SET_DOWNLOADED.equals(intent.getAction()))
            return;

        AudioCacheSaver.startForegroundNotification(this, 2);

        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";

        try {
            // The registered map of that file, else the one in its file, else a new one.
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try (InputStream in = openFileInput(filename)) {
                    cache.read(in);
                } catch (FileNotFoundException e) {
                    // a new map
                }
            }

            cache.setItemPath(key, path);
            cache.setItemFlag(key, true);
            cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);

            if (destroyed) {
                result = "CANCELLED";
            } else {
                try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                    cache.write(out);
                }
            }
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        if (result.equals("SAVED")) {
            broadcast.putExtra(EXTRA + "PATH", path);
            broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            if (intent.hasExtra(EXTRA + "AUTOPLAY_INTENT"))
                broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        }
        broadcastManager.sendBroadcast(broadcast);

        stopForeground(true);
    }
}
