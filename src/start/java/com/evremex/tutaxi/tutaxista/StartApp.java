/*
 * Runs the app's launcher screen inside Robolectric and saves a picture of it. Host.startProviders
 * first does what a device would do before launch. The launcher activity is then found through the
 * package manager and built through its full setup. The main looper is idled so posted work runs,
 * and the decor view is drawn into a bitmap that is written as a PNG under target/start.
 */
package com.evremex.tutaxi.tutaxista;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the app's host here. Does the host's part (the application, the manifest's
 * providers), starts the launcher activity that the manifest names, and saves what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.startProviders();
        Context context = RuntimeEnvironment.getApplication();
        // The manifest's launcher entry decides which activity runs, so nothing here names it; a
        // package with no launcher entry gives null and the next line fails.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        shadowOf(getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Only the text after the last dot is kept, lowercased, so a short name of .ui.Home
        // becomes home.png.
        File png = new File("target/start/" + launch.getComponent().getShortClassName()
                .replaceAll(".*\\.", "").toLowerCase() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The screen is in " + png.getAbsolutePath());
    }
}
