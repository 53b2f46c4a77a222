package com.zalnevan.pjesma;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks off the main thread that a track's URL answers with audio, and tells the listener on the
 * main thread.
 */
final class PlaylistItemLoader {
    interface LoadListener {
        void onLoaded(LoadedPlaylistItem item);

        /**
         * code is -1 when the location is not found, -2 with no network, -3 when it is not audio,
         * else the HTTP response code.
         */
        void onError(String id, int code);
    }

    private final LoadListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    PlaylistItemLoader(LoadListener listener) {
        this.listener = listener;
    }

    void load(final String location) {
        new Thread(() -> {
            final String[] loaded = {location};
            final int code = check(loaded);
            handler.post(() -> {
                if (code == HttpURLConnection.HTTP_OK) {
                    listener.onLoaded(new LoadedPlaylistItem(loaded[0]));
                } else {
                    listener.onError(location, code);
                }
            });
        }).start();
    }

    /**
     * Requests location[0] and leaves there the location after redirects.
     */
    private static int check(String[] location) {
        if (!NetworkUtils.isAvailable()) {
            return -2;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(location[0]).openConnection();
            try {
                int code = connection.getResponseCode();
                location[0] = connection.getURL().toString();
                String type = connection.getContentType();
                if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                    return -1;
                } else if (code == HttpURLConnection.HTTP_OK && (type == null || !type.startsWith("audio/"))) {
                    return -3;
                }
                return code;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return -1;
        }
    }
}
