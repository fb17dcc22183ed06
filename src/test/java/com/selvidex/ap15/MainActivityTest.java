/*
 * Robolectric tests for MainActivity, which shows apps in a MainView inside a ScrollView. start
 * installs a fixed set of apps, stores a count for Notes and sets a solid wallpaper before
 * building the activity. Helpers find apps by name in the activity's private apps array, send
 * touches to an app's line, and count pixels of one exact color in a fresh rendering of the view.
 * The tests check names and text sizes, a live wallpaper without a thumbnail, tap launching, and
 * the long-press menu's uninstall, invert, wallpaper and hide actions.
 */
package com.selvidex.ap15;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

import com.selvidex.ap15.utils.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWallpaperManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode gives real pixel colors, which the pixels helper relies on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    private MainActivity activity;
    private MainView view;

    /**
     * Apps, counts and the wallpaper must be in place before the activity is built, because setup
     * runs the whole start-up at once. Idling afterwards lets posted work finish before the view
     * is read.
     */
    private void start() throws Exception {
        Screen.installApps();
        Phone.install("com.android.settings", "com.android.settings.Settings", "Settings");
        Phone.install("com.example.maps", "com.example.maps.Map", "Maps");
        // Notes gets a stored count of 3, between Settings from the built-in table and Mail with
        // no count.
        Phone.context().getSharedPreferences("ap15", 0).edit().putInt("initCount-com.example.notes-com.example.notes.List", 3).commit();
        Phone.wallpaper(Color.rgb(20, 40, 70));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.idle();
        view = (MainView) ((ScrollView) shadowOf(activity).getContentView()).getChildAt(0);
    }

    private App app(String name) {
        // Returns null when no app has that name.
        for (App app : (App[]) ReflectionHelpers.getField(activity, "apps")) {
            if (app.name.equals(name)) return app;
        }
        return null;
    }

    private void touch(int action, App app) {
        long now = SystemClock.uptimeMillis();
        // Touches the horizontal middle of the app at half a line height above lineY, so the point
        // falls inside that app's line.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, app.x + app.width / 2f, app.lineY - app.lineHeight / 2f, 0));
    }

    private void longPress(App app) {
        touch(MotionEvent.ACTION_DOWN, app);
        // Holding 50 ms past the system long-press timeout lets the long press fire before the
        // release.
        Screen.wait(ViewConfiguration.getLongPressTimeout() + 50);
        touch(MotionEvent.ACTION_UP, app);
    }

    private int pixels(int color) {
        // Renders the whole view into a new ARGB bitmap and counts pixels that equal the color
        // exactly, so edges drawn in blended shades are not counted. A count of 0 means the color
        // is drawn nowhere.
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        int count = 0;
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int y = 0; y < drawn.getHeight(); y++) {
                if (drawn.getPixel(x, y) == color) count++;
            }
        }
        return count;
    }

    @Test
    public void listsAppsByNameSizedByLaunchCount() throws Exception {
        start();
        // Seven slots: the six installed apps plus the launcher's own entry, listed first as ap15.
        String[] names = new String[7];
        App[] apps = ReflectionHelpers.getField(activity, "apps");
        for (int i = 0; i < apps.length; i++) names[i] = apps[i].temporaryShortName;
        assertArrayEquals(new String[]{"ap15", "Browser", "Camera", "Mail", "Maps", "Notes", "Settings"}, names);
        assertEquals(5, app("Settings").initCount);
        float density = activity.getResources().getDisplayMetrics().density;
        // Settings (5 from the table), Notes (stored 3) and Mail step down by 15 dp each, to 46,
        // 31 and 16 dp, each scaled by display density.
        assertEquals(46 * density, app("Settings").temporaryTextSize, 0.01);
        assertEquals(31 * density, app("Notes").temporaryTextSize, 0.01);
        assertEquals(16 * density, app("Mail").temporaryTextSize, 0.01);
    }

    @Test
    public void liveWallpaperWithoutThumbnailAndOneAppStillDraw() throws Exception {
        // Unsafe.allocateInstance creates a WallpaperInfo without running a constructor, and its
        // thumbnail resource is set to -1. Storing it in the shadow's static field makes the
        // wallpaper manager report this live wallpaper.
        Object unsafe = ReflectionHelpers.getStaticField(Class.forName("sun.misc.Unsafe"), "theUnsafe");
        WallpaperInfo live = (WallpaperInfo) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, WallpaperInfo.class);
        ReflectionHelpers.setField(live, "mThumbnailResource", -1);
        ReflectionHelpers.setStaticField(ShadowWallpaperManager.class, "wallpaperInfo", live);
        // start is not called here, so the list holds the launcher's own entry at the smallest
        // size, 16 dp. The light text color must still appear.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = (MainView) ((ScrollView) shadowOf(activity).getContentView()).getChildAt(0);
        assertEquals(16 * activity.getResources().getDisplayMetrics().density, app("ap15").temporaryTextSize, 0.01);
        assertTrue(pixels(Color.rgb(227, 242, 253)) > 0);
    }

    @Test
    public void tapLaunchesAndCounts() throws Exception {
        start();
        // A down and an up at the same point form a tap: Mail's activity starts, and its count
        // goes from nothing stored to 1.
        touch(MotionEvent.ACTION_DOWN, app("Mail"));
        touch(MotionEvent.ACTION_UP, app("Mail"));
        assertEquals("com.example.mail/com.example.mail.Inbox", Phone.started().getComponent().flattenToString());
        assertEquals(1, Phone.context().getSharedPreferences("ap15", 0).getInt("initCount-com.example.mail-com.example.mail.Inbox", 0));
    }

    @Test
    public void longPressMenuUninstallsChangesWallpaperInvertsAndHides() throws Exception {
        start();
        longPress(app("Camera"));
        // Item 0 on the long-pressed Camera sends a delete intent for Camera's package.
        activity.onContextItemSelected(new RoboMenuItem(0));
        Intent uninstall = Phone.started();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.camera", uninstall.getDataString());

        int light = pixels(Color.rgb(227, 242, 253));
        // Item 2 inverts the colors: every pixel of the light text color disappears, and dark gray
        // (25, 25, 25) text appears.
        activity.onContextItemSelected(new RoboMenuItem(2));
        assertTrue(light > 0 && pixels(Color.rgb(227, 242, 253)) == 0 && pixels(Color.rgb(25, 25, 25)) > 0);
        activity.onContextItemSelected(new RoboMenuItem(1));
        // Item 1 starts a chooser for a result that wraps a set-wallpaper intent. After RESULT_OK
        // the light pixel count must match the count from before the invert exactly.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        assertEquals(light, pixels(Color.rgb(227, 242, 253)));

        activity.onContextItemSelected(new RoboMenuItem(3));
        AlertDialog hidden = ShadowAlertDialog.getLatestAlertDialog();
        // Item 3 in the hidden-apps dialog is Mail, the fourth name after ap15, Browser and
        // Camera. Confirming hides it, stores true under its hidden key, and leaves fewer light
        // pixels because its label is no longer drawn.
        shadowOf(hidden).clickOnItem(3);
        hidden.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertTrue(app("Mail").hidden);
        assertTrue(Phone.context().getSharedPreferences("ap15", 0).getBoolean("hidden-com.example.mail-com.example.mail.Inbox", false));
        assertTrue(light > pixels(Color.rgb(227, 242, 253)));
    }
}
