/*
 * Robolectric tests that drive the download cache the way a user would: start a screen, pick an
 * entry of a row's long-press menu by group id, then poll ServiceHost until AudioCacheService
 * reaches the state under test. A LocalHttp server in a temporary folder serves three audio URLs
 * with a 40000-byte pattern and one RSS feed. When a test needs a download to stay in progress,
 * Gate routes plain HTTP through a local proxy that sends half of every body and holds the rest
 * until open(). Cache files are written as JSON into the app's private files and read back through
 * AudioCacheMap to check what was saved to disk.
 */
package com.solroRix.wandrabywg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The download cache as the screens use it through the rows' context menu. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    static final String MORNING = "http://media.example.org/music/morning-walk.ogg"; // Audio549658 row 1
    static final String EVENING = "http://media.example.org/music/evening-rain.ogg"; // Audio549658 row 2
    static final String YESTERDAY = "http://media.example.org/radio/yesterday.ogg"; // Audio549662 row 3
    static final String CITY = "http://media.example.org/talks/city-sounds.ogg"; // Audio549625, after its feed
    /**
     * Refilled in setUp with (byte) i, so the bytes run 0 to 127, then -128 to -1, over and over.
     * A truncated or shifted copy therefore fails the byte comparisons.
     */
    static final byte[] AUDIO = new byte[40000];

    /**
     * The folder holds both the server's root and the audio files that cache entries point to, and
     * it is removed after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    LocalHttp http;
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's MediaInfo takes a duration and a preparation delay, so every source
        // reports 60 seconds and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        http = LocalHttp.serve(tmp.newFolder());
        for (String url : new String[] {MORNING, EVENING, YESTERDAY})
            http.put(url.substring(7), AUDIO, "audio/ogg");
        http.put("podcast.example.org/garden-talk/feed.xml", ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
                + "<title>Garden Talk</title><item><title>Seeds</title><enclosure url=\"http://media.example.org/Seeds.mp3\""
                + " type=\"audio/mpeg\"/></item></channel></rss>").getBytes(StandardCharsets.UTF_8), "application/rss+xml");
    }

    @After
    public void tearDown() {
        // The server is closed even when a test fails. Gate is closed separately by each test's
        // try block.
        http.close();
    }

    static AudioCacheService cache() {
        return ServiceHost.service(AudioCacheService.class);
    }

    /**
     * Finds the adapter position whose item has this URL, scrolls there, then measures and lays
     * out the list at 480 x 2000 by hand. Without a layout pass, findViewHolderForAdapterPosition
     * returns null for a position that has no bound view. A URL with no row fails the test rather
     * than returning null.
     */
    static RecyclerView.ViewHolder row(Activity screen, String url) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (url.equals(((AudioItem) adapter.getItem(i)).url)) {
                list.scrollToPosition(i);
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 2000);
                return list.findViewHolderForAdapterPosition(i);
            }
        }
        throw new AssertionError("no row for " + url);
    }

    /** Long-press menu of the row: picks the action of the group, as the user would. */
    static void choose(Activity screen, int group, String url) {
        // ContextMenuBuilder collects the items the row's view adds when it builds its long-press
        // menu, much as a real long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, url).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // The first item of the group is chosen, and the screen must report that it
                // handled it. A menu with no item in the group fails below.
                assertTrue(screen.onContextItemSelected(item));
                return;
            }
        }
        fail("the menu of " + url + " offers no group " + group);
    }

    static boolean showsDownloaded(Activity screen, String url) {
        ImageView state = (ImageView) row(screen, url).itemView.findViewById(R.id.row_state);
        // The row counts as downloaded only if the state icon is visible and was created from
        // stat_sys_download_done. A hidden icon or any other icon gives false.
        return state.getVisibility() == View.VISIBLE && state.getDrawable() != null
                && shadowOf(state.getDrawable()).getCreatedFromResId() == android.R.drawable.stat_sys_download_done;
    }

    static void settleUntil(java.util.function.BooleanSupplier done) {
        // ServiceHost.settleUntil is given at most 10000 ms, and a false result fails the test.
        assertTrue(ServiceHost.settleUntil(done, 10000));
    }

    void writeCacheFile(String name, String url, String path) throws Exception {
        // The JSON holds one entry under "items", marked DOWNLOADED, with the URL and the file
        // path given. getFileStreamPath puts it among the app's private files, replacing any file
        // of that name.
        String json = new JSONObject().put("items", new org.json.JSONArray().put(new JSONObject().put("url", url)
                .put("fileName", path).put("state", "DOWNLOADED").put("downloaded", true))).toString();
        try (OutputStream out = new FileOutputStream(app.getFileStreamPath(name))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Whether audio_cache.dat on disk records url as downloaded. */
    boolean saved(String url) {
        // A read failure counts as not saved, so settleUntil keeps polling while the file is
        // absent or cannot be read.
        try {
            return AudioCacheMap.read(app, "audio_cache.dat").isCached(url);
        } catch (java.io.IOException e) {
            return false;
        }
    }

    File audioFile() throws Exception {
        // Gives each cache entry a real file holding AUDIO, so checks that a file exists or was
        // deleted have something to look at.
        File file = tmp.newFile();
        Files.write(file.toPath(), AUDIO);
        return file;
    }

    /** Answers any url with half the body, then waits for open() before the rest. */
    static class Gate implements AutoCloseable {
        final HttpServer server;
        /**
         * A count of one means a single open() or close() releases every response that is waiting.
         */
        final CountDownLatch latch = new CountDownLatch(1);
        /**
         * Handler threads add to this list while the test thread reads it, hence the copy-on-write
         * list.
         */
        final List<String> requests = new CopyOnWriteArrayList<>();

        Gate() throws Exception {
            // Port 0 lets the system pick a free port. The real port is read back for the proxy
            // setting.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                requests.add(exchange.getRequestURI().toString());
                exchange.getResponseHeaders().add("Content-Type", "audio/ogg");
                // The full 40000 bytes are announced as the length while only 20000 are sent at
                // first, so the client keeps reading and the download stays in progress.
                exchange.sendResponseHeaders(200, AUDIO.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(AUDIO, 0, AUDIO.length / 2);
                    out.flush();
                    // If open() never comes, the rest is sent anyway after 10 seconds.
                    latch.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO, AUDIO.length / 2, AUDIO.length - AUDIO.length / 2);
                } catch (Exception e) {
                    // the client went away
                }
            });
            // A cached thread pool serves each request on its own thread, so a held response does
            // not hold back other requests.
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.start();
            // These system properties send plain-HTTP URL connections in the process through this
            // server, so any http URL is answered by the handler above, whatever its host.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }

        void open() {
            latch.countDown();
        }

        @Override
        public void close() {
            // The latch is released before the server stops, so a handler that is still waiting
            // writes out and ends instead of blocking for 10 seconds.
            latch.countDown();
            server.stop(0);
        }
    }

    @Test
    public void downloadShowsTheRowDownloaded() throws Exception {
        Audio549662 screen = ServiceHost.start(Audio549662.class).get();
        assertFalse(showsDownloaded(screen, YESTERDAY));
        // Group 12 is the menu group this test uses to start a download, as the following
        // assertions show.
        choose(screen, 12, YESTERDAY);
        settleUntil(() -> cache().isCached(YESTERDAY));
        // Once the cache reports the file, settle lets the list redraw the row before its icon is
        // checked.
        ServiceHost.settle();
        assertTrue(showsDownloaded(screen, YESTERDAY));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache().getFilePath(YESTERDAY)).toPath()));
    }

    @Test
    public void downloadOutlivesItsScreenAndThenPlays() throws Exception {
        try (Gate gate = new Gate()) {
            ActivityController<Audio549658> controller = ServiceHost.start(Audio549658.class);
            // Group 11 downloads and, as this test shows, then plays. Gate holds the body, so the
            // download is still running when the screen stops.
            choose(controller.get(), 11, EVENING);
            settleUntil(() -> cache().getItem(EVENING).state == CacheItem.State.DOWNLOADING);
            controller.pause().stop();
            ServiceHost.settle();
            gate.open();
            // The file on disk is checked first, and then the playback that follows the download,
            // which starts with no screen in the foreground.
            settleUntil(() -> saved(EVENING));
            settleUntil(() -> ServiceHost.service(AudioService.class) != null && ServiceHost.service(AudioService.class).isPlaying());
            assertEquals(EVENING, ServiceHost.service(AudioService.class).getCurrentItem().url);
            // Not streaming means the player plays the downloaded file rather than the URL.
            assertFalse(ServiceHost.service(AudioService.class).isStreaming());
        }
    }

    @Test
    public void cancelStopsTheDownloadAndRecordsNoFile() throws Exception {
        try (Gate gate = new Gate()) {
            Audio549658 screen = ServiceHost.start(Audio549658.class).get();
            choose(screen, 12, EVENING);
            settleUntil(() -> cache().getItem(EVENING).state == CacheItem.State.DOWNLOADING);
            // the notification shows how far it got
            ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
            // A progress above zero shows the first half of the body has arrived. The maximum
            // equals the 40000 announced by the server.
            settleUntil(() -> notifications.getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
            assertEquals(AUDIO.length, notifications.getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            // The partial file's path is kept before the cancel, so the test can check afterwards
            // that the file was deleted.
            String partial = cache().getItem(EVENING).fileName;
            choose(screen, 13, EVENING);
            ServiceHost.settle();
            // the rest of the answer may still come: it is not kept
            gate.open();
            settleUntil(() -> cache().getItem(EVENING).state == CacheItem.State.CANCELLED);
            assertFalse(cache().isCached(EVENING));
            assertFalse(new File(partial).exists());
            assertFalse(showsDownloaded(screen, EVENING));
        }
    }

    @Test
    public void downloadWithNoStorageLeavesNoDownloadNotification() {
        // With external storage unmounted, the download request must end with no cache entry and
        // no download notification.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Audio549662 screen = ServiceHost.start(Audio549662.class).get();
        choose(screen, 12, YESTERDAY);
        ServiceHost.settle();
        assertFalse(cache().isCached(YESTERDAY));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        File file = audioFile();
        // The cache file points CITY at a real file before the screen starts, so the entry is
        // loaded as downloaded.
        writeCacheFile("audio_cache.dat", CITY, file.getPath());
        Audio549625 screen = ServiceHost.start(Audio549625.class).get();
        settleUntil(() -> cache().isCached(CITY));
        ServiceHost.settle();
        assertTrue(showsDownloaded(screen, CITY));
        // Group 19 deletes, as the assertions below show. The test waits for the file to be gone
        // and the entry to be dropped, then lets the row redraw.
        choose(screen, 19, CITY);
        settleUntil(() -> !file.exists() && !cache().isCached(CITY));
        ServiceHost.settle();
        assertFalse(showsDownloaded(screen, CITY));
    }

    @Test
    public void restartResetsTheSavedPosition() {
        Audio549662 screen = ServiceHost.start(Audio549662.class).get();
        // The position is set and then checked without settling, so choosing group 18 must reset
        // it at once.
        cache().setPosition(YESTERDAY, 5000);
        choose(screen, 18, YESTERDAY);
        assertEquals(0, cache().getItem(YESTERDAY).position);
    }

    @Test
    public void cacheFilesAreLoadedMergedAndSaved() throws Exception {
        File morning = audioFile();
        writeCacheFile("audio_cache.dat", MORNING, morning.getPath());
        // The per-screen file Audio549658_cache.dat is read together with the shared
        // audio_cache.dat.
        writeCacheFile("Audio549658_cache.dat", YESTERDAY, audioFile().getPath());
        Audio549658 screen = ServiceHost.start(Audio549658.class).get();
        settleUntil(() -> cache().isCached(MORNING) && cache().isCached(YESTERDAY));
        // The per-screen file is removed once its entries have been merged.
        assertFalse(app.getFileStreamPath("Audio549658_cache.dat").exists());
        // a finished download saves the current file, with what was loaded and merged
        choose(screen, 12, EVENING);
        settleUntil(() -> saved(EVENING));
        // The saved file still holds MORNING's original path and the merged YESTERDAY entry, so
        // the save writes out everything that was loaded, not just the new download.
        assertEquals(morning.getPath(), AudioCacheMap.read(app, "audio_cache.dat").getPath(MORNING));
        assertTrue(saved(YESTERDAY));
    }

    @Test
    public void cacheSyncShowsAFileDeletedBehindTheAppNotDownloaded() throws Exception {
        // The entry points to gone.ogg, which is never created, standing for a file deleted while
        // the app was not looking.
        writeCacheFile("audio_cache.dat", MORNING, new File(tmp.getRoot(), "gone.ogg").getPath());
        Audio549658 screen = ServiceHost.start(Audio549658.class).get();
        // The entry is kept but is no longer marked downloaded.
        settleUntil(() -> cache().hasItem(MORNING) && !cache().getItem(MORNING).downloaded);
        ServiceHost.settle();
        assertFalse(showsDownloaded(screen, MORNING));
        assertFalse(cache().isCached(MORNING));
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        // The same URL now answers with an HTML content type in place of audio.
        http.put(MORNING.substring(7), "<html><body>Moved</body></html>".getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
        Audio549658 screen = ServiceHost.start(Audio549658.class).get();
        choose(screen, 12, MORNING);
        settleUntil(() -> cache().getItem(MORNING).state == CacheItem.State.ERROR);
        assertFalse(cache().isCached(MORNING));
        // The download ends in ERROR, and no file is left at the entry's file name.
        assertFalse(new File(cache().getItem(MORNING).fileName).exists());
    }

    @Test
    public void cancelOfAQueuedDownloadEndsItBeforeItStarts() throws Exception {
        try (Gate gate = new Gate()) {
            Audio549658 screen = ServiceHost.start(Audio549658.class).get();
            // The first download is held by Gate, so the second request below has to wait behind
            // it.
            choose(screen, 12, MORNING);
            settleUntil(() -> cache().getItem(MORNING).state == CacheItem.State.DOWNLOADING);
            choose(screen, 12, EVENING);
            ServiceHost.settle();
            assertEquals(CacheItem.State.QUEUED, cache().getItem(EVENING).state);
            choose(screen, 13, EVENING);
            settleUntil(() -> cache().getItem(EVENING).state == CacheItem.State.CANCELLED);
            gate.open();
            settleUntil(() -> cache().isCached(MORNING));
            // The proxy saw a single request, so the cancelled queued download never reached the
            // network.
            assertEquals(1, gate.requests.size());
            assertFalse(cache().isCached(EVENING));
        }
    }

    @Test
    public void missingScreenFileIsNotLookedForAgain() throws Exception {
        ActivityController<Audio549662> controller = ServiceHost.start(Audio549662.class);
        // The first start finds no Audio549662_cache.dat and records that in the AudioCacheService
        // preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Audio549662_cache.dat", false));
        writeCacheFile("Audio549662_cache.dat", YESTERDAY, audioFile().getPath());
        // A file written after that flag is set is not read on a restart of the activity and is
        // left on disk.
        controller.stop().start();
        ServiceHost.settle();
        assertFalse(cache().hasItem(YESTERDAY));
        assertTrue(app.getFileStreamPath("Audio549662_cache.dat").exists());
    }

    @Test
    public void downloadFinishedAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        try (Gate gate = new Gate()) {
            Audio549658 screen = ServiceHost.start(Audio549658.class).get();
            choose(screen, 12, MORNING);
            settleUntil(() -> cache().getItem(MORNING).state == CacheItem.State.DOWNLOADING);
            String path = cache().getItem(MORNING).fileName;
            // The current cache file is switched while MORNING is still downloading.
            cache().switchCurrent("other_cache.dat");
            gate.open();
            settleUntil(() -> saved(MORNING));
            assertFalse(cache().hasItem(MORNING));
            // The finished download is recorded in audio_cache.dat, the file that was current when
            // it started, and not in the cache switched to.
            assertEquals(path, AudioCacheMap.read(app, "audio_cache.dat").getPath(MORNING));
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        }
    }
}
