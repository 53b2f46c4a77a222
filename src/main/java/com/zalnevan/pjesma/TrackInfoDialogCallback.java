/*
 * Once tags are loaded, replaces the activity's track info with the item's title and description
 * plus any loaded artist, album and genre. It then refreshes the display and opens dialog 2. The
 * title always comes from the audio item, never from the tags.
 */
package com.zalnevan.pjesma;

final class TrackInfoDialogCallback implements DialogCallback
{
    final AudioplayerActivity owner;
    final AudioItem audioItem;

    TrackInfoDialogCallback(AudioplayerActivity owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        AudioplayerActivity.clearTrackInfo(owner);
        owner.trackTitle = audioItem.title;
        // A null trackInfo blanks these three fields so that values from an earlier track do not
        // remain.
        if(trackInfo != null)
        {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackGenre = trackInfo.genre;
        } else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackDescription = audioItem.description;
        AudioplayerActivity.applyTrackInfoFields(owner);
        // Set after the fields are applied, so anything that checks showTrackInfo sees complete
        // data.
        owner.showTrackInfo = true;
        AudioplayerActivity.refreshDisplay(owner);
        owner.showDialog(2);
    }
}
