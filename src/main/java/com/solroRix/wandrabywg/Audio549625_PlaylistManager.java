/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private shared preferences. The static helpers read that stored status without a
 * service instance, and the error broadcasts carry it. The loaded or expanded playlist is kept in
 * a static field that later EXPAND and SAVE requests work on, so a LOAD must succeed (or
 * setCurrentPlaylist be called) before either has anything to act on. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the loader and expander that the worker thread
 * checks.
 */
package com.solroRix.wandrabywg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio549625_PlaylistManager extends IntentService {
    // Volatile as they are used from both the main thread and the worker thread.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request in onStartCommand and read on the worker thread by LOAD and EXPAND;
     * no code here clears it.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value setStatus wrote to preferences; onDestroy reads it to leave a save
     * alone, and the broadcasts copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with the static accessors; LOAD
     * and EXPAND replace it on success and SAVE writes it out.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio549625_PlaylistManager() {
        super("Audio549625_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit;
     * without this extra onHandleIntent would use 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent("com.solroRix.wandrabywg.Audio549625.PlaylistManager.action.LOAD", null, context,
                Audio549625_PlaylistManager.class);
        load.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.FILENAME", filename);
        load.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return load;
    }

    /**
     * Loads a playlist from a file.
     * @param filename the file to load the playlist from.
     * @param maxAgeMillisecs the maximum age of the file, or 0 or less for no limit.
     * @return the playlist, or null if it is stale, cancelled or could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // The clock is read before loading, so the time spent reading the file is not
                // counted toward the file's age.
                final long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel this returns without setting a status; a failure is an ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }

                // Worked example: with the 24-hour limit of 86,400,000 ms and a timestamp 25 hours
                // old, timeDiff is 90,000,000, so the status becomes STALE and null is returned. A
                // timestamp later than now gives a negative difference and is also stale when a
                // limit is set.
                final long timeDiff = timeNow - loader.timestamp;
                if (maxAgeMillisecs > 0 && (timeDiff < 0 || timeDiff > maxAgeMillisecs)) {
                    // The file / playlist is older than the maximum age.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only a playlist within the age limit is built and handed to AudioService;
                    // the caller still decides whether it becomes currentPlaylist.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status is stored; PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.solroRix.wandrabywg.Audio549625.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPreferencesPrefix() {
        return "com.solroRix.wandrabywg.Audio549625.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     * @param playlist the playlist to save.
     * @param filename the file to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips saving and falls through to
        // ERROR_SAVING and an ERROR broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before writing so that onDestroy leaves the loader alone and
            // isSavingOrExpanding reports true meanwhile.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent playlistSaved = new Intent();
                playlistSaved.setAction("com.solroRix.wandrabywg.Audio549625.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSaved.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.FILENAME", filename);
                // Broadcast the playlist saved broadcast locally.
                broadcastManager.sendBroadcast(playlistSaved);

                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                // An I/O failure falls through to the ERROR_SAVING path below.
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first and the preference is then written with commit(), which is
     * synchronous, so the stored value is in place before the caller broadcasts.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = getSharedPreferences(
                "com.solroRix.wandrabywg.Audio549625.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Copies the current status into the STATUS extra, so callers set the failure status before
     * calling this; the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent playlistError = new Intent();
        playlistError.setAction("com.solroRix.wandrabywg.Audio549625.PlaylistManager.broadcast.ERROR");
        playlistError.addCategory(Intent.CATEGORY_DEFAULT);
        playlistError.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            playlistError.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            playlistError.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        // Broadcast the error broadcast locally.
        broadcastManager.sendBroadcast(playlistError);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, so any component with a ContextWrapper can call
     * them, and they reflect only the last status written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();  // if you override onCreate(), make sure to call super().
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only cancel the loader if not saving.
        if (status != PlaylistStatus.SAVING) {
            // Setting the state marks a pending or running loader cancelled; loadPlaylist and
            // onHandleIntent test isCancelled after load returns.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled even while a save is in progress.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Performs a long-running task (such as loading, expanding or saving Playlist
     * objects).  This method is invoked on the worker thread with a request to process.
     * @param intent The Intent that was used to start the service.  This may be null.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.solroRix.wandrabywg.Audio549625.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // reports true while the request is handled.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.solroRix.wandrabywg.PlaylistManager.extra.FILENAME");
                // Defaults to 24 hours (86,400,000 ms) when the extra is absent; createLoadIntent
                // always supplies 0 instead.
                long maxAgeMilliSecs = intent.getLongExtra(
                        "com.solroRix.wandrabywg.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                // A null or empty filename fails at once with ERROR_LOADING; the ERROR broadcast
                // then has no FILENAME extra when the name was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Check that the loading has not been cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Cancellation takes precedence over any result: a playlist loaded just
                        // before the cancel is not stored and currentPlaylist stays unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoaded = new Intent();
                            playlistLoaded.setAction(
                                    "com.solroRix.wandrabywg.Audio549625.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced only here and after an expansion, so a
                            // failed load leaves the previous playlist in place.
                            currentPlaylist = playlist;
                            playlistLoaded.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.FILENAME", filename);
                            playlistLoaded.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);

                            broadcastManager.sendBroadcast(playlistLoaded);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel, for example
                        // STALE, NOT_FOUND or ERROR_LOADING; the STATUS extra tells them apart
                        // because loadPlaylist set it before returning.
                        Intent playlistNotLoadedError = new Intent();
                        playlistNotLoadedError.setAction(
                                "com.solroRix.wandrabywg.Audio549625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedError.addCategory(Intent.CATEGORY_DEFAULT);

                        playlistNotLoadedError.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.STATUS",
                                status.name());
                        playlistNotLoadedError.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.FILENAME",
                                filename);

                        //Broadcast the playlist not loaded error broadcast locally.
                        broadcastManager.sendBroadcast(playlistNotLoadedError);
                    }
                }
            } else if ("com.solroRix.wandrabywg.Audio549625.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static playlist once into a local, so the whole expansion works on one
                // playlist even if currentPlaylist is replaced meanwhile.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    // Each array id must name a string-array resource; a missing extra gives 0,
                    // and getStringArray throws Resources.NotFoundException for an id it cannot
                    // find.
                    final int filesResId = intent.getIntExtra(
                            "com.solroRix.wandrabywg.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.solroRix.wandrabywg.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.solroRix.wandrabywg.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.solroRix.wandrabywg.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.solroRix.wandrabywg.PlaylistManager.extra.FILENAME");
                    // A missing filename gives null, which passes the empty-string test, so a
                    // requested save then takes savePlaylist's ERROR_SAVING path.
                    boolean saveAfterExpanding = !("".equals(filename)) &&
                            intent.getBooleanExtra("com.solroRix.wandrabywg.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Storing the expander in the volatile field lets onStartCommand or
                            // onDestroy on the main thread cancel it while build runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Metadata is copied from the current playlist; only the track
                                // list comes from the resource arrays.
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expander.description = playlist.description;
                                expander.category = playlist.category;

                                expandedPlaylist = expander.setTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        // The expansion was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Inform the AudioService that this playlist has been expanded.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction(
                                    "com.solroRix.wandrabywg.Audio549625.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            playlistExpanded.putExtra("com.solroRix.wandrabywg.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);

                            broadcastManager.sendBroadcast(playlistExpanded);
                        }

                        // The save runs only after the EXPANDED broadcast, and savePlaylist sets
                        // its own SAVING and then SAVED or ERROR_SAVING status.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Covers a null Resources object or a build that returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist, so there is nothing to expand and no id to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.solroRix.wandrabywg.Audio549625.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever currentPlaylist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.solroRix.wandrabywg.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.solroRix.wandrabywg.Audio549625.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as soon as the intent arrives, while
            // onHandleIntent waits its turn on the worker, so CANCEL is acted on here and can
            // reach a request that is still running.
            if ("com.solroRix.wandrabywg.Audio549625.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks for the service to stop; the intent is still passed to
                // super.onStartCommand below, and onHandleIntent does nothing for CANCEL.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
