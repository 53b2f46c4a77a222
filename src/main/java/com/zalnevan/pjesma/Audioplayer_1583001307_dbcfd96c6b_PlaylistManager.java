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

/**
 * IntentService, so load, expand and save intents run one at a time on a worker thread. Results go
 * out as local broadcasts. Status is also written to shared preferences so the static
 * isLoading/isSaving checks can read it from any context.
 */
public class Audioplayer_1583001307_dbcfd96c6b_PlaylistManager extends IntentService {
	/**
	 * Action to load a playlist.
	 */
	private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";

	/**
	 * Action to expand a playlist.
	 */
	private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";

	/**
	 * Action to save a playlist.
	 */
	private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";

	/**
	 * Action to cancel loading or expanding a playlist.
	 */
	private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

	/**
	 * Extra.
	 */
	private static final String EXTRA_FILENAME = "com.example.pjesma.PlaylistManager.extra.FILENAME";

	/**
	 * Extra.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.example.pjesma.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Extra.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.example.pjesma.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Extra.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.pjesma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.pjesma.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra to save an expanded playlist.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.pjesma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extra to indicate the maximum age of a loaded playlist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.pjesma.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Extra containing the ID of the playlist loaded or expanded.
	 */
	static final String EXTRA_PLAYLIST_ID = "com.example.pjesma.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Extra containing the status of this PlaylistManager.
	 */
	static final String EXTRA_STATUS = "com.example.pjesma.PlaylistManager.extra.STATUS";

	/**
	 * Playlist that this PlaylistManager loaded or expanded.
	 */
	private static Playlist sharedPlaylist;

	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audioplayer_1583001307_dbcfd96c6b_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check. The 24 h default in onHandleIntent only applies when this
		// extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist in the specified file.
	 * 
	 * @param filename   File to load.
	 * @param maxAgeMillis  The maximum age of the populated `Playlist` in milliseconds. A playlist
	 * exceeding this age will not be returned. Set this parameter to 0 to ignore the check.
	 * @return  The loaded playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistLoader = new Playlist.PlaylistFile();
		Playlist newPlaylist = null;

		if (playlistLoader != null) {
			try {
				// Load the playlist.
				final long currentTime = System.currentTimeMillis();
				playlistLoader.read(this, filename);
				
				if (playlistLoader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed())
					return newPlaylist;

				final long playlistAge = currentTime - playlistLoader.timestamp;
				
				// A maxAgeMillis of 0 or less skips the age check. A negative age (timestamp ahead
				// of the clock) counts as stale. Example: maxAgeMillis 86400000 (24 h) and a file
				// saved 2 h ago gives an age of 7200000, so the playlist is FRESH.
				if (maxAgeMillis <= 0 || playlistAge >= 0 && playlistAge <= maxAgeMillis) {
					newPlaylist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(newPlaylist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = wrapper.getSharedPreferences("com.example.pjesma.Audioplayer_1583001307_dbcfd96c6b.PlaylistManager", MODE_PRIVATE);

		if (sp != null && sp.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Gets the prefix of this manager's actions and broadcasts.
	 *
	 * @return  The prefix.
	 */
	public static String getPackagePrefix() {
		return "com.example.pjesma.Audioplayer_1583001307_dbcfd96c6b.PlaylistManager.";
	}

	/**
	 * Sets the shared playlist.
	 */
	static void setSharedPlaylist(Playlist newSharedPlaylist) {
		sharedPlaylist = newSharedPlaylist;
	}

	/**
	 * Loader that fills out a Playlist.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Loader that reads a playlist from storage.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;

	/**
	 * Whether this PlaylistManager has been cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Object that can broadcast local messages.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The status of the PlaylistManager service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1583001307_dbcfd96c6b_PlaylistManager() {
		super("Audioplayer_1583001307_dbcfd96c6b_PlaylistManager");
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Save the populated playlist.
		boolean success = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field so a cancel during the save targets this saver.
			playlistLoader = new Playlist.PlaylistFile(playlist);

			if (playlistLoader != null) {
				try {
					playlistLoader.write(this, filename);
					success = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		if (success) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the status of this Manager.
	 *
	 * @param newStatus  New status of this Manager.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus("STATUS", newStatus);
	}

	/**
	 * Broadcasts that the specified file has been saved.
	 *
	 * @param filename  File that has been saved with no fatal errors.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getPackagePrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Stores the current status of the PlaylistManager in a set of shared preferences.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences("com.example.pjesma.Audioplayer_1583001307_dbcfd96c6b.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a readStatus right after sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts that there was an error.
	 *
	 * @param filename    File with the error. May be null if not applicable.
	 * @param playlistId  Playlist ID with the error. May be null if not applicable.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getPackagePrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus before this.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the shared playlist.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts because an expand may end in a save.
	 */
	static boolean isSaving(ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a load or an unsaved save is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.cancelState = Playlist.PlaylistFile.FileCancelState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist newPlaylist;

				if (filename != null && !"".equals(filename))
					newPlaylist = loadPlaylist(filename, maxAgeMillis);
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Any cancel flag counts here, including one left on the expander by an earlier
				// expand. In that case the load is reported as CANCELLED_LOADING even if it
				// succeeded.
				if (!cancelled && !(playlistLoader != null && playlistLoader.isCancelled()) && !(playlistExpander != null && playlistExpander.isCancelled())) {
					Intent broadcast;

					if (newPlaylist != null) {
						broadcast = new Intent();
						broadcast.setAction(getPackagePrefix() + "broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before sending so receivers of PLAYLIST_LOADED can fetch
						// it with getSharedPlaylist().
						sharedPlaylist = newPlaylist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					} else {
						broadcast = new Intent();
						broadcast.setAction(getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expand a playlist.
				Playlist newPlaylist = null;
				Playlist playlist = sharedPlaylist;

				if (playlist != null) {
					String playlistId = playlist.id;
					// 0 is the default when an extra is missing. getStringArray(0) throws
					// Resources.NotFoundException, so all four IDs must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpand;

					// A null filename is not caught here. In that case the save flag is still
					// read, and savePlaylist then rejects the name with ERROR_SAVING.
					if ("".equals(filename))
						saveAfterExpand = false;
					else
						saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();

						if (resources != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// expand runs.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.source = playlist.source;
								playlistExpander.author = playlist.author;
								playlistExpander.artwork = playlist.artwork;
								newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(newPlaylist);

						Intent broadcast = new Intent();
						broadcast.setAction(getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before broadcasting so receivers read the expanded
						// playlist.
						sharedPlaylist = newPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcast);

						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and ends as SAVED or ERROR_SAVING.
						if (saveAfterExpand)
							savePlaylist(newPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(sharedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (playlistLoader != null)
				playlistLoader.cancelState = Playlist.PlaylistFile.FileCancelState.CANCELLED;

			if (playlistExpander != null)
				playlistExpander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
