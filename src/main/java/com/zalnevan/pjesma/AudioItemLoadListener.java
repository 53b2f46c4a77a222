/*
 * Adapter from the item loader's callbacks to the player screen for one playlist track. A
 * successful load goes to AudioplayerActivity.handleLoadedItem. An error may record the failed id
 * in the activity's failedItemId field.
 */
package com.zalnevan.pjesma;

final class AudioItemLoadListener implements PlaylistItemLoader.LoadListener {
    final AudioplayerActivity owner;
    final AudioItem audioItem;

    AudioItemLoadListener(AudioplayerActivity owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(LoadedPlaylistItem item) {
        // Passes the original playlist entry along with the loaded item, since the loaded location
        // can differ from the entry's.
        AudioplayerActivity.handleLoadedItem(owner, audioItem, item);
    }

    @Override
    public final void onError(String id, int status) {
        // Only statuses -3 and -1 record the id. Any other status leaves failedItemId unchanged.
        if (status == -3 || status == -1)
            owner.failedItemId = id;
    }
}
