/*
 * Exercises PlaylistManager, Audioplayer_1583001228_9cf80ed1a6_PlaylistManager and
 * Audioplayer_1583001307_dbcfd96c6b_PlaylistManager by starting them with action intents and
 * reading the local broadcasts they send back. Requests are named by a prefix plus "action.X" and
 * carry extras keyed under EXTRA; replies arrive as the prefix plus "broadcast.X", with a STATUS
 * extra. run sends one request and lets Host.await execute the started service until the wanted
 * reply or an ERROR arrives. The managers keep their playlist in static state, so setUp clears it
 * for each class, and saved playlists live in the app's private files.
 */
package com.zalnevan.pjesma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra key prefix shared by all three managers' requests and replies.
     */
    private static final String EXTRA = "com.example.pjesma.PlaylistManager.extra.";
    private static final String PREFIX = PlaylistManager.getActionPrefix();

    private Host host;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        // Host clears only PlaylistManager's playlist; these two classes keep their own static
        // playlists, so they are cleared here.
        Audioplayer_1583001228_9cf80ed1a6_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1583001307_dbcfd96c6b_PlaylistManager.setSharedPlaylist(null);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void expandsFromResourcesSavesAndLoadsTheSavedFile() {
        expandThenLoad(PlaylistManager.class, PREFIX, PlaylistManager::setCurrentPlaylist,
                PlaylistManager::getCurrentPlaylist, PlaylistManager.createLoadIntent(host.app, "saved.json"));
        // After a load from file, the status reads FRESH.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(host.app));
        assertEquals("http://localhost:8080/middle.wav", PlaylistManager.getCurrentPlaylist().getItem(1).location);
    }

    @Test
    public void firstAlternativeManagerExpandsAndLoadsTheSameWay() {
        expandThenLoad(Audioplayer_1583001228_9cf80ed1a6_PlaylistManager.class,
                Audioplayer_1583001228_9cf80ed1a6_PlaylistManager.getActionPrefix(),
                Audioplayer_1583001228_9cf80ed1a6_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1583001228_9cf80ed1a6_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1583001228_9cf80ed1a6_PlaylistManager.createLoadIntent(host.app, "saved.json"));
        // Same round trip, but this class reads its status through getStatus and gives its prefix
        // through getActionPrefix.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1583001228_9cf80ed1a6_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void secondAlternativeManagerExpandsAndLoadsTheSameWay() {
        // Here the prefix comes from getPackagePrefix and the playlist from setSharedPlaylist and
        // getSharedPlaylist.
        expandThenLoad(Audioplayer_1583001307_dbcfd96c6b_PlaylistManager.class,
                Audioplayer_1583001307_dbcfd96c6b_PlaylistManager.getPackagePrefix(),
                Audioplayer_1583001307_dbcfd96c6b_PlaylistManager::setSharedPlaylist,
                Audioplayer_1583001307_dbcfd96c6b_PlaylistManager::getSharedPlaylist,
                Audioplayer_1583001307_dbcfd96c6b_PlaylistManager.createLoadIntent(host.app, "saved.json"));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1583001307_dbcfd96c6b_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void loadReportsMissingStaleUnparsableAndUnnamedFiles() throws Exception {
        // A missing file does not send the ERROR broadcast; it yields PLAYLIST_NOT_LOADED with the
        // status NOT_FOUND.
        Intent missing = run(PlaylistManager.createLoadIntent(host.app, "missing.json"), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        new Playlist.PlaylistFile(basePlaylist()).write(host.app, "old.json");
        // Sleeping 20 ms makes the file older than the 10 ms maximum age given below, so the load
        // reports STALE.
        Thread.sleep(20);
        Intent stale = run(PlaylistManager.createLoadIntent(host.app, "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        try (OutputStream out = host.app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // This truncated JSON cannot be parsed, so the load reports ERROR_LOADING and leaves
            // the current playlist null.
            out.write("{\"id\": ".getBytes());
        }
        Intent broken = run(PlaylistManager.createLoadIntent(host.app, "broken.json"), "PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", broken.getStringExtra(EXTRA + "STATUS"));
        assertNull(PlaylistManager.getCurrentPlaylist());

        // A null or empty name goes to the ERROR broadcast rather than to PLAYLIST_NOT_LOADED.
        for (String name : new String[]{null, ""}) {
            Intent unnamed = run(PlaylistManager.createLoadIntent(host.app, name), "ERROR");
            assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandCancelAndSaveReportTheirErrors() {
        // With no current playlist, because Host cleared it, expanding fails with ERROR_EXPANDING
        // and saving fails with ERROR_SAVING.
        Intent noPlaylist = run(expandIntent(PlaylistManager.class, PREFIX, R.array.playlist_titles), "ERROR");
        assertEquals("ERROR_EXPANDING", noPlaylist.getStringExtra(EXTRA + "STATUS"));
        Intent noSave = run(new Intent(PREFIX + "action.SAVE", null, host.app, PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "saved.json"), "ERROR");
        assertEquals("ERROR_SAVING", noSave.getStringExtra(EXTRA + "STATUS"));

        PlaylistManager.setCurrentPlaylist(basePlaylist());
        // Titles from a framework array, in place of the playlist's own titles, make the expand
        // fail as well.
        Intent uneven = run(expandIntent(PlaylistManager.class, PREFIX, android.R.array.emailAddressTypes), "ERROR");
        assertEquals("ERROR_EXPANDING", uneven.getStringExtra(EXTRA + "STATUS"));

        // The CANCEL intent is only queued here; the await inside run starts it before the EXPAND
        // sent next, because Host takes started intents in order, so the expand ends as
        // CANCELLED_EXPANDING.
        host.app.startService(new Intent(PREFIX + "action.CANCEL", null, host.app, PlaylistManager.class));
        Intent cancelled = run(expandIntent(PlaylistManager.class, PREFIX, R.array.playlist_titles), "ERROR");
        assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA + "STATUS"));
        // Host removes a service only when it is an IntentService that stopped itself after its
        // last start, so this waits for the manager to finish before its saved status is read.
        host.await(() -> host.service(PlaylistManager.class) == null);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(host.app));
        assertEquals(0, PlaylistManager.getCurrentPlaylist().size());
    }

    private void expandThenLoad(Class<?> manager, String prefix, Consumer<Playlist> setCurrent,
                                Supplier<Playlist> current, Intent load) {
        // The base playlist has a source but no files; the expand fills the files and titles from
        // the resource arrays.
        setCurrent.accept(basePlaylist());
        Intent expand = expandIntent(manager, prefix, R.array.playlist_titles)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // With SAVE_AFTER_EXPANDING the request goes on to write saved.json, and run waits for
        // PLAYLIST_SAVED, so the file exists before the load below.
        run(expand, prefix, "PLAYLIST_SAVED");
        Playlist expanded = current.get();
        assertArrayEquals(host.app.getResources().getStringArray(R.array.playlist_files), expanded.files);
        assertEquals("Low tone", expanded.getItem(0).title);

        // Clearing the playlist makes the load the only source of what current returns next.
        setCurrent.accept(null);
        run(load, prefix, "PLAYLIST_LOADED");
        Playlist loaded = current.get();
        // The loaded playlist must match the expanded one field by field.
        assertEquals(expanded.name, loaded.name);
        assertArrayEquals(expanded.files, loaded.files);
        assertArrayEquals(expanded.titles, loaded.titles);
        assertArrayEquals(expanded.descriptions, loaded.descriptions);
        assertArrayEquals(expanded.trackTypes, loaded.trackTypes);
    }

    private static Playlist basePlaylist() {
        // No files yet; the source is joined with each file name to form item locations.
        Playlist playlist = new Playlist("default", "Tones");
        playlist.source = "http://localhost:8080/";
        return playlist;
    }

    private Intent expandIntent(Class<?> manager, String prefix, int titlesResId) {
        // titlesResId is the only array the tests vary, to make an expand fail; FILENAME names the
        // file that a save writes and a later load reads.
        return new Intent(prefix + "action.EXPAND", null, host.app, manager)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", titlesResId)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "saved.json");
    }

    private Intent run(Intent request, String broadcast) {
        // Uses PlaylistManager's prefix.
        return run(request, PREFIX, broadcast);
    }

    /**
     * Sends the request and gives the manager's first broadcast of that name; fails when an error
     * comes first.
     */
    private Intent run(Intent request, String prefix, String broadcast) {
        // Listens for every reply the managers send, so that an ERROR can end the wait; adding
        // CATEGORY_DEFAULT lets replies carrying that category still match.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        // Registered before the request starts so that no reply is missed; the list is cleared so
        // that replies from an earlier run do not count.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        broadcasts.clear();
        host.app.startService(request);
        // An ERROR also ends the wait, so a failing request does not run out the 10 s limit; the
        // assertion below then fails unless ERROR was the wanted reply.
        Predicate<Intent> outcome = intent -> intent.getAction().endsWith(".ERROR")
                || intent.getAction().equals(prefix + "broadcast." + broadcast);
        host.await(() -> broadcasts.stream().anyMatch(outcome));
        // Unregistered right away, because LocalBroadcastManager's instance outlives the test.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // Replies are kept in arrival order, so this is the earliest matching one.
        Intent first = broadcasts.stream().filter(outcome).findFirst().get();
        assertEquals(prefix + "broadcast." + broadcast, first.getAction());
        return first;
    }
}
