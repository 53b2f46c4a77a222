/*
 * Callback that closes dialog 3 once track info has loaded for an audio item. It copies the item's
 * location, description and type, plus the loaded title, artist, album and genre, into the owning
 * activity, then applies and refreshes them and opens dialog 2.
 */
package com.zalnevan.pjesma;

final class TrackInfoLoadedCallback implements DialogCallback {

    final AudioplayerActivity owner;
    final AudioItem item;

    TrackInfoLoadedCallback(AudioplayerActivity activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        AudioplayerActivity.clearTrackInfo(this.owner);
        this.owner.trackLocation = this.item.location;
        // A null result leaves the same empty tag fields as the no-network runnable does.
        if (trackInfo != null) {
            this.owner.trackTitle = trackInfo.title;
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackGenre = trackInfo.genre;
        } else {
            this.owner.trackTitle = "";
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
        }
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        this.owner.trackType = this.item.type;
        AudioplayerActivity.applyTrackInfoFields(this.owner);
        this.owner.showTrackInfo = true;
        AudioplayerActivity.refreshDisplay(this.owner);
        this.owner.showDialog(2);
    }

}
