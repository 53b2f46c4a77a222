package com.zalnevan.pjesma;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's launcher activity with Robolectric as its host, prints the tracks the screen
 * lists, taps the first and prints whether it plays. Run: mvn -q test -Dtest=StartExample, with
 * the audio server (python3 -m http.server 8080 --directory stubs/audio) running.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        RecyclerView list = activity.findViewById(R.id.playlist);
        host.await(() -> list.getChildCount() > 0);

        System.out.println("Playlist \"" + PlaylistManager.getCurrentPlaylist().name + "\":");
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
        }

        TextView first = (TextView) list.getChildAt(0);
        first.performClick();
        host.await(() -> !first.isEnabled() || host.service(AudioService.class) != null
                && host.service(AudioService.class).mediaPlayer.isPlaying());
        System.out.println(first.isEnabled() ? "Playing: " + first.getText()
                : "Not reachable: " + first.getText() + " (is the audio server running?)");
        host.stop();
    }
}
