/*
 * Runs the launcher outside a device by using a Robolectric test as the program's entry point.
 * main runs just the start test method through JUnitCore and prints each failure's trace, and the
 * exit code is 0 only on success. The test installs eight apps and sets a wallpaper, then starts
 * LauncherActivity, or MainActivity when the start system property is "MainActivity". It prints
 * the visible apps with their positions and text sizes. It then draws the wallpaper and the window
 * into a bitmap and saves it as a PNG under target.
 */
package com.selvidex.ap15;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;

import com.selvidex.ap15.utils.App;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

/**
 * The start command, not a test: Robolectric is the host. Plays the phone's part (installed apps
 * and a wallpaper), starts LauncherActivity, or MainActivity with -Dstart=MainActivity, prints the
 * apps it lists and writes what it draws to a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        // Request.method limits the run to the start method, so the class's Robolectric runner
        // still sets up the Android environment.
        Result result = new JUnitCore().run(Request.method(Start.class, "start"));
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Phone.install("com.android.contacts", "com.android.contacts.activities.PeopleActivity", "Contacts");
        Phone.install("com.android.settings", "com.android.settings.Settings", "Settings");
        Phone.install("com.android.camera", "com.android.camera.Camera", "Camera");
        Phone.install("com.android.email", "com.android.email.activity.Welcome", "Email");
        Phone.install("com.android.music", "com.android.music.MusicBrowserActivity", "Music");
        Phone.install("com.android.calculator2", "com.android.calculator2.Calculator", "Calculator");
        Phone.install("com.android.calendar", "com.android.calendar.AllInOneActivity", "Calendar");
        Phone.install("org.example.notes", "org.example.notes.NotesActivity", "Notes");
        // The wallpaper is set before the activity starts, since the draw step below reads it back
        // from WallpaperManager.
        Phone.wallpaper(Color.rgb(20, 40, 70));

        boolean earlierScreen = "MainActivity".equals(System.getProperty("start"));
        Class<? extends Activity> screenClass = earlierScreen ? MainActivity.class : LauncherActivity.class;
        Activity activity = Robolectric.buildActivity(screenClass).setup().get();
        // Running the queued main-looper work lets the activity finish loading and laying out its
        // apps before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        App[] apps;
        if (earlierScreen) {
            // MainActivity keeps its list in a private field named apps, read here by reflection.
            // The launcher's list is a visible field.
            Field field = MainActivity.class.getDeclaredField("apps");
            field.setAccessible(true);
            apps = (App[]) field.get(activity);
        } else {
            apps = ((LauncherActivity) activity).main.sortedApps;
        }
        System.out.println(activity.getClass().getSimpleName() + " lists " + apps.length + " apps:");
        for (App app : apps) {
            // Hidden apps stay in the array but are left out of the printout.
            if (!app.hidden) System.out.println("  " + app.temporaryShortName + " at " + app.x + "," + app.y + " size " + app.temporaryTextSize);
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(png);
        // The window's views are drawn over the wallpaper, so the wallpaper is painted first to
        // fill the image at full size.
        Drawable background = WallpaperManager.getInstance(activity).getDrawable();
        background.setBounds(0, 0, png.getWidth(), png.getHeight());
        background.draw(canvas);
        screen.draw(canvas);
        // The file name comes from the started activity's class, so each screen writes its own PNG
        // under target.
        File file = new File("target/" + activity.getClass().getSimpleName() + ".png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to " + file);
    }
}
