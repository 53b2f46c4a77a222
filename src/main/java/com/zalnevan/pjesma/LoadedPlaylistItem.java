package com.zalnevan.pjesma;

/**
 * A track whose URL answered with audio; location is where it led after redirects.
 */
final class LoadedPlaylistItem {
    final String location;

    LoadedPlaylistItem(String location) {
        this.location = location;
    }
}
