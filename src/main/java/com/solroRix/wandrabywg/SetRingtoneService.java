package com.solroRix.wandrabywg;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies one track into the shared Ringtones, Notifications or Alarms folder, adds it to the media
 * store as that kind of sound and makes it the default of that type. The screens have already
 * checked storage, WRITE_SETTINGS, WRITE_EXTERNAL_STORAGE and that the item is not a live stream.
 * Each request ends in exactly one local broadcast, RINGTONE_SET or ERROR; after ERROR nothing is
 * set.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.solroRix.wandrabywg.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1);
        boolean done = false;
        try {
            done = setSound(item, folder, type);
        } catch (Exception e) {
            done = false;
        }
        Intent result = new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                return false;
        }
        if (item == null || item.url == null || item.url.length() == 0) return false;
        String name = Uri.parse(item.url).getLastPathSegment();
        if (name == null || name.length() == 0) return false;

        InputStream in = openTrack(item, folder);
        try {
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // From API 29 the media store writes the shared folders itself; before, the file is
            // copied there and its path is inserted.
            boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE,
                    item.title != null && item.title.length() > 0 ? item.title : name);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
            if (mimeType != null)
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            if (item.artist != null)
                values.put(MediaStore.Audio.Media.ARTIST, item.artist);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            values.put(flag, true);

            Uri uri;
            if (scoped) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                uri = resolver.insert(table, values);
                if (uri == null) return false;
                try {
                    copy(in, resolver.openOutputStream(uri));
                    ContentValues ready = new ContentValues();
                    ready.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(uri, ready, null, null);
                } catch (IOException | RuntimeException e) {
                    resolver.delete(uri, null, null);
                    throw e;
                }
            } else {
                File dir = file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) return false;
                try {
                    copy(in, new FileOutputStream(file));
                } catch (IOException e) {
                    file.delete();
                    throw e;
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                // The media store keeps one row per file path: the row of an earlier copy of the
                // same track goes first, or setting that track again could not insert it.
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
                uri = resolver.insert(table, values);
                if (uri == null) {
                    file.delete();
                    return false;
                }
            }
            try {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            } catch (RuntimeException e) {
                // Nothing is left behind when the default cannot be set.
                resolver.delete(uri, null, null);
                if (!scoped) file.delete();
                throw e;
            }
            return true;
        } finally {
            in.close();
        }
    }

    /**
     * A bundled track comes from assets/[folder]/[url], a downloaded one from the cache service's
     * file, any other remote one straight from its url.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        String cachePath = getCachedPath(item.url);
        if (cachePath != null)
            return new FileInputStream(cachePath);
        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
        connection.setRequestProperty("Accept", "audio/*");
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.url);
        }
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        if (out == null) throw new IOException("No output");
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            out.close();
        }
    }

    /**
     * The downloaded file of this url in the current cache ("audio_cache.dat", the map the screens
     * make current in the cache service). Null when the track is not downloaded or the file is gone.
     */
    private static String getCachedPath(String url) {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (cache == null || !cache.isCached(url)) return null;
        String path = cache.getPath(url);
        if (path == null || path.length() == 0 || !new File(path).isFile()) return null;
        return path;
    }
}
