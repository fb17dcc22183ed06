/*
 * Robolectric tests that start the launcher activity on a simulated phone and check it end to end.
 * They cover the app list and text sizes, taps versus drags, package changes, moving old text
 * preferences into rules, state kept across a restart, back-key handling, reloading fonts after
 * storage is mounted, work profiles and analytics requests. Where a test needs stored state, it
 * writes to the "ap15" preferences before start. It then drives the activity with touches,
 * broadcasts or direct calls and checks the list, the saved preferences and the intents that were
 * started.
 */
package com.selvidex.ap15;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.UserInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.UserHandle;
import android.os.UserManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.selvidex.ap15.utils.App;
import com.selvidex.ap15.utils.Modifier;
import com.selvidex.ap15.utils.ModifierType;

import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;

/**
 * Native graphics mode makes drawing produce real pixels, which the first test counts in the
 * launcher's bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {
    /**
     * This is the same preference file the launcher uses. Values put here before start act as
     * stored state, and values read after an action show what the launcher saved.
     */
    private static SharedPreferences preferences() {
        return Phone.context().getSharedPreferences("ap15", 0);
    }

    @Test
    public void startListsAppsByNameSizedByUsage() {
        // Mail gets a stored count of 3. Settings has none, so it must fall back to the built-in
        // table, where it is listed with 5.
        preferences().edit().putInt("initCount-com.example.mail-com.example.mail.Inbox", 3).commit();
        Phone.install("com.android.settings", "com.android.settings.Settings", "Settings");
        LauncherActivity launcher = Screen.start();

        // Names come out in alphabetical order, not in order of count.
        assertArrayEquals(new String[]{"Browser", "Camera", "Mail", "Notes", "Settings"}, Screen.names(launcher));
        App settings = Screen.app(launcher, "Settings");
        assertEquals(5, settings.initCount);
        // Settings is drawn at the rules' largest text size and Mail at the smallest, and the
        // wider box follows from the larger text.
        assertEquals(launcher.rules.maxTextSize, settings.temporaryTextSize, 0);
        assertEquals(launcher.rules.minTextSize, Screen.app(launcher, "Mail").temporaryTextSize, 0);
        assertTrue(settings.width > Screen.app(launcher, "Mail").width);
        // Counts non-transparent pixels inside the Settings box in the first bitmap. More than 100
        // shows the label was actually drawn there, not only laid out.
        Bitmap screen = launcher.main.getBitmaps().get(0);
        int drawn = 0;
        for (int x = settings.x; x < settings.x + settings.width; x++) {
            for (int y = settings.y; y < settings.y + settings.height; y++) {
                if (Color.alpha(screen.getPixel(x, y)) > 0) drawn++;
            }
        }
        assertTrue(drawn > 100);
    }

    @Test
    public void tapLaunchesAndCountsButDragDoesNot() {
        LauncherActivity launcher = Screen.start();
        App mail = Screen.app(launcher, "Mail");
        Screen.tap(launcher, mail);
        // A tap on Mail starts its activity and saves a count of 1 under its key, where nothing
        // was stored before.
        assertEquals("com.example.mail/com.example.mail.Inbox", Phone.started().getComponent().flattenToString());
        assertEquals(1, preferences().getInt("initCount-com.example.mail-com.example.mail.Inbox", 0));

        App camera = Screen.app(launcher, "Camera");
        // Pressing on Mail and releasing on Camera is a drag. After a 100 ms wait, the test
        // expects no activity to have started for either app.
        Screen.touch(launcher, MotionEvent.ACTION_DOWN, Screen.centerX(mail), Screen.centerY(mail));
        Screen.touch(launcher, MotionEvent.ACTION_UP, Screen.centerX(camera), Screen.centerY(camera));
        Screen.wait(100);
        assertNull(Phone.started());
    }

    @Test
    public void packageAddedOrRemovedRefreshesTheList() {
        LauncherActivity launcher = Screen.start();
        Phone.install("com.example.maps", "com.example.maps.Map", "Maps");
        // After the added broadcast, Maps shows with a count of at least 5, and 5 is written to
        // its key. A newly added app therefore starts with a stored count.
        launcher.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps")));
        Screen.idle();
        assertTrue(Screen.app(launcher, "Maps").initCount >= 5);
        assertEquals(5, preferences().getInt("initCount-com.example.maps-com.example.maps.Map", 0));

        // The package is removed from the simulated app list before the removed broadcast, so the
        // reload sees it gone. The list then drops back to the four earlier apps.
        PhoneLauncherApps.reset();
        Screen.installApps();
        launcher.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.maps")));
        Screen.idle();
        assertNull(Screen.app(launcher, "Maps"));
        assertEquals(4, launcher.main.sortedApps.length);
    }

    @Test
    public void oldTextSettingsMoveIntoTheRules() {
        String font = new File("src/main/assets/fonts/texgyreadventor-bold.otf").getAbsolutePath();
        // Old flat text preferences, written before start, which the launcher must turn into rule
        // modifiers when it starts.
        preferences().edit().putInt("text-color-base", Color.RED).putInt("text-color-luminosity", 0xFF800000)
                .putFloat("text-color-opacity", 0.5f).putInt("text-size-max", 70).putInt("text-size-min", 20)
                .putInt("text-spacing-horizontal", 7).putInt("text-spacing-vertical", 3).putString("text-font", font).commit();
        LauncherActivity launcher = Screen.start();

        Modifier color = launcher.rules.rules.get(0).modifiers.get(2);
        // The luminosity color supplies the RGB values (128, 0, 0), and the opacity 0.5 of 255,
        // which is 127.5, is expected as alpha 128.
        assertEquals(Color.argb(128, 128, 0, 0), color.color1.color);
        Modifier size = launcher.rules.rules.get(0).modifiers.get(1);
        // The old minimum size 20 becomes the max of rule 0's size modifier, together with
        // horizontal spacing 7. The old maximum 70 and vertical spacing 3 land in the first
        // modifier of rule 1.
        assertEquals(20, size.max);
        assertEquals(7, size.horizontal);
        Modifier padding = launcher.rules.rules.get(1).modifiers.get(0);
        assertEquals(70, padding.max);
        assertEquals(3, padding.vertical);
        // The font path is carried over unchanged into rule 0's fourth modifier.
        assertEquals(font, launcher.rules.rules.get(0).modifiers.get(3).font);
        // Each listed old key must be removed from the preferences once its value is in the rules.
        for (String key : new String[]{"text-color-base", "text-color-opacity", "text-size-max", "text-size-min", "text-spacing-vertical", "text-font"}) {
            assertFalse(key, preferences().contains(key));
        }
        assertTrue(preferences().getString("rules", "").contains(font.replace(":", "\\u003A")));
    }

    @Test
    public void restartedLauncherShowsWhatWasSet() {
        LauncherActivity launcher = Screen.start();
        Screen.menuPage(launcher, "Preferences");
        // Turns on hidden system bars through the preferences dialog and renames Mail to Post
        // through an app-specific name modifier. The rules are saved before the activity is
        // destroyed so that the rename is stored.
        Screen.click(ShadowDialog.getLatestDialog(), "Hide system bars");
        launcher.rules.getOrCreateSpecificAppModifier(Screen.app(launcher, "Mail"), ModifierType.NAME).appName = "Post";
        launcher.refreshAll();
        launcher.rules.saveRules();
        Screen.controller.pause().stop().destroy();

        // A new activity must restore both changes: the bars hidden, and Post sorted last in place
        // of Mail.
        LauncherActivity restarted = Screen.launch();
        assertTrue(restarted.shouldHideBars);
        assertArrayEquals(new String[]{"Browser", "Camera", "Notes", "Post"}, Screen.names(restarted));
    }

    @Test
    public void backClosesPickerEditorAndSearchButNeverTheLauncher() {
        LauncherActivity launcher = Screen.start();
        // Back with the color picker open returns true. The following tap launching Notes shows
        // the picker no longer covers the list.
        launcher.drawColorPicker(true, false, false, false, null);
        assertTrue(back(launcher));
        Screen.tap(launcher, Screen.app(launcher, "Notes"));
        assertEquals("com.example.notes/com.example.notes.List", Phone.started().getComponent().flattenToString());

        launcher.dialogs.openAdvancedRulesDialog();
        // Back also closes the advanced rules editor, and its view field is cleared.
        assertTrue(back(launcher));
        assertNull(launcher.dialogs.advancedRulesView);

        launcher.openSearch();
        int withSearch = launcher.relativeLayout.getChildCount();
        // With search open, back removes exactly one child view. One more back on the plain list
        // is still reported as handled, and the activity keeps running.
        assertTrue(back(launcher));
        assertEquals(withSearch - 1, launcher.relativeLayout.getChildCount());
        assertTrue(back(launcher));
        assertFalse(launcher.isFinishing());
    }

    /**
     * Sends only a key-down event and returns whether the launcher consumed it.
     */
    private static boolean back(LauncherActivity launcher) {
        return launcher.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void mountedStorageReloadsTheFonts() throws Exception {
        // Marks the storage directory as removable and points the old font preference at a file
        // there that does not exist yet. The launcher therefore starts and caches a typeface for a
        // font it cannot load.
        ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), true);
        File font = new File(Environment.getExternalStorageDirectory(), "fonts/card.otf");
        preferences().edit().putString("text-font", font.getAbsolutePath()).commit();
        LauncherActivity launcher = Screen.start();
        Typeface fallback = launcher.main.typefaces.get(font.getAbsolutePath());

        // The font file appears only after start. The mounted broadcast must then replace the
        // cached typeface with a new object; assertNotSame checks identity, not equality. No toast
        // may have been shown.
        font.getParentFile().mkdirs();
        Files.copy(new File("src/main/assets/fonts/texgyreadventor-bold.otf").toPath(), font.toPath(), StandardCopyOption.REPLACE_EXISTING);
        launcher.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        Screen.idle();
        assertNotSame(fallback, launcher.main.typefaces.get(font.getAbsolutePath()));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void workProfileEntrySwitchesToItsApps() {
        UserManager userManager = Phone.context().getSystemService(UserManager.class);
        // Adds user 10 as a managed profile of user 0 and installs Docs only for that profile.
        shadowOf(userManager).addProfile(0, 10, new UserInfo(10, "Work", UserInfo.FLAG_MANAGED_PROFILE | UserInfo.FLAG_PROFILE));
        Phone.install("com.example.office", "com.example.office.Docs", "Docs", UserHandle.of(10));
        LauncherActivity launcher = Screen.start();
        // Tapping the work profile entry lists that profile's apps plus an entry back to the main
        // profile. The stored current profile is 1, not the user id 10.
        Screen.tap(launcher, Screen.app(launcher, "work profile"));

        assertArrayEquals(new String[]{"Docs", "main profile"}, Screen.names(launcher));
        assertEquals(1, preferences().getInt("current-profile", 0));
    }

    @Test
    public void analyticsEventGoesThroughVolleyToTheAnalyticsHost() throws Exception {
        // The test later expects a connection on this local port 443. The 10 second timeout makes
        // accept fail the test instead of hanging if none arrives.
        try (ServerSocket server = new ServerSocket(443, 5, java.net.InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(10000);
            LauncherActivity launcher = Screen.start();
            launcher.sendEvent("osd", "true");
            JSONObject event = null;
            // Reads the queue's private set of in-flight requests by reflection. Every queued
            // request must be a JSON POST to the analytics collect URL, and the one whose first
            // event is named osd supplies the parameters checked below.
            for (Object request : (Set<?>) ReflectionHelpers.getField(ReflectionHelpers.getField(launcher, "requestQueue"), "mCurrentRequests")) {
                JsonObjectRequest post = (JsonObjectRequest) request;
                assertTrue(post.getUrl().startsWith("https://www.google-analytics.com/mp/collect?"));
                JSONObject body = new JSONObject(new String(post.getBody(), StandardCharsets.UTF_8)).getJSONArray("events").getJSONObject(0);
                if (body.getString("name").equals("osd")) event = body.getJSONObject("params");
            }
            assertEquals("true", event.getString("details"));
            // The version parameter must equal this exact string.
            assertEquals("2.27.1", event.getString("version"));
            // The first bytes a TLS client sends are its hello, which carries the server name in
            // plain text. Decoding them as ISO-8859-1 therefore finds the host name without
            // completing the connection. Math.max keeps the length at 0 when read returns -1 at
            // end of stream.
            try (Socket client = server.accept()) {
                client.setSoTimeout(10000);
                InputStream in = client.getInputStream();
                byte[] hello = new byte[2048];
                int read = in.read(hello);
                String text = new String(hello, 0, Math.max(read, 0), StandardCharsets.ISO_8859_1);
                assertTrue(text.contains("www.google-analytics.com"));
            }
        }
    }
}
