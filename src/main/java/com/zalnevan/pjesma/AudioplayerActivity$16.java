package com.zalnevan.pjesma;

final class AudioplayerActivity$16 implements PlaylistItemLoader.LoadListener {

    final AudioplayerActivity owner;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public void onLoaded(LoadedPlaylistItem playlist) {
        AudioplayerActivity.handleLoadedItem(this.owner, this.item, playlist);
    }

    @Override
    public void onError(String id, int responseCode) {
        // Only response codes -3 and -1 record the failed id. Other codes are ignored.
        if (responseCode == -3 || responseCode == -1) {
            this.owner.failedItemId = id;
        }
    }

}
