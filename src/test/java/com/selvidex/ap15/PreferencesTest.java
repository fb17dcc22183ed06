/*
 * Robolectric tests for the launcher's Preferences and Text preferences menu pages. Each test
 * starts a launcher, opens a page with Screen.menuPage and toggles its entries. It then checks the
 * results where they land: the stored preferences, the window's system UI flags, the colour of the
 * view over the status bar, the wallpaper bitmap, started intents and the status bar shadow.
 * Colour choices go through the shared picker, where black is picked and the picker closed before
 * results are read.
 */
package com.selvidex.ap15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferencesTest {
    private LauncherActivity launcher;

    /**
     * Opens the menu straight on the Preferences page.
     */
    private Dialog preferences() {
        return Screen.menuPage(launcher, "Preferences");
    }

    /**
     * Picks black in the open colour picker and closes it, which is when the choice is applied and
     * stored.
     */
    private void pickBlackAndClose() {
        Screen.pickBlack(launcher);
        Screen.closePicker(launcher);
    }

    /** The colour of the view drawn over the status bar, as from API 35. */
    private int statusBarColor() {
        // The second child of the launcher's root layout is the view painted over the status bar,
        // and its background is a plain colour drawable.
        return ((ColorDrawable) launcher.relativeLayout.getChildAt(1).getBackground()).getColor();
    }

    @Test
    public void hideSystemBarsAndTheNotificationBarGesture() {
        launcher = Screen.start();
        Dialog menu = preferences();
        Screen.click(menu, "Hide system bars");
        assertTrue(launcher.preferences.getBoolean("hide-system-ui", false));
        // Hiding the bars sets the fullscreen flag on the decor view at once, not only in
        // preferences.
        assertTrue((launcher.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        Screen.click(menu, "Swipe down for notifications");
        assertTrue(launcher.preferences.getBoolean("enable-notification-bar-gesture", false));
        menu.dismiss();
        // A swipe that starts at (2, 2) near the top edge and ends 58 pixels lower, at (2, 60), is
        // the downward gesture that pulls the notification panel open.
        Screen.touch(launcher, MotionEvent.ACTION_DOWN, 2, 2);
        Screen.touch(launcher, MotionEvent.ACTION_UP, 2, 60);
        // PhoneStatusBarManager records the expand call, so its flag proves the launcher asked the
        // status bar to expand.
        assertTrue(((PhoneStatusBarManager) Shadow.extract(launcher.getSystemService("statusbar"))).expanded);
    }

    @Test
    public void systemBarColourAndItsPicker() {
        launcher = Screen.start();
        Dialog menu = preferences();
        Screen.click(menu, "System bars color");
        // Turning the option on paints the bar view with the default colour.
        assertEquals(0x74003EBB, statusBarColor());
        Screen.click(menu, "Change system bars color");
        pickBlackAndClose();
        // The picked colour keeps the default's alpha: 0x74 is 116, so picking black gives
        // argb(116, 0, 0, 0), and the same value is stored.
        assertEquals(Color.argb(116, 0, 0, 0), statusBarColor());
        assertEquals(Color.argb(116, 0, 0, 0), launcher.preferences.getInt("statusbar-color", 0));
    }

    @Test
    public void backgroundColourBecomesTheWallpaper() {
        launcher = Screen.start();
        Screen.click(preferences(), "Background color");
        pickBlackAndClose();
        // The picked background colour is written to the system wallpaper, so its first pixel is
        // black.
        assertEquals(Color.BLACK, shadowOf(WallpaperManager.getInstance(launcher)).getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(0, 0));
        assertEquals(Color.BLACK, launcher.preferences.getInt("wallpaper-color", 0));
    }

    @Test
    public void backgroundImageChooserAndDefaultLauncherSettings() {
        launcher = Screen.start();
        // Clears the flag first, so that finding it true afterwards can only come from the result
        // handled below.
        launcher.preferences.edit().putBoolean("background-changed", false).commit();
        Screen.click(preferences(), "Background image");
        ShadowActivity.IntentForResult chooser = shadowOf(launcher).getNextStartedActivityForResult();
        // The launcher wraps ACTION_SET_WALLPAPER in a chooser, so the wallpaper intent sits in
        // the chooser's EXTRA_INTENT.
        assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // An OK result from the chooser is what makes the launcher record a changed background.
        shadowOf(launcher).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        assertTrue(launcher.preferences.getBoolean("background-changed", false));

        Screen.click(preferences(), "Default launcher");
        // Default launcher opens the system home-app settings.
        assertEquals(Settings.ACTION_HOME_SETTINGS, Phone.started().getAction());
    }

    @Test
    public void restoreDefaultsResetsSettingsRulesAndBarColour() {
        launcher = Screen.start();
        // The rules string of a fresh launcher is the default that restoring must bring back.
        String defaults = launcher.rules.getRulesString();
        Dialog menu = preferences();
        Screen.click(menu, "Hide system bars");
        Screen.click(menu, "System bars color");
        Screen.click(menu, "Change system bars color");
        pickBlackAndClose();
        // Drops the second modifier of the first rule and saves, so the stored rules differ from
        // the defaults before the restore.
        launcher.rules.rules.get(0).modifiers.remove(1);
        launcher.rules.saveRules();

        Screen.click(preferences(), "Restore defaults");
        // Restore defaults only acts once the confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertEquals(defaults, launcher.preferences.getString("rules", null));
        assertFalse(launcher.shouldHideBars);
        // Restoring removes these keys rather than writing them false or zero.
        assertFalse(launcher.preferences.contains("hide-system-ui"));
        assertFalse(launcher.preferences.contains("statusbar-color"));

        Screen.click(preferences(), "System bars color");
        // Turning the bar colour on again after a restore shows the default colour, not the black
        // picked before.
        assertEquals(0x74003EBB, statusBarColor());
    }
}
