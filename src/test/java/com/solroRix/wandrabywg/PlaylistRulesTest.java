/*
 * Tests the playlist manager services and Playlist below the screens. For
 * Audio549625_PlaylistManager the service is built by hand and onHandleIntent is called on the
 * test thread, and every local broadcast the filter in setUp matches is recorded, so run returns
 * the outcome of one request. The two managers without a feed are reached through startService and
 * ServiceHost.settle instead. A fresh LocalHttp server serves the feed in each test. The last
 * tests build four-track playlists from Audio549658's arrays to fix shuffle and repeat behaviour
 * without any service.
 */
package com.solroRix.wandrabywg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** The rules the playlist jobs rest on: the manager's load age check, the feed expansion, shuffle and repeat. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * The Audio549625 manager's prefix: P + "action.LOAD" asks, and P +
     * "broadcast.PLAYLIST_LOADED" answers. X prefixes the extras used with all three managers.
     */
    private static final String P = "com.solroRix.wandrabywg.Audio549625.PlaylistManager.";
    private static final String X = "com.solroRix.wandrabywg.PlaylistManager.extra.";
    private static final String FEED = "podcast.example.org/garden-talk/feed.xml";
    /**
     * Three items: Seeds and Roots have audio enclosures, Notes only has none and yields no track,
     * and Roots' pubDate supplies the year checked later.
     */
    private static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Garden Talk</title>"
            + "<item><title>Seeds</title><enclosure url=\"http://media.example.org/seeds.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Notes only</title></item>"
            + "<item><title>Roots</title><pubDate>Tue, 03 Jun 2008 11:05:30 GMT</pubDate>"
            + "<enclosure url=\"http://media.example.org/roots.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";

    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private LocalHttp http;
    private Audio549625_PlaylistManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        http = LocalHttp.serve(Files.createTempDirectory("www").toFile());
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // An intent filter matches only if it holds every category of the intent, so this lets
        // replies that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the manager exists, so every reply in the test is caught.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only created, never started: requests reach it through direct onHandleIntent calls in
        // run.
        manager = Robolectric.buildService(Audio549625_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        http.close();
    }

    /** Runs one request on this thread, as the manager's worker would, and returns its last broadcast. */
    private Intent run(String action, Intent intent) {
        // Cleared first, so the returned intent is the last reply of this request and not of an
        // earlier one.
        broadcasts.clear();
        manager.onHandleIntent(intent.setAction(P + "action." + action));
        // LocalBroadcastManager delivers on the main looper, so the looper is idled before the
        // list is read. A request that sends no broadcast makes get fail with index -1.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Intent expand() {
        // Seeds the manager with an empty current playlist that carries the screen's name, then
        // asks it to expand the four Audio549625 arrays and save the result as p.json.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "Audio549625/playlist_992115_591227_549625";
        Audio549625_PlaylistManager.setCurrentPlaylist(builder.build());
        return run("EXPAND", new Intent()
                .putExtra(X + "FILES_RES_ID", R.array.Audio549625_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio549625_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio549625_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio549625_track_types)
                .putExtra(X + "FILENAME", "p.json").putExtra(X + "SAVE_AFTER_EXPANDING", true));
    }

    private Intent load(long maxAge) {
        // A limit of 86400000 ms is 24 h, and 0 accepts a file of any age, as the test below
        // shows.
        return run("LOAD", new Intent().putExtra(X + "FILENAME", "p.json").putExtra(X + "MAX_AGE_MILLISECS", maxAge));
    }

    @Test
    public void savedPlaylistLoadsOnlyWhileYoungerThanTheMaxAge() throws Exception {
        http.put(FEED, RSS.getBytes(StandardCharsets.UTF_8), "application/rss+xml");
        // The save after expanding is the last reply, and it leaves p.json in place for the loads
        // below.
        assertEquals(P + "broadcast.PLAYLIST_SAVED", expand().getAction());
        Playlist expanded = Audio549625_PlaylistManager.getCurrentPlaylist();
        assertEquals(P + "broadcast.PLAYLIST_LOADED", load(86400000L).getAction());
        Playlist loaded = Audio549625_PlaylistManager.getCurrentPlaylist();
        // A load replaces the current playlist with a new object that has the same items in the
        // same order.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSameAs(expanded) && loaded.hasSameOrder(expanded));

        // Saved 25 h ago: stale under the 24 h limit, loaded with no limit (0); saved again, fresh.
        File file = new File(app.getFilesDir(), "p.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        Intent stale = load(86400000L);
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(X + "STATUS"));
        // With no age limit, the same stale file loads.
        assertEquals(P + "broadcast.PLAYLIST_LOADED", load(0L).getAction());
        // SAVE writes a new timestamp, so the file passes the 24 h limit again.
        assertEquals(P + "broadcast.PLAYLIST_SAVED", run("SAVE", new Intent().putExtra(X + "FILENAME", "p.json")).getAction());
        assertEquals(P + "broadcast.PLAYLIST_LOADED", load(86400000L).getAction());

        assertTrue(file.delete());
        Intent missing = load(86400000L);
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        // A missing file gives NOT_FOUND, which differs from the STALE status above.
        assertEquals("NOT_FOUND", missing.getStringExtra(X + "STATUS"));
    }

    @Test
    public void feedItemsWithAnEnclosureBecomeTracksInPlaceOfTheFeed() {
        http.put(FEED, RSS.getBytes(StandardCharsets.UTF_8), "application/rss+xml");
        expand();
        Playlist playlist = Audio549625_PlaylistManager.getCurrentPlaylist();
        // Five tracks: the single feed entry among Audio549625's four is replaced by two tracks,
        // because Notes only has no enclosure: 4 - 1 + 2 = 5. Seeds is track 1 and Roots is track
        // 2.
        assertEquals(5, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("Audio549625", playlist.folder);
        assertEquals("http://media.example.org/roots.mp3", playlist.getUrl(2));
        assertEquals("Roots", playlist.getItem(2).title);
        // Album comes from the channel title, and the year from the item's pubDate.
        assertEquals("Garden Talk", playlist.getItem(2).album);
        assertEquals("2008", playlist.getItem(2).year);
        assertTrue(playlist.getItem(2).isDownloadable());
        assertTrue(playlist.getItem(4).type.isLiveStream());
    }

    @Test
    public void badFeedEndsInErrorExpanding() {
        http.put(FEED, "<html><body>Moved</body></html>".getBytes(StandardCharsets.UTF_8), "text/html");
        Intent notRss = expand();
        // The 404 status replaces the HTML answer for the second expand, and both failures must
        // report ERROR_EXPANDING.
        http.status(FEED, 404);
        Intent missing = expand();
        for (Intent error : new Intent[] {notRss, missing}) {
            assertEquals(P + "broadcast.ERROR", error.getAction());
            assertEquals("ERROR_EXPANDING", error.getStringExtra(X + "STATUS"));
        }
    }

    /** The managers of the screens without a feed, sent the intents their screens' expandPlaylist, loadPlaylist and savePlaylist send. */
    @Test
    public void feedlessManagersExpandSaveAndLoadAsTheirScreensAsk() {
        List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String id : new String[] {"658", "662"}) {
            for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.solroRix.wandrabywg.Audio549" + id + ".PlaylistManager.broadcast." + action);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each reply is recorded as its last action part plus its STATUS, e.g.
                // "PLAYLIST_NOT_LOADED NOT_FOUND", or "PLAYLIST_SAVED null" when no status is set.
                replies.add(intent.getAction().replaceAll(".*broadcast\\.", "") + " " + intent.getStringExtra(X + "STATUS"));
            }
        }, filter);
        Function<Intent, String> send = request -> {
            replies.clear();
            // Unlike run, this goes through startService and ServiceHost.settle, and it collects
            // every reply of one request in order.
            app.startService(request);
            ServiceHost.settle();
            return replies.toString();
        };
        for (String id : new String[] {"658", "662"}) {
            boolean is658 = id.equals("658");
            Class<?> manager = is658 ? Audio549658_PlaylistManager.class : Audio549662_PlaylistManager.class;
            String name = "Audio549" + id, action = "com.solroRix.wandrabywg." + name + ".PlaylistManager.action.";
            String file = name + "_playlist.json";
            Playlist.Builder builder = new Playlist.Builder(app);
            builder.name = name + "/playlist_992115_591227_549" + id;
            Playlist empty = builder.build();
            if (is658) Audio549658_PlaylistManager.setCurrentPlaylist(empty); else Audio549662_PlaylistManager.setCurrentPlaylist(empty);
            Intent expand = new Intent(action + "EXPAND", null, app, manager).putExtra(X + "FILENAME", file).putExtra(X + "SAVE_AFTER_EXPANDING", true);
            for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
                // Turns the extra name into the array suffix: TRACK_TYPES becomes "track_types",
                // then "types", giving e.g. Audio549658_track_types.
                String res = name + "_track_" + array.toLowerCase().replace("track_", "");
                expand.putExtra(X + array + "_RES_ID", app.getResources().getIdentifier(res, "array", app.getPackageName()));
            }
            Intent load = new Intent(action + "LOAD", null, app, manager).putExtra(X + "FILENAME", file).putExtra(X + "MAX_AGE_MILLISECS", 86400000L);
            // Expand and then save, in that order, each without a status.
            assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", send.apply(expand));
            Playlist expanded = is658 ? Audio549658_PlaylistManager.getCurrentPlaylist() : Audio549662_PlaylistManager.getCurrentPlaylist();
            assertEquals("[PLAYLIST_LOADED null]", send.apply(load));
            Playlist loaded = is658 ? Audio549658_PlaylistManager.getCurrentPlaylist() : Audio549662_PlaylistManager.getCurrentPlaylist();
            assertNotSame(expanded, loaded);
            // No feed entry is replaced, so the four array entries come through as four tracks.
            assertTrue(loaded.isSameAs(expanded) && loaded.size() == 4 && name.equals(loaded.folder));
            assertTrue(new File(app.getFilesDir(), file).delete());
            assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", send.apply(load));
            // SAVE writes the current playlist again, which brings back the file deleted above.
            assertEquals("[PLAYLIST_SAVED null]", send.apply(new Intent(action + "SAVE", null, app, manager).putExtra(X + "FILENAME", file)));
            assertTrue(new File(app.getFilesDir(), file).exists());
        }
    }

    private Playlist fourTracks() {
        // Built straight from resources with no service, so two calls give playlists with equal
        // items in the same order, which the shuffle test compares against.
        return new Playlist.Builder(app).fromResources(app, R.array.Audio549658_track_files, R.array.Audio549658_track_titles,
                R.array.Audio549658_track_descriptions, R.array.Audio549658_track_types).build();
    }

    @Test
    public void shuffleKeepsTheCurrentTrackFindable() {
        Playlist playlist = fourTracks();
        playlist.setCurrentIndex(1);
        AudioItem current = playlist.getCurrentItem();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Twenty shuffles, each checked by index, indexOf and indexOfUrl, catch an order that
        // moves the current item without moving the current index.
        for (int i = 0; i < 20; i++) {
            playlist.shuffle();
            assertSame(current, playlist.getItem(playlist.getCurrentIndex()));
            assertEquals(playlist.getCurrentIndex(), playlist.indexOf(current));
            assertEquals(playlist.getCurrentIndex(), playlist.indexOfUrl(current.url));
        }
        // Switching back to SEQUENTIAL restores the resource order, with the current track at
        // index 1 again.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.hasSameOrder(fourTracks()));
    }

    @Test
    public void repeatModeDecidesWhereNextAndPreviousGo() {
        Playlist playlist = fourTracks();
        playlist.setCurrentIndex(3);
        // At the last track, 3, with repeat OFF, next fails for both reasons and the index stays
        // put.
        assertFalse(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same track automatically, but a manual next still fails at the
        // end.
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(3, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: forward from 3 to 0, then back from 0 to 3.
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }
}
