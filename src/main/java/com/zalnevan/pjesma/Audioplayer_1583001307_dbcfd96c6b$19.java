package com.zalnevan.pjesma;

import android.widget.Toast;

// Referenced classes of package com.zalnevan.pjesma:
//            Audioplayer_1583001307_dbcfd96c6b

final class TrackInfoFailureRunnable implements Runnable {
    final Audioplayer_1583001307_dbcfd96c6b owner;

    TrackInfoFailureRunnable(Audioplayer_1583001307_dbcfd96c6b owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is closed and no info dialog is shown.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
