/*
 * Records a finished download in a saved audio cache file, on the IntentService worker thread and
 * under a foreground notification. It prefers the map AudioCacheService has registered for that
 * file name and otherwise builds a map from the file, or an empty one if the file does not exist.
 * It then sets the key's path, flag and status and saves the map back. The outcome is broadcast as
 * SAVED or ERROR, together with every extra of the request.
 */
package com.zalnevan.pjesma;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and saves that
 * file. The result carries the request's extras back. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Any other action skips all work and is reported as ERROR.
     */
    private static final String ACTION_SET_DOWNLOADED = "com.sampledev.pjesma.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The helper notification is reused because this service is also started with
        // startForegroundService.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        String result = "ERROR";
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.sampledev.pjesma.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.sampledev.pjesma.extra.KEY");
            try {
                // The map of a file no longer current may still be registered; else it is read.
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                // A new map has no delete listener, so a file evicted here is deleted without any
                // report.
                if (cache == null) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                    // A missing file is not an error: the update then starts from an empty map and
                    // the save creates the file.
                    if (getFileStreamPath(filename).exists()) {
                        cache.load(this, filename);
                    }
                }
                // Setting the path first creates the item if needed, so the flag and the status go
                // to that same item.
                cache.setPath(key, intent.getStringExtra("com.sampledev.pjesma.extra.PATH"));
                cache.setFlag(key, true);
                // On a registered map, this notifies its status listener unless the status was
                // already DOWNLOADED.
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                // When the map was read from disk, saving it is the only way the change lasts.
                // Status and progress are not written to the file.
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.sampledev.pjesma.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, including KEY and PATH, so a receiver can match the
        // result to what it asked for.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
