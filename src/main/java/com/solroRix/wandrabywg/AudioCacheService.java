/*
 * Keeps a map of cached audio items for each named cache file, starts downloads into the current
 * map, and reports status changes and results as local broadcasts. Requests come in as
 * onStartCommand actions or as AudioCacheControl calls from a bound client. Loading, saving,
 * downloading and out-of-map updates are handed to other services by intent, and four local
 * receivers registered in onCreate handle their replies. A static table from filename to map is
 * shared through putCache and getCache, and the field cache points at the map for currentFilename.
 * Change and save timestamps decide whether a save is started, and activeDownloads keeps the
 * service in the foreground while downloads run.
 */
package com.solroRix.wandrabywg;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheControl by delegating item queries and updates to the current map. Most of
 * these methods do nothing, or return an empty or false result, when cache is null, which is its
 * state after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Assigned in onCreate. Every broadcast and every receiver registration goes through it, so no
     * method that broadcasts may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives any one service instance. It stays null until the first putCache,
     * which creates it as a ConcurrentHashMap; until then getCache returns null for every name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file that the field cache belongs to. It is empty until setCurrentFile
     * runs. It is sent as AUDIO_CACHE_FILENAME with download and cancel intents, so the downloader
     * receiver can tell whether a result belongs to the current map.
     */
    private String currentFilename = "";
    /**
     * A file waiting to be loaded after the running save ends. Each saver receiver branch passes
     * it to loadFile and then clears it. loadFile and the plain LOADED branch also clear it once
     * that name has been requested or loaded.
     */
    private String pendingFilename = "";
    /**
     * Name the loader was last started for. loadFile drops a second request for the same name
     * until a loader reply resets it to empty. onCreate, onDestroy and the CANCELLED, error and
     * plain LOADED branches reset it.
     */
    private String loadingFilename;
    /**
     * Name a saver is running for. startSaver skips the same name while it is set, and saver
     * replies are acted on only when their FILENAME matches it.
     */
    private String savingFilename;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so each progress update changes the same
     * builder and notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Turns a map's file-deletion result into a broadcast. Success sends DELETED with the key and
     * path. Failure sends ERROR with a message formatted from the path.
     */
    private AudioCacheMap.MapListener mapListener =
            new AudioCacheMap.MapListener() {
                @Override
                public final void onFileDeleted(String key, String path, boolean result) {
                    // result is the outcome of the deletion reported by the map.
                    if (result) {
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * The map for currentFilename. It is swapped by setCurrentFile and mergeAndDelete, replaced in
     * onCreate only when it is null or AudioCacheMap.EMPTY, and set to null in onDestroy. This
     * initial map gets its statusListener only in onCreate.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    // keys of downloads started by this service that have not finished yet
    private Set<String> pendingDownloads;

    /**
     * Number of download calls not yet ended by finishDownload. The count stays above zero while a
     * download is in progress, and the service stays in the foreground for that time.
     */
    private int activeDownloads;

    /**
     * Optional second listener. statusListener calls it after the broadcast when it is not null.
     */
    private AudioCacheControl.StatusListener clientListener;
    /**
     * Attached to each map that becomes current. Each status change marks the cache as changed, so
     * the next saveIfChanged writes it, and broadcasts STATUS_CHANGE with the key.
     */
    private AudioCacheControl.StatusListener statusListener = new AudioCacheControl.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.State state) {
            // The change is marked before broadcasting, so a receiver that asks for a save sees
            // isChanged as true.
            markChanged();
            Intent intent = new Intent();
            intent.setAction("com.solroRix.wandrabywg.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state's enum name is sent, so a receiver can rebuild it with
            // CacheItem.State.valueOf.
            intent.putExtra("com.solroRix.wandrabywg.extra.STATUS", state.name());
            intent.putExtra("com.solroRix.wandrabywg.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (clientListener != null)
                clientListener.onStatusChanged(key, state);
        }
    };

    /**
     * Both values are wall-clock milliseconds and are compared only by isChanged. lastSaveTime is
     * set when the saver reports SAVED, not when the save starts.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    public AudioCacheService() {
    }

    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    private void markSaved() {
        lastSaveTime = System.currentTimeMillis();
    }

    private boolean isChanged() {
        // The comparison is strict. For example, a change at 1000 and a save at 900 count as
        // changed. Equal times, or a save at 1200, count as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Makes filename's map current. With no stored map, a new empty map is created, stored under
     * filename and made current, then a load of that file is started. The loaded result arrives
     * later through the loader receiver, which calls this again. With a stored map, the map takes
     * the service's listeners and becomes current. When mergeCurrent is set, the previous current
     * map is merged into it first, unless both are the same object.
     */
    private void setCurrentFile(String filename, boolean mergeCurrent) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            // The previous current map is not merged in this branch, whatever mergeCurrent is.
            this.cache = new AudioCacheMap(mapListener);
            this.cache.statusListener = statusListener;
            putCache(filename, this.cache);
            loadFile(filename);
        } else {
            cache.mapListener = mapListener;
            cache.statusListener = statusListener;
            if (mergeCurrent && this.cache != null && cache != this.cache) {
                cache.mergeFrom(this.cache);
            }
            this.cache = cache;
        }
        // Set in both branches, so a later plain LOADED reply for this name passes the
        // currentFilename check in the loader receiver.
        this.currentFilename = filename;
    }

    /**
     * Merges the current map into the map stored for filename. That map then becomes current,
     * stored under currentFilename, and filename's own entry, file and load are dropped. It
     * returns false for an empty name, the current name, or a name with no stored map. Example:
     * with current "a" holding map A, and "b" stored as map B, B merges in A's items and becomes
     * current. The table then holds a→B with no b entry, file b is deleted, and notfound_b is set.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename == null || filename.length() <=0
                || filename.equals(currentFilename))
            return false;
        AudioCacheMap cache = getCache(filename);
        if (cache == null) return false;
        if (cache != null) {
            cache.mapListener = mapListener;
            cache.statusListener = statusListener;
            if (cache != this.cache && this.cache != null) {
                cache.mergeFrom(this.cache);
            }
            this.cache = cache;
            // The merged map now stands for the current file. The entry for filename is removed
            // below, so only currentFilename refers to it.
            putCache(currentFilename, this.cache);
        }
        // getFileStreamPath looks up the name inside the app's private files directory, so
        // filename is used there as a plain file name.
        File cacheFile = getFileStreamPath(filename);
        String cachePath = cacheFile.getAbsolutePath();
        if (cacheFile.exists()) {
            // Deletion runs in a DeleteFileTask whose callback does nothing, so its outcome is not
            // reported. This method returns true before the deletion finishes.
            DeleteFileTask deleteTask = new DeleteFileTask(
                    new DeleteFileTask.DeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean result) {
                        }
                    });
            deleteTask.execute(cachePath);
        }
        // Flagging the name stops loadAndMerge from asking the loader for this file again.
        markNotFound(this, filename);
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null)
                cacheMaps.remove(filename);
        }
        return true;
    }

    /**
     * Stores the boolean "notfound_" plus the name in the private preferences file
     * "AudioCacheService", the same key that loadAndMerge reads. apply writes it in the
     * background. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename, as with a
     * SAVE_CACHE extra. startSaver also stores the map under that name.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Starts a save of the current map only when a change is newer than the last confirmed save.
     * It is called when the download count reaches zero and in onDestroy.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Starts AudioCacheLoader for the name, and the reply comes back through the loader receiver.
     * Null, empty, and the name already loading are ignored. loadingFilename is set before the
     * service starts, so a repeat call in the meantime is dropped.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0
                || filename.equals(loadingFilename))
            return;
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.solroRix.wandrabywg.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loaderIntent);
        // Clears a matching pending name so that a saver reply does not request the same file
        // again.
        if (filename.equals(pendingFilename))
            pendingFilename = "";
    }

    /**
     * The intent carries only the file name, so the map is first stored under that name in the
     * static table. It does nothing for an empty name, a null map, or a name already being saved.
     * On Android 8.0 and later, ContextCompat.startForegroundService uses startForegroundService,
     * which requires the saver to call startForeground soon after starting.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0
                || cache == null || filename.equals(savingFilename))
            return;
        final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        putCache(filename, cache);
        saverIntent.putExtra("com.solroRix.wandrabywg.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, saverIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.solroRix.wandrabywg.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solroRix.wandrabywg.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is an empty string and there is no message, so receivers of this ERROR cannot
     * tell which file or key failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.solroRix.wandrabywg.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solroRix.wandrabywg.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, but it carries a message and the key or filename it
     * concerns.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.solroRix.wandrabywg.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solroRix.wandrabywg.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.solroRix.wandrabywg.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.solroRix.wandrabywg.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solroRix.wandrabywg.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the FROM_URI and TO_PATH extra names that the downloader uses, so a key here is the URI
     * a download was fetched from.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.solroRix.wandrabywg.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solroRix.wandrabywg.extra.FROM_URI", key);
        intent.putExtra("com.solroRix.wandrabywg.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.solroRix.wandrabywg.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solroRix.wandrabywg.extra.FROM_URI", key);
        intent.putExtra("com.solroRix.wandrabywg.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The set is created lazily. Adding a key that is already pending changes nothing, because a
     * set holds no duplicates.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * The set is set back to null once empty, so the null check in isPendingDownload also covers
     * the empty case.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads == null)
            return;
        pendingDownloads.remove(key);
        if (pendingDownloads.isEmpty()) {
            pendingDownloads = null;
        }
    }

    /**
     * Ends one counted download. Example: two downloads make the count 2. The first finish leaves
     * 1 and the service stays in the foreground. The second reaches 0, saves if changed, and
     * stopForeground(true) removes the notification. An extra call at 0 goes to -1 and is clamped
     * back to 0, so a later download starts from 1.
     */
    private void finishDownload() {
        activeDownloads -= 1;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Builds the builder once on the "audio_cache" channel, which onCreate creates on Android 8.0
     * and later. Callers change this shared builder. download resets only the content text, so a
     * progress bar set by an earlier PROGRESS update stays on it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder != null)
            return notificationBuilder;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        notificationBuilder = builder;
        return builder;
    }

    /**
     * Returns the part after the last '/', or after the last '\\' when there is no '/'. For
     * example, "/data/x/b.mp3" gives "b.mp3", "dir\\x.ogg" gives "x.ogg", "song" is returned
     * unchanged, and null gives "".
     */
    private static String getFileName(String str) {
        if (str == null) return "";
        int index = str.lastIndexOf('/');
        if (index < 0)
            index = str.lastIndexOf('\\');
        if (index >= 0)
            str = str.substring(index + 1);
        return str;
    }

    /**
     * Returns null for a null or empty name, and for any name before the first putCache.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0
                || (cacheMaps == null))
            return null;
        return cacheMaps.get(filename);
    }

    /**
     * A null map removes the name's entry instead of storing it. A null or empty name changes
     * nothing.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null)
            return;
        if (cache != null)
            cacheMaps.put(filename, cache);
        else
            cacheMaps.remove(filename);
    }

    /**
     * True only for a non-null key that is in the set. Keys are added when a download starts or
     * when the downloader reports DOWNLOADING.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null
                && key != null
                && pendingDownloads.contains(key);
    }

    /**
     * Asks AudioCacheUpdater to record the key as downloaded to the path in a cache file that is
     * not current. Its reply comes back through the updater receiver. Any null or empty argument
     * means nothing is started.
     */
    private void startSetDownloaded(String filename, String key, String path, Intent request) {
        if (filename == null || filename.isEmpty()) return;
        if (key == null || key.isEmpty()) return;
        if (path == null || path.isEmpty()) return;
        Intent intent = new Intent(
                "com.solroRix.wandrabywg.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        if (request != null)
            intent.putExtras(request.getExtras());
        intent.putExtra("com.solroRix.wandrabywg.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.solroRix.wandrabywg.extra.KEY", key);
        intent.putExtra("com.solroRix.wandrabywg.extra.PATH", path);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * This and the three setters after it change only the current map, and do nothing when cache
     * is null.
     */
    @Override
    public final void setItemSize(String key, int size) {
        if (cache != null)
            cache.setSize(key, size);
    }

    @Override
    public final void setItemState(String key, CacheItem.State state) {
        if (cache != null)
            cache.setState(key, state);
    }

    @Override
    public final void setItemDownloaded(String key, boolean result) {
        if (cache != null)
            cache.setDownloaded(key, result);
    }

    @Override
    public final void setPosition(String key, int position) {
        if (cache != null)
            cache.setPosition(key, position);
    }

    /**
     * A plain request with no overwrite, no autoplay and no autoplay intent.
     */
    @Override
    public final boolean enqueueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when it is cached and its file exists, or when
     * a download was started. It returns false for no map, an empty key, or a failed StorageCheck.
     * Each of these paths except the first one ends the count it added.
     */
    @Override
    public final boolean download(String key, boolean overwrite, boolean autoplay,
                                  PendingIntent autoplayIntent) {
        if (isPendingDownload(key))
            return true;
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Counted and made foreground before the key and cache are checked; each return below that
        // starts no download ends the count again. An already-pending key returns above without
        // being counted a second time.
        activeDownloads += 1;
        // Each call uses the same notification id, so there is one foreground notification however
        // many downloads run.
        startForeground(R.id.audio_download_notification, notification);
        if (cache == null || key == null || key.length() <= 0) {
            finishDownload();
            return false;
        }
        // overwrite (the OVERWRITE extra from onStartCommand) forces a new download even when the
        // item is cached. Otherwise an existing file is reported as ALREADY_IN_CACHE.
        if (!overwrite && cache.isCached(key)) {
            String path = cache.getPath(key);
            File file = new File(path);
            // When the recorded file is missing, the code falls through and downloads again, even
            // without overwrite.
            if (file.exists()) {
                cache.setState(key, CacheItem.State.READY);
                Intent intent = new Intent();
                intent.setAction(
                        "com.solroRix.wandrabywg.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.solroRix.wandrabywg.extra.FROM_URI", key);
                intent.putExtra("com.solroRix.wandrabywg.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                finishDownload();

                return true;
            }
        }
        if (!StorageCheck.isAvailable()) {
            finishDownload();
            return false;
        }
        // QUEUED is set before the downloader starts, and the downloader receiver moves the key to
        // DOWNLOADING.
        cache.setState(key, CacheItem.State.QUEUED);
        // mkdirs makes any missing parent directories and does nothing when they already exist.
        File directory = new File(cache.getDirectory());
        directory.mkdirs();
        // The new path is stored for the key first, so getPath below reads back the same value.
        String path = cache.newDownloadPath(key);
        cache.setPath(key, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.solroRix.wandrabywg.extra.FROM_URI", key);
        intent.putExtra("com.solroRix.wandrabywg.extra.TO_PATH", cache.getPath(key));
        intent.putExtra("com.solroRix.wandrabywg.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.solroRix.wandrabywg.extra.AUTOPLAY", autoplay);
        // If the current file changes before the download ends, this name no longer matches. The
        // DOWNLOADED reply is then passed to the updater for that file instead.
        intent.putExtra("com.solroRix.wandrabywg.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        intent.putExtra("com.solroRix.wandrabywg.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra("com.solroRix.wandrabywg.extra.AUTOPLAY_INTENT", autoplayIntent);
        // Always false here, whatever overwrite is.
        intent.putExtra("com.solroRix.wandrabywg.extra.OVERWRITE", false);
        // Sent as the list of MIME types the downloader is told not to accept.
        ArrayList<String> badMimes = new ArrayList<>();
        badMimes.add("text/html");
        intent.putStringArrayListExtra(
                "com.solroRix.wandrabywg.extra.UNACCEPTABLE_MIME_TYPES", badMimes);
        startService(intent);
        // The key is marked only after the downloader starts. A repeat call for the key now
        // returns true at the top without adding to the count.
        addPendingDownload(key);
        return true;
    }

    /**
     * Sends CANCEL to FileDownloader only for keys that are QUEUED or DOWNLOADING. The state,
     * pending set and count change later, when the downloader's CANCELLED reply arrives.
     */
    @Override
    public final void cancelDownload(String key) {
        if (cache == null || key == null || key.length() <= 0)
            return;
        CacheItem.State state = cache.getState(key);
        if (state == CacheItem.State.QUEUED
                || state == CacheItem.State.DOWNLOADING) {
            Intent intent = new Intent(
                    "com.solroRix.wandrabywg.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.solroRix.wandrabywg.extra.FROM_URI", key);
            intent.putExtra("com.solroRix.wandrabywg.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.solroRix.wandrabywg.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
            startService(intent);
        }
    }

    /**
     * Returns false for no map, an empty key, a failed StorageCheck, or a key that is not cached.
     * It returns true otherwise, including for an empty path, where nothing is done, and before an
     * async deletion has finished. A missing file is marked as not downloaded and READY right
     * away, with no broadcast.
     */
    @Override
    public final boolean deleteItem(String key) {
        if (this.cache == null || key == null || key.length() <= 0)
            return false;
        if (!StorageCheck.isAvailable())
            return false;
        if (this.cache.isCached(key)) {
            final String path = this.cache.getPath(key);
            if (path == null || path.length() <= 0)
                return true;
            File file = new File(path);
            if (file.exists()) {
                final String finalKey = key;
                DeleteFileTask deleteTask = new DeleteFileTask(
                        new DeleteFileTask.DeleteCallback() {
                            @Override
                            public final void onDeleteResult(boolean result) {
                                if (result) {
                                    // The callback uses the field cache as it is when the deletion
                                    // ends, which may be a different map if the current file
                                    // changed in between.
                                    cache.setDownloaded(finalKey, false);
                                    cache.setState(finalKey, CacheItem.State.READY);
                                    broadcastDeleted(finalKey, path);
                                } else {
                                    broadcastErrorMessage(finalKey, getString(R.string.unable_to_delete_file, path));
                                }
                            }});
                deleteTask.execute(path);
            } else {
                this.cache.setDownloaded(key, false);
                this.cache.setState(key, CacheItem.State.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * With no current map this returns CacheItem.empty(), and the queries below fall back to false
     * or "".
     */
    @Override
    public final CacheItem getItem(String key) {
        if (cache != null)
            return cache.getItem(key);
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        if (cache != null)
            return cache.hasItem(key);
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (cache != null)
            return cache.isCached(key);
        return false;
    }

    @Override
    public final String getFilePath(String key) {
        if (cache != null)
            return cache.getPath(key);
        return "";
    }

    /**
     * Asks the loader to read the file with MERGE_AND_DELETE. The LOADED reply then runs
     * mergeAndDelete. Names flagged in preferences and the current name are skipped.
     * loadingFilename is not set here, so repeat requests are not filtered, and the merge branches
     * of the loader receiver do not check it.
     */
    @Override
    public final void loadAndMerge(String filename) {
        if (filename.length() <= 0) return;
        boolean markedNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                markedNotFound = prefs.getBoolean(
                        "notfound_" + filename, markedNotFound);
            }
        }
        if (markedNotFound) return;
        if (!filename.equals(currentFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.solroRix.wandrabywg.extra.FILENAME", filename);
            loaderIntent.putExtra("com.solroRix.wandrabywg.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    /**
     * When a map and a current name exist, the current map is stored and saved under its old name,
     * and the new file becomes current without merging. Otherwise the current map is merged into
     * the new file's stored map. Example: the first call, with current "" and new "a", merges
     * items gathered before any file was chosen into a's stored map, or starts a load when none is
     * stored. The same name returns early only when cache is not null.
     */
    @Override
    public final void switchCurrent(String newCurrent) {
        if (newCurrent.length() <=0)
            return;
        if (cache != null) {
            if (newCurrent.equals(currentFilename))
                return;
            if (currentFilename != null && currentFilename.length() > 0) {
                // store and save the current cache before switching away from it
                putCache(currentFilename, cache);
                saveCache(currentFilename);
                setCurrentFile(newCurrent, false);
                return;
            }
        }
        setCurrentFile(newCurrent, true);
    }

    /**
     * Sets up the broadcast manager, the notification channel and the four receivers. Each
     * receiver is registered only while its field is null, and onDestroy sets the fields back to
     * null.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0. The channel has low importance, is
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A map kept from the field initializer is reused. Either way, the map gets the status
        // listener here.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(mapListener);
        cache.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.solroRix.wandrabywg.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.solroRix.wandrabywg.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.solroRix.wandrabywg.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.solroRix.wandrabywg.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.solroRix.wandrabywg.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.solroRix.wandrabywg.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.solroRix.wandrabywg.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.solroRix.wandrabywg.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // No saver reply can arrive for this instance before registration, so any save
                // name left set is cleared.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.solroRix.wandrabywg.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.solroRix.wandrabywg.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.solroRix.wandrabywg.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.solroRix.wandrabywg.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.solroRix.wandrabywg.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.solroRix.wandrabywg.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.solroRix.wandrabywg.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Handles the downloader's replies. A reply counts as current when its AUDIO_CACHE_FILENAME
     * equals currentFilename. Otherwise it is applied to the current map only when that map has
     * the key. The DOWNLOADING branch has no return and falls through to checks that cannot match
     * its action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String targetFilename = intent.getStringExtra(
                    "com.solroRix.wandrabywg.extra.AUDIO_CACHE_FILENAME");
            boolean currentFile = targetFilename != null
                    && targetFilename.equals(currentFilename);
            if ("com.solroRix.wandrabywg.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.solroRix.wandrabywg.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentFile || cache.hasItem(key)) {
                        String path = intent.getStringExtra("com.solroRix.wandrabywg.extra.TO_PATH");
                        cache.setState(key, CacheItem.State.DOWNLOADING);
                        // Marks the key pending, which does nothing if it already is, so later
                        // DOWNLOADED, CANCELLED or ERROR replies for it end a count.
                        AudioCacheService.this.addPendingDownload(key);
                        Intent broadcast = new Intent();
                        broadcast.setAction(
                                "com.solroRix.wandrabywg.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.solroRix.wandrabywg.extra.FROM_URI", key);
                        broadcast.putExtra("com.solroRix.wandrabywg.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.solroRix.wandrabywg.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.solroRix.wandrabywg.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentFile || cache.hasItem(key)) {
                        String path = intent.getStringExtra("com.solroRix.wandrabywg.extra.TO_PATH");
                        // The key is marked as downloaded before its state changes to DOWNLOADED.
                        cache.setDownloaded(key, true);
                        cache.setState(key, CacheItem.State.DOWNLOADED);
                        if (intent.getBooleanExtra("com.solroRix.wandrabywg.extra.AUTOPLAY",
                                false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "com.solroRix.wandrabywg.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // A PendingIntent that has been cancelled throws
                                    // CanceledException, which is ignored here, so autoplay is
                                    // skipped.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException exc) {
                                }
                            }
                        }
                        // This must be read before removePendingDownload, which would make
                        // isPendingDownload return false.
                        boolean finishDownload = currentFile || isPendingDownload(key);
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        if (finishDownload)
                            AudioCacheService.this.finishDownload();
                    }
                    // A reply for a file that is not current is also sent to the updater for that
                    // file, even when the current map held the key and was updated above.
                    if (!currentFile) {
                        String path = intent.getStringExtra("com.solroRix.wandrabywg.extra.TO_PATH");
                        startSetDownloaded(
                                targetFilename, key, path, intent);
                    }
                }
                return;
            }
            if ("com.solroRix.wandrabywg.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.solroRix.wandrabywg.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;
                if (!currentFile && !cache.hasItem(key)) return;
                // A missing extra reads as 0. setProgress takes int values, so both longs are
                // cast. A total of 0 gives a progress bar with a maximum of 0.
                long progress = intent.getLongExtra("com.solroRix.wandrabywg.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.solroRix.wandrabywg.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.solroRix.wandrabywg.extra.TO_PATH");
                String tail = path != null ? getFileName(path) : "";
                Notification notification = getNotificationBuilder().setContentText(tail)
                        .setProgress((int) total, (int) progress, false)
                        .build();
                // Uses the same id as startForeground, so this replaces the foreground
                // notification's contents.
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }
            // Sets the key's state to CANCELLED. The count is ended only for a current-file reply
            // or a pending key, and the pending mark is removed before that.
            if ("com.solroRix.wandrabywg.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.solroRix.wandrabywg.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentFile || cache.hasItem(key)) {
                        cache.setState(key, CacheItem.State.CANCELLED);
                        if (currentFile || isPendingDownload(key)) {
                            removePendingDownload(key);
                            finishDownload();
                        }
                    }
                }
                return;
            }
            // A message from the downloader is passed on with the key. Without one, the generic
            // ERROR with an empty FILE is sent instead.
            if ("com.solroRix.wandrabywg.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.solroRix.wandrabywg.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentFile || cache.hasItem(key)) {
                        cache.setState(key, CacheItem.State.ERROR);
                        String errorMessage = intent.getStringExtra(
                                "com.solroRix.wandrabywg.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.solroRix.wandrabywg.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.solroRix.wandrabywg.extra.ERROR_MESSAGE", errorMessage);
                            broadcast.putExtra("com.solroRix.wandrabywg.extra.FILE", key);
                            broadcastManager.sendBroadcast(broadcast);
                        } else
                            broadcastError();
                        if (currentFile || AudioCacheService.this.isPendingDownload(key)) {
                            removePendingDownload(key);
                            finishDownload();
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Null before onCreate and after onDestroy, which is how onCreate knows to register it.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Acts only on replies whose FILENAME equals savingFilename. SAVED marks the cache as saved,
     * so isChanged stays false until the next change, and broadcasts SAVED. All three outcomes
     * clear savingFilename and start any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solroRix.wandrabywg.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.solroRix.wandrabywg.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    markSaved();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.solroRix.wandrabywg.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.solroRix.wandrabywg.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.solroRix.wandrabywg.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.solroRix.wandrabywg.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.solroRix.wandrabywg.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.solroRix.wandrabywg.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * A LOADED reply with MERGE_AND_DELETE runs mergeAndDelete. A plain LOADED reply is applied
     * only when its name is still current. A plain reply for a name the client switched away from
     * is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solroRix.wandrabywg.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.solroRix.wandrabywg.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.solroRix.wandrabywg.extra.MERGE_AND_DELETE",
                            false);
                    if (mergeAndDelete) {
                        if (mergeAndDelete(filename)) {
                            markChanged();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // mergeCurrent is true, so items the current map gained while loading are
                        // merged into the stored map for this name when it is a different object.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFilename))
                            pendingFilename = "";
                        // Marking the cache as changed lets the next saveIfChanged write out the
                        // loaded and merged result.
                        markChanged();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.solroRix.wandrabywg.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.solroRix.wandrabywg.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            // A missing file for a merge request is flagged in preferences so loadAndMerge will
            // not ask for it again. A missing file for the plain load in progress gives an ERROR
            // broadcast.
            if ("com.solroRix.wandrabywg.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.solroRix.wandrabywg.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.solroRix.wandrabywg.extra.MERGE_AND_DELETE",
                        false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }
            // Errors from merge requests are dropped without a broadcast.
            if ("com.solroRix.wandrabywg.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.solroRix.wandrabywg.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.solroRix.wandrabywg.extra.MERGE_AND_DELETE",
                        false);
                if (!mergeAndDelete && filename != null
                        && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles replies to startSetDownloaded. SAVED runs autoplay and always broadcasts DOWNLOADED.
     * For a pending key it also ends that download's count. CANCELLED and ERROR only update the
     * pending set and the count, with no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solroRix.wandrabywg.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.solroRix.wandrabywg.extra.KEY");
                if (key != null && key.length()> 0) {
                    String path = intent.getStringExtra("com.solroRix.wandrabywg.extra.PATH");
                    if (intent.getBooleanExtra("com.solroRix.wandrabywg.extra.AUTOPLAY",
                            false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.solroRix.wandrabywg.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException exc) {
                            }
                        }
                    }
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        AudioCacheService.this.finishDownload();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            if ("com.solroRix.wandrabywg.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.solroRix.wandrabywg.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        removePendingDownload(key);
                        AudioCacheService.this.finishDownload();
                    }
                }
                return;
            }
            if ("com.solroRix.wandrabywg.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.solroRix.wandrabywg.extra.KEY");
                if (key != null && key.length()> 0) {
                    if (AudioCacheService.this.isPendingDownload(key)) {
                        removePendingDownload(key);
                        AudioCacheService.this.finishDownload();
                    }
                }
                return;
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Each bind returns a new ServiceBinder that holds this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Dispatches on the intent's action. START and SET_ITEM do nothing beyond starting the
     * service. SAVE_CACHE and LOAD_CACHE use currentFilename when no name is given.
     * START_NOT_STICKY means the platform does not restart the service after killing it unless
     * intents are still waiting to be delivered.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.solroRix.wandrabywg.AudioCache.action.START")) {
        } else if (action.equals("com.solroRix.wandrabywg.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.solroRix.wandrabywg.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.solroRix.wandrabywg.extra.ONLY_IF_CHANGED",
                    false);
            // With ONLY_IF_CHANGED set and no change since the last confirmed save, nothing is
            // saved. An empty filename reaches startSaver, which then does nothing.
            if (!onlyIfChanged || isChanged())
                saveCache(filename);
        } else if (action.equals("com.solroRix.wandrabywg.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.solroRix.wandrabywg.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            }
            loadFile(filename);
        } else if (action.equals("com.solroRix.wandrabywg.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.solroRix.wandrabywg.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.solroRix.wandrabywg.extra.FROM_URI");
            // The OVERWRITE extra becomes download's overwrite flag.
            boolean overwrite = intent.getBooleanExtra("com.solroRix.wandrabywg.extra.OVERWRITE",
                    false);
            boolean autoplay = intent.getBooleanExtra("com.solroRix.wandrabywg.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.solroRix.wandrabywg.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.solroRix.wandrabywg.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.solroRix.wandrabywg.extra.FROM_URI");
            deleteItem(key);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the platform call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so no reply arrives while the map is being released.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saved before cache is set to null, because startSaver needs the map.
        saveIfChanged();
        if (cache != null) {
            // The listeners are detached because the map may stay in the static table after the
            // service is gone, and it should no longer call back into this instance.
            cache.statusListener = null;
            cache.mapListener = null;
        }
        cache = null;
        super.onDestroy();
    }
}
