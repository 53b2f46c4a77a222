/*
 * The playlist screen. onCreate registers for the playlist manager's broadcasts, binds to
 * AudioCacheService and asks for the saved playlist. If that playlist cannot be loaded, the
 * default playlist is built from resource arrays. The list adapter reads PlaylistManager's current
 * playlist on every bind. A tap loads the item and then either plays it or queues a download that
 * starts the player once the file is ready. A long press fetches track tags on a background
 * thread, keeps them in the track fields, and shows them through managed dialogs 3 (loading) and 2
 * (info).
 */
package com.zalnevan.pjesma;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;

/**
 * The player screen: the current playlist's tracks; a tap plays a track through the audio cache, a
 * long press shows its info.
 */
public class AudioplayerActivity extends Activity {
    /**
     * The playlist file that is loaded at start and saved after expanding the default playlist.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    /**
     * The cache file name used both to select AudioCacheService's current file and to find the map
     * AudioService looks up.
     */
    static final String CACHE_FILENAME = "audio_cache.json";
    private static final String EXTRA_PREFIX = "com.example.pjesma.PlaylistManager.extra.";

    /**
     * Compared with each item's location when the row is bound. The matching row is shown
     * disabled.
     */
    String failedItemId;
    String trackLocation = "";
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackGenre = "";
    String trackComment = "";
    String trackDescription = "";
    String trackType = "";
    /**
     * True while dialog 2 shows the track info.
     */
    boolean showTrackInfo;
    /**
     * Built by applyTrackInfoFields and read only when dialog 2 is created.
     */
    private String trackInfoText = "";
    private RecyclerView playlistView;
    private AudioCacheService cacheService;

    /**
     * PLAYLIST_NOT_LOADED falls back to the default playlist. PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED just redraw the list from the current playlist.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandDefaultPlaylist();
            } else {
                refreshDisplay(AudioplayerActivity.this);
            }
        }
    };

    /**
     * cacheService is null until the binding connects. handleLoadedItem then plays directly
     * instead of queuing a download.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Selecting the cache file as soon as the service connects means downloads queued from
            // this screen go to the same map AudioService reads.
            cacheService.switchCurrentFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        playlistView = findViewById(R.id.playlist);
        playlistView.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        playlistView.setAdapter(new PlaylistAdapter());

        // The filter must carry the default category because every broadcast here adds
        // CATEGORY_DEFAULT, and an intent with categories matches only a filter that lists them.
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so the result broadcast is not
        // missed. Local broadcasts reach only receivers already registered.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // BIND_AUTO_CREATE creates the cache service if it is not running, and keeps it alive
        // while this screen is bound.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Unregistering and unbinding match the registration and binding made in onCreate, so the
        // destroyed screen receives nothing more.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * With no saved playlist, the default one is built from the resource arrays and saved.
     */
    private void expandDefaultPlaylist() {
        // "default" is passed as the playlist's first argument, and the name comes from resources.
        Playlist playlist = new Playlist("default", getString(R.string.playlist_name));
        playlist.source = getString(R.string.playlist_source);
        // The playlist is set as current before the expand request is sent, so the manager expands
        // this object and the adapter can already count it.
        PlaylistManager.setCurrentPlaylist(playlist);

        Intent intent = new Intent(PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        // Saving after expanding writes PLAYLIST_FILENAME, so the next launch can load it instead
        // of expanding again.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        startService(intent);
    }

    private void playItem(AudioItem item) {
        // The item is loaded before playing, because the location played is the one the loader
        // returns, not necessarily the playlist entry's.
        final PlaylistItemLoader.LoadListener listener = new PlayItemLoadListener(this, item);
        new PlaylistItemLoader(new PlaylistItemLoader.LoadListener() {
            @Override
            public void onLoaded(LoadedPlaylistItem loaded) {
                listener.onLoaded(loaded);
            }

            @Override
            public void onError(String id, int code) {
                listener.onError(id, code);
                // The redraw runs after the listener has handled the error, so a row whose
                // location is now failedItemId shows as disabled.
                refreshDisplay(AudioplayerActivity.this);
            }
        }).load(item.location);
    }

    private void requestTrackInfo(final AudioItem item) {
        // The loading dialog shows before either path runs, so each of their results has a dialog
        // to replace.
        showDialog(3);
        // Without a network, the offline runnable runs on this thread and nothing is fetched.
        if (!NetworkUtils.isAvailable()) {
            new NoNetworkTrackInfoRunnable(this, item).run();
            return;
        }
        final DialogCallback callback = new TrackInfoLoadedCallback(this, item);
        // The tags are read on a new thread, and both outcomes go back to the UI thread through
        // runOnUiThread, because dialogs and views may only be touched there.
        new Thread(() -> {
            try {
                final TrackInfo trackInfo = TrackInfo.read(item.location);
                runOnUiThread(() -> callback.onTrackInfoLoaded(trackInfo));
            } catch (IOException | RuntimeException e) {
                // Catching RuntimeException as well means any failure of the read reaches the
                // error runnable instead of ending the thread.
                runOnUiThread(new TrackInfoErrorRunnable(this));
            }
        }).start();
    }

    /**
     * A downloaded track plays at once; another goes to the audio cache, which starts the player
     * when the download is done.
     */
    static void handleLoadedItem(AudioplayerActivity activity, AudioItem item, LoadedPlaylistItem loaded) {
        // The play intent names CACHE_FILENAME, so AudioService looks up the same map the download
        // is written to.
        Intent play = AudioService.createPlayIntent(activity, loaded.location, CACHE_FILENAME);
        AudioCacheService cache = activity.cacheService;
        // A missing cache connection counts the same as a downloaded file: the track plays at
        // once, and AudioService falls back to the URL if the file is not cached.
        if (cache != null && !cache.isDownloaded(loaded.location)) {
            // The request code is the location's hash, so different locations usually get separate
            // PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras of an existing one with the
            // same code.
            cache.enqueueDownload(loaded.location, false, true, PendingIntent.getService(activity,
                    loaded.location.hashCode(), play, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            activity.startService(play);
        }
    }

    static void clearTrackInfo(AudioplayerActivity activity) {
        // Dialog 2 is made anew from trackInfoText when it shows next.
        activity.removeDialog(2);
        activity.trackLocation = "";
        activity.trackTitle = "";
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackDescription = "";
        activity.trackType = "";
        activity.showTrackInfo = false;
        activity.trackInfoText = "";
    }

    /**
     * The eight fields fill the format arguments of R.string.track_info in this order.
     */
    static void applyTrackInfoFields(AudioplayerActivity activity) {
        Object[] fields = {activity.trackLocation, activity.trackTitle, activity.trackArtist, activity.trackAlbum,
                activity.trackGenre, activity.trackComment, activity.trackDescription, activity.trackType};
        for (int i = 0; i < fields.length; i++) {
            // Null fields are replaced by empty strings before formatting.
            if (fields[i] == null) fields[i] = "";
        }
        activity.trackInfoText = activity.getString(R.string.track_info, fields);
    }

    static void refreshDisplay(AudioplayerActivity activity) {
        // Every row is rebound, which picks up a new playlist and a new failedItemId alike.
        activity.playlistView.getAdapter().notifyDataSetChanged();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and then reused. That is why clearTrackInfo
        // removes dialog 2 so its message can change.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        } else if (id == 2) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_title)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // Closing the info dialog in any way clears showTrackInfo.
            dialog.setOnDismissListener(shown -> showTrackInfo = false);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The adapter keeps no list of its own. The count and the rows come from PlaylistManager's
     * current playlist every time.
     */
    private final class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            // With no current playlist there are no rows, so onBindViewHolder is never asked for
            // an item.
            Playlist playlist = PlaylistManager.getCurrentPlaylist();
            return playlist != null ? playlist.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the
            // inflated row.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.playlist_item, parent, false)) {
            };
        }

        /**
         * The failed item is shown disabled, so it takes no taps.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The current playlist is read again here, so a playlist replaced since the last count
            // must be followed by refreshDisplay.
            final AudioItem item = PlaylistManager.getCurrentPlaylist().getItem(position);
            TextView view = (TextView) holder.itemView;
            view.setText(item.title);
            view.setEnabled(!item.location.equals(failedItemId));
            // Listeners are set on each bind because recycled rows can show a different item than
            // before.
            view.setOnClickListener(clicked -> playItem(item));
            view.setOnLongClickListener(pressed -> {
                requestTrackInfo(item);
                return true;
            });
        }
    }
}
