/*
 * Holds one screen's tracks in stored order and maps public positions onto them through a shuffled
 * index array while the shuffle mode is SHUFFLE. The current track is remembered by its stored
 * index, so reshuffling or switching modes keeps it current. next and previous move through
 * positions according to the repeat mode. Builder makes a playlist straight from resource arrays.
 * PlaylistExpander does the same on a worker thread but replaces each feed entry with the tracks
 * read from its RSS. PlaylistLoader writes and reads the whole state as JSON. Both worker classes
 * publish results under the shared LOCK, which sync() enters on the main thread to see them
 * finished.
 */
package com.solroRix.wandrabywg;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen with the current track and the repeat and shuffle modes. Indexes are
 * positions in play order: while the shuffle mode is SHUFFLE the items are seen in a shuffled
 * order, otherwise in the order of the resource arrays. The current track is kept as an item, so
 * it stays current when the order changes.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Where the playlist came from: AUTOMATIC is built from the screen's resources.
     */
    public enum Origin {
        AUTOMATIC
    }

    /**
     * MANUAL is a previous / next asked for by the user, AUTOMATIC the end of a track.
     */
    public enum AdvanceReason {
        MANUAL,
        AUTOMATIC
    }

    /**
     * Playlists are built and loaded on the managers' worker threads and read on the main thread;
     * both sides pass this lock.
     */
    private static final Object LOCK = new Object();
    /**
     * One generator shared by all playlists for drawing shuffled orders.
     */
    private static final Random RANDOM = new Random();

    public String id;
    public String title;
    public String folder;
    public String className;
    public String author;
    public String artwork;
    public String description;
    public String category;
    public String source;
    public Origin origin = Origin.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Tracks in stored order; order and current both index into this list.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** Shuffled order as indexes into items; null until the first shuffle. */
    private int[] order;
    /** Index into items of the current track, -1 for none. */
    private int current = -1;
    /** When the playlist was last saved, as read back by the loader's age check. */
    private long timestamp;

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
        // The folder comes from the id's first path segment; fromJson overwrites it with the saved
        // value.
        this.folder = folderOf(id);
    }

    /**
     * Takes the text before the first slash: "news/daily" gives "news", while "daily" or "/daily"
     * give null, because a slash at index 0 does not count.
     */
    private static String folderOf(String id) {
        if (id == null) return null;
        int slash = id.indexOf('/');
        return slash > 0 ? id.substring(0, slash) : null;
    }

    /**
     * Waits until a manager thread has finished publishing a playlist, so the playlist fields read
     * next are the finished ones.
     */
    public static void sync() {
        // The empty block is intended: acquiring the monitor makes the writes done under LOCK by
        // another thread visible here.
        synchronized (LOCK) {
            // Entering the lock is the point: it orders this thread after the publishing one.
        }
    }

    /**
     * Whether the screen's playlist holds a feed, so it is loaded and expanded through the
     * playlist manager instead of being built from the resources.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Only pairs present in both arrays are checked. A FEED entry with an empty or null file
        // does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.FEED
                    && files[i] != null && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /**
     * Maps a play position to a stored index. With order {2, 0, 1}, position 0 is items[2]. A
     * missing or stale order, for example after items changed size, is redrawn first.
     */
    private int itemIndex(int position) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null || order.length != items.size()) shuffle();
            return order[position];
        }
        return position;
    }

    /**
     * Inverse of itemIndex, by linear search over order. Gives -1 for no current track, or when
     * the index is not in the order.
     */
    private int positionOf(int itemIndex) {
        if (itemIndex < 0) return -1;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null || order.length != items.size()) shuffle();
            for (int i = 0; i < order.length; i++) {
                if (order[i] == itemIndex) return i;
            }
            return -1;
        }
        return itemIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // The position is checked against the item count, so order is only consulted with an
        // in-range position.
        if (!isValidIndex(index)) return null;
        return items.get(itemIndex(index));
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        // Converts the stored current index into a play position; it changes when the order is
        // redrawn, even though the track does not.
        return positionOf(current);
    }

    public AudioItem getCurrentItem() {
        // Reads items directly, so the result does not depend on the shuffle mode or order.
        return current >= 0 && current < items.size() ? items.get(current) : null;
    }

    public void setCurrentIndex(int index) {
        // Stores the stored index behind the position, so the same track stays current if the
        // order later changes. An invalid position clears the current track.
        current = isValidIndex(index) ? itemIndex(index) : -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == getCurrentIndex();
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares in play order, so the result is a position usable with getItem and
            // setCurrentIndex.
            if (AudioItem.same(getItem(i), item)) return i;
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        if (url == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            // The first match in play order wins when a url appears more than once.
            if (url.equals(getUrl(i))) return i;
        }
        return -1;
    }

    /**
     * Whether the other playlist is the same logical list, by id.
     */
    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameObject(Object other) {
        return this == other;
    }

    /**
     * Whether the other playlist plays the same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        // Compares item by item in each playlist's own play order, so two shuffled copies of the
        // same tracks usually differ.
        if (other == null || other.size() != size()) return false;
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.same(getItem(i), other.getItem(i))) return false;
        }
        return true;
    }

    /**
     * Draws a new shuffled order. The current track stays current.
     */
    public void shuffle() {
        // A Fisher–Yates shuffle over the identity order 0..n-1, which gives each permutation
        // equal chance.
        int[] newOrder = new int[items.size()];
        for (int i = 0; i < newOrder.length; i++) newOrder[i] = i;
        for (int i = newOrder.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swap = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = swap;
        }
        // current is a stored index and is left untouched, so the same track remains current at a
        // new position.
        order = newOrder;
    }

    /**
     * Moves to the next track. The end of a track with ONE_TRACK repeats it; after the last track
     * only ALL_TRACKS wraps around to the first.
     * @return false when the current track did not change to a track to play.
     */
    public boolean next(AdvanceReason reason) {
        // With no current track, either direction starts at position 0.
        if (items.isEmpty()) return false;
        int index = getCurrentIndex();
        if (index == -1) {
            setCurrentIndex(0);
            return true;
        }
        // At the end of a track, ONE_TRACK replays it by returning true without moving. A manual
        // next still advances.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (index + 1 < items.size()) {
            setCurrentIndex(index + 1);
            return true;
        }
        // Position 2 of 3 tracks returns false under OFF and ONE_TRACK. Under ALL_TRACKS it wraps
        // to 0.
        if (repeatMode != RepeatMode.ALL_TRACKS) {
            return false;
        }
        setCurrentIndex(0);
        return true;
    }

    /**
     * Moves to the previous track; before the first one only ALL_TRACKS wraps to the last.
     */
    public boolean previous() {
        if (items.isEmpty()) return false;
        int index = getCurrentIndex();
        if (index == -1) {
            setCurrentIndex(0);
            return true;
        }
        if (index > 0) {
            setCurrentIndex(index - 1);
            return true;
        }
        // At position 0, ALL_TRACKS wraps to the last position; the other modes return false and
        // keep the current track.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            setCurrentIndex(items.size() - 1);
            return true;
        }
        return false;
    }

    private static String get(String[] array, int index) {
        // Arrays shorter than the files array yield null for the missing entries.
        return array != null && index < array.length ? array[index] : null;
    }

    /**
     * Builds a screen's playlist, from its resource arrays when it holds no feed.
     */
    public static class Builder {
        public String name;
        public Origin origin = Origin.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
            // The title is the Activity's title when built from an Activity, otherwise null.
            title = context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null;
        }

        public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The files array sets the track count; missing titles, descriptions or types become
            // null.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], get(titles, i), get(descriptions, i),
                        AudioItem.Type.fromName(get(types, i))));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(name, title);
            playlist.className = className;
            playlist.origin = origin;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.items.addAll(items);
            // A SHUFFLE playlist gets its order drawn at once rather than on first access.
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Turns the resource arrays into a playlist on a manager's worker thread, fetching each feed
     * entry over HTTP and putting the tracks of its RSS 2.0 items (those with an enclosure) in its
     * place. The other entries are kept as they are.
     */
    public static class PlaylistExpander {
        /**
         * Applied to both the connect and the read of each feed, in milliseconds.
         */
        private static final int TIMEOUT_MILLISECS = 30000;

        public String author;
        public String artwork;
        public String description;
        public String category;
        public String source;
        private final String id;
        private final String title;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        /**
         * True until build() starts. running is true only while build() is inside its body.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Called from the main thread: stops a fetch in progress, and build then returns null.
         */
        public void cancel() {
            // Disconnecting makes a feed read blocked on another thread fail, which ends build().
            // The flag also stops the loops between entries and between parse events.
            cancelled = true;
            HttpURLConnection open = connection;
            if (open != null) open.disconnect();
        }

        /**
         * Expands the tracks; blocks while the feeds are fetched.
         * @return the expanded playlist, or null when cancelled or a feed could not be read.
         */
        public Playlist build() {
            // Each call to build() clears pending and sets running before any work starts.
            pending = false;
            running = true;
            try {
                Playlist playlist = new Playlist(id, title);
                if (files != null) {
                    // Entries are handled in array order, so expanded feed tracks sit where their
                    // feed entry was.
                    for (int i = 0; i < files.length && !cancelled; i++) {
                        AudioItem.Type type = AudioItem.Type.fromName(get(types, i));
                        if (type == AudioItem.Type.FEED) {
                            // The first feed url becomes source unless a caller set one.
                            if (source == null) source = files[i];
                            readFeed(files[i], playlist.items);
                        } else {
                            playlist.items.add(new AudioItem(files[i], get(titles, i),
                                    get(descriptions, i), type));
                        }
                    }
                }
                // A cancel during the last feed may let parsing stop quietly, so the flag is
                // checked again here rather than trusting that no exception occurred.
                if (cancelled) return null;
                // The metadata found while parsing is copied into the playlist under LOCK so that
                // sync() on the main thread sees it complete.
                synchronized (LOCK) {
                    playlist.author = author;
                    playlist.artwork = artwork;
                    playlist.description = description;
                    playlist.category = category;
                    playlist.source = source;
                }
                return playlist;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } finally {
                running = false;
            }
        }

        private void readFeed(String feedUrl, List<AudioItem> tracks) throws IOException, XmlPullParserException {
            HttpURLConnection http = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Stored before the request so that cancel() can disconnect it.
            connection = http;
            try {
                http.setConnectTimeout(TIMEOUT_MILLISECS);
                http.setReadTimeout(TIMEOUT_MILLISECS);
                http.setRequestProperty("Accept", "application/rss+xml, application/xml, text/xml");
                // A cancel that landed before the field was set is caught here, before the
                // response is awaited.
                if (cancelled) return;
                int code = http.getResponseCode();
                // Only 200 is accepted; redirects not followed by the connection and other 2xx
                // codes fail the build.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                InputStream in = http.getInputStream();
                try {
                    parseRss(in, tracks);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting so that a later cancel() does not touch a finished
                // connection.
                connection = null;
                http.disconnect();
            }
        }

        private void parseRss(InputStream in, List<AudioItem> tracks) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, prefixed names such as "itunes:image" come back exactly as
            // written, which the tag checks below rely on.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            boolean rss = false;
            boolean inItem = false;
            boolean inImage = false;
            String channelTitle = null;
            String channelAuthor = null;
            AudioItem track = null;
            String itemAuthor = null;
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    // Only marks that an rss element was seen; the check after the loop rejects
                    // documents without one.
                    if ("rss".equals(tag)) {
                        rss = true;
                    } else if ("item".equals(tag)) {
                        inItem = true;
                        // Every item starts a fresh track of type FILE whose url comes from its
                        // enclosure.
                        track = new AudioItem(null, null, null, AudioItem.Type.FILE);
                        itemAuthor = null;
                    } else if ("image".equals(tag) && !inItem) {
                        inImage = true;
                    } else if ("itunes:image".equals(tag) && !inItem) {
                        // Whichever of itunes:image or image/url comes first supplies the artwork.
                        // The same first-wins rule applies to description and category.
                        if (artwork == null) artwork = parser.getAttributeValue(null, "href");
                    } else if ("enclosure".equals(tag) && inItem) {
                        track.url = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(tag)) {
                        // nextText reads the element's text and leaves the parser on its end tag,
                        // so the loop's next() moves past it.
                        String text = parser.nextText().trim();
                        if (inItem) track.title = text;
                        else if (!inImage && channelTitle == null) channelTitle = text;
                    } else if ("description".equals(tag) || "itunes:summary".equals(tag)) {
                        // The first description or itunes:summary wins, both per item and for the
                        // channel.
                        String text = parser.nextText().trim();
                        if (inItem) {
                            if (track.description == null) track.description = text;
                        } else if (!inImage && description == null) {
                            description = text;
                        }
                    } else if ("itunes:author".equals(tag) || "author".equals(tag)) {
                        String text = parser.nextText().trim();
                        if (inItem) itemAuthor = text;
                        else if (channelAuthor == null) channelAuthor = text;
                    } else if ("pubDate".equals(tag) && inItem) {
                        // pubDate becomes just a year string; see yearOf.
                        track.year = yearOf(parser.nextText());
                    } else if ("url".equals(tag) && inImage) {
                        String text = parser.nextText().trim();
                        if (artwork == null) artwork = text;
                    } else if ("category".equals(tag) && !inItem) {
                        String text = parser.nextText().trim();
                        if (category == null) category = text;
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    String tag = parser.getName();
                    if ("item".equals(tag)) {
                        inItem = false;
                        // Items without an enclosure url are dropped. Kept items take the channel
                        // title as album and their own author, or else the channel author seen so
                        // far, as artist.
                        if (track.url != null && track.url.length() > 0) {
                            track.album = channelTitle;
                            track.artist = itemAuthor != null ? itemAuthor : channelAuthor;
                            tracks.add(track);
                        }
                        track = null;
                    } else if ("image".equals(tag)) {
                        inImage = false;
                    }
                }
                event = parser.next();
            }
            // Reached also when the loop stopped early because of a cancel.
            if (!rss) {
                throw new IOException("not an RSS feed");
            }
            // The channel author fills author only if the caller left it unset.
            if (author == null) author = channelAuthor;
        }

        /**
         * The four-digit year of an RFC 822 date such as "Tue, 03 Jun 2008 11:05:30 GMT".
         */
        private static String yearOf(String date) {
            if (date == null) return null;
            // Splitting "Tue, 03 Jun 2008 11:05:30 GMT" on whitespace gives six parts. "Tue," has
            // four characters but not four digits, so "2008" is the first match.
            String[] parts = date.trim().split("\\s+");
            for (String part : parts) {
                if (part.length() == 4 && part.matches("\\d{4}")) return part;
            }
            return null;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files and loads it back, with the time it was
     * saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /** Set to CANCELLED from the main thread. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded or saved playlist was saved, in milliseconds. */
        public long timestamp;
        /**
         * Either the playlist to save, or the one load() produced.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        private void finish(LoaderState end) {
            // A CANCELLED state set from the main thread is never overwritten by the worker's
            // final state.
            if (state != LoaderState.CANCELLED) state = end;
        }

        /**
         * @throws java.io.FileNotFoundException when nothing was saved under that name.
         */
        public void load(Context context, String filename) throws IOException {
            // Set before opening, so a missing file moves the state from RUNNING to FAILED before
            // the exception is rethrown.
            state = LoaderState.RUNNING;
            FileInputStream in;
            try {
                in = context.openFileInput(filename);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // A cancel stops the read and returns without parsing; the state stays
                    // CANCELLED and the finally block closes the stream.
                    if (isCancelled()) return;
                    bytes.write(buffer, 0, count);
                }
                // Parsing and storing the playlist run under LOCK so that a later sync() sees the
                // finished object.
                synchronized (LOCK) {
                    JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                    playlist = fromJson(json);
                    timestamp = playlist.timestamp;
                }
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                // A JSON error is rethrown as an IOException, so callers of load() handle a single
                // exception type.
                throw new IOException("bad playlist file " + filename, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            } finally {
                in.close();
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                String text;
                synchronized (LOCK) {
                    // The save time is stamped into the playlist itself, under LOCK, so it is
                    // written into the JSON and read back by load().
                    playlist.timestamp = System.currentTimeMillis();
                    text = toJson(playlist).toString();
                }
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Exposes the same time that was written into the file.
                timestamp = playlist.timestamp;
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("cannot write playlist " + filename, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", playlist.timestamp);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            json.put("className", playlist.className);
            json.put("author", playlist.author);
            json.put("artwork", playlist.artwork);
            json.put("description", playlist.description);
            json.put("category", playlist.category);
            json.put("source", playlist.source);
            json.put("origin", playlist.origin.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("playerState", playlist.playerState.name());
            // Written as a stored index, not a play position, matching the fields it is restored
            // into.
            json.put("current", playlist.current);
            // The order is saved only once one has been drawn. Without it, a loaded SHUFFLE
            // playlist draws a new one on first access.
            if (playlist.order != null) {
                JSONArray order = new JSONArray();
                for (int index : playlist.order) order.put(index);
                json.put("order", order);
            }
            JSONArray items = new JSONArray();
            // Items are written in stored order, so the saved order and current indexes still
            // point at the right entries.
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("url", item.url);
                entry.put("type", item.type.name());
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("year", item.year);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static String optString(JSONObject json, String key) {
            // isNull covers both a missing key and an explicit JSON null, so both read as Java
            // null rather than the text "null".
            return json.isNull(key) ? null : json.optString(key, null);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist(optString(json, "id"), optString(json, "title"));
            // timestamp is required; a file without it fails to load.
            playlist.timestamp = json.getLong("timestamp");
            playlist.folder = optString(json, "folder");
            playlist.className = optString(json, "className");
            playlist.author = optString(json, "author");
            playlist.artwork = optString(json, "artwork");
            playlist.description = optString(json, "description");
            playlist.category = optString(json, "category");
            playlist.source = optString(json, "source");
            playlist.origin = Origin.valueOf(json.getString("origin"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.playerState = AudioService.State.valueOf(json.getString("playerState"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                AudioItem item = new AudioItem(optString(entry, "url"), optString(entry, "title"),
                        optString(entry, "description"), AudioItem.Type.valueOf(entry.getString("type")));
                item.album = optString(entry, "album");
                item.artist = optString(entry, "artist");
                item.year = optString(entry, "year");
                playlist.items.add(item);
            }
            JSONArray order = json.optJSONArray("order");
            // An order whose length does not match the items is dropped, and itemIndex draws a
            // fresh one when it is needed.
            if (order != null && order.length() == items.length()) {
                playlist.order = new int[order.length()];
                for (int i = 0; i < order.length(); i++) playlist.order[i] = order.getInt(i);
            }
            int current = json.optInt("current", -1);
            // An out-of-range saved index, for example 5 with three items, loads as no current
            // track.
            playlist.current = current >= 0 && current < items.length() ? current : -1;
            return playlist;
        }
    }
}
