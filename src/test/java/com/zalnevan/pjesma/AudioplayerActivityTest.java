/*
 * Drives the audio player activity under Robolectric against a Host, which runs the services the
 * activity starts and serves tracks over loopback HTTP. Each test calls launch, which builds and
 * resumes the activity and waits for its three-item list. When savePlaylist is called before
 * launch, it writes a playlist of served files under the activity's playlist file name, so that
 * launch lists those files instead of the default ones. Taps and long presses go to the list's
 * child views, and Host.await pumps the main looper and the started services until each expected
 * state appears.
 */
package com.zalnevan.pjesma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private Host host;
    /**
     * Holds the latest launch only; tearDown ends that one.
     */
    private ActivityController<AudioplayerActivity> controller;
    private AudioplayerActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        // A new Host per test clears the current playlist and registers the cache service for
        // binding before any activity exists.
        host = new Host();
    }

    @After
    public void tearDown() {
        // Every test launches at least once, so controller is set here; the activity ends before
        // the host destroys the services it used.
        controller.pause().stop().destroy();
        host.stop();
    }

    @Test
    public void firstStartBuildsSavesAndListsTheDefaultPlaylistAndTheNextStartLoadsIt() {
        launch();
        // On a first start with no saved file, the default playlist is expanded and written, and
        // the test waits until the status reports SAVED.
        host.await(() -> PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);
        assertEquals("Low tone", text(0));
        assertEquals("High tone", text(2));
        // The default screen width gives two columns; compare five at 800 dp below.
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // Ends the first activity by hand, because launch replaces controller and tearDown ends
        // only the latest.
        controller.pause().stop().destroy();

        // Clearing the in-memory playlist makes the second launch read the file written above, and
        // FRESH marks that load.
        PlaylistManager.setCurrentPlaylist(null);
        launch();
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(host.app));
        assertEquals("Middle tone", text(1));
    }

    @Test
    @Config(qualifiers = "w800dp")
    public void aWiderScreenGetsAColumnForEachTargetWidth() {
        launch();
        assertEquals(5, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        // Detaching and re-adding the list must keep the five columns.
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        assertEquals(5, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void aTapDownloadsTheTrackIntoTheCacheAndPlaysIt() throws Exception {
        String location = savePlaylist("low.wav", "middle.wav", "high.wav") + "middle.wav";
        launch();
        list.getChildAt(1).performClick();
        // Host gives every source a one-second duration, so the shadow player can prepare and
        // report playing.
        host.await(() -> host.service(AudioService.class) != null && host.service(AudioService.class).mediaPlayer.isPlaying());

        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(cache.isDownloaded(location));
        assertTrue(new File(cache.getFilePath(location)).isFile());
        MediaPlayer player = host.service(AudioService.class).mediaPlayer;
        // The player gets the cached file's path, not the URL, so playback comes from the
        // download.
        assertEquals(DataSource.toDataSource(cache.getFilePath(location)), shadowOf(player).getDataSource());
    }

    @Test
    public void aMissingOrNonAudioTrackIsMarkedFailedAndShownDisabled() throws Exception {
        // The host answers missing.wav with 404 and page.html with an HTML page, so each fails in
        // its own way.
        String source = savePlaylist("missing.wav", "page.html", "low.wav");
        launch();
        list.getChildAt(0).performClick();
        host.await(() -> !list.getChildAt(0).isEnabled());
        assertEquals(source + "missing.wav", activity.failedItemId);

        list.getChildAt(1).performClick();
        host.await(() -> !list.getChildAt(1).isEnabled());
        assertEquals(source + "page.html", activity.failedItemId);
        // Only the latest failure stays marked: the second one replaces failedItemId and
        // re-enables the first item.
        assertTrue(list.getChildAt(0).isEnabled());
    }

    @Test
    public void aLongPressShowsTheTrackInfoOrSaysItCannotGetIt() throws Exception {
        String source = savePlaylist("low.wav", "middle.wav", "high.wav");
        // Metadata is keyed by source: low.wav gets some, middle.wav throws on lookup, and
        // high.wav has none.
        ShadowMediaMetadataRetriever.addMetadata(source + "low.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Low");
        ShadowMediaMetadataRetriever.addMetadata(source + "low.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine");
        ShadowMediaMetadataRetriever.addMetadata(source + "low.wav", MediaMetadataRetriever.METADATA_KEY_GENRE, "Test tone");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(source + "middle.wav"), new IllegalArgumentException());
        launch();

        list.getChildAt(0).performLongClick();
        // ProgressDialog is an AlertDialog, so the wait passes over it and ends on the info
        // dialog.
        host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Fields without metadata come out empty; Description and Type come from the playlist
        // written by savePlaylist.
        assertEquals("Location: " + source + "low.wav\nTitle: Low\nArtist: Sine\nAlbum: \nGenre: Test tone\n"
                + "Comment: \nDescription: about low.wav\nType: wav", message);
        assertTrue(activity.showTrackInfo);
        assertNull(shadowOf(activity).getDialogById(3));

        list.getChildAt(1).performLongClick();
        host.await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getDialogById(3));

        dialog.dismiss();
        list.getChildAt(2).performLongClick();
        host.await(() -> activity.showTrackInfo);
        message = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
        // high.wav has no registered metadata, so its Title line is empty.
        assertTrue(message, message.startsWith("Location: " + source + "high.wav\nTitle: \n"));
    }

    /**
     * Launches the player and waits until it lists three tracks.
     */
    private void launch() {
        // setup runs the activity through create, start and resume; the list fills later, hence
        // the wait.
        controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.playlist);
        host.await(() -> list.getChildCount() == 3);
    }

    private String text(int position) {
        return ((TextView) list.getChildAt(position)).getText().toString();
    }

    /**
     * Saves, as the player's playlist, the named files served by the host; gives their source.
     */
    private String savePlaylist(String... files) throws Exception {
        Playlist playlist = new Playlist("served", "Served");
        playlist.source = host.serve();
        playlist.files = files;
        // Titles equal the file names, and descriptions and types feed the track info message.
        playlist.titles = files;
        playlist.descriptions = new String[files.length];
        playlist.trackTypes = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            playlist.descriptions[i] = "about " + files[i];
            playlist.trackTypes[i] = "wav";
        }
        // Written under the activity's playlist file name, so the next launch loads this file
        // instead of building the default playlist.
        new Playlist.PlaylistFile(playlist).write(host.app, AudioplayerActivity.PLAYLIST_FILENAME);
        return playlist.source;
    }
}
