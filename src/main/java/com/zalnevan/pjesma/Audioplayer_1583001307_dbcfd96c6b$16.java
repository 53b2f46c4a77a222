package com.zalnevan.pjesma;

// Referenced classes of package com.zalnevan.pjesma:
//            Audioplayer_1583001307_dbcfd96c6b, AudioItem

final class AudioItemLoadListener implements ItemLoader.LoadListener {
    final Audioplayer_1583001307_dbcfd96c6b owner;
    final AudioItem audioItem;

    AudioItemLoadListener(Audioplayer_1583001307_dbcfd96c6b owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onItemLoaded(LoadedPlaylistItem item) {
        Audioplayer_1583001307_dbcfd96c6b.handleLoadedItem(owner, audioItem, item);
    }

    @Override
    public final void onStatus(String id, int status) {
        // Only statuses -3 and -1 record the id. Any other status leaves failedItemId unchanged.
        if (status == -3 || status == -1)
            owner.failedItemId = id;
    }
}
