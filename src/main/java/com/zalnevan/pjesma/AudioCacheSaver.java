/*
 * Writes the AudioCacheMap that AudioCacheService has registered under the requested file name to
 * that app file, and reports SAVED or ERROR by local broadcast together with the file name. Each
 * request runs on the IntentService worker thread and is wrapped in a foreground notification from
 * startForeground to stopForeground. AudioCacheUpdater reuses the shared notification builder here
 * for the same purpose.
 */
package com.zalnevan.pjesma;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME to that app file. Started with
 * startForegroundService, so it goes to the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * The same extra key as AudioCacheLoader, so one request format serves both services.
     */
    private static final String EXTRA_FILENAME = "com.sampledev.pjesma.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache's helper services, on the channel AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        // The channel id "audio_cache" must match the channel registered elsewhere for the
        // notification to show on Android 8.0 and later.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.app_name))
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A service started with startForegroundService must call startForeground soon after
        // starting, so this is the first step.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Returns null when no map is registered under this name, and the result is then ERROR
        // without touching the file.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The action ends in SAVED or ERROR.
        Intent broadcast = new Intent("com.sampledev.pjesma.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // true removes the notification once the request has been handled.
        stopForeground(true);
    }
}
