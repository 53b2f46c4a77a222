/*
 * Closes dialog 3 on the owning activity and shows a long toast saying the track info could not be
 * obtained.
 */
package com.zalnevan.pjesma;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final AudioplayerActivity owner;

    TrackInfoErrorRunnable(AudioplayerActivity activity) {
        this.owner = activity;
    }

    @Override
    public void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
