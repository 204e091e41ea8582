package com.solroRix.wandrabywg;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The records of one cache file, keyed by track url. Maps are shared through AudioCacheService's
 * static registry with the loader, saver and updater services, so every method locks the map.
 * Listeners are called after the lock is released.
 *
 * The cache file is UTF-8 JSON: {"items":[{"url", "fileName", "state", "downloaded", "size",
 * "position"}, ...]}. read and write are the only code that knows it.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onFileDeleted(String key, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // serialises file access between the saver and the updater
    private static final Object fileLock = new Object();

    volatile MapListener mapListener;
    volatile AudioCacheControl.StatusListener statusListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Folds the records of other into this map. A record of other replaces the one here, except
     * that a record without a downloaded file does not replace one with a file.
     */
    public final void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this)
            return;
        Map<String, CacheItem> source = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                source.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : source.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                if (item == null || !item.downloaded || entry.getValue().downloaded)
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public final synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    public final void setState(String key, CacheItem.State state) {
        synchronized (this) {
            obtain(key).state = state;
        }
        AudioCacheControl.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    public final synchronized CacheItem.State getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.State.NONE;
    }

    public final synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public final synchronized void setPosition(String key, int position) {
        obtain(key).position = position;
    }

    /**
     * True when the record has a downloaded file, whether or not the file is still on disk.
     */
    public final synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded && item.fileName.length() > 0;
    }

    public final synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * A new path means the record no longer has its file: it is marked not downloaded, and the
     * file at the old path, if any, is deleted and reported to the map listener.
     */
    public final void setPath(final String key, String path) {
        final String oldPath;
        synchronized (this) {
            CacheItem item = obtain(key);
            oldPath = item.fileName;
            if (oldPath.equals(path))
                return;
            item.fileName = path;
            item.downloaded = false;
        }
        if (oldPath.length() > 0 && new File(oldPath).exists()) {
            new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                @Override
                public final void onDeleteResult(boolean result) {
                    MapListener listener = mapListener;
                    if (listener != null)
                        listener.onFileDeleted(key, oldPath, result);
                }
            }).execute(oldPath);
        }
    }

    public final String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/"
                + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getAbsolutePath();
    }

    /**
     * A path in getDirectory() named after the last segment of the url that neither exists nor
     * belongs to another record: "a/b/track.mp3" gives track.mp3, then track-1.mp3, and so on.
     */
    public final synchronized String newDownloadPath(String key) {
        String name = key;
        int end = name.length();
        for (char c : new char[] {'?', '#'}) {
            int index = name.indexOf(c);
            if (index >= 0 && index < end)
                end = index;
        }
        name = name.substring(0, end);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0 || name.startsWith("."))
            name = "audio" + name;
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String directory = getDirectory();
        for (int i = 0; ; i++) {
            String path = new File(directory, i == 0 ? name : base + "-" + i + extension).getAbsolutePath();
            if (new File(path).exists())
                continue;
            boolean used = false;
            for (CacheItem item : items.values())
                used |= path.equals(item.fileName);
            if (!used)
                return path;
        }
    }

    public final synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public final synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * Reads a cache file from the app's private files into a new map.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    public static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(null);
        synchronized (fileLock) {
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0)
                    bytes.write(buffer, 0, count);
                JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    CacheItem item = cache.obtain(object.getString("url"));
                    item.fileName = object.optString("fileName", "");
                    try {
                        item.state = CacheItem.State.valueOf(object.optString("state"));
                    } catch (IllegalArgumentException e) {
                        item.state = CacheItem.State.NONE;
                    }
                    item.downloaded = object.optBoolean("downloaded");
                    item.size = object.optInt("size");
                    item.position = object.optInt("position");
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                in.close();
            }
        }
        return cache;
    }

    /**
     * Writes this map to a cache file in the app's private files.
     */
    public final void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("url", entry.getKey())
                            .put("fileName", item.fileName)
                            .put("state", item.state.name())
                            .put("downloaded", item.downloaded)
                            .put("size", item.size)
                            .put("position", item.position));
                }
            }
            byte[] bytes = new JSONObject().put("items", array).toString().getBytes("UTF-8");
            synchronized (fileLock) {
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
