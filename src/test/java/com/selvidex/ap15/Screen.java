package com.selvidex.ap15;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selvidex.ap15.utils.App;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * What a user does on the launcher's screen: start it, touch the drawn apps, pick menu rows.
 */
public final class Screen {
    private Screen() {
    }

    public static ActivityController<LauncherActivity> controller;

    /** Installs the usual apps and starts the launcher. */
    public static LauncherActivity start() {
        installApps();
        return launch();
    }

    public static void installApps() {
        Phone.install("com.example.mail", "com.example.mail.Inbox", "Mail");
        Phone.install("com.example.camera", "com.example.camera.Shoot", "Camera");
        Phone.install("com.example.browser", "com.example.browser.Home", "Browser");
        Phone.install("com.example.notes", "com.example.notes.List", "Notes");
    }

    public static LauncherActivity launch() {
        controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        idle();
        return controller.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static App app(LauncherActivity launcher, String name) {
        for (App app : launcher.main.sortedApps) {
            if (app.temporaryShortName.equals(name)) return app;
        }
        return null;
    }

    public static String[] names(LauncherActivity launcher) {
        String[] names = new String[launcher.main.sortedApps.length];
        for (int i = 0; i < names.length; i++) names[i] = launcher.main.sortedApps[i].temporaryShortName;
        return names;
    }

    /** The drawn strip that holds content y, as the launcher lays them out. */
    private static View strip(LauncherActivity launcher, float y) {
        ViewGroup strips = (ViewGroup) launcher.scrollView.getChildAt(0);
        return strips.getChildAt((int) (y / launcher.main.getHeight()));
    }

    public static void touch(LauncherActivity launcher, int action, float x, float y) {
        View strip = strip(launcher, y);
        float stripY = y - strip.getId() * launcher.main.getHeight();
        long now = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, stripY, 0));
    }

    /** A press at screen point x, y (no scroll), as on an open picker. */
    public static void press(LauncherActivity launcher, float x, float y) {
        touch(launcher, MotionEvent.ACTION_DOWN, x, y);
        idle();
        touch(launcher, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /** Long-presses the empty screen and opens this menu page, or stays on the main menu for null. */
    public static Dialog menuPage(LauncherActivity launcher, String page) {
        Dialog menu = longPress(launcher, null);
        if (page != null) click(menu, page);
        return menu;
    }

    /** Touches the left end of the open colour picker's luminosity bar, making the colour black. */
    public static void pickBlack(LauncherActivity launcher) {
        int padding = launcher.main.getWidth() / 12;
        press(launcher, padding / 2f, launcher.main.getHeight() - padding);
    }

    /** Touches the middle of the screen, outside the picker, which closes it. */
    public static void closePicker(LauncherActivity launcher) {
        press(launcher, launcher.main.getWidth() / 2f, launcher.main.getHeight() / 2f);
    }

    public static float centerX(App app) {
        return app.x + app.width / 2f;
    }

    public static float centerY(App app) {
        return app.y + app.height / 2f;
    }

    public static void tap(LauncherActivity launcher, App app) {
        touch(launcher, MotionEvent.ACTION_DOWN, centerX(app), centerY(app));
        touch(launcher, MotionEvent.ACTION_UP, centerX(app), centerY(app));
        wait(100);
    }

    /** Presses an app, or the empty top of the screen for null, until the menu opens. */
    public static Dialog longPress(LauncherActivity launcher, App app) {
        float x = app == null ? 1 : centerX(app);
        float y = app == null ? 1 : centerY(app);
        touch(launcher, MotionEvent.ACTION_DOWN, x, y);
        wait(ViewConfiguration.getLongPressTimeout() + 50);
        touch(launcher, MotionEvent.ACTION_UP, x, y);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks the row or button that shows this text. */
    public static void click(Dialog dialog, String text) {
        View view = find(dialog.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no " + text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    public static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types into the text field of the latest dialog and presses its OK button. */
    public static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static boolean shows(Dialog dialog, String text) {
        return dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null;
    }
}
