/*
 * Reads the title, artist, album and genre tags from an audio location with the platform metadata
 * retriever and holds them as an immutable value. Any single tag may be null.
 */
package com.zalnevan.pjesma;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of a track.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String genre;

    private TrackInfo(String title, String artist, String album, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Null when the track has none of these tags. The retriever throws a RuntimeException when it
     * can't read the location.
     */
    static TrackInfo read(String location) throws IOException {
        // The retriever is released in finally, so its native resources are freed even when
        // setDataSource or an extraction throws.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map is passed, so no extra request headers are added for a network
            // location.
            retriever.setDataSource(location, new HashMap<String, String>());
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (title == null && artist == null && album == null && genre == null) {
                return null;
            }
            return new TrackInfo(title, artist, album, genre);
        } finally {
            retriever.release();
        }
    }
}
