/*
 * Runnable that shows the owning activity's track-info dialog for one audio item when no tag data
 * is available. It closes dialog 3, clears and refreshes the activity's track-info state, keeps
 * the item's location, description and type, sets every tag field to an empty string, then opens
 * dialog 2.
 */
package com.zalnevan.pjesma;

final class NoNetworkTrackInfoRunnable implements Runnable {

    final AudioplayerActivity owner;
    final AudioItem item;

    NoNetworkTrackInfoRunnable(AudioplayerActivity activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public void run() {
        // Same steps as when track info loads, but every tag field is left empty because no info
        // is available.
        this.owner.removeDialog(3);
        AudioplayerActivity.clearTrackInfo(this.owner);
        AudioplayerActivity.refreshDisplay(this.owner);
        this.owner.trackLocation = this.item.location;
        this.owner.trackTitle = "";
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackGenre = "";
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        this.owner.trackType = this.item.type;
        // This runs only after every field above is assigned, so it sees the item's own location,
        // description and type together with the empty tags.
        AudioplayerActivity.applyTrackInfoFields(this.owner);
        this.owner.showTrackInfo = true;
        this.owner.showDialog(2);
    }

}
