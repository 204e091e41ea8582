package com.solroRix.wandrabywg;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which
 * is not the current one. The map registered under that name is updated if there is one, else the
 * file is read (or a new map begun); the map is then written back. Broadcasts SAVED (KEY, PATH,
 * AUTOPLAY, AUTOPLAY_INTENT) or ERROR (KEY).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    // its own id, so stopping this service leaves the cache service's download notification
    private static final int NOTIFICATION_ID = 0x5a7f;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null
                || !"com.solroRix.wandrabywg.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.solroRix.wandrabywg.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.solroRix.wandrabywg.extra.KEY");
        String path = intent.getStringExtra("com.solroRix.wandrabywg.extra.PATH");
        Intent broadcast = new Intent("com.solroRix.wandrabywg.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(null);
                }
            }
            cache.setPath(key, path);
            cache.setDownloaded(key, true);
            cache.setState(key, CacheItem.State.DOWNLOADED);
            cache.write(this, filename);
            broadcast.setAction("com.solroRix.wandrabywg.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.solroRix.wandrabywg.extra.PATH", path);
            broadcast.putExtra("com.solroRix.wandrabywg.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.solroRix.wandrabywg.extra.AUTOPLAY", false));
            broadcast.putExtra("com.solroRix.wandrabywg.extra.AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra("com.solroRix.wandrabywg.extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solroRix.wandrabywg.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
