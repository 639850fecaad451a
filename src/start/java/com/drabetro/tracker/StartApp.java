/*
 * Runs the app once under Robolectric with native graphics. It starts the tracking server
 * replacement, points the app at its address through a system property, builds MainActivity from a
 * launcher intent, and runs the main looper for about four seconds of wall time. It then records
 * which fragment fills the container and the stored user id, draws the window into a bitmap and
 * writes that bitmap as a PNG. The server is stopped in finally, even when a step fails.
 */
package com.drabetro.tracker;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.drabetro.tracker.manager.NetworkManager;
import com.drabetro.tracker.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import trackingserver.TrackingServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android does (the manifest's application, then the launcher activity)
 * against the tracking server replacement, lets it settle, prints the screen it shows and saves a
 * picture of it as target/start-screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TrackingServer server = new TrackingServer();
        // Set before the activity is built, so code run during its launch can read the address.
        System.setProperty(NetworkManager.PROPERTY_SERVER_URL, server.start());
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
            long settled = System.currentTimeMillis() + 4000;
            while (System.currentTimeMillis() < settled) {
                // Each turn advances the looper clock by 100 ms, then sleeps briefly so replies
                // from other threads can be posted before the next turn.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            View decor = activity.getWindow().getDecorView();
            // The decor view must already be measured, because a zero width or height makes
            // createBitmap throw.
            Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(picture));
            File file = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + (screen == null ? "none" : screen.getClass().getSimpleName())
                    + ", user id " + TrackerApplication.getInstance().getPreferenceManager().getCurrentUserId()
                    + "; picture saved as " + file.getPath());
        } finally {
            server.stop();
        }
    }
}
