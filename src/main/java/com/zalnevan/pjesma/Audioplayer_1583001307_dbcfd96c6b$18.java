package com.zalnevan.pjesma;

// Referenced classes of package com.zalnevan.pjesma:
//            Audioplayer_1583001307_dbcfd96c6b, AudioItem

final class ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_1583001307_dbcfd96c6b owner;
    final AudioItem audioItem;

    ShowTrackInfoRunnable(Audioplayer_1583001307_dbcfd96c6b owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1583001307_dbcfd96c6b.clearTrackInfo(owner);
        Audioplayer_1583001307_dbcfd96c6b.refreshDisplay(owner);
        owner.infoTitle = audioItem.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = audioItem.description;
        Audioplayer_1583001307_dbcfd96c6b.applyTrackInfoFields(owner);
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
