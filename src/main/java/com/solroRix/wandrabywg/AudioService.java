package com.solroRix.wandrabywg;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens bind to it and also start it
 * with the play, pause, stop, next and previous actions; it reports back by local broadcasts.
 * A bundled asset is read from the playlist's folder, a downloaded track from its cached file,
 * anything else is streamed from its URL.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "com.solroRix.wandrabywg.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.solroRix.wandrabywg.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.solroRix.wandrabywg.audio.action.STOP";
    private static final String ACTION_NEXT = "com.solroRix.wandrabywg.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.solroRix.wandrabywg.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.solroRix.wandrabywg.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.solroRix.wandrabywg.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.solroRix.wandrabywg.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.solroRix.wandrabywg.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.solroRix.wandrabywg.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.solroRix.wandrabywg.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_MANAGER_PLAYLIST_ID = "com.solroRix.wandrabywg.PlaylistManager.extra.PLAYLIST_ID";

    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * The playlists the managers reported as freshly loaded, on their worker threads, and those the
     * screens' download-and-play requests name. The PLAY PendingIntent of a finished download finds
     * its playlist here by id.
     */
    private static final List<Playlist> loadedPlaylists = new CopyOnWriteArrayList<>();

    public int startIndex;
    private boolean autoPlay;

    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    // The playlist whose rows show the player's state
    private Playlist statePlaylist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private int pendingSeek = -1;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private String title;
    private int playerType;

    // A PLAY request that waits for its playlist to be loaded by a playlist manager
    private BroadcastReceiver playlistLoadReceiver;
    private String waitingPlaylistId;
    private int waitingIndex;
    private String waitingTitle;

    public static void onPlaylistLoaded(Playlist loaded) {
        if (loaded == null) return;
        for (Playlist p : loadedPlaylists) {
            if (p.isSameAs(loaded)) loadedPlaylists.remove(p);
        }
        loadedPlaylists.add(loaded);
    }

    /**
     * The original of an expanded playlist is out of date: it is dropped, so a later request
     * loads the saved expansion instead.
     */
    public static void onPlaylistExpanded(Playlist original) {
        if (original == null) return;
        for (Playlist p : loadedPlaylists) {
            if (p == original || p.isSameAs(original)) loadedPlaylists.remove(p);
        }
    }

    private static Playlist findLoadedPlaylist(String id) {
        if (id == null) return null;
        for (Playlist p : loadedPlaylists) {
            if (id.equals(p.id)) return p;
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        title = getString(R.string.no_track);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) return START_NOT_STICKY;
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null) {
                playFromPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
                        intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
                        intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // At the first track there is nothing before it: the track starts again.
                if (playlist.previous() || player == null) {
                    startTrack(playlist.getCurrentIndex());
                } else {
                    seekTo(0);
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterLoadReceiver();
        savePosition();
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Adopts the playlist; playback is started only by the play action, or here when auto-play
     * was asked for.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && playlist != null && playlist.isValidIndex(startIndex)) {
            autoPlay = false;
            startTrack(startIndex);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPreparing() {
        return state == State.Preparing;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** Whether the current track comes from the network rather than an asset or a cached file. */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    /** Whether a track is loaded in the player (preparing, playing or paused). */
    public boolean hasTrack() {
        return player != null && currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTitle() {
        return title;
    }

    public int getPosition() {
        if (player != null && prepared) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public int getDuration() {
        if (player != null && prepared && currentItem != null && !currentItem.type.isLiveStream()) {
            return player.getDuration();
        }
        return -1;
    }

    public void seekTo(int ms) {
        if (player != null && prepared) {
            player.seekTo(ms);
        } else if (player != null) {
            pendingSeek = ms;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at index of the current playlist. The track already loaded is resumed when
     * paused and left alone while preparing or playing.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (player != null && index == playlist.getCurrentIndex() && AudioItem.same(item, currentItem)) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        startTrack(index);
    }

    /** Loads the track at index into a new player and prepares it; it starts once prepared. */
    private void startTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) return;
        savePosition();
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        currentItem = item;
        // A track resumes where it was left, unless its saved position was reset to 0
        CacheItem saved = getCacheItem(item.url);
        pendingSeek = saved != null && !item.type.isLiveStream() ? saved.position : -1;
        title = item.title != null && item.title.length() > 0
                ? item.title : getString(R.string.track_has_no_title);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        setState(State.Preparing);
        broadcast(new Intent("com.solroRix.wandrabywg.broadcast.TRACK_CHANGED"));
        Intent text = new Intent("com.solroRix.wandrabywg.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("com.solroRix.wandrabywg.extra.NOW_PLAYING_TEXT", title);
        broadcast(text);
        try {
            if (item.isAsset()) {
                String name = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor afd = getAssets().openFd(name);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                streaming = false;
            } else {
                String path = getCachedPath(item.url);
                streaming = path == null;
                player.setDataSource(path != null ? path : item.url);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private static CacheItem getCacheItem(String url) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        return cache != null && url != null && cache.hasItem(url) ? cache.getItem(url) : null;
    }

    /** Keeps the play position of the current track in the cache, so the track can resume there. */
    private void savePosition() {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && player != null && prepared && currentItem != null
                && !currentItem.type.isLiveStream()) {
            cache.setPosition(currentItem.url, player.getCurrentPosition());
        }
    }

    /** The file of a finished download of url in the current cache, or null. */
    private static String getCachedPath(String url) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache == null || url == null || !cache.isCached(url)) return null;
        String path = cache.getPath(url);
        if (path == null || path.length() == 0 || !new File(path).exists()) return null;
        return path;
    }

    private void pause() {
        if (player != null && state == State.Playing) {
            player.pause();
            savePosition();
            setState(State.Paused);
        }
    }

    private void stop() {
        unregisterLoadReceiver();
        savePosition();
        releasePlayer();
        setState(State.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        pendingSeek = -1;
    }

    /** The track cannot be played: the player stops and the error names the track. */
    private void fail() {
        releasePlayer();
        setState(State.Stopped);
        broadcastError(getString(R.string.unable_to_play_track, title));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) return;
        prepared = true;
        if (pendingSeek > 0) mp.seekTo(pendingSeek);
        pendingSeek = -1;
        mp.start();
        setState(State.Playing);
    }

    /**
     * At the end of a track the playlist moves on by its repeat and shuffle rules: ONE_TRACK stays
     * on the track, ALL_TRACKS wraps, OFF stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && !currentItem.type.isLiveStream()) cache.setPosition(currentItem.url, 0);
        prepared = false;
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            startTrack(playlist.getCurrentIndex());
        } else {
            releasePlayer();
            setState(State.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp != player) return true;
        fail();
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp != player) return;
        Intent intent = new Intent("com.solroRix.wandrabywg.broadcast.POSITION_CHANGED");
        intent.putExtra("com.solroRix.wandrabywg.extra.SEEK_POSITION", mp.getCurrentPosition());
        broadcast(intent);
    }

    /**
     * The PLAY request of a finished download: the track of the playlist with that id, taken from
     * the service or from the managers' loaded playlists. Without either, the playlist is loaded
     * with the load intent first and played once its manager reports it loaded.
     */
    private void playFromPlaylist(String playlistId, int index, String trackTitle, String managerPrefix,
                                  PendingIntent loadIntent) {
        Playlist found = playlist != null && playlistId.equals(playlist.id) ? playlist
                : findLoadedPlaylist(playlistId);
        if (found != null) {
            playlist = found;
            play(findTrack(found, index, trackTitle));
            return;
        }
        if (loadIntent == null || managerPrefix == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        unregisterLoadReceiver();
        waitingPlaylistId = playlistId;
        waitingIndex = index;
        waitingTitle = trackTitle;
        playlistLoadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String id = intent.getStringExtra(EXTRA_MANAGER_PLAYLIST_ID);
                if (intent.getAction().endsWith("PLAYLIST_LOADED") && id != null && !id.equals(waitingPlaylistId)) {
                    return;
                }
                String playlistId = waitingPlaylistId;
                unregisterLoadReceiver();
                Playlist loaded = findLoadedPlaylist(playlistId);
                if (loaded != null) {
                    playlist = loaded;
                    play(findTrack(loaded, waitingIndex, waitingTitle));
                } else {
                    broadcastError(getString(R.string.error_no_playlist));
                }
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            unregisterLoadReceiver();
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    /** The index, unless the track there has another title than the one asked for. */
    private static int findTrack(Playlist p, int index, String trackTitle) {
        if (trackTitle == null) return index;
        AudioItem item = p.getItem(index);
        if (item != null && trackTitle.equals(item.title)) return index;
        for (int i = 0; i < p.size(); i++) {
            if (trackTitle.equals(p.getItem(i).title)) return i;
        }
        return index;
    }

    private void unregisterLoadReceiver() {
        if (playlistLoadReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadReceiver);
            playlistLoadReceiver = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        // A playlist the service moved away from no longer plays
        if (statePlaylist != null && statePlaylist != playlist) statePlaylist.playerState = State.Stopped;
        statePlaylist = playlist;
        if (playlist != null) playlist.playerState = newState;
        Intent intent = new Intent("com.solroRix.wandrabywg.broadcast.STATE_CHANGED");
        intent.putExtra("com.solroRix.wandrabywg.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent("com.solroRix.wandrabywg.broadcast.ERROR");
        intent.putExtra("com.solroRix.wandrabywg.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
