/*
 * Reads a saved audio cache file into a new AudioCacheMap on the service's worker thread,
 * registers that map with AudioCacheService under the file name, and reports the outcome as a
 * local broadcast. The broadcast's action ends in LOADED, FILE_NOT_FOUND or ERROR. It carries the
 * file name and echoes the caller's MERGE_AND_DELETE flag, so a receiver can decide what to do
 * with the registered map.
 */
package com.zalnevan.pjesma;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the app file FILENAME into a new cache map and registers it under that name. The result
 * carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.sampledev.pjesma.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.sampledev.pjesma.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Stays ERROR if load throws anything other than FileNotFoundException.
        String result = "ERROR";
        try {
            // The map gets no delete listener, so files it evicts while loading are deleted
            // without any report.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            cache.load(this, filename);
            // Registration happens only after the whole file has been read, so no other code sees
            // a half-filled map.
            AudioCacheService.registerCache(filename, cache);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one, because FileNotFoundException is a
            // subclass of it and Java rejects an unreachable catch.
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.sampledev.pjesma.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The flag defaults to false when the request did not set it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        // Only receivers registered in this process get the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
