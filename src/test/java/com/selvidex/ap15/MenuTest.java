/*
 * Robolectric tests that drive the launcher's long-press menu by its visible labels, following the
 * app entry menu, its preference pages, the colour picker and the hide-apps dialog through to the
 * stored preferences and the app list. Each test starts a fresh launcher with Screen.start and
 * keeps it in the launcher field, which the helpers read. Navigation goes through
 * Screen.longPress, which opens the menu, and Screen.click, which picks an entry by its text.
 * Results are checked on the App objects that Screen.app finds by their shown name and on the
 * launcher's preferences and rules.
 */
package com.selvidex.ap15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;

import com.selvidex.ap15.utils.App;
import com.selvidex.ap15.utils.ModifierType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
    private LauncherActivity launcher;

    /**
     * One twelfth of the main view's width, the unit the colour picker's layout is measured in
     * here; on a 480-pixel-wide view this is 40.
     */
    private int padding() {
        return launcher.main.getWidth() / 12;
    }

    /**
     * For an app whose shown name is still its own label.
     */
    private Dialog appPreferences(String name) {
        return appPreferences(name, name);
    }

    /** The app's preferences page, for the app shown as shown; the page names its label. */
    private Dialog appPreferences(String shown, String label) {
        // The long press on the app's entry opens the menu, and the menu entry that leads to the
        // app's own page quotes the label in double quotes.
        Dialog menu = Screen.longPress(launcher, Screen.app(launcher, shown));
        Screen.click(menu, "\"" + label + "\" preferences");
        return menu;
    }

    @Test
    public void menuPagesOpenAndBackOrCloseReturn() {
        launcher = Screen.start();
        Dialog menu = Screen.longPress(launcher, Screen.app(launcher, "Mail"));
        assertTrue(Screen.shows(menu, "Uninstall Mail"));

        // Each pair is a menu entry and a text that only its page shows, so finding it proves the
        // page opened.
        String[][] pages = {{"\"Mail\" preferences", "Open app info"}, {"Text preferences", "Font"}, {"Preferences", "Default launcher"}};
        for (String[] page : pages) {
            Screen.click(menu, page[0]);
            assertTrue(Screen.shows(menu, page[1]));
            // Back from any of these pages must lead to the first menu page, which is where "Hide
            // apps" appears.
            Screen.click(menu, "Back");
            assertTrue(Screen.shows(menu, "Hide apps"));
        }
        // More apps is one level deeper, under More, so two Backs are needed before Close, and
        // each Back is checked against a text of the page it returns to.
        Screen.click(menu, "More");
        Screen.click(menu, "More apps");
        assertTrue(Screen.shows(menu, "Automata"));
        Screen.click(menu, "Back");
        assertTrue(Screen.shows(menu, "Share"));
        Screen.click(menu, "Back");
        Screen.click(menu, "Close");
        assertFalse(menu.isShowing());
    }

    @Test
    public void uninstallAsksTheSystemAndRemoveShortcutDropsIt() {
        // Seeds one pinned shortcut for the Mail package before start, so that "Compose" appears
        // in the app list and can be removed below.
        Phone.context().getSharedPreferences("ap15", 0).edit().putStringSet("shortcuts", new HashSet<>(Arrays.asList(
                "com.example.mailAP15_SEPARATORcom.example.mail.InboxAP15_SEPARATORcomposeAP15_SEPARATORCompose"))).commit();
        launcher = Screen.start();
        Screen.click(Screen.longPress(launcher, Screen.app(launcher, "Mail")), "Uninstall Mail");
        // Uninstalling is left to the system: the launcher only starts the uninstall intent for
        // the package URI.
        Intent uninstall = Phone.started();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.example.mail", uninstall.getDataString());

        // Removing the shortcut must take it off the screen and also out of the stored set, which
        // ends up empty rather than missing.
        Screen.click(Screen.longPress(launcher, Screen.app(launcher, "Compose")), "Remove shortcut Compose");
        assertNull(Screen.app(launcher, "Compose"));
        assertTrue(launcher.preferences.getStringSet("shortcuts", null).isEmpty());
    }

    @Test
    public void appPreferencesSetColourShadowNameAndRestore() {
        launcher = Screen.start();
        Screen.click(appPreferences("Mail"), "Color");
        Screen.pickBlack(launcher);
        Screen.closePicker(launcher);
        App mail = Screen.app(launcher, "Mail");
        // The red, green and blue parts must add up to zero; alpha is left out, so only the picked
        // black is checked and not its opacity.
        assertEquals(0, Color.red(mail.temporaryColor) + Color.green(mail.temporaryColor) + Color.blue(mail.temporaryColor));
        // The colour is kept as a rule that targets this one app by package and activity.
        assertTrue(launcher.preferences.getString("rules", "").contains("SPECIFIC_APP:com.example.mail:com.example.mail.Inbox,COLOR:SINGLE:"));

        Dialog menu = appPreferences("Mail");
        // Tapping Shadow turns the shadow on so that Shadow color is offered; a second tap below
        // turns it off again.
        Screen.click(menu, "Shadow");
        Screen.click(menu, "Shadow color");
        Screen.pickBlack(launcher);
        Screen.closePicker(launcher);
        assertEquals(Color.BLACK, Screen.app(launcher, "Mail").shadowModifier.shadowColor.color);
        menu = appPreferences("Mail");
        Screen.click(menu, "Shadow");
        // After the second tap on Shadow, the app has no shadow modifier of its own.
        assertNull(launcher.rules.getSpecificAppModifier(Screen.app(launcher, "Mail"), ModifierType.SHADOW));
        Screen.click(menu, "Back");
        Screen.click(menu, "Close");

        Screen.click(appPreferences("Mail"), "Name");
        // A name made only of spaces is not taken, so the app keeps its label.
        Screen.answer("   ");
        assertNotNull(Screen.app(launcher, "Mail"));
        Screen.click(appPreferences("Mail"), "Name");
        Screen.answer("Post");
        assertNull(Screen.app(launcher, "Mail"));
        // Renaming must keep the black picked earlier; masking with 0xFFFFFF compares only the
        // red, green and blue bytes and ignores alpha.
        assertEquals(Color.BLACK & 0xFFFFFF, Screen.app(launcher, "Post").temporaryColor & 0xFFFFFF);

        // After the rename the list shows Post, but the menu still names the page after the app's
        // label, Mail.
        Screen.click(appPreferences("Post", "Mail"), "Restore defaults");
        // Restore defaults asks for confirmation first, and the positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertNotNull(Screen.app(launcher, "Mail"));
        // Restoring removes the app's own rule altogether, which also brings back its original
        // name.
        assertNull(launcher.rules.getSpecificAppRule(Screen.app(launcher, "Mail")));
    }

    @Test
    public void hexColourEntrySetsAValidColourAndRejectsAnInvalidOne() {
        launcher = Screen.start();
        Screen.click(appPreferences("Camera"), "Color");
        // The hex entry row of the picker is tapped at mid-width, five padding units above the
        // bottom of the main view: with a padding of 40, that is 200 pixels up.
        float hexY = launcher.main.getHeight() - padding() * 5;
        Screen.press(launcher, launcher.main.getWidth() / 2f, hexY);
        Screen.answer("#FF336699");
        // A valid hex string, alpha included, becomes the app's colour unchanged.
        assertEquals(0xFF336699, Screen.app(launcher, "Camera").temporaryColor);

        Screen.press(launcher, launcher.main.getWidth() / 2f, hexY);
        // Text that does not parse only shows a toast, and the colour set before is kept.
        Screen.answer("blue-ish");
        assertEquals("Failed to parse color", ShadowToast.getTextOfLatestToast());
        assertEquals(0xFF336699, Screen.app(launcher, "Camera").temporaryColor);
    }

    @Test
    public void hiddenAppsLeaveTheListAndComeBack() {
        launcher = Screen.start();
        // A long press on empty space (no app) opens the menu that offers Hide apps.
        Screen.click(Screen.longPress(launcher, null), "Hide apps");
        AlertDialog hide = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the multi-choice list is Camera, which the assertions below rely on; ticking
        // it and confirming hides the app.
        shadowOf(hide).clickOnItem(1);
        hide.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertNull(Screen.app(launcher, "Camera"));
        // Hidden state is stored per app as a boolean under a key built from "hidden", the package
        // and the activity.
        assertTrue(launcher.preferences.getBoolean("hidden-com.example.camera-com.example.camera.Shoot", false));

        // Opening the dialog again and ticking the same item clears it, which brings the app back.
        Screen.click(Screen.longPress(launcher, null), "Hide apps");
        hide = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(hide).clickOnItem(1);
        hide.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertNotNull(Screen.app(launcher, "Camera"));
    }
}
