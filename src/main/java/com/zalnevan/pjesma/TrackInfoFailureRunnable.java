package com.zalnevan.pjesma;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final AudioplayerActivity owner;

    TrackInfoFailureRunnable(AudioplayerActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Dialog 3 is closed and no info dialog is shown.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
