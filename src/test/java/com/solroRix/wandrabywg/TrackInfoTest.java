/*
 * Tests the context-menu action of group 6 on each of the three screens: choosing it opens a
 * progress dialog (id 3), which gives way to an info dialog whose sections show the title, the
 * live-stream status, tags and the description. A LocalHttp server made fresh for each test
 * answers the status page and the podcast feed. The helpers find a row by its item kind, open its
 * long-press menu and wait for the info dialog. Tests count the status page in the server's
 * request log to check how often each screen asked for it.
 */
package com.solroRix.wandrabywg;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** "Track info" (context group 6) on the three screens. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Every loop over the screens runs them in this order, each started fresh.
     */
    private static final List<Class<? extends Activity>> SCREENS =
            Arrays.<Class<? extends Activity>>asList(Audio549625.class, Audio549658.class, Audio549662.class);
    /**
     * The host-plus-path key under which LocalHttp both stores answers and records requests, so
     * one string serves put, status and the request counts.
     */
    private static final String STATUS = "radio.example.org/7.html";

    private LocalHttp http;

    @Before
    public void setUp() throws Exception {
        // With a null root only the answers put in are served; any other request gets a 404.
        http = LocalHttp.serve(null);
        // Audio549625's playlist holds a podcast feed, which it expands before it lists its rows.
        http.put("podcast.example.org/garden-talk/feed.xml", ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel>"
                + "<title>Garden Talk</title><item><title>Seeds</title><enclosure url=\"http://media.example.org/seeds.mp3\" "
                + "type=\"audio/mpeg\"/></item></channel></rss>").getBytes(StandardCharsets.UTF_8), "application/rss+xml");
    }

    @After
    public void tearDown() {
        http.close();
        // Clears the file descriptor transform that a test may have set, so it does not carry over
        // into the next test.
        DataSource.reset();
    }

    private void status(String page) {
        // The page is encoded as ISO-8859-1, one byte per character.
        http.put(STATUS, page.getBytes(StandardCharsets.ISO_8859_1), "text/html");
    }

    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The first row whose item is of that kind: "live", "asset" or "file". */
    private static int row(Activity screen, String kind) {
        // The kind checks run in order, live before asset before file, so an item that matches
        // several is counted only as the first; any other type gets "" and never matches.
        AudioListAdapter adapter = (AudioListAdapter) list(screen).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AudioItem item = adapter.getItem(i);
            String itemKind = item.type.isLiveStream() ? "live" : item.isAsset() ? "asset"
                    : item.type == AudioItem.Type.FILE ? "file" : "";
            if (itemKind.equals(kind)) return i;
        }
        throw new AssertionError("no " + kind + " row in " + screen);
    }

    private static AudioItem item(Activity screen, int index) {
        return ((AudioListAdapter) list(screen).getAdapter()).getItem(index);
    }

    /** Long-press menu of the row, "Track info"; returns the progress dialog it opened. */
    private static Dialog trackInfo(Activity screen, int index) {
        // Dismissing the last dialog keeps a still-showing info dialog from satisfying shownInfo
        // before the new one appears.
        Dialog before = ShadowDialog.getLatestDialog();
        if (before != null) before.dismiss();
        // Robolectric's showDialog prepares a dialog only when it creates it; a device prepares it on
        // every show. Dropping the info dialog lets the next one be prepared with the new text.
        screen.removeDialog(2);
        // Scrolling and settling first lets findViewHolderForAdapterPosition find a laid-out
        // holder for a row that starts off screen.
        list(screen).scrollToPosition(index);
        ServiceHost.settle();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list(screen).findViewHolderForAdapterPosition(index).itemView.createContextMenu(menu);
        MenuItem info = null;
        // Keeps the last item in group 6; if there is none, info stays null.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) info = menu.getItem(i);
        }
        assertTrue(screen.onContextItemSelected(info));
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog shownInfo() {
        // The info dialog is told apart from the progress dialog by its title_text view, and it
        // counts only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    /** Waits for the info dialog after the progress dialog; that one (id 3) must be gone, not reopened. */
    private static Dialog awaitInfo(Dialog progress, Activity screen) {
        assertTrue(progress instanceof ProgressDialog);
        // Fails if no info dialog shows within the 10000 limit passed to settleUntil.
        assertTrue(ServiceHost.settleUntil(() -> shownInfo() != null, 10000));
        // The progress dialog must be removed from the activity, not only hidden.
        assertNull(shadowOf(screen).getDialogById(3));
        return shownInfo();
    }

    /** The text of a section, or null when the section is hidden. */
    private static String section(Dialog info, int textId) {
        TextView text = (TextView) info.findViewById(textId);
        // A section counts as hidden unless it is VISIBLE, so GONE and INVISIBLE both give null.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsTheServerStatus() {
        // The expected text uses the fields 12 and 9 for current listeners, 40 for the peak, 100
        // for the maximum and 128 for the bitrate, and takes everything after the sixth comma as
        // the song, commas included.
        status("<html><body>12,1,40,100,9,128,Band - Song, live</body></html>");
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = ServiceHost.start(type).get();
            int index = row(screen, "live");
            Dialog info = awaitInfo(trackInfo(screen, index), screen);
            // The sections are joined with the platform line separator, so the expected text is
            // built with it too.
            String nl = System.getProperty("line.separator");
            assertEquals(item(screen, index).title + nl + nl + "Band - Song, live", section(info, R.id.title_text));
            assertEquals(screen.getString(R.string.metadata_status_online) + nl
                    + screen.getString(R.string.metadata_current_listeners, 12, 9) + nl
                    + screen.getString(R.string.metadata_peak_listeners, 40) + nl
                    + screen.getString(R.string.metadata_max_listeners, 100) + nl
                    + screen.getString(R.string.metadata_bitrate, 128), section(info, R.id.shoutcast_text));
            assertEquals(item(screen, index).description, section(info, R.id.description_text));
        }
        // Three requests: each of the three screens fetched the status page once.
        assertEquals(3, Collections.frequency(http.requests(), STATUS));
    }

    @Test
    public void assetAndRemoteFileShowTheirTagsWhereTheScreenShowsThem() {
        // The asset reaches the retriever as a file descriptor; every asset is described as "asset".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = ServiceHost.start(type).get();
            // Only Audio549658 shows tags; on the other screens the artist, album and year
            // sections must be hidden even though metadata exists.
            boolean showsTags = type == Audio549658.class;
            for (String kind : Arrays.asList("asset", "file")) {
                int index = row(screen, kind);
                AudioItem item = item(screen, index);
                // A file row's metadata is keyed by its url, while an asset is keyed by the
                // "asset" name that the transform gives every descriptor.
                String source = kind.equals("file") ? item.url : "asset";
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + kind);
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

                Dialog info = awaitInfo(trackInfo(screen, index), screen);
                assertEquals(item.title, section(info, R.id.title_text));
                assertEquals(showsTags ? "Artist " + kind : null, section(info, R.id.artist_text));
                assertEquals(showsTags ? "Album" : null, section(info, R.id.album_text));
                assertEquals(showsTags ? "1999" : null, section(info, R.id.year_text));
                // The status section stays hidden for rows that are not live streams.
                assertNull(section(info, R.id.shoutcast_text));
                assertEquals(item.description, section(info, R.id.description_text));
            }
        }
    }

    @Test
    public void aScreenRecreatedWhileItsListStillLoadsClosesTheRestoredProgress() {
        ActivityController<Audio549625> controller = ServiceHost.start(Audio549625.class);
        // Opens the info action on the asset row so that its progress dialog is open when the
        // activity is recreated.
        trackInfo(controller.get(), row(controller.get(), "asset"));
        // The list is read again from the manager's file after the recreation.
        controller.recreate();
        assertNull(ReflectionHelpers.getField(controller.get(), "playlist"));
        // Robolectric keeps shown dialogs itself, so the progress dialog is restored here as a device would.
        controller.get().showDialog(3);
        // After settling, the restored progress dialog must be removed again rather than left
        // open.
        ServiceHost.settle();
        assertNull(shadowOf(controller.get()).getDialogById(3));
    }

    @Test
    public void cancellingStopsTheLookupAndAFailedStatusPageClosesTheProgress() throws Exception {
        // Saves the port that LocalHttp set so it can be put back after the lookups are sent to
        // the silent socket.
        String proxyPort = System.getProperty("http.proxyPort");
        // This page is never fetched in this test; the count at the end must stay zero.
        status("12,1,40,100,9,128,Song");
        for (Class<? extends Activity> type : SCREENS) {
            Activity screen = ServiceHost.start(type).get();
            int index = row(screen, "live");
            // A server that takes the connection but never answers: the lookup is still running when cancelled.
            try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
                System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
                Dialog progress = trackInfo(screen, index);
                // The main looper runs the cancel callbacks while the silent socket is still open,
                // so the lookup is still pending when it is stopped.
                progress.cancel();
                shadowOf(Looper.getMainLooper()).idle();
            }
            ServiceHost.settle();
            assertNull(shadowOf(screen).getDialogById(3));
            assertNull(shownInfo());
            // A cancelled lookup must not mark the stream as bad.
            assertNull(ReflectionHelpers.getField(screen, "lastBadUrl"));

            // Nothing listens on the port any more: the status page cannot be reached.
            Dialog info = awaitInfo(trackInfo(screen, index), screen);
            assertEquals(item(screen, index).title, section(info, R.id.title_text));
            // The status section is hidden once the lookup has failed.
            assertNull(section(info, R.id.shoutcast_text));
            // From here requests would reach LocalHttp again, which is what makes the next check
            // meaningful.
            System.setProperty("http.proxyPort", proxyPort);
            // The screen keeps that stream and does not ask its server again.
            assertEquals(item(screen, index).url, ReflectionHelpers.getField(screen, "lastBadUrl"));
            // The third lookup skips the status page because the stream's url is stored in
            // lastBadUrl.
            info = awaitInfo(trackInfo(screen, index), screen);
            assertNull(section(info, R.id.shoutcast_text));
            // Zero across every screen: the only lookups that went out reached the silent socket
            // or the closed port.
            assertEquals(0, Collections.frequency(http.requests(), STATUS));
        }
    }

    @Test
    public void statusLinesThatAreShortOrNotNumbersGiveNoStatus() {
        Audio549658 screen = ServiceHost.start(Audio549658.class).get();
        int index = row(screen, "live");
        // A status line with only three fields, one with a word where a number belongs, and an
        // empty page; each should be treated as a bad status.
        for (String page : Arrays.asList("12,1,40", "12,1,forty,100,9,128,Song", "")) {
            status(page);
            // Clearing lastBadUrl before each page makes the screen fetch the status page again
            // instead of skipping it.
            screen.lastBadUrl = null;
            Dialog info = awaitInfo(trackInfo(screen, index), screen);
            assertEquals(item(screen, index).title, section(info, R.id.title_text));
            assertNull(section(info, R.id.shoutcast_text));
            assertEquals(item(screen, index).url, screen.lastBadUrl);
        }
        // An HTTP error is not kept: the stream is asked again next time.
        http.status(STATUS, 503);
        screen.lastBadUrl = null;
        awaitInfo(trackInfo(screen, index), screen);
        assertNull(screen.lastBadUrl);
        // Four requests: one for each of the three bad pages plus the 503.
        assertEquals(4, Collections.frequency(http.requests(), STATUS));
    }

    @Test
    public void fileWithNoTagsShowsTitleAndDescriptionOnly() {
        Audio549658 screen = ServiceHost.start(Audio549658.class).get();
        int index = row(screen, "file");
        Dialog info = awaitInfo(trackInfo(screen, index), screen);
        assertEquals(item(screen, index).title, section(info, R.id.title_text));
        // No metadata was added, so even Audio549658, which shows tags, hides the artist, album
        // and year sections.
        assertNull(section(info, R.id.artist_text));
        assertNull(section(info, R.id.album_text));
        assertNull(section(info, R.id.year_text));
        assertEquals(item(screen, index).description, section(info, R.id.description_text));
    }
}
