/*
 * Runs an Android service that keeps, for each cache filename, a map of downloaded audio items,
 * starts downloads, and saves and loads those maps through separate services. Requests arrive as
 * intent actions in onStartCommand or as direct calls through the binder. Downloads go to
 * FileDownloader, saves to AudioCacheSaver, loads to AudioCacheLoader, and records for a cache
 * other than the current one to AudioCacheUpdater. Four inner receivers take the results back,
 * update the current map, the set of downloading URIs and the active-download count, and leave the
 * foreground once that count reaches zero. A static registry maps cache filenames to maps, so
 * switching to a file already loaded reuses its map. Receivers are registered in onCreate, and
 * onDestroy unregisters them, saves pending changes and detaches this instance's listeners from
 * the maps.
 */
package com.alriren.com;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi, so bound clients reach the same download, delete and item operations
 * that intent callers reach through onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file the current map belongs to, and empty until switchCurrentFile sets
     * it. Save and load requests without a filename fall back to it. Downloads are tagged with it,
     * and FileDownloaderReceiver compares that tag with it to decide whether a result belongs to
     * the current map.
     */
    String currentFile = "";

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * URIs handed to FileDownloader that have not finished yet. markDownloading creates the set on
     * first use, and each finishing branch resets it to null once it is emptied, so null and empty
     * both mean no downloads.
     */
    private Set<String> downloadingFiles;

    /**
     * Optional outer listener that cacheStatusListener forwards every item status change to, after
     * the broadcast is sent.
     */
    private StatusListener statusListener;

    /**
     * Millisecond timestamps compared by isChangedSinceSave. A status change or an applied load
     * sets lastChangedTime, and a confirmed save of the pending file sets lastSavedTime. Both
     * start at 0, so nothing counts as changed before the first status change.
     */
    private long lastChangedTime, lastSavedTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification. startForegroundNotification raises
     * it, and each finishing receiver branch lowers it and clamps it at 0. Reaching 0 triggers
     * saveIfChanged and stopForeground.
     */
    private int activeDownloads;

    /**
     * Filename of the save in flight, or empty. startSaving drops a second save of the same name
     * until the saver reports SAVED, CANCELLED or ERROR for that name, and each of these clears
     * the field.
     */
    private String pendingSaveFile;
    /**
     * Filename of the load in flight, or empty. startLoading drops a repeat of this name, and the
     * loader receiver clears the field when a result for it is handled.
     */
    private String pendingLoadFile;
    /**
     * A load to start once the pending save ends. Every saver result starts it and clears it, and
     * startLoading clears it when it starts that same name.
     */
    private String queuedLoadFile = "";

    /**
     * Static, so the registry outlives any one service instance. registerCache creates it on first
     * use as a ConcurrentHashMap keyed by cache filename. findCache returns null until then.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Turns a deletion result reported by an AudioCacheMap into a DELETED broadcast, or into an
     * ERROR broadcast whose message names the path that could not be removed.
     */
    private AudioCacheMap.CacheDeleteListener cacheDeleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleteResult(String fromUri, String toPath, boolean result) {
            if (result) {
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            } else {
                AudioCacheService.this.broadcastErrorFor(fromUri,
                    AudioCacheService.this.getString(R.string.unable_to_delete_file,
                            toPath));
            }
        }
    };

    /**
     * cacheDeleteListener is declared above, so it is already set when this initializer runs. The
     * status listener is not attached here; onCreate attaches it, and it also recreates the map if
     * it is null or the shared EMPTY map.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);

    /**
     * Installed on every map that this service makes current. Each item status change marks the
     * cache as changed, which is what later lets saveIfChanged run. It then broadcasts
     * STATUS_CHANGE with the status enum name and the URI, and finally calls the optional outer
     * listener.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.Status status) {
            lastChangedTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.app.extra.STATUS", status.name());
            intent.putExtra("com.example.app.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);

            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(uri, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance, so clients call the public
        // methods directly on the running service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again after all of them had unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the receivers below are registered and before any status change
        // fires, because the status listener and every broadcast helper use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. On older versions NotificationCompat
        // ignores the channel id passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );

            // Low importance, with badge, lights and vibration off and the notification hidden
            // from the lock screen, keeps the frequently updated download progress quiet.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Attaching cacheStatusListener here is what makes status changes of the initial map reach
        // broadcasts and lastChangedTime.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
        currentCache.statusListener = cacheStatusListener;

        // Download status updates
        if (downloaderReceiver == null) {
            // FileDownloaderReceiver handles all five downloader results. The CATEGORY_DEFAULT
            // category added below must also be present on the incoming broadcasts for the filter
            // to match.
            IntentFilter filter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.app.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            localBroadcastManager.registerReceiver(
                    downloaderReceiver,
                    filter
            );
        }

        // Saving local cache
        if (saverReceiver == null) {
            // AudioCacheSaverReceiver needs the three possible save outcomes. Each outcome frees
            // pendingSaveFile and may start the queued load.
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            localBroadcastManager.registerReceiver(
                    saverReceiver,
                    filter
            );

            // Starting with no save pending means the first save of any name goes through.
            pendingSaveFile = "";
        }

        // Loading local cache
        if (loaderReceiver == null) {
            // FILE_NOT_FOUND is listed separately from ERROR, so that a merge load of a missing
            // file can be recorded quietly instead of being reported as an error.
            IntentFilter filter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            localBroadcastManager.registerReceiver(
                    loaderReceiver,
                    filter
            );

            // Starting with no load pending means the first load of any name goes through.
            pendingLoadFile = "";
        }

        // Updating caches of other files
        if (updaterReceiver == null) {
            // AudioCacheUpdater reports on downloads that were recorded into a cache file other
            // than the current one. Its receiver finishes the download bookkeeping for those.
            IntentFilter filter = new IntentFilter(
                    "com.example.app.AudioCacheUpdater.broadcast.SAVED"
            );

            filter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            localBroadcastManager.registerReceiver(
                    updaterReceiver,
                    filter
            );
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // Dispatch on the action string. An unknown action falls through to the return without any
        // effect.
        if (action.equals("com.example.app.AudioCache.action.START")) {
            // Nothing to do on start
        } else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            // A missing or empty filename falls back to currentFile. If both are empty,
            // startSaving receives an empty or null name and returns without doing anything.
            if ((filename == null || filename.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0))
                filename = currentFile;

            boolean onlyIfChanged = intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, the save runs only when a status change or an applied load
            // happened after the last confirmed save.
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.app.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0))
                filename = currentFile;

            // Uses the same fallback to currentFile as the save branch. startLoading ignores an
            // empty name and a repeat of the load in flight.
            startLoading(filename);
        } else if (action.equals("com.example.app.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.example.app.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
            // The optional PendingIntent travels with the download and is sent when the finished
            // download is reported, if AUTOPLAY is also set.
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.example.app.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
            deleteCache(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service to
        // redeliver this command.
        return START_NOT_STICKY;
    }

    /**
     * Every download shares one notification id, so each call replaces the single foreground
     * notification while counting one more active download. For example, two downloads give a
     * count of 2, and the service leaves the foreground only after both have finished.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current map under currentFile only if it changed after the last confirmed save.
     * Called when the last active download finishes and from onDestroy.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaving(currentFile, currentCache);
        }
    }

    final void saveCache(String filename) {
        startSaving(filename, currentCache);
    }

    /**
     * Skips a null or empty name, a null map, and a name that is already being saved. The map is
     * registered under the name before AudioCacheSaver starts, and the saver intent carries only
     * the filename.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0 || cache == null || filename.equals(pendingSaveFile))
            return;

        Intent saveIntent = new Intent(this, AudioCacheSaver.class);

        registerCache(filename, cache);

        saveIntent.putExtra("com.example.app.extra.FILENAME", filename);

        pendingSaveFile = filename;

        // On Android O and later, a service started with startForegroundService must call
        // startForeground shortly afterwards, or the system stops it.
        ContextCompat.startForegroundService(this, saveIntent);
    }

    /**
     * Ignores a null or empty name and a repeat of the load in flight. AudioCacheLoaderReceiver
     * gets the result and clears pendingLoadFile when it handles a result for this name.
     */
    final void startLoading(String filename) {
        if (filename == null || filename.length() == 0 || filename.equals(pendingLoadFile))
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.example.app.extra.FILENAME", filename);

        pendingLoadFile = filename;

        startService(intent);

        // Clearing the queue entry stops a later saver result from starting this same load a
        // second time.
        if (filename.equals(queuedLoadFile)) {
            queuedLoadFile = "";
        }
    }

    /**
     * A null map removes the entry for the name, and a null or empty name is ignored. These checks
     * keep nulls away from ConcurrentHashMap, which rejects null keys and values.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0)
            return;

        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }

        if (cache != null)
            caches.put(filename, cache);
        else
            caches.remove(filename);
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap findCache(String filename) {
        if (filename == null || filename.length() == 0 || caches == null)
            return null;

        return caches.get(filename);
    }

    /**
     * With no map registered under the name, a fresh empty map becomes current, is registered, and
     * a load is started to fill it. With a registered map, that map takes this service's listeners
     * and becomes current; if copyChanges is set and it differs from the current map, the current
     * map's entries are merged into it first. In both cases currentFile ends as the new name.
     */
    final void switchCurrentFile(String filename, boolean copyChanges) {
        AudioCacheMap foundCache = findCache(filename);

        if (foundCache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
            currentCache.statusListener = cacheStatusListener;

            registerCache(filename, currentCache);

            startLoading(filename);
        } else {
            foundCache.deleteListener = cacheDeleteListener;
            foundCache.statusListener = cacheStatusListener;

            if (copyChanges && currentCache != null && foundCache != currentCache) {
                foundCache.mergeFrom(currentCache);
            }

            currentCache = foundCache;
        }

        currentFile = filename;
    }

    /**
     * Example: a status change at 5000 ms after a save confirmed at 4000 ms gives true. A save
     * confirmed at 6000 ms gives false until the next change.
     */
    private boolean isChangedSinceSave() {
        return lastChangedTime > lastSavedTime;
    }

    /**
     * Creates the set on first use. A URI that is already present is not added twice, so the
     * DOWNLOADING broadcast can mark again a URI that startDownload marked.
     */
    private void markDownloading(String uri) {
        if (downloadingFiles == null)
            downloadingFiles = new ArraySet<>();

        downloadingFiles.add(uri);
    }

    /**
     * Returns false for a null URI and when no downloads are tracked.
     */
    final boolean isDownloading(String uri) {
        if (downloadingFiles != null && uri != null && downloadingFiles.contains(uri))
            return true;

        return false;
    }

    /**
     * Convenience form of startDownload, with no overwrite and no autoplay.
     */
    public final boolean requestDownload(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Built once and then reused, so progress updates change only the text and the bar on the same
     * builder. setOnlyAlertOnce keeps repeated updates under the same id from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already downloading, is cached with its file still on disk, or
     * a download was started. Returns false with no current map, a null or empty URI, or no
     * network, unless the cached shortcut applied first.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Don't start a new download if already downloading
        if (isDownloading(fromUri))
            return true;

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, a cached item whose file still exists is reported as READY and
            // ALREADY_IN_CACHE instead of being downloaded again. If its file has vanished, the
            // code falls through to a new download.
            if (!overwrite && currentCache.isCached(fromUri)) {
                String toPath = currentCache.getItemPath(fromUri);
                File targetFile = new File(toPath);

                if (targetFile.exists()) {
                    currentCache.setItemStatus(fromUri, CacheItem.Status.READY);

                    broadcastAlreadyInCache(fromUri, toPath);

                    return true;
                }
            }

            if (NetworkStatus.isOnline()) {
                // The item is QUEUED until FileDownloader reports DOWNLOADING, which moves it to
                // DOWNLOADING.
                currentCache.setItemStatus(fromUri, CacheItem.Status.QUEUED);

                // Makes sure the cache directory exists before a new item path is chosen and
                // handed to the downloader. mkdirs does nothing if the directory is already there.
                new File(currentCache.getDirectory()).mkdirs();
                // A fresh path is assigned and stored on the item, then read back from the map for
                // the TO_PATH extra.
                String toPath = currentCache.getNewItemPath(fromUri);
                currentCache.setItemPath(fromUri, toPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.example.app.extra.TO_PATH",
                        currentCache.getItemPath(fromUri));
                downloadIntent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.app.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that is current now. If currentFile
                // changes before the download finishes, FileDownloaderReceiver uses this tag to
                // send the result to AudioCacheUpdater.
                downloadIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplayIntent);

                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether the already-in-cache shortcut above applies.
                downloadIntent.putExtra("com.example.app.extra.OVERWRITE", false);

                ArrayList<String> unacceptable = new ArrayList<>();
                // Lists text/html as a MIME type the downloader should not accept for this audio
                // request.
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptable);

                // Download notification
                startForegroundNotification(getNotificationBuilder().setContentText("").build());

                // The counter and the notification are raised before the downloader starts, so the
                // count already includes this download when any result for it arrives.
                startService(downloadIntent);

                // Marking the URI makes later calls for the same URI return true at the top
                // without starting a second download.
                markDownloading(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Returns false with no current map, an empty URI, no network, or a URI that is not cached.
     * Otherwise it returns true at once, before any asynchronous deletion has finished. An item
     * without a stored path returns true and is left unchanged.
     */
    public final boolean deleteCache(final String fromUri) {
        if (currentCache == null || fromUri == null || fromUri.length() <= 0 ||
                (!NetworkStatus.isOnline()) ||
                (!currentCache.isCached(fromUri)))
            return false;

        final String toPath = currentCache.getItemPath(fromUri);

        if (toPath == null || toPath.length() <= 0)
            return true;

        File targetFile = new File(toPath);

        // An existing file is removed asynchronously. The flag and status are updated only in the
        // callback, and only if deletion succeeded, in the cache the file was deleted from: the
        // service may have switched files or been destroyed by then.
        if (targetFile.exists()) {
            final AudioCacheMap cache = currentCache;
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onResult(boolean deleted) {
                    if (deleted) {
                        cache.setItemFlag(fromUri, false);
                        cache.setItemStatus(fromUri, CacheItem.Status.READY);

                        AudioCacheService.this.broadcastDeleted(fromUri, toPath);
                    } else {
                        AudioCacheService.this.broadcastErrorFor(fromUri,
                                AudioCacheService.this.getString(R.string.unable_to_delete_file,
                                        toPath));
                    }
                }
            });

            deleteTask.execute(toPath);
        } else {
            // A file that is no longer on disk needs no deletion, so the flag and status are reset
            // at once and no DELETED broadcast is sent.
            currentCache.setItemFlag(fromUri, false);
            currentCache.setItemStatus(fromUri, CacheItem.Status.READY);
        }

        return true;
    }

    /**
     * These accessors delegate to the current map and return neutral values when it is null, as it
     * is after onDestroy: an empty string, false, or CacheItem.empty().
     */
    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    public final CacheItem getItem(String fromUri) {
        return currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        return currentCache != null ? currentCache.hasItem(fromUri) : false;
    }

    public final boolean isCached(String fromUri) {
        return currentCache != null ? currentCache.isCached(fromUri) : false;
    }

    /**
     * This setter and the ones after it do nothing when there is no current map.
     */
    public final void setItemFlag(String fromUri, boolean flag) {
        if (currentCache != null) {
            currentCache.setItemFlag(fromUri, flag);
        }
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setItemProgress(fromUri, progress);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setItemStatus(fromUri, status);
        }
    }

    public final void setItemProgressAndStatus(String fromUri, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setItemProgressAndStatus(fromUri, progress, status);
        }
    }

    public final String getItemPath(String fromUri) {
        return currentCache != null ? currentCache.getItemPath(fromUri) : "";
    }

    public final String getItemFileName(String fromUri) {
        return currentCache != null ? currentCache.getItemFileName(fromUri) : "";
    }

    /**
     * Unregister local broadcast receivers, save if the cache changed
     * and detach the current cache.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    downloaderReceiver
            );

            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    saverReceiver
            );

            saverReceiver = null;
            pendingSaveFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    loaderReceiver
            );

            loaderReceiver = null;
            pendingLoadFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    updaterReceiver
            );

            updaterReceiver = null;
        }

        // The saver receiver was unregistered just above, so this instance never sees the result
        // of this last save. pendingSaveFile was also cleared, so the save is not dropped as a
        // duplicate of one still in flight.
        saveIfChanged();

        // The map may stay in the static registry after this instance is gone. Clearing its
        // listeners stops it from calling back into a destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        // Caches this service left by switching files stay registered too.
        if (caches != null) {
            // Only maps still holding this instance's status listener are detached. A map whose
            // listeners another instance has since replaced keeps them.
            for (AudioCacheMap cache : caches.values()) {
                if (cache.statusListener == cacheStatusListener) {
                    cache.statusListener = null;
                    cache.deleteListener = null;
                }
            }
        }

        // After this point the accessors return their neutral values and startDownload returns
        // false.
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Like the other broadcast helpers, this one sends through LocalBroadcastManager within the
     * app process, with CATEGORY_DEFAULT added.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when startDownload finds the file already on disk, so listeners
     * can tell that nothing was fetched.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is empty and there is no message, so listeners cannot tell which item failed. It is
     * used for save and load failures and for download errors without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the URI, in FILE, and a readable message, in ERROR_MESSAGE.
     */
    final void broadcastErrorFor(String uri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.app.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.app.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Records a per-file flag in this service's private preferences, under a key built from a
     * fixed prefix and the file name. apply writes it asynchronously. A null or empty name is
     * ignored.
     */
    private static void markNotFound(Context context, String uri) {
        if (uri == null || uri.length() <= 0)
            return;

        final String PREFS = "AudioCacheService";

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + uri, true)
                        .apply();
            }
        }
    }

    /**
     * Fixed default size passed to every new AudioCacheMap that this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Set in onCreate. The status listener, every broadcast helper and the receivers' registration
     * all use it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * This class is used for receiving local broadcasts from AudioCacheUpdater
     * and finishing the bookkeeping of the corresponding downloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // SAVED means AudioCacheUpdater recorded a download in a cache file other than the
            // current one. The download is finished here much as it would be for the current file:
            // autoplay fires, the URI leaves the downloading set, DOWNLOADED is broadcast and the
            // active count drops.
            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.example.app.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.example.app.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);

                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, and the rest of the
                                // bookkeeping still runs.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a URI still marked as downloading lowers the count. If
                    // FileDownloaderReceiver already finished it, because the current map also
                    // held the URI, this branch only broadcasts, so the download is not counted
                    // twice.
                    if (isDownloading(uri)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(uri);

                            if (downloadingFiles.isEmpty())
                                downloadingFiles = null;
                        }

                        broadcastDownloaded(uri, path);

                        // Clamping at 0 keeps an extra result from driving the count negative.
                        // Reaching 0 saves and then drops the foreground notification.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only releases the download slot and sends no broadcast. The
                // status was already set, or skipped, in FileDownloaderReceiver.
                String uri = intent.getStringExtra("com.example.app.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isDownloading(uri)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(uri);

                            if (downloadingFiles.isEmpty())
                                downloadingFiles = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Same bookkeeping as CANCELLED. The error itself was already broadcast by
                // FileDownloaderReceiver when the download failed.
                String uri = intent.getStringExtra("com.example.app.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isDownloading(uri)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(uri);

                            if (downloadingFiles.isEmpty())
                                downloadingFiles = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * This class is used for receiving local broadcasts from FileDownloader
     * and updating appropriate cache entries and/or broadcast UI updates.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");

            // True when the download was started while the same cache file was current. A result
            // for another file is still applied to the current map if that map has the URI;
            // otherwise most branches return early. For example, a download tagged "a" that ends
            // after a switch to "b" is applied only if map "b" holds the URI.
            boolean currentCallback = filename != null && filename.equals(currentFile);

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0)
                    return;

                // A download from another cache file whose URI the current map does not know is
                // ignored.
                if (!currentCallback && !currentCache.hasItem(fromUri))
                    return;

                String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");

                currentCache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                // Marks the URI again in case the set was reset after startDownload.
                markDownloading(fromUri);

                Intent downloadIntent = new Intent();
                downloadIntent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
                downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.example.app.extra.TO_PATH", toPath);
                localBroadcastManager.sendBroadcast(downloadIntent);
            }

            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // The current map records the result when the download is its own or the map
                    // shares the URI. The block below also forwards foreign downloads to their own
                    // cache file.
                    if (currentCallback || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");

                        // The flag marks the item as present on disk. deleteCache and the delete
                        // callback reset it to false.
                        currentCache.setItemFlag(fromUri, true);
                        currentCache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);

                        if (autoplay) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Must be computed before the removal below, because isDownloading would
                        // always be false by then.
                        boolean wasDownloading = currentCallback || isDownloading(fromUri);

                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);

                            if (downloadingFiles.isEmpty())
                                downloadingFiles = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Only a download counted by this service lowers the count, with the same
                        // clamp, save and stopForeground as the other finishing branches.
                        if (wasDownloading) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file: let AudioCacheUpdater
                    // record it there.
                    if (!currentCallback) {
                        // Runs whether or not the current map also took the result, so the
                        // download is also recorded in the cache file it was started for.
                        String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");

                        if (filename != null && !filename.isEmpty() && fromUri != null &&
                                !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent saveIntent = new Intent(
                                    "com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );

                            if (intent != null) {
                                // Copies every downloader extra, including AUTOPLAY, the
                                // PendingIntent and the timestamp, into the updater intent, then
                                // sets the keys the updater reads. AUDIO_CACHE_FILENAME is written
                                // again even though it is already among the copied extras.
                                saveIntent.putExtras(intent.getExtras());
                            }

                            saveIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", filename);
                            saveIntent.putExtra("com.example.app.extra.KEY", fromUri);
                            saveIntent.putExtra("com.example.app.extra.PATH", toPath);

                            // Started as a foreground service, so it can run while the app is in
                            // the background on Android O and later.
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, saveIntent);
                        }
                    }
                }
            } else if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0)
                    return;

                if (!currentCallback && !currentCache.hasItem(fromUri))
                    return;

                // If TOTAL_BYTES is missing, the maximum is 0, and setProgress with a maximum of 0
                // removes the bar while the file name still shows.
                long progress = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                String displayName = "";

                if (toPath != null) {
                    // Takes the text after the last separator. A backslash is tried only when
                    // there is no slash. For example, "dir/track.ogg" shows "track.ogg", and a
                    // path without separators shows whole.
                    int slash = toPath.lastIndexOf('/');
                    if (slash < 0)
                        slash = toPath.lastIndexOf('\\');

                    if (slash >= 0) {
                        displayName = toPath.substring(slash + 1);
                    } else {
                        displayName = toPath;
                    }
                }

                Notification notification = getNotificationBuilder()
                        .setContentText(displayName)
                        .setProgress((int) total, (int) progress, false)
                        .build();

                // Posting under the foreground notification's id updates that notification in
                // place, without raising activeDownloads.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0)
                    return;

                if (!currentCallback && !currentCache.hasItem(fromUri))
                    return;

                // The status becomes CANCELLED even when the URI is no longer marked as
                // downloading. The count is then left alone.
                currentCache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);

                boolean isDownloading = currentCallback || isDownloading(fromUri);

                if (!isDownloading)
                    return;

                if (downloadingFiles != null) {
                    downloadingFiles.remove(fromUri);

                    if (downloadingFiles.isEmpty())
                        downloadingFiles = null;
                }

                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;

                    saveIfChanged();

                    stopForeground(true);
                }
            } else if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");

                if (fromUri == null || fromUri.length() <= 0)
                    return;

                if (!currentCallback && !currentCache.hasItem(fromUri))
                    return;

                // The status becomes ERROR before the broadcast, so STATUS_CHANGE is sent ahead of
                // the ERROR broadcast.
                currentCache.setItemStatus(fromUri, CacheItem.Status.ERROR);

                // A non-empty message from the downloader is sent in the ERROR_MESSAGE extra of the
                // error broadcast, with the URI in FILE. Without a message, the generic error with
                // an empty FILE is sent.
                String error = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");

                if (error != null && error.length() > 0) {
                    AudioCacheService.this.broadcastErrorFor(fromUri, error);
                } else {
                    AudioCacheService.this.broadcastError();
                }

                // As with CANCELLED, only a download this service still counts releases a slot.
                boolean isDownloading = currentCallback || isDownloading(fromUri);

                if (!isDownloading)
                    return;

                if (downloadingFiles != null) {
                    downloadingFiles.remove(fromUri);

                    if (downloadingFiles.isEmpty())
                        downloadingFiles = null;
                }

                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;

                    saveIfChanged();

                    stopForeground(true);
                }
            }
        }
    }

    /**
     * This class is used for receiving local broadcasts from AudioCacheSaver
     * and updating the save state if necessary.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Each branch acts only on a result for the save in flight. Results for any other name
            // are ignored.
            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

                if (filename != null && filename.equals(pendingSaveFile)) {
                    // Recording the save time makes isChangedSinceSave false until the next status
                    // change or applied load.
                    lastSavedTime = System.currentTimeMillis();

                    Intent outputIntent = new Intent();
                    outputIntent.setAction("com.example.app.AudioCache.broadcast.SAVED");
                    outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outputIntent.putExtra("com.example.app.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(outputIntent);

                    pendingSaveFile = "";

                    // A load waiting for this save starts only now. Each saver result releases it
                    // the same way.
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoading(queuedLoadFile);

                        queuedLoadFile = "";
                    }
                }
            } else if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastCancelled(filename);

                    pendingSaveFile = "";

                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoading(queuedLoadFile);

                        queuedLoadFile = "";
                    }
                }
            } else if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

                if (filename != null && filename.equals(pendingSaveFile)) {
                    // A failed save leaves lastSavedTime unchanged, so the next saveIfChanged
                    // tries again.
                    AudioCacheService.this.broadcastError();

                    pendingSaveFile = "";

                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoading(queuedLoadFile);

                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * This class is used for receiving local broadcasts from AudioCacheLoader
     * and switching to or merging the loaded caches.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED either merges the current map into the loaded file's map (MERGE_AND_DELETE)
            // or applies a load of the current file.
            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    // With MERGE_AND_DELETE, the registered map of the loaded file absorbs the
                    // current map, becomes current under currentFile's name, and the loaded file
                    // is then removed. Example: with "a" current and "b" loaded, map "b" takes a's
                    // entries, is registered as "a", and file "b" is deleted and unregistered.
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.example.app.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        boolean broadcastChange;

                        // Merging the current file into itself is skipped.
                        if (filename != null &&
                            filename.length() > 0 &&
                            !filename.equals(currentFile)) {

                            broadcastChange = false;

                            AudioCacheMap foundCache = findCache(filename);

                            // If nothing is registered under the loaded name, nothing changes and
                            // no LOADED broadcast is sent.
                            if (foundCache != null) {
                                foundCache.deleteListener = cacheDeleteListener;
                                foundCache.statusListener = cacheStatusListener;

                                if (foundCache != currentCache && currentCache != null) {
                                    foundCache.mergeFrom(currentCache);
                                }

                                currentCache = foundCache;

                                // Registering the merged map under currentFile makes later lookups
                                // and saves of that name use it.
                                registerCache(currentFile, currentCache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. Deletion runs asynchronously, and its result is
                                // not used.
                                File cacheFile = getFileStreamPath(filename);
                                final String cacheFilePath = cacheFile.getAbsolutePath();

                                if (cacheFile.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(
                                    new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                            // nothing to do
                                        }
                                    });

                                    deleteTask.execute(cacheFilePath);
                                }

                                // Records the merged file as not found in preferences and drops it
                                // from the registry, so later switches to that name start with a
                                // fresh map.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && caches != null) {
                                    caches.remove(filename);
                                }

                                broadcastChange = true;
                            } else {
                                broadcastChange = false;
                            }
                        } else {
                            broadcastChange = false;
                        }

                        if (broadcastChange) {
                            // Counting the merge as a change lets the next saveIfChanged write the
                            // merged map under currentFile.
                            lastChangedTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }

                        // This branch leaves pendingLoadFile and queuedLoadFile as they were.
                        return;
                    }

                    // Without merge, only a load of the current file is applied. A LOADED result
                    // for any other name is dropped and leaves pendingLoadFile set.
                    if (filename.equals(currentFile)) {
                        // If the registry now holds a different map for this name, the current
                        // map's entries are merged into it and it becomes current. If it holds the
                        // same map, only the listeners are attached again.
                        switchCurrentFile(filename, true);

                        if (filename.equals(queuedLoadFile)) {
                            queuedLoadFile = "";
                        }

                        // Marks the loaded state as unsaved, so a later saveIfChanged writes it.
                        lastChangedTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        pendingLoadFile = "";
                    }
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

                // A cancellation for any name other than the pending load is ignored.
                if (filename != null && filename.equals(pendingLoadFile)) {
                    broadcastCancelled(filename);

                    pendingLoadFile = "";
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.example.app.extra.MERGE_AND_DELETE", false);

                // A missing file during a merge is only recorded in preferences, without any
                // broadcast, and pendingLoadFile stays as it was.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename != null && filename.equals(pendingLoadFile)) {
                    AudioCacheService.this.broadcastError();

                    pendingLoadFile = "";
                }
            } else if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.app.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.example.app.extra.MERGE_AND_DELETE", false);

                // Errors during a merge load are dropped without a broadcast, and pendingLoadFile
                // stays as it was.
                if (mergeAndDelete) {
                    return;
                }

                // A failed load of the pending file sends the generic ERROR broadcast, and
                // pendingLoadFile is cleared so the same name can be loaded again.
                if (filename != null && filename.equals(pendingLoadFile)) {
                    AudioCacheService.this.broadcastError();

                    pendingLoadFile = "";
                }
            }
        }
    }
}
