/*
 * Runs AudioCacheService end to end through AndroidHost against a local HTTP server that returns
 * the same short body for every path. The body is labelled text/html for paths ending in .html and
 * audio/mpeg otherwise. Tests drive the service with start intents and method calls, then check
 * the broadcasts collected in host.broadcasts, files in app storage, and the static registry
 * reached through findCache and registerCache. Each test first switches to a cache file name of
 * its own, and the broadcast list is cleared wherever only later broadcasts should count.
 */
package com.alriren.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * These prefixes are joined with a suffix to form full names: ACTION + "DOWNLOAD" is the
     * download action, and EXTRA + "FROM_URI" is the source URI key.
     */
    private static final String ACTION = "com.example.app.AudioCache.action.";
    private static final String BROADCAST = "com.example.app.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.app.extra.";
    /**
     * The body the server sends; a successful download must leave exactly these bytes in the
     * cached file.
     */
    private static final byte[] AUDIO = "not really mp3 bytes".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private String track;
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free loopback port, which is read back when the track
        // URI is built.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only the content type distinguishes a page from audio, because the body is the same
            // either way.
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(AUDIO);
            }
        });
        server.start();
        // The nanoTime in the path makes this URI differ from any used earlier in the process, so
        // an entry left by another test cannot count as already cached.
        track = "http://localhost:" + server.getAddress().getPort() + "/track" + System.nanoTime() + ".mp3";
        host = new AndroidHost();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent intent(String action, String extra, String value) {
        // An explicit intent for AudioCacheService carrying one string extra.
        return new Intent(ACTION + action, null, host.app, AudioCacheService.class).putExtra(EXTRA + extra, value);
    }

    private List<String> received(String action, String extra) {
        List<String> values = new ArrayList<>();
        // Keeps only broadcasts whose full action matches, in the order they were sent, so a
        // sequence of statuses can be compared as a list.
        for (Intent broadcast : host.broadcasts)
            if (broadcast.getAction().equals(BROADCAST + action))
                values.add(broadcast.getStringExtra(EXTRA + extra));
        return values;
    }

    @Test
    public void downloadFetchesTheUriIntoTheCacheOnce() throws Exception {
        host.call("switchCurrentFile", "download-cache", true);
        host.start(intent("DOWNLOAD", "FROM_URI", track));

        // A single download produces the three status changes in this order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), received("STATUS_CHANGE", "STATUS"));
        String toPath = received("DOWNLOADED", "TO_PATH").get(0);
        assertTrue(toPath.endsWith(".mp3"));
        // The cached file holds the server's bytes unchanged.
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(toPath).toPath()));
        assertEquals(true, host.call("isCached", track));
        AudioCacheService service = host.service(AudioCacheService.class);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Once the download ends, the service has left the foreground and its download
        // notification has been removed.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        // Already cached: no download, and the download notification is not raised again.
        host.broadcasts.clear();
        host.start(intent("DOWNLOAD", "FROM_URI", track));
        // The second request answers with the path from the first download.
        assertEquals(List.of(toPath), received("ALREADY_IN_CACHE", "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfAWebPageIsAnErrorAndLeavesNoFile() throws Exception {
        // Same server, but the .html path is served as text/html.
        String page = track.replace(".mp3", ".html");
        host.call("switchCurrentFile", "page-cache", true);
        host.broadcasts.clear();
        host.start(intent("DOWNLOAD", "FROM_URI", page));

        assertEquals(1, received("ERROR", "FILE").size());
        // The item still has a path after the error, but no file exists at it.
        assertFalse(new File((String) host.call("getItemPath", page)).exists());
        assertEquals(false, host.call("isCached", page));
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        host.call("switchCurrentFile", "delete-cache", true);
        host.start(intent("DOWNLOAD", "FROM_URI", track));
        // Read before the delete, because the check afterwards needs the path the file had.
        String toPath = (String) host.call("getItemPath", track);

        host.start(intent("DELETE", "FROM_URI", track));

        assertFalse(new File(toPath).exists());
        assertEquals(List.of(toPath), received("DELETED", "TO_PATH"));
        assertEquals(false, host.call("isCached", track));

        // The service is destroyed while the file is being deleted: the cache is still updated.
        host.start(intent("DOWNLOAD", "FROM_URI", track));
        // deleteCache is called directly and the service is destroyed at once, without running its
        // queued work first; the static registry must still show the track as not cached.
        assertTrue(host.service(AudioCacheService.class).deleteCache(track));
        host.destroy(AudioCacheService.class);
        assertFalse(AudioCacheService.findCache("delete-cache").isCached(track));
    }

    @Test
    public void savedCacheIsLoadedBackByANewService() throws Exception {
        host.call("switchCurrentFile", "saved-cache", true);
        host.start(intent("DOWNLOAD", "FROM_URI", track));
        host.broadcasts.clear();
        // Saving writes the current cache to the named file and reports that name back.
        host.start(intent("SAVE_CACHE", "FILENAME", "saved-cache"));
        assertEquals(List.of("saved-cache"), received("SAVED", "FILENAME"));

        // A new process: a new service, and no cache registered yet.
        host.destroy(AudioCacheService.class);
        // Clearing the registration forces the next switch to read the saved file rather than
        // reuse the map still held in memory.
        AudioCacheService.registerCache("saved-cache", null);
        host.broadcasts.clear();
        host.call("switchCurrentFile", "saved-cache", true);

        assertEquals(List.of("saved-cache"), received("LOADED", "FILENAME"));
        assertEquals(true, host.call("isCached", track));

        // A name with no saved file ends in one error broadcast.
        host.call("switchCurrentFile", "never-saved", true);
        assertEquals(List.of(""), received("ERROR", "FILE"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        host.call("switchCurrentFile", "first-cache", true);
        AudioCacheService service = host.service(AudioCacheService.class);
        // The download is queued while first-cache is current, and the switch happens before
        // host.runUntilIdle lets it run.
        service.requestDownload(track);
        service.switchCurrentFile("second-cache", true);
        host.runUntilIdle();

        assertEquals(1, received("DOWNLOADED", "FROM_URI").size());
        // The finished download is not added to second-cache, which is current by the time it
        // completes.
        assertFalse(service.isCached(track));
        AudioCacheMap saved = new AudioCacheMap(4, null);
        // Reads first-cache from the app's private files into a fresh map to see what the service
        // recorded there.
        try (java.io.InputStream in = host.app.openFileInput("first-cache")) {
            saved.read(in);
        }
        assertTrue(saved.isCached(track));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(track).status);
    }

    @Test
    public void loaderWithMergeAndDeleteJoinsAnotherFileToTheCurrentCache() throws Exception {
        host.call("switchCurrentFile", "merged-away", true);
        host.start(intent("DOWNLOAD", "FROM_URI", track));
        host.start(intent("SAVE_CACHE", "FILENAME", "merged-away"));
        host.call("switchCurrentFile", "merged-into", true);
        // Dropping the registration makes the loader read merged-away from its file.
        AudioCacheService.registerCache("merged-away", null);
        host.broadcasts.clear();

        // AudioCacheLoader is started with the file to join and with MERGE_AND_DELETE set.
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "merged-away")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));

        assertEquals(List.of("merged-away"), received("LOADED", "FILENAME"));
        assertEquals(true, host.call("isCached", track));
        // After the merge, the source file is gone from app storage.
        assertFalse(host.app.getFileStreamPath("merged-away").exists());
    }

    @Test
    public void destroyingTheServiceSavesUnsavedChanges() throws Exception {
        host.call("switchCurrentFile", "destroy-cache", true);
        // Changes the cache without any save command.
        host.call("setItemStatus", track, CacheItem.Status.ERROR);

        host.destroy(AudioCacheService.class);

        // Destroying the service wrote the cache to its file.
        assertTrue(host.app.getFileStreamPath("destroy-cache").exists());
    }
}
