/*
 * Foreground media playback driven by start intents: createPlayIntent builds the PLAY intent that
 * onStartCommand acts on. The cache map registered under the intent's cache file name decides
 * between a downloaded local path and the source URL. One MediaPlayer is reused across plays and
 * released in onDestroy. The notification title comes from a static playlist reference that the
 * playlist managers update through onPlaylistLoaded and onPlaylistExpanded, and it falls back to
 * the app name while that reference is null.
 */
package com.zalnevan.pjesma;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays a track in the foreground, from the audio cache when the file is downloaded, else from its
 * URL. Its notification shows the name of the playlist the playlist managers last loaded or
 * expanded.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.sampledev.pjesma.AudioService.action.PLAY";
    private static final String EXTRA_FROM_URI = "com.sampledev.pjesma.extra.FROM_URI";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.sampledev.pjesma.extra.AUDIO_CACHE_FILENAME";

    /**
     * volatile because the playlist managers set it from their own threads while the main thread
     * reads it.
     */
    private static volatile Playlist playlist;

    /**
     * Stays null until the first play, and after onDestroy.
     */
    MediaPlayer mediaPlayer;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /**
     * An explicit intent, so only this service receives it. It is also wrapped in a PendingIntent
     * elsewhere so the audio cache can start playback after a download.
     */
    static Intent createPlayIntent(Context context, String location, String cacheFilename) {
        Intent intent = new Intent(ACTION_PLAY, null, context, AudioService.class);
        intent.putExtra(EXTRA_FROM_URI, location);
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
        return intent;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other intent, or a null intent after a restart, does nothing. START_NOT_STICKY keeps
        // the system from restarting the service with a null intent.
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            String location = intent.getStringExtra(EXTRA_FROM_URI);
            // With no map registered under that name, the source URL is played directly.
            AudioCacheMap cache = AudioCacheService.getCache(intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
            // A location counts as cached only if its flag is set. An item that is still
            // downloading plays from the URL.
            String source = (cache != null && cache.isDownloaded(location)) ? cache.getFilePath(location) : location;
            // startForeground runs before play, so the service is already in the foreground while
            // playback prepares.
            startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, createChannel())
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(playlist != null ? playlist.name : getString(R.string.app_name))
                    .setContentText(location)
                    .build());
            play(source);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing the player frees its native resources. Setting the field to null ensures a
        // later play creates a new player.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    private String createChannel() {
        // Notification channels exist only from API 26. On older versions the id is returned but
        // not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // The same channel id that AudioCacheSaver.buildNotification uses, so one channel serves
        // playback and the cache helpers.
        return "audio_cache";
    }

    private void play(String source) {
        // Reusing a single player means a new track replaces the one playing now, rather than both
        // playing at once.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            // reset returns the player to the idle state, which setDataSource requires.
            mediaPlayer.reset();
        }
        try {
            mediaPlayer.setDataSource(source);
            // Playback starts only once the asynchronous preparation is done.
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            // prepareAsync keeps the main thread free while a remote URL buffers.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // Only a setDataSource failure stops the service here. Errors during preparation are
            // not caught at this point.
            stopSelf();
        }
    }
}
