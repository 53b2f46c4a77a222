/*
 * Background service that loads a playlist from a named file, saves the in-memory playlist to a
 * file, or expands the current playlist from string-array resources, handling one queued intent at
 * a time on its worker thread. Each step records a PlaylistStatus both in a field and in private
 * shared preferences, so other components can poll it through the static readStatus helpers. Each
 * outcome is announced by a local broadcast carrying the status, file name or playlist id. A
 * loaded or expanded playlist is kept in a static field shared with callers. A cancel intent is
 * handled at once in onStartCommand, which flags the service and cancels the running file handler
 * or expander.
 */
package com.zalnevan.pjesma;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
    /**
     * All action and broadcast names are built from this prefix; getActionPrefix exposes it so
     * receivers can match the broadcast actions.
     */
    private static final String ACTION_PREFIX = "com.example.pjesma.Audioplayer_1583001015_cc152deaae.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extras use their own prefix, separate from the actions; the bracketed note after each key
     * gives the type stored under it.
     */
    private static final String EXTRA_PREFIX = "com.example.pjesma.PlaylistManager.extra.";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; // [string]
    /**
     * loadPlaylist reads this as a staleness limit in milliseconds; zero or a negative value turns
     * the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; // [long]
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; // [boolean]
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; // [int]
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; // [int]
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; // [int]
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; // [int]
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; // [string]
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; // [string]

    /**
     * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist;
     * it is replaced only after a successful load or expansion, and it is the source for save and
     * expand.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because these fields are set on the worker thread in onHandleIntent but read from
     * onStartCommand and onDestroy on the main thread.
     */
    private volatile Playlist.PlaylistFile fileHandler;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the value setStatus writes to preferences; broadcasts copy its name into the status
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set by a cancel intent and checked by the worker after loading and before expanding; nothing
     * clears it again.
     */
    private volatile boolean cancelled;

    /**
     * The max age of 0 disables the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(PlaylistManager.ACTION_LOAD, null, context, PlaylistManager.class);

        // Add the file name
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, fileName);

        // Add the max age to the intent
        intent.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it converts the stored name
     * back with valueOf, which throws if the name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.example.pjesma.Audioplayer_1583001015_cc152deaae.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each of these helpers rereads the stored status, so callers can test the service state
     * without holding a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistManager.readStatus(context);
        return (PlaylistStatus.LOADING == currentStatus || PlaylistStatus.EXPANDING == currentStatus);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (PlaylistStatus.EXPANDING == PlaylistManager.readStatus(context));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistManager.readStatus(context);
        return (PlaylistStatus.SAVING == currentStatus || PlaylistStatus.EXPANDING == currentStatus);
    }

    static Playlist getCurrentPlaylist() {
        return PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        PlaylistManager.currentPlaylist = playlist;
    }

    public PlaylistManager() {
        // The name passed to super is the name of the worker thread that runs onHandleIntent.
        super("Audioplayer_1583001015_cc152deaae_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running when the service is destroyed; only a pending or
        // running load has its cancel state set.
        if (PlaylistStatus.SAVING != this.status && null != this.fileHandler && (this.fileHandler.isPending() || this.fileHandler.isRunning())) {
            this.fileHandler.cancelState = Playlist.PlaylistFile.FileCancelState.CANCELLED;
        }
        if (null != this.expander && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = null;
        // The action is captured in this condition and reused by the later branches; a null intent
        // matches none of them and is ignored.
        if (null != intent && PlaylistManager.ACTION_LOAD.equals(action = intent.getAction())) {
            this.setStatus(PlaylistStatus.LOADING);
            Playlist playlist = null;

            // Get the name of the file to load
            String fileName = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);

            // Maximum age of the file before it is considered stale
            long maxAge = intent.getLongExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

            // A missing or empty file name is reported as ERROR_LOADING without touching any file.
            if (null != fileName && !"".equals(fileName)) {
                playlist = this.loadPlaylist(fileName, maxAge);

                // A cancelled read returns from loadPlaylist with the status unchanged, so the
                // cancel is recorded here as CANCELLED_LOADING and goes out through the error
                // broadcast, not the not-loaded one.
                if (this.cancelled || null != this.fileHandler && this.fileHandler.isCancelled() || null != this.expander && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }

            // A null playlist here means the load ended without a result; the status extra tells
            // receivers why, for example STALE or NOT_FOUND.
            if (null == playlist) {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedIntent.putExtra(PlaylistManager.EXTRA_STATUS, this.status.name());
                loadedIntent.putExtra(PlaylistManager.EXTRA_FILENAME, fileName);
                this.broadcastManager.sendBroadcast(loadedIntent);
            } else {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced only on success, so a failed load leaves the
                // previous one in place.
                PlaylistManager.currentPlaylist = playlist;
                loadedIntent.putExtra(PlaylistManager.EXTRA_FILENAME, fileName);
                loadedIntent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
            }
        } else if (null != intent && PlaylistManager.ACTION_SAVE.equals(action)) {
            // Save the playlist currently held in memory to the file specified by the intent
            this.setStatus(PlaylistStatus.SAVING);
            // savePlaylist reports ERROR_SAVING when either the shared playlist or the file name
            // from the intent is missing.
            this.savePlaylist(PlaylistManager.currentPlaylist, intent.getStringExtra(PlaylistManager.EXTRA_FILENAME));
        } else if (null != intent && PlaylistManager.ACTION_CANCEL.equals(action)) {
            // -- Do nothing here --
            // Cancelling is done in onStartCommand(Intent, int, int)
        } else if (null != intent && PlaylistManager.ACTION_EXPAND.equals(action)) {
            // ACTION_EXPAND
            // Expand the supplied entries

            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Copied to a local so the whole expansion works on one playlist even if the shared
            // field is replaced meanwhile.
            Playlist syncPlaylist = PlaylistManager.currentPlaylist;
            String currentPlaylistId = null;
            boolean saveAfterExpanding = false;
            String savePlaylistFileName = null;
            if (null != syncPlaylist) {
                currentPlaylistId = syncPlaylist.id;
                int filesResId = intent.getIntExtra(PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                saveAfterExpanding = intent.getBooleanExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                savePlaylistFileName = intent.getStringExtra(PlaylistManager.EXTRA_FILENAME);
                // An empty target name turns off the follow-up save; a null name is left to
                // savePlaylist, which reports it as ERROR_SAVING.
                if ("".equals(savePlaylistFileName)) saveAfterExpanding = false;
                // A cancel that arrived before this point stops the work before any resources are
                // read.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, syncPlaylist.id);
                    return;
                } else {
                    // Get locale-appropriate resources
                    Resources resources = this.getResources();
                    if (null != resources) {
                        // Get data
                        this.expander = new Playlist.PlaylistExpander(syncPlaylist.id, syncPlaylist.name);
                        if (null != this.expander) {
                            // The four arrays go to expand in this order: files, titles,
                            // descriptions, track types.
                            final String[] fileList = resources.getStringArray(filesResId);
                            final String[] titleList = resources.getStringArray(titlesResId);
                            final String[] descriptionList = resources.getStringArray(descriptionsResId);
                            final String[] typeList = resources.getStringArray(trackTypesResId);
                            // The constructor takes only the id and name, so the rest of the
                            // playlist's metadata is copied onto the expander before build.
                            this.expander.source = syncPlaylist.source;
                            this.expander.author = syncPlaylist.author;
                            this.expander.description = syncPlaylist.description;
                            this.expander.artwork = syncPlaylist.artwork;

                            playlist = this.expander.expand(fileList, titleList, descriptionList, typeList).build();
                        }
                    }
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }

            // Checked before the null test so that a cancelled expansion reports
            // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
            if (null != this.expander && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, currentPlaylistId);
                return;
            }

            if (null == playlist) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, currentPlaylistId);
                return;
            }

            this.setStatus(PlaylistStatus.EXPANDED);
            // The audio service learns of the new playlist before the shared field changes and the
            // broadcast goes out.
            AudioService.onPlaylistExpanded(playlist);

            final Intent expandedIntent = new Intent();
            expandedIntent.setAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            PlaylistManager.currentPlaylist = playlist;
            expandedIntent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(expandedIntent);

            // The follow-up save runs on this worker thread after the expanded broadcast, moving
            // the status on to SAVING and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
                this.savePlaylist(playlist, savePlaylistFileName);
            }

            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unlike onHandleIntent, this runs on the main thread as each intent arrives, so a cancel
        // takes effect while the worker is still busy with an earlier load or expansion.
        if (null != intent && PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel loading or expanding the playlist
            this.cancelled = true;
            if (null != this.fileHandler) {
                this.fileHandler.cancelState = Playlist.PlaylistFile.FileCancelState.CANCELLED;
            }
            if (null != this.expander) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field and the stored preference are updated together, so broadcasts and readStatus
        // report the same value.
        this.status = newStatus;
        this.saveStatusPreference("STATUS", newStatus);
    }

    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        this.fileHandler = new Playlist.PlaylistFile();
        if (null != this.fileHandler) {
            try {
                // Taken before the read, so the read's own duration does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                this.fileHandler.read(this, fileName);
                // A cancelled read returns null with the status unchanged; onHandleIntent turns
                // that into CANCELLED_LOADING.
                if (this.fileHandler.isCancelled() || this.fileHandler.isFailed()) {
                    if (this.fileHandler.isFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                // elapsed exceeds the limit and the file is STALE; a timestamp later than now
                // gives a negative value, which is also STALE.
                long elapsedTime = now - this.fileHandler.timestamp;
                if (0L < maxAge && (0 > elapsedTime || elapsedTime > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = this.fileHandler.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Any path that does not end in a successful write (null playlist, null or empty name, or
     * IOException) falls through to ERROR_SAVING and an error broadcast naming the file.
     */
    private void savePlaylist(Playlist playlist, String newName) {
        if (null != playlist && null != newName && !"".equals(newName)) {
            // Set here as well because the expand path calls this method directly, without the
            // SAVING status set by the save branch.
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets onDestroy see this writer, and it leaves a handler alone
            // while the status is SAVING.
            this.fileHandler = new Playlist.PlaylistFile(playlist);
            if (null == this.fileHandler) {
                return;
            }
            try {
                this.fileHandler.write(this, newName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(newName);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(newName, null);
    }

    private void saveStatusPreference(String field, PlaylistStatus newStatus) {
        SharedPreferences prefs = this.getSharedPreferences("com.example.pjesma.Audioplayer_1583001015_cc152deaae.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(field, newStatus.name());
                // commit stores the change before returning, so a readStatus call made right after
                // setStatus sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is always present; the file name and playlist id are added only when known,
     * so receivers must treat them as optional.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(PlaylistManager.BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(PlaylistManager.EXTRA_STATUS, this.status.name());
        if (null != fileName) errorIntent.putExtra(PlaylistManager.EXTRA_FILENAME, fileName);
        if (null != playlistId) errorIntent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastPlaylistSaved(String newName) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(PlaylistManager.EXTRA_FILENAME, newName);
        this.broadcastManager.sendBroadcast(savedIntent);
    }

}
