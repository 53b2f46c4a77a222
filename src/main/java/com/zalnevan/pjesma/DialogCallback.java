package com.zalnevan.pjesma;

interface DialogCallback {
    /**
     * trackInfo is null when the track has no tags.
     */
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
