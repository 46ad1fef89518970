/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step writes a PlaylistStatus to private
 * shared preferences, so other components read progress through getStatus and the is... helpers
 * without binding to the service. The loaded or expanded playlist is kept in a static field that
 * EXPAND takes as its source and SAVE writes out. A CANCEL intent is handled on the main thread in
 * onStartCommand, which flags the running storage or builder and stops the service, while
 * onHandleIntent checks those flags after the work returns.
 */
package com.alriren.com;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads or expands a playlist in background.
 * <p/>
 * <p>If successful the playlist loaded or expanded is available from {@link #getCurrentPlaylist()}.
 * <p>If the operation is cancelled (by an intent with the {@link #CANCEL} action)
 * or does fail, it's possible to get the error status with {@link #getStatus(ContextWrapper)}.
 * <p>See also {@link #isExpanding(ContextWrapper)}, {@link #isLoadingOrExpanding(ContextWrapper)}
 * and {@link #isSavingOrExpanding(ContextWrapper)}.
 */
public class PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.sampleapp.com.Audioplayer_1605071137_7f43b61c9b.PlaylistManager.";
    /**
     * Broadcast operation completed successfully
     */
    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast operation did not complete successfully
     */
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Action to load saved playlist
     */
    private static final String LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Action to expand loaded playlist
     */
    private static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Action to save playlist object
     */
    private static final String SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Send this action to cancel ongoing operation
     */
    private static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String PREFS_NAME = "com.sampleapp.com.Audioplayer_1605071137_7f43b61c9b.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.sampleapp.com.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile Playlist.Storage playlistFile;
    private volatile Playlist.Builder expander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never reset, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives the service instance; set by the loaded and expanded broadcasts and by
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public PlaylistManager() {
        super(PlaylistManager.class.getSimpleName());
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets last loaded or expanded playlist. Null if there's problems.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress (status SAVING) is not flagged; a pending or running load is marked
        // CANCELLED, and a pending or running expansion is cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.state == Playlist.Storage.State.PENDING
                || playlistFile.state == Playlist.Storage.State.RUNNING)) {
            playlistFile.state = Playlist.Storage.State.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.Builder.State.PENDING
                || expander.state == Playlist.Builder.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            // Checked here rather than in onHandleIntent because queued intents only run after the
            // current one finishes, so a CANCEL handled there would come too late to stop it.
            if (CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.Storage.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still passed to super and queued, where onHandleIntent
                // ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, playlists older than one day count as stale; createLoadIntent
                // passes 0, which turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist loaded = null;
                if (filename != null && !"".equals(filename)) {
                    loaded = loadPlaylist(filename, maxAge);
                    // A builder left from an earlier expansion is checked too, so a cancelled
                    // expansion also marks this load as cancelled.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loaded != null) {
                            broadcastPlaylistLoaded(loaded, filename);
                        } else {
                            // loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING,
                            // which this broadcast carries; if storage ends FAILED without
                            // throwing, the status is still LOADING.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                } else {
                    // A null or empty filename fails at once without touching storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                final Playlist source = currentPlaylist;
                if (source != null) {
                    final String playlistId = source.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename; a missing filename passes
                    // this check, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveToFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (!cancelled) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the source's id, title, current track,
                            // shuffle, repeat mode and position, and takes its tracks from the
                            // four string-array resources named in the extras.
                            expander = new Playlist.Builder(source.id, source.title);
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descResId);
                            final String[] trackTypes = resources.getStringArray(trackTypeResId);
                            expander.currentTrack = source.currentTrack;
                            expander.shuffle = source.shuffle;
                            expander.repeatMode = source.repeatMode;
                            expander.position = source.position;
                            expanded = expander
                                    .setTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    }
                    // When the cancel branch above ran, expanded is still null and it has already
                    // reported CANCELLED_EXPANDING, so no ERROR_EXPANDING follows it.
                    if (expander == null || !expander.isCancelled()) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(source);
                            broadcastPlaylistExpanded(expanded);
                            if (saveAfterExpanding) {
                                // The save status then overwrites EXPANDED, moving through SAVING
                                // to SAVED or ERROR_SAVING.
                                savePlaylist(expanded, saveToFilename);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a bad filename is reported by savePlaylist as
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Should be run on a background thread,
     * it will return null if the playlist has expired or if anything goes wrong.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Returns null on any failure, cancel or stale file; only a fresh file yields a playlist,
        // which is also handed to AudioService.
        Playlist result = null;
        // Assigned before loading so onStartCommand can flag this storage while the load runs.
        playlistFile = new Playlist.Storage();
        try {
            // The clock is read before loading, so time spent reading the file does not add to the
            // age.
            final long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (!playlistFile.isCancelled() && playlistFile.state != Playlist.Storage.State.FAILED) {
                final long age = now - playlistFile.timestamp;
                // For example, with maxAge one day, a file saved two days ago gives STALE; a
                // timestamp later than now gives a negative age, also STALE, unless maxAge is 0 or
                // less, which accepts any age.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    result = new Playlist(playlistFile, this, (byte) 0);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    private void savePlaylist(final Playlist source, final String filename) {
        if (source != null && filename != null && !"".equals(filename)) {
            // Setting SAVING before the storage is replaced keeps onDestroy from flagging this
            // storage as cancelled.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.Storage(source);
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the error report below, which null input, an empty filename
                // and an IOException all reach.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus value) {
        status = value;
        // commit() writes before returning, so a getStatus call right after sees the new value.
        putStatusPref("STATUS", status);
    }

    private void putStatusPref(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // A missing key gives UNKNOWN; the key is only overwritten, never removed in this class,
        // so the last status remains after the service stops.
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            result = prefs.contains("STATUS") ?
                    PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
        }
        return result;
    }

    /**
     * These helpers read the persisted status, so they work from any component without a reference
     * to the service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        // Max age 0 disables the staleness check, so any saved playlist file loads.
        Intent result = new Intent(LOAD, null,
                context, PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so a receiver calling getCurrentPlaylist gets this playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left, telling receivers why nothing loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which operation failed and how; filename and id are
        // added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every action and broadcast name above is built from this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
