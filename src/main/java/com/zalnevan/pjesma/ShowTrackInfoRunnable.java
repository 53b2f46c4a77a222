/*
 * Replaces the activity's track info with the item's title and description and opens dialog 2,
 * after removing dialog 3 and clearing old info. Artist, album, genre and comment are set empty;
 * trackLocation and trackType are left unchanged.
 */
package com.zalnevan.pjesma;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioplayerActivity owner;
    final AudioItem audioItem;

    ShowTrackInfoRunnable(AudioplayerActivity owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        AudioplayerActivity.clearTrackInfo(owner);
        AudioplayerActivity.refreshDisplay(owner);
        owner.trackTitle = audioItem.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackDescription = audioItem.description;
        AudioplayerActivity.applyTrackInfoFields(owner);
        owner.showTrackInfo = true;
        owner.showDialog(2);
    }
}
