package com.alriren.com;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache registered under FILENAME to the app's file of that name, broadcasting SAVED,
 * ERROR or CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.example.app.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.example.app.extra.FILENAME";

    private LocalBroadcastManager broadcastManager;
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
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

        startForegroundNotification(this, 1);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        String result = "SAVED";

        if (cache == null) {
            result = "ERROR";
        } else if (destroyed) {
            result = "CANCELLED";
        } else {
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                cache.write(out);
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);

        stopForeground(true);
    }

    /**
     * A service started with startForegroundService calls startForeground from Android 8 on.
     */
    static void startForegroundNotification(Service service, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new Notification.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build();
            service.startForeground(id, notification);
        }
    }
}
