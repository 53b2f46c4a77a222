package com.zalnevan.pjesma;

// Referenced classes of package com.zalnevan.pjesma:
//            Audioplayer_1583001307_dbcfd96c6b, TrackInfo, AudioItem

final class TrackInfoDialogCallback implements DialogCallback
{
    final Audioplayer_1583001307_dbcfd96c6b owner;
    final AudioItem audioItem;

    TrackInfoDialogCallback(Audioplayer_1583001307_dbcfd96c6b owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Audioplayer_1583001307_dbcfd96c6b.clearTrackInfo(owner);
        owner.infoTitle = audioItem.title;
        if(trackInfo != null)
        {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = audioItem.description;
        Audioplayer_1583001307_dbcfd96c6b.applyTrackInfoFields(owner);
        // Set after the fields are applied, so anything that checks trackInfoReady sees complete
        // data.
        owner.trackInfoReady = true;
        Audioplayer_1583001307_dbcfd96c6b.refreshDisplay(owner);
        owner.showDialog(2);
    }
}
