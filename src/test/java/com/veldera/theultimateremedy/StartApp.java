/*
 * Walks the chain of started activities with Robolectric's native graphics and draws each decor
 * view into a PNG file. Each next activity is built from the very intent the previous one sent, so
 * any extras it carries reach it. The loop ends when the latest activity has started nothing.
 */
package com.veldera.theultimateremedy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does: SlashActivity, then each activity that the last one
 * started, writing a picture of each screen to target/screens/NAME.png. Run it with
 * mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Device.install();
        Activity activity = Robolectric.setupActivity(SlashActivity.class);
        show(activity);
        // One second lets the splash delay fire before its started activity is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next;
        // On a first run MainActivity starts SettingsActivity, so the loop goes on and captures
        // that screen too.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            Class<? extends Activity> type =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
            show(activity);
        }
    }

    private static void show(Activity activity) throws Exception {
        // Runs pending layout and posted work so the decor view has its size before it is drawn.
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Files are named by simple class name, so an activity that appears twice overwrites its
        // earlier picture.
        File file = new File("target/screens/" + activity.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getSimpleName() + ": " + file);
    }
}
