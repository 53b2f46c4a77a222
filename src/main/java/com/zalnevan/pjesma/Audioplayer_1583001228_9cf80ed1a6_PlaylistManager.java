/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued request at a
 * time. Each step's PlaylistStatus is kept in a volatile field and also persisted to
 * SharedPreferences, so the static getStatus and is… helpers can read it from any context. Results
 * go out as local broadcasts whose actions start with getActionPrefix(). The loaded or expanded
 * playlist lives in a static field that EXPAND and SAVE work on, so a LOAD or setCurrentPlaylist
 * must come first. CANCEL is caught in onStartCommand on the main thread, which flags the running
 * loader or builder; onHandleIntent checks those flags after loading or expanding.
 */
package com.zalnevan.pjesma;

import static com.zalnevan.pjesma.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583001228_9cf80ed1a6_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read these fields
     * while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Only ever set to true in this class, by a CANCEL intent.
     */
    private volatile boolean cancelled;
    /**
     * Holds the PlaylistFile of the latest load or save so that a cancel can reach it while it is
     * running.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander builder;

    /**
     * Static, so the playlist is shared with callers through getCurrentPlaylist and outlives a
     * single service instance in the same process.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1583001228_9cf80ed1a6_PlaylistManager() {
        super("Audioplayer_1583001228_9cf80ed1a6_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audioplayer_1583001228_9cf80ed1a6_PlaylistManager.class);
        intent.putExtra("com.example.pjesma.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist; without this extra,
        // onHandleIntent would use its one-day default of 86400000 ms.
        intent.putExtra("com.example.pjesma.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null if the file is missing, unreadable, too old, or the loader reports cancel or
     * error. In the cancel case the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null)
            try {
                // The time is taken before reading, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: a timestamp 2000 ms before now with maxAgeMillis 1000 gives STALE;
                    // a timestamp later than now gives a negative elapsed time, which is also
                    // STALE unless the age check is off.
                    long elapsedTime = now - loader.timestamp;
                    if ((maxAgeMillis <= 0L) || ((elapsedTime >= 0L) && (elapsedTime <= maxAgeMillis))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(FRESH);
                        // AudioService is told before the method returns; the broadcast to other
                        // receivers follows later in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(STALE);
                }
                else if (loader.isFailed())
                    setStatus(ERROR_LOADING);
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works even when no service instance is running; UNKNOWN is
     * returned when the key was never written, and valueOf throws if the stored name is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences state = context.getSharedPreferences("com.example.pjesma.Audioplayer_1583001228_9cf80ed1a6.PlaylistManager", MODE_PRIVATE);
        if ((state != null) && state.contains("STATUS")) {
            String statusName = state.getString("STATUS", UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.example.pjesma.Audioplayer_1583001228_9cf80ed1a6.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING; a
     * failed write is caught and falls through to the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null)
                return;
            try {
                loader.write(this, filename);
                setStatus(SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored value in step; broadcastError reads the field, so callers
     * must set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.pjesma.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences state = getSharedPreferences("com.example.pjesma.Audioplayer_1583001228_9cf80ed1a6.PlaylistManager", MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is visible to getStatus before
                // the broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the reason for the error from this extra, for example ERROR_SAVING or
        // CANCELLED_LOADING.
        intent.putExtra("com.example.pjesma.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            intent.putExtra("com.example.pjesma.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.example.pjesma.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == LOADING || status == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == SAVING || status == EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, and onCreate runs before any intent is handled, so it
        // is set in time.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so a write already under way can finish.
        if ((status != SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
            loader.cancelState = Playlist.PlaylistFile.FileCancelState.CANCELLED;
        if ((builder != null) && (builder.isPending() || builder.isRunning()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Set first so that isLoadingOrExpanding reports true while the file is being
                // read.
                setStatus(LOADING);
                String playlistFilename = intent.getStringExtra("com.example.pjesma.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.example.pjesma.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist;
                if ((playlistFilename == null) || "".equals(playlistFilename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
                else {
                    playlist = loadPlaylist(playlistFilename, maxAgeMillis);
                    // Cancellation wins over the result: a playlist that was read is dropped and
                    // CANCELLED_LOADING is broadcast instead.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                    else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver that calls getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.example.pjesma.PlaylistManager.extra.FILENAME", playlistFilename);
                        loadedIntent.putExtra("com.example.pjesma.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        Intent failedIntent = new Intent();
                        failedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS here is NOT_FOUND, STALE or ERROR_LOADING.
                        failedIntent.putExtra("com.example.pjesma.PlaylistManager.extra.STATUS", this.status.name());
                        failedIntent.putExtra("com.example.pjesma.PlaylistManager.extra.FILENAME", playlistFilename);
                        broadcastManager.sendBroadcast(failedIntent);
                    }
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four extras must name string-array resources, since each is passed to
                    // getStringArray.
                    int filesID = intent.getIntExtra("com.example.pjesma.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesID = intent.getIntExtra("com.example.pjesma.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsID = intent.getIntExtra("com.example.pjesma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesID = intent.getIntExtra("com.example.pjesma.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String newPlaylistFilename = intent.getStringExtra("com.example.pjesma.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so saving is still tried and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(newPlaylistFilename)) &&
                            intent.getBooleanExtra("com.example.pjesma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist newPlaylist = null;
                    // A cancel that arrived before this point skips the expansion entirely.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            builder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesID);
                                String[] titles = resources.getStringArray(titlesID);
                                String[] descriptions = resources.getStringArray(descriptionsID);
                                String[] trackTypes = resources.getStringArray(typesID);
                                // Seeding the builder with the existing tracks makes expand
                                // append to the playlist rather than replace it.
                                builder.files = playlist.files;
                                builder.titles = playlist.titles;
                                builder.descriptions = playlist.descriptions;
                                builder.trackTypes = playlist.trackTypes;
                                newPlaylist = builder.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel during expansion drops the result.
                    if ((builder != null) && builder.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) {
                        // The order is EXPANDED, then AudioService, then currentPlaylist, then the
                        // broadcast; an optional save afterwards moves the status on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        setStatus(EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        expandedIntent.putExtra("com.example.pjesma.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        if (saveAfterExpanding)
                            savePlaylist(newPlaylist, newPlaylistFilename);
                    }
                    else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid, or sets ERROR_SAVING
                // when they are not.
                setStatus(SAVING);
                String playlistFilename = intent.getStringExtra("com.example.pjesma.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, playlistFilename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.cancelState = Playlist.PlaylistFile.FileCancelState.CANCELLED;
                if (builder != null)
                    builder.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
