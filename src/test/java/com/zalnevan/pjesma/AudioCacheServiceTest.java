/*
 * Robolectric tests for the audio cache service. They drive it through start intents and direct
 * calls, and observe it through local broadcasts collected by a receiver. setUp gets a base URL
 * from the Host helper, creates the service, registers each index file used with null, and listens
 * for six broadcast actions. Tests cover download, duplicate and delete, errors and cancel, saving
 * and reloading an index, the order of save and load, switching and merging indexes, and eviction
 * past capacity.
 */
package com.zalnevan.pjesma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action, broadcast and extra names are built from these prefixes, for example CACHE +
     * "action.DOWNLOAD" and EXTRA + "TO_PATH".
     */
    private static final String CACHE = "com.sampledev.pjesma.AudioCache.";
    private static final String EXTRA = "com.sampledev.pjesma.extra.";
    /**
     * Used only as index keys; no test requests them over the network.
     */
    private static final String KEY = "http://localhost:8080/low.wav";
    private static final String OTHER_KEY = "http://localhost:8080/high.wav";

    private Host host;
    private String source;
    private AudioCacheService service;
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        host = new Host();
        source = host.serve();
        service = host.service(AudioCacheService.class);
        for (String filename : new String[]{"index.json", "other.json", "old.json"}) {
            AudioCacheService.registerCache(filename, null);
        }
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(CACHE + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        host.stop();
    }

    @Test
    public void downloadsOnceReportsTheCachedFileThenDeletesIt() {
        String url = source + "low.wav";
        send("DOWNLOAD", "FROM_URI", url);
        String path = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // Matching the stub file's length shows that the whole file was written.
        assertEquals(new File("stubs/audio/low.wav").length(), new File(path).length());
        assertTrue(service.isDownloaded(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);

        send("DOWNLOAD", "FROM_URI", url);
        assertEquals(path, await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());

        send("DELETE", "FROM_URI", url);
        await("DELETED");
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void aRefusedTypeOrAMissingFileIsAnErrorAndACancelledDownloadStops() {
        // An HTML page and a missing file both end as ERROR, with the URL in the FILE extra.
        // broadcasts is cleared on each round so that await finds this URL's error.
        for (String url : new String[]{source + "page.html", source + "missing.wav"}) {
            broadcasts.clear();
            send("DOWNLOAD", "FROM_URI", url);
            assertTrue(await("ERROR").getStringExtra(EXTRA + "FILE").contains(url));
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            assertFalse(service.isDownloaded(url));
        }

        String url = source + "high.wav";
        service.startDownload(url);
        // The cancel follows the start with no wait, and the test polls until the status reaches
        // CANCELLED.
        service.cancelDownload(url);
        host.await(() -> service.getItem(url).status == CacheItem.Status.CANCELLED);
        assertFalse(service.isDownloaded(url));
    }

    @Test
    public void theSavedIndexIsLoadedBackByANewService() {
        service.switchCurrentFile("index.json");
        // index.json has no saved file yet, so the switch ends in an ERROR broadcast. Later tests
        // await it before changing items.
        assertEquals("", await("ERROR").getStringExtra(EXTRA + "FILE"));
        service.setItemFlag(KEY, true);
        send("SAVE_CACHE", "FILENAME", "index.json");
        await("SAVED");

        // A new service is built after the first is destroyed. Finding KEY downloaded with status
        // READY shows the saved flag was loaded back.
        host.destroy(AudioCacheService.class);
        AudioCacheService.registerCache("index.json", null);
        ServiceController<AudioCacheService> next = Robolectric.buildService(AudioCacheService.class).create();
        next.get().switchCurrentFile("index.json");
        await("LOADED");
        assertTrue(next.get().isDownloaded(KEY));
        assertEquals(CacheItem.Status.READY, next.get().getItem(KEY).status);
        next.destroy();
    }

    @Test
    public void aLoadOfTheIndexBeingSavedWaitsForTheSave() {
        service.switchCurrentFile("index.json");
        await("ERROR");
        broadcasts.clear();
        service.setItemFlag(KEY, true);
        send("SAVE_CACHE", "FILENAME", "index.json");
        send("LOAD_CACHE", "FILENAME", "index.json");
        // SAVE and LOAD are sent back to back. The exact order SAVED then LOADED, with no other
        // broadcast, shows that the load waited for the save.
        host.await(() -> find("LOADED") != null || find("ERROR") != null);
        assertEquals(Arrays.asList(CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED"),
                broadcasts.stream().map(Intent::getAction).collect(Collectors.toList()));
        assertTrue(service.isDownloaded(KEY));
    }

    @Test
    public void aChangeMadeAfterTheSaverWroteIsSavedNextTime() throws Exception {
        service.switchCurrentFile("index.json");
        await("ERROR");
        service.setItemFlag(KEY, true);
        // onStartCommand is called directly, and the saver's intent is taken from the shadow and
        // run by hand. The change to OTHER_KEY comes after that run, so the second save, with
        // ONLY_IF_CHANGED, must still write it.
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "index.json"), 0, 0);
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class).create().get();
        saver.onHandleIntent(shadowOf(host.app).getNextStartedService());
        Thread.sleep(5);
        service.setItemStatus(OTHER_KEY, CacheItem.Status.DOWNLOADED);
        await("SAVED");

        broadcasts.clear();
        host.app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        await("SAVED");
        AudioCacheMap saved = new AudioCacheMap(4, null);
        saved.load(host.app, "index.json");
        assertTrue(saved.contains(OTHER_KEY));
    }

    @Test
    public void switchingSavesTheOldIndexAndLoadsTheNewOne() throws Exception {
        AudioCacheMap other = new AudioCacheMap(4, null);
        other.setFlag(OTHER_KEY, true);
        other.save(host.app, "other.json");
        service.switchCurrentFile("index.json");
        await("ERROR");
        service.setItemFlag(KEY, true);

        // Switching saves the old index under its own name before loading the new one. The service
        // then holds only the new index's keys, while index.json on disk keeps KEY.
        service.switchCurrentFile("other.json");
        host.await(() -> find("SAVED") != null && find("LOADED") != null);
        assertEquals("index.json", find("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isDownloaded(OTHER_KEY));
        assertFalse(service.containsItem(KEY));
        AudioCacheMap saved = new AudioCacheMap(4, null);
        saved.load(host.app, "index.json");
        assertTrue(saved.isDownloaded(KEY));
    }

    @Test
    public void aDownloadTaggedWithTheOldIndexIsFinishedByTheUpdater() throws Exception {
        String url = source + "middle.wav";
        service.switchCurrentFile("index.json");
        await("ERROR");
        // The download starts under index.json and the switch follows at once. The finished
        // download lands in index.json's registered cache and saved file, not in the current
        // index.
        service.startDownload(url);
        service.switchCurrentFile("other.json");

        assertEquals(url, await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        await("SAVED");
        assertFalse(service.containsItem(url));
        assertTrue(AudioCacheService.getCache("index.json").isDownloaded(url));
        AudioCacheMap saved = new AudioCacheMap(4, null);
        saved.load(host.app, "index.json");
        assertTrue(saved.isDownloaded(url));
    }

    @Test
    public void mergingTakesAnotherIndexDeletesItAndMarksAMissingOneNotFound() throws Exception {
        AudioCacheMap old = new AudioCacheMap(4, null);
        old.setFlag(OTHER_KEY, true);
        old.save(host.app, "old.json");
        service.switchCurrentFile("index.json");
        await("ERROR");
        service.setItemFlag(KEY, true);

        // A merge adds old.json's keys to the current ones and then deletes old.json.
        service.loadForMerge("old.json");
        assertEquals("old.json", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isDownloaded(KEY));
        assertTrue(service.isDownloaded(OTHER_KEY));
        host.await(() -> !host.app.getFileStreamPath("old.json").exists());

        SharedPreferences marks = host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        // A file that does not exist is marked in the AudioCacheService preferences under
        // notfound_ plus its name. After that, merging either a merged file or a not-found file
        // starts no service.
        service.loadForMerge("gone.json");
        host.await(() -> marks.getBoolean("notfound_gone.json", false));
        for (String merged : new String[]{"old.json", "gone.json"}) {
            service.loadForMerge(merged);
            assertNull(shadowOf(host.app).peekNextStartedService());
        }
    }

    @Test
    public void pastCapacityTheOldestItemGoesAndItsFileIsDeleted() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records each deletion as the key and its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (from, to, success) -> deleted.add(from + " " + success));
        List<File> files = new ArrayList<>();
        for (String key : new String[]{"first", "second", "third"}) {
            files.add(File.createTempFile(key, ".wav"));
            map.setPath(key, files.get(files.size() - 1).getPath());
            map.setFlag(key, true);
        }
        // Adding the third key evicts the oldest one, first, and deletes its file. The listener
        // gets exactly one call, "first true".
        assertFalse(map.contains("first"));
        assertTrue(map.contains("second") && map.contains("third"));
        assertEquals(Collections.singletonList("first true"), deleted);
        assertFalse(files.get(0).exists());
        assertTrue(files.get(1).exists());
    }

    /**
     * Sends a start intent aimed at the service with one string extra, for example
     * send("DOWNLOAD", "FROM_URI", url).
     */
    private void send(String action, String extra, String value) {
        host.app.startService(new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + extra, value));
    }

    /**
     * Returns the earliest collected broadcast with that action, or null.
     */
    private Intent find(String name) {
        return broadcasts.stream().filter(intent -> intent.getAction().equals(CACHE + "broadcast." + name))
                .findFirst().orElse(null);
    }

    /**
     * Because the earliest match is returned, tests clear broadcasts when the same action may
     * arrive more than once.
     */
    private Intent await(String name) {
        host.await(() -> find(name) != null);
        return find(name);
    }
}
