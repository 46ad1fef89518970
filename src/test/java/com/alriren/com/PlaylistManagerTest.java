/*
 * Drives PlaylistManager through AndroidHost with start intents, then checks the broadcasts it
 * sends, the status from getStatus and the static current playlist. Every test starts from the
 * two-track playlist set in setUp. Its place, track 1 at position 4200, lets load and expand be
 * checked for keeping it. Save and load share files by name in app storage, and received() clears
 * the broadcast list on each call so each assertion sees only the broadcasts sent since the
 * previous one.
 */
package com.alriren.com;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are built as PREFIX + "action." + name, and extra keys as EXTRA + key.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.sampleapp.com.PlaylistManager.extra.";

    private AndroidHost host;

    @Before
    public void setUp() {
        host = new AndroidHost();
        Playlist playlist = new Playlist.Builder("morning", "Morning")
                .setTracks(new String[]{"a.mp3", "b.mp3"}, new String[]{"A", "B"},
                        new String[]{"first", "second"}, new String[]{"audio", "audio"})
                .build();
        // Index 1 is the second track; together with position 4200 this is the place that load and
        // expand must carry over.
        playlist.currentTrack = 1;
        playlist.position = 4200;
        // Held statically, so a test sets it to null to prove that a later value came from a file
        // or an expansion.
        PlaylistManager.setCurrentPlaylist(playlist);
    }

    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action, null, host.app,
                PlaylistManager.class);
    }

    /** The broadcasts received, each as its action's last word and its STATUS extra, if any. */
    private List<String> received() {
        List<String> result = new ArrayList<>();
        for (Intent broadcast : host.broadcasts) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // An action ending in ".PLAYLIST_NOT_LOADED" with STATUS "STALE" becomes
            // "PLAYLIST_NOT_LOADED STALE"; without a STATUS extra only the last word remains.
            result.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1)
                    + (status != null ? " " + status : ""));
        }
        host.broadcasts.clear();
        return result;
    }

    private PlaylistStatus status() {
        return PlaylistManager.getStatus(host.app);
    }

    private static List<String> files(Playlist playlist) {
        List<String> files = new ArrayList<>();
        for (Playlist.Track track : playlist.tracks)
            files.add(track.file);
        return files;
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.playlist"));
        assertEquals(List.of("PLAYLIST_SAVED"), received());
        assertEquals(PlaylistStatus.SAVED, status());

        // With no FILENAME extra there is nothing to write to, so the result is an error with
        // ERROR_SAVING.
        host.start(intent("SAVE"));
        assertEquals(List.of("ERROR ERROR_SAVING"), received());
    }

    @Test
    public void loadReadsASavedPlaylistBackUnlessStaleOrMissing() throws Exception {
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "loaded.playlist"));
        // Clearing the current playlist means the values checked below can only come from the
        // file.
        PlaylistManager.setCurrentPlaylist(null);
        // Discards the save broadcast.
        received();

        host.start(PlaylistManager.createLoadIntent(host.app, "loaded.playlist"));
        assertEquals(List.of("PLAYLIST_LOADED"), received());
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("morning", loaded.id);
        assertEquals(List.of("a.mp3", "b.mp3"), files(loaded));
        assertEquals("second", loaded.tracks.get(1).description);
        assertEquals(1, loaded.currentTrack);
        assertEquals(4200, loaded.position);

        // Sleeping past one millisecond makes the file older than the MAX_AGE_MILLISECS of 1 given
        // below, so that load is refused as stale.
        Thread.sleep(5);
        host.start(intent("LOAD").putExtra(EXTRA + "FILENAME", "loaded.playlist")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), received());

        host.start(PlaylistManager.createLoadIntent(host.app, "missing.playlist"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), received());
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysAndKeepsThePlace() throws Exception {
        // The EXPAND intent as the start reads it from a command line.
        String command = "startservice PlaylistManager " + PREFIX + "action.EXPAND"
                + " --ei " + EXTRA + "FILES_RES_ID @array/playlist_files"
                + " --ei " + EXTRA + "TITLES_RES_ID @array/playlist_titles"
                + " --ei " + EXTRA + "DESCRIPTIONS_RES_ID @array/playlist_descriptions"
                + " --ei " + EXTRA + "TRACK_TYPES_RES_ID @array/playlist_track_types"
                + " --ez " + EXTRA + "SAVE_AFTER_EXPANDING true --es " + EXTRA + "FILENAME expanded.playlist";
        // Start.intent turns the command into an intent, and each @array/ value becomes that
        // array's resource id.
        host.start(Start.intent(host, command.split(" ")));

        // Because SAVE_AFTER_EXPANDING is true, expanding and then saving each send a broadcast,
        // in that order.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals(List.of(host.app.getResources().getStringArray(R.array.playlist_files)), files(expanded));
        assertEquals("Chapter 1", expanded.tracks.get(1).title);
        // The place and id come from the playlist that was current before the expansion, while the
        // tracks come from the arrays.
        assertEquals(1, expanded.currentTrack);
        assertEquals(4200, expanded.position);
        assertEquals("morning", expanded.id);

        PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist and no array extras, the expansion fails with ERROR_EXPANDING.
        host.start(intent("EXPAND"));
        assertEquals(List.of("ERROR ERROR_EXPANDING"), received());
    }

    @Test
    public void cancelWhileLoadingReportsCancelledLoading() throws Exception {
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "cancelled.playlist"));
        received();
        PlaylistManager manager =
                host.service(PlaylistManager.class);
        // Hold the worker so that the cancel arrives while the load is under way.
        CountDownLatch release = new CountDownLatch(1);
        // The manager's worker looper, read by reflection so that the test can post onto it
        // directly.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        // This blocking task runs first on the worker and holds it until release counts down, so
        // both commands below wait behind it.
        new Handler(worker).post(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which is cleared when await throws.
                Thread.currentThread().interrupt();
            }
        });

        // Called directly with start ids 100 and 101 rather than through host.start, so both are
        // queued before the worker runs either one.
        manager.onStartCommand(PlaylistManager
                .createLoadIntent(host.app, "cancelled.playlist"), 0, 100);
        manager.onStartCommand(intent("CANCEL"), 0, 101);
        release.countDown();
        host.runUntilIdle();

        // The cancel stops the load: the only broadcast is an error with CANCELLED_LOADING, and no
        // PLAYLIST_LOADED is sent.
        assertEquals(List.of("ERROR CANCELLED_LOADING"), received());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }
}
