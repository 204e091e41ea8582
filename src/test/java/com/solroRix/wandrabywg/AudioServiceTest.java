/*
 * Robolectric tests of playback through the three screens and AudioService. Taps on rows, the
 * control buttons, the options menu, the row menus and the end-of-track rules are driven through
 * each screen. Each test then reads the service's state, the screen's private playlist field and
 * the state broadcasts collected in events. setUp gives every playable source the same 4000 ms
 * length: each screen's bundled assets, its web tracks and the feed's episode. Feed rows
 * themselves get no entry. The tall w360dp-h1600dp screen lets the rows that tests touch have a
 * bound view holder.
 */
package com.solroRix.wandrabywg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback through the screens and AudioService. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class AudioServiceTest {
    /**
     * The order matters where a test checks that the screen started just before no longer shows a
     * playing row.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.<Class<? extends Activity>>asList(Audio549625.class, Audio549658.class, Audio549662.class);
    private static final String FEED = "podcast.example.org/garden-talk/feed.xml";
    private static final String EPISODE = "http://media.example.org/Seeds.mp3";
    /** Every source plays for four seconds. */
    private static final int LENGTH = 4000;

    private Application app;
    private LocalHttp http;
    /**
     * Tests clear this list just before the actions whose broadcasts they compare, so only those
     * states are checked, in the order they arrive.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registries that outlive a test in the process
        ReflectionHelpers.<List<?>>getStaticField(AudioService.class, "loadedPlaylists").clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        http = LocalHttp.serve(Files.createTempDirectory("www").toFile());
        http.put(FEED, ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Garden Talk</title><item><title>Seeds"
                + "</title><enclosure url=\"" + EPISODE + "\" type=\"audio/mpeg\"/></item></channel></rss>")
                .getBytes(StandardCharsets.UTF_8), "application/rss+xml");

        // The sources: each screen's bundled asset (told apart by its offset in the package), its
        // web tracks and the feed's episode.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (Class<?> screen : SCREENS) {
            // The files and types arrays run in parallel, so types[i] tells how files[i] is
            // played.
            String[] files = array(screen, "files");
            String[] types = array(screen, "types");
            for (int i = 0; i < files.length; i++) {
                if ("asset".equals(types[i])) {
                    // A bundled track is opened from the asset folder named after the screen
                    // class. Through the transform its description is keyed by the asset's start
                    // offset.
                    AssetFileDescriptor afd = app.getAssets().openFd(screen.getSimpleName() + "/" + files[i]);
                    describe(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
                    // The descriptor can be closed at once, since the transform has already turned
                    // it into a string key.
                    afd.close();
                } else if (!"feed".equals(types[i])) {
                    describe(DataSource.toDataSource(files[i]));
                }
            }
        }
        // The episode is not in any screen's arrays; it is only reached through the feed, so it is
        // described on its own.
        describe(DataSource.toDataSource(EPISODE));

        IntentFilter filter = new IntentFilter("com.solroRix.wandrabywg.broadcast.STATE_CHANGED");
        filter.addAction("com.solroRix.wandrabywg.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.solroRix.wandrabywg.extra.STATE");
                // An intent with no STATE extra is recorded as "ERROR", which is how the error
                // action shows up in events.
                events.add(state != null ? state : "ERROR");
            }
        }, filter);
    }

    @After
    public void tearDown() {
        http.close();
        // Removes the file-descriptor transform and the media setup that setUp registered.
        DataSource.reset();
    }

    private static void describe(DataSource source) {
        // The zero is the preparation delay, so a described source is ready as soon as it is asked
        // to prepare.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
    }

    private String[] array(Class<?> screen, String name) {
        // Looks the array up by name, for example Audio549658_track_files for name "files".
        return app.getResources().getStringArray(app.getResources().getIdentifier(
                screen.getSimpleName() + "_track_" + name, "array", app.getPackageName()));
    }

    private static View row(Activity screen, int index) {
        // Returns the view of a holder the list has already laid out; a position with no bound
        // holder throws here.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    private static int rowIcon(Activity screen, int index) {
        ImageView state = (ImageView) row(screen, index).findViewById(R.id.row_state);
        // Gives 0 when the icon is hidden, otherwise the drawable resource the icon was created
        // from.
        return state.getVisibility() == View.VISIBLE ? shadowOf(state.getDrawable()).getCreatedFromResId() : 0;
    }

    private static Playlist playlist(Activity screen) {
        // Reads the screen's private playlist field by reflection, so the test can see the current
        // index and player state the screen holds.
        return ReflectionHelpers.getField(screen, "playlist");
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Positions move on a little while the host settles. */
    private static void assertNear(int expected, int actual) {
        // A tolerance just under 100 ms absorbs the time that passes while ServiceHost settles.
        assertTrue("expected about " + expected + " but was " + actual, Math.abs(expected - actual) < 100);
    }

    private static boolean shows(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static AudioService service() {
        return ServiceHost.service(AudioService.class);
    }

    /** Lets the players run for ms, then settles. */
    private static void play(long ms) {
        // Moves the main looper's clock on by ms and runs what falls due, which is how a track
        // reaches its end; settle then runs the rest of the work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        ServiceHost.settle();
    }

    /** Picks the row's context menu entry of group and settles. */
    private static void contextMenu(Activity screen, int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, index).createContextMenu(menu);
        MenuItem chosen = null;
        // The loop keeps overwriting, so the last item of the group is used.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) chosen = menu.getItem(i);
        }
        assertNotNull("no context menu group " + group, chosen);
        assertTrue(screen.onContextItemSelected(chosen));
        ServiceHost.settle();
    }

    /** The first row of the screen that is not a bundled asset nor a live stream. */
    private static int firstWebTrack(Activity screen) {
        Playlist playlist = playlist(screen);
        for (int i = 0; i < playlist.size(); i++) {
            // isDownloadable is the test for a row that is neither a bundled asset nor a live
            // stream.
            if (playlist.getItem(i).isDownloadable()) return i;
        }
        throw new AssertionError("no web track");
    }

    @Test
    public void tappingARowPlaysItsTrackAndTheControlsFollow() {
        Activity previous = null;
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = ServiceHost.start(type).get();
            events.clear();
            row(screen, 0).performClick();
            ServiceHost.settle();
            // A tap broadcasts exactly two states, first Preparing and then Playing.
            assertEquals(Arrays.asList("Preparing", "Playing"), events);
            assertTrue(service().isPlaying());
            assertFalse(service().isStreaming());
            assertEquals(playlist(screen).getItem(0).title, text(screen, R.id.track_title));
            // 0:04 is LENGTH, 4000 ms, shown in minutes and seconds.
            assertEquals("0:04", text(screen, R.id.time_total));
            assertTrue(shows(screen, R.id.pause));
            assertFalse(shows(screen, R.id.play));
            // While a row plays, its state icon is ic_media_play. Paused, it shows ic_media_pause,
            // as the next test checks.
            assertEquals(android.R.drawable.ic_media_play, rowIcon(screen, 0));
            // The list played before no longer shows a playing row.
            if (previous != null) assertEquals(AudioService.State.Stopped, playlist(previous).playerState);
            previous = screen;

            play(2000);
            assertEquals("0:02", text(screen, R.id.time_current));
            // The seek bar is in milliseconds, so two seconds of play give a progress near 2000.
            assertNear(2000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
        }
    }

    @Test
    public void controlsPausePlayStepAndSeekTheirList() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = ServiceHost.start(type).get();
            row(screen, 0).performClick();
            ServiceHost.settle();
            events.clear();

            screen.findViewById(R.id.pause).performClick();
            ServiceHost.settle();
            assertTrue(service().isPaused());
            assertTrue(shows(screen, R.id.play));
            assertEquals(android.R.drawable.ic_media_pause, rowIcon(screen, 0));
            screen.findViewById(R.id.play).performClick();
            ServiceHost.settle();
            assertTrue(service().isPlaying());

            screen.findViewById(R.id.next).performClick();
            ServiceHost.settle();
            assertEquals(1, playlist(screen).getCurrentIndex());
            assertEquals(playlist(screen).getItem(1).title, text(screen, R.id.track_title));
            // Row 1 of every screen is streamed, unlike row 0.
            assertTrue(service().isStreaming());
            screen.findViewById(R.id.prev).performClick();
            ServiceHost.settle();
            assertEquals(0, playlist(screen).getCurrentIndex());

            SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
            // The listener is called directly with fromUser true, as a drag by the user would call
            // it.
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
            ServiceHost.settle();
            assertNear(3000, service().getPosition());
            assertEquals("0:03", text(screen, R.id.time_current));

            shadowOf(screen).clickMenuItem(R.id.stop);
            ServiceHost.settle();
            assertTrue(service().isStopped());
            assertEquals("0:00", text(screen, R.id.time_current));
            assertTrue(shows(screen, R.id.play));
            // Pause, play, next, previous and stop add one or two states each; the seek adds none.
            assertEquals(Arrays.asList("Paused", "Playing", "Preparing", "Playing", "Preparing", "Playing", "Stopped"),
                    events);
        }
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        Activity screen = ServiceHost.start(Audio549658.class).get();
        int last = playlist(screen).size() - 1;

        // ALL_TRACKS wraps from the last track to the first.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // The tap on the last row sets the current track after ALL_TRACKS was chosen, so that mode
        // is in force when the track ends.
        row(screen, last).performClick();
        ServiceHost.settle();
        play(LENGTH);
        assertEquals(0, playlist(screen).getCurrentIndex());
        assertTrue(service().isPlaying());
        assertEquals(android.R.drawable.ic_media_play, rowIcon(screen, 0));

        // ONE_TRACK plays the same track again from its start.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        // Track 0 starts near 0 after the wrap. After 4500 ms it ends at 4000 and restarts, so the
        // position is about 500.
        play(LENGTH + 500);
        assertEquals(0, playlist(screen).getCurrentIndex());
        assertNear(500, service().getPosition());

        // OFF goes on to the next track, and stops after the last one.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        // The track is about 500 ms in, so 3500 ms more brings it to its end, and OFF moves on to
        // index 1.
        play(LENGTH - 500);
        assertEquals(1, playlist(screen).getCurrentIndex());
        assertTrue(service().isPlaying());
        row(screen, last).performClick();
        ServiceHost.settle();
        events.clear();
        play(LENGTH);
        // At the end of the last track with OFF, the only broadcast is Stopped. The index stays on
        // the last row, whose icon is then hidden.
        assertEquals(Arrays.asList("Stopped"), events);
        assertEquals(last, playlist(screen).getCurrentIndex());
        assertTrue(shows(screen, R.id.play));
        assertEquals(0, rowIcon(screen, last));
    }

    @Test
    public void rowMenuPausesStopsAndRestartsThePlayingTrack() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = ServiceHost.start(type).get();
            row(screen, 0).performClick();
            ServiceHost.settle();
            play(2000);

            // As the assertions show, group 18 restarts the track, 16 pauses and 17 stops. They
            // are tried in that order on the row that is playing.
            contextMenu(screen, 0, 18);
            assertNear(0, service().getPosition());
            assertEquals("0:00", text(screen, R.id.time_current));
            contextMenu(screen, 0, 16);
            assertTrue(service().isPaused());
            contextMenu(screen, 0, 17);
            assertTrue(service().isStopped());
            assertEquals(0, rowIcon(screen, 0));
        }
    }

    @Test
    public void theLaunchTrackPlaysOnceAndNotAgainWhenTheScreenIsRecreated() {
        ActivityController<Audio549658> controller = ServiceHost.start(Audio549658.class,
                ServiceHost.launcherIntent(Audio549658.class).putExtra("AutoPlayTrack", 0));
        assertTrue(service().isPlaying());
        contextMenu(controller.get(), 0, 17);
        // Recreating the screen with the same intent must not play the launch track again, so the
        // stopped state holds.
        controller.recreate();
        ServiceHost.settle();
        assertTrue(service().isStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws IOException {
        for (Class<? extends Activity> type : SCREENS) {
            // From the second screen on, the service still holds the list of the screen before.
            Activity screen = ServiceHost.start(type).get();
            int index = firstWebTrack(screen);
            String url = playlist(screen).getUrl(index);
            // Only four bytes are served; the cached file is played through its own 4000 ms
            // description.
            http.put(url.substring("http://".length()), new byte[] {1, 2, 3, 4}, "audio/ogg");
            String name = url.substring(url.lastIndexOf('/') + 1);
            // The cached file is described at the URL's last path segment inside the directory of
            // the audio_cache.dat cache, so the player can prepare from that path.
            describe(DataSource.toDataSource(
                    new File(AudioCacheService.getCache("audio_cache.dat").getDirectory(), name).getAbsolutePath()));
            // Streaming the URL throws, so playback can only succeed from the cached file.
            ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("not to be streamed"));

            // Group 11 downloads the track and then plays it.
            contextMenu(screen, index, 11);
            // The download runs on the downloader's own thread.
            assertTrue(ServiceHost.settleUntil(() -> service().isPlaying() && url.equals(service().getCurrentItem().url), 10000));
            assertFalse(service().isStreaming());
            assertEquals(index, playlist(screen).getCurrentIndex());
            assertEquals(playlist(screen).getItem(index).title, text(screen, R.id.track_title));
        }
    }

    @Test
    public void anUnplayableTrackEndsInAnErrorShownInTheControls() {
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = ServiceHost.start(type).get();
            int index = firstWebTrack(screen);
            String url = playlist(screen).getUrl(index);
            ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("refused"));
            events.clear();
            row(screen, index).performClick();
            ServiceHost.settle();
            // A source that throws gives Preparing, then Stopped, then the error broadcast, in
            // that order.
            assertEquals(Arrays.asList("Preparing", "Stopped", "ERROR"), events);
            String title = playlist(screen).getItem(index).title;
            // The track title shows the unable_to_play_track text formatted with the row's title.
            assertEquals(app.getString(R.string.unable_to_play_track, title), text(screen, R.id.track_title));
            assertTrue(shows(screen, R.id.play));
        }
    }

    @Test
    public void previousAtTheFirstTrackStartsItAgain() {
        Activity screen = ServiceHost.start(Audio549658.class).get();
        // Row 1 is tapped and then prev moves to row 0, so the screen holds row 0 as the current
        // track reached through prev.
        row(screen, 1).performClick();
        ServiceHost.settle();
        screen.findViewById(R.id.prev).performClick();
        ServiceHost.settle();
        play(1000);
        events.clear();
        // A second prev on the first track, one second in, restarts that track in place: the index
        // stays 0, the position returns to about 0 and no state is broadcast.
        screen.findViewById(R.id.prev).performClick();
        ServiceHost.settle();
        assertEquals(0, playlist(screen).getCurrentIndex());
        assertNear(0, service().getPosition());
        assertTrue(service().isPlaying());
        assertEquals(Arrays.asList(), events);
    }

    @Test
    public void thePlayRequestOfADownloadLoadsItsPlaylistFirst() throws IOException {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "Audio549658/saved";
        // The list is built from the same resource arrays Audio549658 uses, under its own name,
        // and saved as JSON for the load intent to read.
        Playlist saved = builder.fromResources(app, R.array.Audio549658_track_files, R.array.Audio549658_track_titles,
                R.array.Audio549658_track_descriptions, R.array.Audio549658_track_types).build();
        new Playlist.PlaylistLoader(saved).save(app, "Audio549658_playlist.json");
        // The PLAY intent names the track index, the playlist id, the manager's action prefix, the
        // title, and a pending intent that loads the saved file.
        Intent play = new Intent("com.solroRix.wandrabywg.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.solroRix.wandrabywg.extra.TRACK_INDEX", 2);
        play.putExtra("com.solroRix.wandrabywg.extra.PLAYLIST_ID", saved.id);
        play.putExtra("com.solroRix.wandrabywg.extra.PLAYLIST_MANAGER_PREFIX", Audio549658_PlaylistManager.getActionPrefix());
        play.putExtra("com.solroRix.wandrabywg.extra.TITLE", saved.getItem(2).title);
        play.putExtra("com.solroRix.wandrabywg.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio549658_PlaylistManager.createLoadIntent(app, "Audio549658_playlist.json"), 0));

        // Nobody reported the playlist: it is loaded with the load intent, then played.
        AudioService service = ServiceHost.startService(play);
        ServiceHost.settle();
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(saved.getItem(2).title, service.getTitle());
        assertTrue(service.isPlaying());

        // Reported by its manager, it is played without loading it again.
        builder.name = "Other/list";
        // Another list is made current, so the second PLAY request has to go back to the saved
        // list by its id.
        service.setPlaylist(builder.build());
        int handed = ServiceHost.handedIntents().size();
        ServiceHost.startService(play);
        ServiceHost.settle();
        assertEquals(saved.id, service.getPlaylist().id);
        // Only the PLAY intent itself is added to the handed intents, so this time no load request
        // is sent.
        assertEquals(handed + 1, ServiceHost.handedIntents().size());
        assertTrue(service.isPlaying());
    }
}
