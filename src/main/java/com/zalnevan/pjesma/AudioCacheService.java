/*
 * Keeps an AudioCacheMap of audio items, keyed by source URI and tied to a named cache file, and
 * runs the work around it as an Android service. Requests come in through onStartCommand actions,
 * a bound ServiceBinder or the public methods. These start FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater with intents, which report back through local broadcasts
 * to the four inner receivers; the receivers update the map and send AudioCache broadcasts. The
 * static caches map holds maps by cache file name: startSaving registers the map there before
 * starting the saver, and loader results are looked up there. A foreground notification stays up
 * while activeDownloads is above zero. When the count falls to zero, the map is saved if
 * lastChangeTime is later than lastSaveTime.
 */
package com.zalnevan.pjesma;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheInterface setters below write to cacheMap and do nothing while cacheMap is null.
 */
public class AudioCacheService extends Service implements AudioCacheInterface {

    /**
     * Counts calls to startForegroundNotification that have not yet been matched by a finished
     * download. It goes down on DOWNLOADED, CANCELLED or ERROR for a pending item, on updater
     * results for a pending item, or at once when enqueueDownload hands nothing to FileDownloader.
     * It is clamped at zero, and reaching zero saves the changed map and removes the notification.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set from System.currentTimeMillis() by the status listener and after a load or merge;
     * isChanged compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Takes the value of saveStartTime only when the saver reports SAVED for savingFileName, so a
     * cancelled or failed save leaves the map marked as changed.
     */
    private long lastSaveTime;
    /**
     * Stamped when startSaving starts the saver.
     */
    private long saveStartTime;
    /**
     * Source URIs handed to FileDownloader or reported by it as downloading. Every removal sets
     * the field back to null once the set is empty, so isPending has to check for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the cache file that cacheMap belongs to; empty until selectCache runs. It is sent
     * with each download and cancel request, and replies are matched against it.
     */
    private String currentFileName = "";
    /**
     * Name the saver is currently running for, or "" when none; startSaving will not start a
     * second save for the same name.
     */
    private String savingFileName;
    /**
     * Name the non-merge loader is running for, or "". It is cleared by a LOADED reply for the
     * current file, and by CANCELLED, FILE_NOT_FOUND or ERROR replies for that name.
     */
    private String loadingFileName;
    private String queuedFileName = ""; //while loading together with saving
    /**
     * When set, it is called after each STATUS_CHANGE broadcast with the same file and status.
     */
    private StatusListener statusListener;

    /**
     * Set in onCreate; all incoming and outgoing broadcasts of this service go through it, so they
     * stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;

    /**
     * Capacity given to each AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Each call adds one to activeDownloads. startForeground with the same id replaces the one
     * notification, so concurrent downloads share it.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored, and a null map removes the entry for that name. The map is
     * created on first registration. Because it is static, entries outlive a single service
     * instance.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(filename, map);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or for an
     * unknown name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;

        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                cache = caches.get(filename);
            }
        }

        return cache;
    }

    /**
     * Stores the flag "notfound_" plus the file name in preferences named after this class.
     * loadForMerge reads the same key and skips such files. apply() writes the change in the
     * background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences shp = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (shp != null) {
                SharedPreferences.Editor editor = shp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the name first, so it can be found through getCache once the saver
     * starts. A request for the name already in savingFileName is dropped; the change then stays
     * pending for a later isChanged check. saveStartTime is taken here, before the save runs.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFileName)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                saveIntent.putExtra("com.sampledev.pjesma.extra.FILENAME", filename);
                savingFileName = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * With no map registered under the name, a new empty map becomes current, is registered, and a
     * load is started for it. Otherwise the registered map is adopted and gets this service's
     * listeners. When loadIfNeeded is true and it differs from the current map, merge is called on
     * it with the current map first, so items collected before the switch are kept. From the
     * LOADED handler, loadingFileName still equals filename, so the startLoading call in the first
     * branch starts nothing there.
     */
    private void selectCache(String filename, boolean loadIfNeeded) {
        AudioCacheMap savingMap = getCache(filename);

        if (savingMap == null) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            cacheMap.statusListener = statusChangeListener;
            registerCache(filename, cacheMap);
            startLoading(filename);
        } else {
            savingMap.deleteListener = deleteListener;
            savingMap.statusListener = statusChangeListener;
            if (loadIfNeeded) {
                if (cacheMap != null && savingMap != cacheMap) {
                    savingMap.merge(cacheMap);
                }
            }
            cacheMap = savingMap;
        }

        currentFileName = filename;
    }

    /**
     * Saves the current map under currentFileName only when a change is newer than the last
     * finished save.
     */
    private void saveCurrentIfChanged() {
        if (isChanged()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Tells listeners that the item is on disk already, with its source URI and local path, so no
     * download was started.
     */
    private void broadcastAlreadyInCache(String from, String to) {
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.sampledev.pjesma.AudioCache.broadcast.ALREADY_IN_CACHE");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.sampledev.pjesma.extra.FROM_URI", from);
        msgIntent.putExtra("com.sampledev.pjesma.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(msgIntent);
    }

    /**
     * Example: a status change at 200 and a save that started at 150 give true. Both values start
     * at 0, so the result is false until something changes.
     */
    private boolean isChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused. Content text and progress set by callers stay on the builder until
     * they are set again. The channel id must match the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves cacheMap under the given name whether or not that name is currentFileName.
     */
    private void saveFile(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Being a set, a URI that is already present is not added twice.
     */
    private void addPendingDownload(String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from);
    }

    /**
     * Creates the notification channel, makes sure a usable map exists with the status listener
     * attached, and registers each receiver once.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26 on, and foreground notifications there need one.
        // The channel uses low importance, no badge, lights or vibration, and is hidden on the
        // lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Define the notification channel
            final String audioChannelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel audioChannel = new NotificationChannel(
                    "audio_cache",
                    audioChannelName,
                    NotificationManager.IMPORTANCE_LOW);
            audioChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioChannel.setShowBadge(false);
            audioChannel.enableLights(false);
            audioChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioChannel);
        }

        // The field initializer has already created a map. It is replaced here only if it is null
        // or the shared EMPTY_CACHE.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_CACHE) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        // Done here and not in the field initializer because statusChangeListener is declared
        // after cacheMap and is still null when that initializer runs.
        cacheMap.statusListener = statusChangeListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.sampledev.pjesma.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.sampledev.pjesma.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.sampledev.pjesma.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.sampledev.pjesma.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.sampledev.pjesma.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.sampledev.pjesma.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.sampledev.pjesma.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.sampledev.pjesma.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A new instance knows of no running save, so the duplicate guard in startSaving
                // starts from a clear state.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.sampledev.pjesma.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.sampledev.pjesma.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.sampledev.pjesma.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.sampledev.pjesma.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Same reset for the load guard in startLoading.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.sampledev.pjesma.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.sampledev.pjesma.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.sampledev.pjesma.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered before the final save. Because savingFileName is cleared here,
     * saveCurrentIfChanged starts a save even if one was running for the same name, and its result
     * is not received by this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentIfChanged();

        // The map can stay reachable through the static caches map, so its listeners are detached
        // to stop callbacks into this service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind for later binds instead of onBind.
        return true;
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE
     * fall back to currentFileName when no file name is given. START_NOT_STICKY means the system
     * does not restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.sampledev.pjesma.AudioCache.action.START")) {
        } else if (action.equals("com.sampledev.pjesma.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.sampledev.pjesma.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // Example: with ONLY_IF_CHANGED true and no change since the last finished save,
            // nothing is saved; with it false the save is started anyway.
            boolean onlyIfChanged = intent.getBooleanExtra("com.sampledev.pjesma.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || isChanged()) {
                saveFile(filename);
            }
        } else if (action.equals("com.sampledev.pjesma.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.sampledev.pjesma.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // A load of the file being saved waits in queuedFileName for the saver's result.
            if (filename != null && filename.equals(savingFileName)) {
                queuedFileName = filename;
            } else {
                startLoading(filename);
            }
        } else if (action.equals("com.sampledev.pjesma.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.sampledev.pjesma.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.sampledev.pjesma.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.sampledev.pjesma.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.sampledev.pjesma.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra("com.sampledev.pjesma.extra.AUTOPLAY_INTENT");

            enqueueDownload(from, overwrite, autoPlay, pi);
        } else if (action.equals("com.sampledev.pjesma.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.sampledev.pjesma.extra.FROM_URI");

            deleteDownloadedFile(from);
        }

        return START_NOT_STICKY;
    }

    /**
     * Get current cache directory
     *
     * @return Directory String, empty if unknown yet
     */
    public final String getCacheDirectory() {
        // Returns "" while there is no map.
        String directory = "";
        if (cacheMap != null) {
            directory = cacheMap.getDirectory();
        }
        return directory;
    }

    /**
     * Returns true if the item is already in cache, is already pending, or was handed to
     * FileDownloader. It returns false when there is no map, from is null or empty, or the network
     * is unavailable. Worked count: with activeDownloads at 0, a request for a cached file raises
     * it to 1, finds the file, is not pending, so drops it back to 0, saves if changed and removes
     * the notification. A handed-over request leaves it at 1 until the downloader reports.
     */
    public final boolean enqueueDownload(String from, boolean overwrite, boolean autoPlay, PendingIntent pi) {
        // A repeat request for a pending URI returns before touching the counter, so it is counted
        // once.
        if (isPending(from)) {
            // already pending, just return
            return true;
        } else {
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            startForegroundNotification(notification);
        }

        boolean result = false;

        if (cacheMap != null) {
            if (from != null && from.length() > 0) {

                // Without overwrite, an item marked downloaded whose file still exists is reported
                // as READY and not fetched again. If the file is gone, it falls through to a new
                // download.
                if (!overwrite && cacheMap.isDownloaded(from)) {
                    String to = cacheMap.getFilePath(from);
                    File f = new File(to);
                    if (f.exists()) {
                        result = true;
                        cacheMap.setStatus(from, CacheItem.Status.READY);
                        broadcastAlreadyInCache(from, to);
                    }
                }
                if ( ! result && NetworkUtils.isAvailable()) {

                    // QUEUED is set before the downloader starts, so cancelDownload can already
                    // cancel it.
                    cacheMap.setStatus(from, CacheItem.Status.QUEUED);
                    result = true;

                    String directory = cacheMap.getDirectory();
                    File d = new File(directory);
                    // Make sure the directory exists, just in case
                    d.mkdirs();

                    // A new local path is generated and stored for each download, and the stored
                    // path is what goes into TO_PATH.
                    String to = cacheMap.generatePath(from);
                    cacheMap.setPath(from, to);

                    // Put the download url and local path in an intent
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.sampledev.pjesma.extra.FROM_URI", from);
                    downloadIntent.putExtra("com.sampledev.pjesma.extra.TO_PATH", cacheMap.getFilePath(from));
                    downloadIntent.putExtra("com.sampledev.pjesma.extra.ACCEPT_HEADER", "audio/*");

                    downloadIntent.putExtra("com.sampledev.pjesma.extra.AUTOPLAY", autoPlay);

                    // FileDownloader replies carry this name back; FileDownloaderReceiver compares
                    // it with currentFileName to decide which map the reply belongs to.
                    downloadIntent.putExtra("com.sampledev.pjesma.extra.AUDIO_CACHE_FILENAME", currentFileName);

                    downloadIntent.putExtra("com.sampledev.pjesma.extra.TIMESTAMP", System.currentTimeMillis());

                    if (pi != null) {
                        downloadIntent.putExtra("com.sampledev.pjesma.extra.AUTOPLAY_INTENT", pi);
                    }

                    // The downloader is always told not to overwrite; the overwrite argument only
                    // decides whether the cache check above is skipped.
                    downloadIntent.putExtra("com.sampledev.pjesma.extra.OVERWRITE", false);

                    // Responses of type text/html are listed as unacceptable for an audio
                    // download.
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.sampledev.pjesma.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                    // Start downloader service
                    startService(downloadIntent);
                    // Being pending makes the check below keep the counter raised until a result
                    // broadcast arrives.
                    addPendingDownload(from);
                }
            }
        }

        // Only a download handed to FileDownloader has a result that lowers the counter again.
        if (!isPending(from)) {
            activeDownloads--;
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                // save current cache data
                saveCurrentIfChanged();
                stopForeground(true);
            }
        }

        return result;
    }

    /**
     * Plain download: no overwrite, no autoplay, no pending intent.
     */
    public final boolean startDownload(String from) {
        return enqueueDownload(from, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request. Pending and counter cleanup waits for
     * the downloader's CANCELLED broadcast.
     */
    public final void cancelDownload(String from) {
        if (cacheMap != null) {
            if (from != null && from.length() > 0) {
                CacheItem.Status status = cacheMap.getStatus(from);
                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                    Intent msgIntent = new Intent("com.sampledev.pjesma.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    msgIntent.putExtra("com.sampledev.pjesma.extra.FROM_URI", from);

                    msgIntent.putExtra("com.sampledev.pjesma.extra.TIMESTAMP", System.currentTimeMillis());
                    msgIntent.putExtra("com.sampledev.pjesma.extra.AUDIO_CACHE_FILENAME", currentFileName);

                    startService(msgIntent);
                }
            }
        }
    }

    /**
     * Returns true as soon as the item is marked downloaded, before any deletion finishes; also
     * when its path is empty, in which case nothing changes. Deletion runs in a FileDeleteTask and
     * its outcome arrives later as a DELETED or ERROR broadcast. If the file is already gone, the
     * item is reset at once with no broadcast.
     */
    public final boolean deleteDownloadedFile(final String name) {
        boolean result = false;

        if (cacheMap != null) {
            if (name != null && name.length() > 0) {
                if (cacheMap.isDownloaded(name)) {
                    result = true;
                    final String path = cacheMap.getFilePath(name);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                @Override
                                public void onDeleteResult(boolean result) {
                                    if (result) {
                                        // The downloaded flag is cleared and the item is set to
                                        // READY; it stays in the map.
                                        cacheMap.setFlag(name, false);
                                        cacheMap.setStatus(name, CacheItem.Status.READY);
                                        broadcastDeleted(name, path);
                                    } else {
                                        broadcastErrorMessage(name, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            cacheMap.setFlag(name, false);
                            cacheMap.setStatus(name, CacheItem.Status.READY);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * With no map, an empty CacheItem is returned instead of null.
     */
    public final CacheItem getItem(String from) {
        if (cacheMap != null) {
            return cacheMap.getItem(from);
        } else {
            return CacheItem.empty();
        }
    }
    /**
     * These lookups return false or "" while there is no map.
     */
    public final boolean containsItem(String from) {
        if (cacheMap != null) {
            return cacheMap.contains(from);
        }
        return false;
    }
    public final boolean isDownloaded(String from) {
        boolean ret = false;
        if (cacheMap != null) {
            ret = cacheMap.isDownloaded(from);
        }
        return ret;
    }
    public final String getFilePath(String from) {
        String ret = "";
        if (cacheMap != null) {
            ret = cacheMap.getFilePath(from);
        }
        return ret;
    }
    public final String getFileName(String from) {
        String ret = "";
        if (cacheMap != null) {
            ret = cacheMap.getFileName(from);
        }
        return ret;
    }

    @Override
    public final void setItemFlag(String from, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(from, flag);
        }
    }

    @Override
    public final void setItemStatus(String from, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(from, status);
        }
    }

    @Override
    public final void setItemProgressAndStatus(String from, int progressBytes, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(from, progressBytes, status);
        }
    }

    @Override
    public final void setItemProgress(String from, int progressBytes) {
        if (cacheMap != null) {
            cacheMap.setProgress(from, progressBytes);
        }
    }

    /*
    Broadcast intent calls
    */

    final void broadcastErrorMessage(String from, String error) {
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.sampledev.pjesma.AudioCache.broadcast.ERROR");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.sampledev.pjesma.extra.ERROR_MESSAGE", error);
        msgIntent.putExtra("com.sampledev.pjesma.extra.FILE", from);
        localBroadcastManager.sendBroadcast(msgIntent);
    }

    /**
     * False for a null name or when nothing is pending.
     */
    final boolean isPending(String name) {
        return (pendingDownloads != null && name != null && pendingDownloads.contains(name));
    }

    /**
     * Sent once a loaded cache file has become the current map or has been merged into it.
     */
    final void broadcastLoaded(String filename) {
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.sampledev.pjesma.AudioCache.broadcast.LOADED");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.sampledev.pjesma.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(msgIntent);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.sampledev.pjesma.AudioCache.broadcast.DOWNLOADED");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.sampledev.pjesma.extra.FROM_URI", from);
        msgIntent.putExtra("com.sampledev.pjesma.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(msgIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.sampledev.pjesma.AudioCache.broadcast.CANCELLED");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.sampledev.pjesma.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(msgIntent);
    }

    /**
     * Error with no message and an empty FILE, used when there is nothing more specific to report.
     */
    final void broadcastError() {
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.sampledev.pjesma.AudioCache.broadcast.ERROR");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.sampledev.pjesma.extra.FILE", "");
        localBroadcastManager.sendBroadcast(msgIntent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent msgIntent = new Intent();
        msgIntent.setAction("com.sampledev.pjesma.AudioCache.broadcast.DELETED");
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra("com.sampledev.pjesma.extra.FROM_URI", from);
        msgIntent.putExtra("com.sampledev.pjesma.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(msgIntent);
    }

    /*
    Broadcast receivers
    */

    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * sameFilename is true when the reply was sent for the current cache file. An item is
         * handled if sameFilename is true or the current map has the key, so replies for another
         * cache file are still applied to items it shares with the current map.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.sampledev.pjesma.extra.AUDIO_CACHE_FILENAME");
            boolean sameFilename = (filename != null && filename.equals(currentFileName));

            if ("com.sampledev.pjesma.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.sampledev.pjesma.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (sameFilename || cacheMap.contains(from)) {
                        String to = intent.getStringExtra("com.sampledev.pjesma.extra.TO_PATH");
                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADING);

                        // add to pending if it wasn't there
                        addPendingDownload(from);

                        Intent msgIntent = new Intent();
                        msgIntent.setAction("com.sampledev.pjesma.AudioCache.broadcast.DOWNLOADING");
                        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        msgIntent.putExtra("com.sampledev.pjesma.extra.FROM_URI", from);
                        msgIntent.putExtra("com.sampledev.pjesma.extra.TO_PATH", to);
                        localBroadcastManager.sendBroadcast(msgIntent);
                    }
                }
            }

            if ("com.sampledev.pjesma.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.sampledev.pjesma.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (sameFilename || cacheMap.contains(from)) {
                        String to = intent.getStringExtra("com.sampledev.pjesma.extra.TO_PATH");
                        cacheMap.setFlag(from, true);
                        cacheMap.setStatus(from, CacheItem.Status.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.sampledev.pjesma.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            // send the autoplay intent
                            PendingIntent pi = intent.getParcelableExtra("com.sampledev.pjesma.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    // A cancelled pending intent throws CanceledException, which
                                    // is ignored so the remaining bookkeeping still runs.
                                    pi.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }

                        // Read before the entry is removed below. A reply for the current file
                        // counts as pending even when the URI is not in the set.
                        boolean isPendingDownload = (sameFilename || isPending(from));

                        // remove from pending whether it was there or not
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(from, to);

                        if (isPendingDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // save current cache data
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For a reply tagged with another cache file, the update is forwarded to
                    // AudioCacheUpdater with all original extras, including AUTOPLAY and
                    // AUTOPLAY_INTENT. Its SAVED result then reaches AudioCacheUpdaterReceiver. If
                    // the current map also had the key, that URI was handled above too, so
                    // DOWNLOADED can be broadcast twice.
                    if ( ! sameFilename) {
                        String to = intent.getStringExtra("com.sampledev.pjesma.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && from != null && from.length() > 0 &&
                                to != null && to.length() > 0) {
                            Intent msgIntent = new Intent("com.sampledev.pjesma.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                msgIntent.putExtras(intent.getExtras());
                            }
                            msgIntent.putExtra("com.sampledev.pjesma.extra.AUDIO_CACHE_FILENAME", filename);
                            msgIntent.putExtra("com.sampledev.pjesma.extra.KEY", from);
                            msgIntent.putExtra("com.sampledev.pjesma.extra.PATH", to);

                            ContextCompat.startForegroundService(AudioCacheService.this, msgIntent);
                        }
                    }
                }
            }

            if ("com.sampledev.pjesma.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.sampledev.pjesma.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (sameFilename || cacheMap.contains(from)) {
                        // Both sizes are longs and are cast to int for setProgress(max, progress).
                        long progressBytes = intent.getLongExtra("com.sampledev.pjesma.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.sampledev.pjesma.extra.TOTAL_BYTES", 0);
                        String to = intent.getStringExtra("com.sampledev.pjesma.extra.TO_PATH");
                        String name = "";
                        if (to != null) {
                            name = to;

                            // Shows only the file name: "/a/b/song.mp3" gives "song.mp3". A
                            // backslash is tried only when there is no forward slash, and a path
                            // with neither is shown whole.
                            int slash = name.lastIndexOf('/');
                            if (slash < 0) {
                                slash = name.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                name = name.substring(slash + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Reusing the foreground notification id updates the same notification
                        // instead of adding one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.sampledev.pjesma.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.sampledev.pjesma.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (sameFilename || cacheMap.contains(from)) {
                        // The item keeps its entry with status CANCELLED; only the pending entry
                        // and the counter are cleared below.
                        cacheMap.setStatus(from, CacheItem.Status.CANCELLED);

                        if (sameFilename || isPending(from)) {
                            // remove from pending
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // save current cache data
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.sampledev.pjesma.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.sampledev.pjesma.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (sameFilename || cacheMap.contains(from)) {
                        cacheMap.setStatus(from, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.sampledev.pjesma.extra.ERROR_MESSAGE");
                        // With a message, the error goes out with the text and the URI; without
                        // one, broadcastError sends an empty FILE.
                        if (message != null && message.length() > 0) {
                            Intent msgIntent = new Intent();
                            msgIntent.setAction("com.sampledev.pjesma.AudioCache.broadcast.ERROR");
                            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            msgIntent.putExtra("com.sampledev.pjesma.extra.ERROR_MESSAGE", message);
                            msgIntent.putExtra("com.sampledev.pjesma.extra.FILE", from);
                            localBroadcastManager.sendBroadcast(msgIntent);
                        } else {
                            broadcastError();
                        }

                        if (sameFilename || isPending(from)) {
                            // remove from pending
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // save current cache data
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on replies for savingFileName, so results of a save that has since been replaced
     * are ignored. Each of the three outcomes clears savingFileName and then starts a load that
     * was waiting for this save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override

        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.sampledev.pjesma.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.pjesma.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The save time is when the save started. A change made while the saver was
                    // running stays unsaved. Example: change at 110, save started at 105, SAVED
                    // received at 120 gives isChanged() true.
                    lastSaveTime = saveStartTime;

                    Intent msgIntent = new Intent();
                    msgIntent.setAction("com.sampledev.pjesma.AudioCache.broadcast.SAVED");
                    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    msgIntent.putExtra("com.sampledev.pjesma.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(msgIntent);

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.sampledev.pjesma.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.pjesma.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so isChanged stays true and a
                // later saveCurrentIfChanged tries again.
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if ("com.sampledev.pjesma.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.pjesma.extra.FILENAME");
                // As with CANCELLED, a failed save does not count as saved.
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoading(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Skipped for a null or empty name or for the name already loading. A load started here
     * satisfies a queued request for the same file, so the queue is cleared.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && ! filename.equals(loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.sampledev.pjesma.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(loadIntent);

            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Asks the loader to load another cache file and merge it into the current map. Files flagged
     * as not found and the current file are skipped. loadingFileName is not set, so merge loads
     * are not limited by the load guard.
     */
    public final void loadForMerge(String filename) {
        if (filename.length() > 0) {
            boolean markedNotFound = false;
            SharedPreferences shp = getSharedPreferences(
                    AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (shp != null) {
                markedNotFound = shp.getBoolean("notfound_" + filename, false);
            }
            if ( ! markedNotFound && ! filename.equals(currentFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.sampledev.pjesma.extra.FILENAME", filename);
                loadIntent.putExtra("com.sampledev.pjesma.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Handles loader replies in two modes: MERGE_AND_DELETE merges another cache file into the
     * current map, and a plain load makes the loaded file the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override

        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.sampledev.pjesma.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.pjesma.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.sampledev.pjesma.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean success = false;
                        if (!filename.equals(currentFileName)) {
                            // Expects the loaded map under the loaded file name in caches. Nothing
                            // happens if it is missing or is the current file.
                            AudioCacheMap loadedMap = getCache(filename);
                            if (loadedMap != null) {
                                loadedMap.deleteListener = deleteListener;
                                loadedMap.statusListener = statusChangeListener;
                                // merge is called on the loaded map with the current map. The
                                // loaded map then becomes current and is registered under
                                // currentFileName, so later saves write the merged result to the
                                // current file.
                                if (loadedMap != cacheMap) {
                                    if (cacheMap != null) {
                                        loadedMap.merge(cacheMap);
                                    }
                                }
                                cacheMap = loadedMap;
                                registerCache(currentFileName, cacheMap);

                                // The merged file in app storage is deleted in the background; the
                                // outcome is ignored.
                                File f = getFileStreamPath(filename);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public void onDeleteResult(boolean result) {
                                        }
                                    }).execute(path);
                                }
                                // Flagging the file and dropping its entry means loadForMerge will
                                // not load it again. Example: current "main", merged "old": caches
                                // then maps "main" to the merged map, has no "old", and
                                // "notfound_old" is true.
                                markNotFound(AudioCacheService.this, filename);
                                if (caches != null) {
                                    caches.remove(filename);
                                }

                                success = true;
                            }
                        }
                        if (success) {
                            // Marks the map as changed so the next save writes the merged data.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load counts only if its file is still current. Otherwise the
                        // result is ignored and loadingFileName keeps its value.
                        if (filename.equals(currentFileName)) {
                            // With true, merge is called on the loaded map with the in-memory map,
                            // so items added while the load ran are kept.
                            selectCache(filename, true);

                            if (filename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            loadingFileName = "";
                        }
                    }
                }
            }

            if ("com.sampledev.pjesma.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.pjesma.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);

                    loadingFileName = "";
                }
            }

            // For a merge, a missing file is flagged so it is not asked for again. For a plain
            // load, the error is reported only if the name matches loadingFileName.
            if ("com.sampledev.pjesma.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.pjesma.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.sampledev.pjesma.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }

            if ("com.sampledev.pjesma.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.sampledev.pjesma.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.sampledev.pjesma.extra.MERGE_AND_DELETE", false);
                // Merge failures are ignored, and the file is not flagged.
                if ( ! merge) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to another cache file; pending
     * and counter cleanup applies only to URIs still in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override

        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.sampledev.pjesma.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.sampledev.pjesma.extra.KEY");
                if (from != null && from.length() > 0) {
                    String to = intent.getStringExtra("com.sampledev.pjesma.extra.PATH");
                    // AUTOPLAY and AUTOPLAY_INTENT are the extras copied from the downloader's
                    // DOWNLOADED broadcast.
                    boolean autoPlay = intent.getBooleanExtra("com.sampledev.pjesma.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        // send the autoplay intent
                        PendingIntent pi = intent.getParcelableExtra("com.sampledev.pjesma.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }

                    boolean isPendingDownload = isPending(from);

                    // A URI whose DOWNLOADED was already handled by FileDownloaderReceiver is no
                    // longer pending here, so only the broadcast goes out.
                    if (isPendingDownload) {
                        // remove from pending only if it was there
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(from, to);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // save current cache data
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(from, to);
                    }
                }
            }

            if ("com.sampledev.pjesma.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.sampledev.pjesma.extra.KEY");
                if (from != null && from.length() > 0) {
                    // No broadcast is sent for a cancelled or failed update; only a still-pending
                    // URI releases its count.
                    if (isPending(from)) {
                        // remove from pending only if it was there
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // save current cache data
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.sampledev.pjesma.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.sampledev.pjesma.extra.KEY");
                if (from != null && from.length() > 0) {
                    if (isPending(from)) {
                        // remove from pending only if it was there
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // save current cache data
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /*
    End Broadcast receivers
    */

    private static Map<String, AudioCacheMap> caches = null;

    /**
     * Called by AudioCacheMap with the result of a file deletion. Success sends DELETED and
     * failure sends an error naming the path. It must stay above cacheMap, because field
     * initializers run in text order.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String from, String to, boolean success) {
            if (success) {
                broadcastDeleted(from, to);
            } else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };

    /**
     * Created when the service object is built, before onCreate. The status listener is attached
     * later in onCreate.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * Each status change marks the map as changed, broadcasts STATUS_CHANGE with the enum name,
     * and then calls statusListener if one is set.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            Intent msgIntent = new Intent();
            msgIntent.setAction("com.sampledev.pjesma.AudioCache.broadcast.STATUS_CHANGE");
            msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
            msgIntent.putExtra("com.sampledev.pjesma.extra.STATUS", status.name());
            msgIntent.putExtra("com.sampledev.pjesma.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(msgIntent);

            if (statusListener != null) {
                statusListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * An empty name or the current name does nothing. With no current name yet, the target map is
     * selected with merging, so in-memory items are kept. Otherwise the current map is registered
     * and saved under the old name, even if unchanged, and the target is selected without merging.
     * Example: switching from "a" to "b" saves "a", then adopts a registered "b" or starts loading
     * it into a new empty map.
     */
    public final void switchCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                } else {
                    if (currentFileName == null || currentFileName.length() <= 0) {
                        selectCache(filename, true);
                        return;
                    } else {
                        // Keeping the old map registered lets a later switch back find it through
                        // getCache instead of reloading it.
                        registerCache(currentFileName, cacheMap);
                        saveFile(currentFileName);
                    }
                }
            }
            // Also reached when there is no map, which skips saving the old file.
            selectCache(filename, false);
        }
    }
}
