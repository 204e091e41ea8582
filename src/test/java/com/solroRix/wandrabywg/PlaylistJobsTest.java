/*
 * Drives the three playlist screens end to end under Robolectric. Each test starts a screen
 * through ServiceHost, acts on its rows, menus and indicator views, then settles the services and
 * checks rows, started intents, saved preferences and toasts. A LocalHttp server made fresh for
 * each test serves a generated RSS feed at FEED, and feedRequests counts its fetches, which lets a
 * test tell a saved playlist from a fresh expansion. Helpers read the screen's private playlist
 * field and its string arrays by naming convention, so the expected rows come from the same
 * resources the screen expands.
 */
package com.solroRix.wandrabywg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The playlist screens' jobs: rows, refresh, shuffle and repeat, previous and next, share. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    /**
     * The looping tests expect the same behaviour from all three screens, and they use rows 0 and
     * 1 and playlist index 2 on each of them.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.<Class<? extends Activity>>asList(Audio549625.class, Audio549658.class, Audio549662.class);
    /**
     * The server is keyed by this exact string, and feedRequests counts the entries of requests()
     * that equal it.
     */
    private static final String FEED = "podcast.example.org/garden-talk/feed.xml";

    private Application app;
    private LocalHttp http;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new temp directory for each test keeps files served in one test out of the next. The
        // two-episode feed served here stands until a test serves another one.
        http = LocalHttp.serve(Files.createTempDirectory("www").toFile());
        serveFeed("Seeds", "Roots");
    }

    @After
    public void tearDown() {
        http.close();
    }

    /**
     * Builds RSS 2.0 with one item per episode, each with an audio/mpeg enclosure, since only
     * items with an enclosure become tracks (see PlaylistRulesTest). Putting to FEED again
     * replaces the earlier body, which is how the refresh steps change what the next fetch sees.
     */
    private void serveFeed(String... episodes) {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Garden Talk</title>");
        for (String episode : episodes) {
            rss.append("<item><title>").append(episode).append("</title><enclosure url=\"http://media.example.org/")
                    .append(episode).append(".mp3\" type=\"audio/mpeg\"/></item>");
        }
        http.put(FEED, rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8), "application/rss+xml");
    }

    /**
     * Looks up an array by the resource name <SimpleName>_track_<name>: Audio549658 with "types"
     * gives Audio549658_track_types. getIdentifier returns 0 for an unknown name and
     * getStringArray(0) throws, so a misspelled name fails the test.
     */
    private String[] array(Class<?> screen, String name) {
        return app.getResources().getStringArray(app.getResources().getIdentifier(
                screen.getSimpleName() + "_track_" + name, "array", app.getPackageName()));
    }

    /** The titles a screen's rows should show: the feed entry becomes its episodes. */
    private List<String> expectedTitles(Class<?> screen, String... episodes) {
        // Walks types and titles in step. For types {x, "feed", y}, titles {A, F, B} and episodes
        // Seeds, Roots, the result is [A, Seeds, Roots, B]. With no episodes the feed entry adds
        // nothing.
        List<String> titles = new ArrayList<>();
        String[] types = array(screen, "types");
        String[] names = array(screen, "titles");
        for (int i = 0; i < types.length; i++) {
            if ("feed".equals(types[i])) titles.addAll(Arrays.asList(episodes));
            else titles.add(names[i]);
        }
        return titles;
    }

    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static List<String> rowTitles(Activity screen) {
        // Reads titles from the adapter rather than from the views, so rows that are not laid out
        // still count.
        AudioListAdapter adapter = (AudioListAdapter) list(screen).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) titles.add(adapter.getItem(i).title);
        return titles;
    }

    private static View row(Activity screen, int index) {
        // findViewHolderForAdapterPosition is null for a row that is not laid out, so this works
        // only for rows on screen, here indexes 0 and 1.
        return list(screen).findViewHolderForAdapterPosition(index).itemView;
    }

    private static Playlist playlist(Activity screen) {
        // Returns the screen's live object, so setCurrentIndex calls in the tests change what the
        // screen itself uses.
        return ReflectionHelpers.getField(screen, "playlist");
    }

    private long feedRequests() {
        // Counts every fetch of FEED since setUp, so within one test the count only grows.
        return Collections.frequency(http.requests(), FEED);
    }

    @Test
    public void screensOpenWithTheirRows() {
        // All three screens open from their launcher entries in AppShellTest; here the rows of one in detail.
        Activity screen = ServiceHost.start(Audio549658.class).get();
        // Called with no episodes: Audio549658 is one of the screens without a feed, so its rows
        // are exactly its titles array.
        assertEquals(expectedTitles(Audio549658.class), rowTitles(screen));
        assertEquals(array(Audio549658.class, "descriptions")[1],
                ((TextView) row(screen, 1).findViewById(R.id.row_description)).getText().toString());
        // The playing track's row is marked with its play state, another row shows its download state.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Marks track 1 as downloading before any tap, so its row must show the download state
        // without ever being played.
        AudioCacheService.getCache("audio_cache.dat").setState(playlist(screen).getUrl(1), CacheItem.State.DOWNLOADING);
        row(screen, 0).performClick();
        // Lets the service and the broadcasts run, so the screen learns the play state before its
        // rows are checked.
        ServiceHost.settle();
        assertTrue(row(screen, 0).isActivated());
        assertFalse(row(screen, 1).isActivated());
        assertEquals(android.R.drawable.ic_media_play, stateIcon(screen, 0));
        assertEquals(android.R.drawable.stat_sys_download, stateIcon(screen, 1));
    }

    private static int stateIcon(Activity screen, int index) {
        ImageView state = (ImageView) row(screen, index).findViewById(R.id.row_state);
        // Checks visibility first, so a hidden icon fails here rather than as a wrong resource id.
        assertEquals(View.VISIBLE, state.getVisibility());
        return shadowOf(state.getDrawable()).getCreatedFromResId();
    }

    /**
     * Drains the started-service queue up to the first PLAY intent and throws the other starts
     * away. Drained intents are gone, so each call sees only starts made after the previous call;
     * null means no PLAY was found.
     */
    private Intent nextStartedPlay() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if ("com.solroRix.wandrabywg.audio.action.PLAY".equals(intent.getAction())) return intent;
        }
        return null;
    }

    @Test
    public void rowsPlayOnTapAndOfferTheActionsThatFitOnLongPress() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = ServiceHost.start(type).get();
            row(screen, 1).performClick();
            // The default of -1 makes a missing TRACK_INDEX extra fail the comparison.
            assertEquals(1, nextStartedPlay().getIntExtra("com.solroRix.wandrabywg.extra.TRACK_INDEX", -1));

            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            // createContextMenu has the row's listeners fill the builder, so no long-press gesture
            // is needed.
            row(screen, 1).createContextMenu(menu);
            List<Integer> groups = new ArrayList<>();
            MenuItem play = null;
            for (int i = 0; i < menu.size(); i++) {
                groups.add(menu.getItem(i).getGroupId());
                // Every entry carries item id 1, so only the group ids tell the entries apart.
                assertEquals(1, menu.getItem(i).getItemId());
                if (menu.getItem(i).getGroupId() == 14) play = menu.getItem(i);
            }
            AudioItem item = playlist(screen).getItem(1);
            // assertEquals on two booleans checks both ways: groups 11 and 12 must be present
            // exactly when the item is downloadable, and group 18 exactly when the item is not a
            // live stream.
            assertEquals(item.isDownloadable(), groups.containsAll(Arrays.asList(11, 12)));
            assertEquals(!item.type.isLiveStream(), groups.contains(18));
            assertTrue(groups.containsAll(Arrays.asList(14, 6, 4)));
            assertFalse(groups.contains(16) || groups.contains(19));
            // Choosing the group-14 entry must start a second PLAY for track 1, just as the tap
            // did.
            assertTrue(screen.onContextItemSelected(play));
            assertEquals(1, nextStartedPlay().getIntExtra("com.solroRix.wandrabywg.extra.TRACK_INDEX", -1));
        }
    }

    @Test
    public void refreshExpandsTheFeedAndAFreshSavedCopyIsLoadedInstead() throws Exception {
        ActivityController<Audio549625> controller = ServiceHost.start(Audio549625.class);
        // The first start had no saved copy yet, so it fetched the feed once.
        assertEquals(1, feedRequests());
        // Three episodes now, so rows from the refresh differ from the two-episode first
        // expansion.
        serveFeed("Seeds", "Roots", "Leaves");
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        MenuItem refresh = ReflectionHelpers.getField(controller.get(), "refreshMenuItem");
        // The action view stays expanded while the refresh request runs and collapses once settle
        // lets it finish.
        assertTrue(refresh.isActionViewExpanded());
        ServiceHost.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(expectedTitles(Audio549625.class, "Seeds", "Roots", "Leaves"), rowTitles(controller.get()));
        controller.pause().stop().destroy();
        ServiceHost.settle();

        // Under 24 h old: the saved playlist is loaded, the feed is not fetched.
        controller = ServiceHost.start(Audio549625.class);
        // Still 2 fetches: the second start read the saved copy, and its rows still hold Leaves,
        // which only the refreshed feed had.
        assertEquals(2, feedRequests());
        assertEquals(expectedTitles(Audio549625.class, "Seeds", "Roots", "Leaves"), rowTitles(controller.get()));
        controller.pause().stop().destroy();
        ServiceHost.settle();

        // Older than 24 h: expanded again.
        File saved = new File(app.getFilesDir(), "Audio549625_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Moves the saved timestamp back 25 h: 25 * 3600 * 1000 = 90,000,000 ms, which is past the
        // 86,400,000 ms (24 h) limit.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Only Seeds is served now, so one-episode rows show a new expansion rather than the stale
        // three-episode file.
        serveFeed("Seeds");
        Activity screen = ServiceHost.start(Audio549625.class).get();
        assertEquals(3, feedRequests());
        assertEquals(expectedTitles(Audio549625.class, "Seeds"), rowTitles(screen));

        // A failed refresh ends the spinner and keeps the rows.
        http.status(FEED, 500);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        ServiceHost.settle();
        // Read again because the earlier reference belonged to the destroyed first screen.
        refresh = ReflectionHelpers.getField(screen, "refreshMenuItem");
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(expectedTitles(Audio549625.class, "Seeds"), rowTitles(screen));
    }

    @Test
    public void shuffleAndRepeatAreKeptShownAndApplied() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = ServiceHost.start(type).get();
            View shuffle = screen.findViewById(R.id.indicator_shuffle);
            ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
            // Makes track 2 current, so the shuffle has a current track that is not the first one
            // to keep in place.
            playlist(screen).setCurrentIndex(2);
            AudioItem current = playlist(screen).getCurrentItem();

            shuffle.performClick();
            // The mode is saved by enum name in the preferences that prefs reads.
            assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
            assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist(screen).shuffleMode);
            assertSame(current, playlist(screen).getItem(playlist(screen).getCurrentIndex()));
            shuffle.performClick();
            assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));

            // Each tap moves the repeat mode one step: OFF, then ONE_TRACK, then ALL_TRACKS, then
            // OFF again.
            repeat.performClick();
            assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist(screen).repeatMode);
            assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
            repeat.performClick();
            assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
            repeat.performClick();
            assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
            assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

            shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist(screen).repeatMode);
            // Leaves repeat OFF and shuffle SEQUENTIAL, the state the next screen's pass starts
            // from, since all screens share the preferences.
            shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        }
    }

    private android.content.SharedPreferences prefs() {
        // One preferences file serves all three screens, so a mode set on one screen carries over
        // to the next.
        return app.getSharedPreferences("com.solroRix.wandrabywg.AudioActivity", 0);
    }

    @Test
    public void previousAndNextOnlyMoveTheSelectionWhileAnotherListPlays() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = ServiceHost.start(type).get();
            // The service gets a playlist built with only a name, so the screen's list is no
            // longer the one playing.
            Playlist.Builder other = new Playlist.Builder(app);
            other.name = "Other/playlist";
            ServiceHost.service(AudioService.class).setPlaylist(other.build());
            // Records how many intents the host has handed out so far, so the last check can show
            // that the buttons handed none.
            int handed = ServiceHost.handedIntents().size();

            screen.findViewById(R.id.next).performClick();
            screen.findViewById(R.id.next).performClick();
            screen.findViewById(R.id.prev).performClick();
            ServiceHost.settle();
            assertEquals(0, playlist(screen).getCurrentIndex());
            assertTrue(row(screen, 0).isActivated());
            assertFalse(row(screen, 1).isActivated());
            assertEquals(handed, ServiceHost.handedIntents().size());
        }
    }

    @Test
    public void shareSendsTheTextTheScreenBuilds() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = ServiceHost.start(type).get();
            // Makes track 0 current, so the menu's share text must name row 0.
            playlist(screen).setCurrentIndex(0);
            shadowOf(screen).clickMenuItem(R.id.share);
            Intent shared = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, shared.getAction());
            // Only containment is checked, so the rest of the shared text is left open.
            assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(rowTitles(screen).get(0)));

            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            row(screen, 1).createContextMenu(menu);
            MenuItem share = null;
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getGroupId() == 4) share = menu.getItem(i);
            }
            // The long-press share shares the pressed row, 1, not the current track 0.
            assertTrue(screen.onContextItemSelected(share));
            shared = shadowOf(screen).getNextStartedActivity();
            assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(rowTitles(screen).get(1)));
        }
    }
}
