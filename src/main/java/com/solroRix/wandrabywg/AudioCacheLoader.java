package com.solroRix.wandrabywg;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map, registers it with AudioCacheService.putCache and then
 * broadcasts LOADED, or FILE_NOT_FOUND / ERROR. FILENAME and MERGE_AND_DELETE are echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.solroRix.wandrabywg.extra.FILENAME");
        String result;
        try {
            // The map is registered only once the whole file has parsed; a failed read leaves the
            // registry as it was.
            AudioCacheMap cache = AudioCacheMap.read(this, filename);
            AudioCacheService.putCache(filename, cache);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The result is the action's suffix, for example "...AudioCacheLoader.broadcast.LOADED",
        // so receivers pick outcomes by action filter.
        Intent broadcast = new Intent("com.solroRix.wandrabywg.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.solroRix.wandrabywg.extra.FILENAME", filename);
        // MERGE_AND_DELETE is copied only when the caller set it, so a receiver can tell absent
        // from false.
        if (intent.hasExtra("com.solroRix.wandrabywg.extra.MERGE_AND_DELETE"))
            broadcast.putExtra("com.solroRix.wandrabywg.extra.MERGE_AND_DELETE",
                    intent.getBooleanExtra("com.solroRix.wandrabywg.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
