/*
 * Passes the result of a track URL check to the activity. A success hands the requested item and
 * the loaded result to handleLoadedItem; a failure may record the failed id on the activity.
 */
package com.zalnevan.pjesma;

final class PlayItemLoadListener implements PlaylistItemLoader.LoadListener {

    final AudioplayerActivity owner;
    final AudioItem item;

    PlayItemLoadListener(AudioplayerActivity activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public void onLoaded(LoadedPlaylistItem loadedItem) {
        AudioplayerActivity.handleLoadedItem(this.owner, this.item, loadedItem);
    }

    @Override
    public void onError(String id, int responseCode) {
        // Only response codes -3 and -1 record the failed id. Other codes are ignored.
        if (responseCode == -3 || responseCode == -1) {
            this.owner.failedItemId = id;
        }
    }

}
