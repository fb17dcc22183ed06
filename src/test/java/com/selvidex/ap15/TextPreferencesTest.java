/*
 * Exercises the Text preferences menu pages of a started launcher the way a user would: it opens a
 * page, presses on the picker drawn over the screen and checks the rule modifiers that result. The
 * colour, size, font and shadow pages each have their own test. Each checks the modifier that
 * launcher.rules returns, and the colour and shadow tests also check what an app now holds. Press
 * positions are worked out from the screen size and the picker's text height. The size and shadow
 * tests also read the stored rules preference afterwards.
 */
package com.selvidex.ap15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.view.KeyEvent;

import com.selvidex.ap15.utils.Modifier;
import com.selvidex.ap15.utils.ModifierType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextPreferencesTest {
    /**
     * Set by each test from Screen.start, and read by the textPreferences helper.
     */
    private LauncherActivity launcher;

    /**
     * Long-presses empty screen space and opens the Text preferences page, leaving its dialog open
     * for further clicks.
     */
    private Dialog textPreferences() {
        return Screen.menuPage(launcher, "Text preferences");
    }

    @Test
    public void colourWithNoOpacityGivesTheHardcoreMessage() {
        launcher = Screen.start();
        Screen.click(textPreferences(), "Color");
        int padding = launcher.main.getWidth() / 12;
        // This point, a twelfth of the width as padding, sits on the picker's opacity control at
        // zero. The global colour's opacity and Mail's alpha must both become 0.
        Screen.press(launcher, launcher.main.getWidth() - padding * 1.75f, launcher.main.getHeight() - padding * 3);
        assertEquals(0, launcher.rules.getOneModifier(ModifierType.COLOR).color1.colorOpacity, 0);
        assertEquals(0, Screen.app(launcher, "Mail").temporaryColor >>> 24);
        // Closing the picker with a fully transparent colour shows this toast.
        Screen.press(launcher, launcher.main.getWidth() / 2f, launcher.main.getHeight() / 2f);
        assertEquals("Hardcore mode activated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sizePickerChangesTheTextSizes() {
        launcher = Screen.start();
        Modifier size = launcher.rules.getOneSizeModifier();
        int max = size.max;
        Screen.click(textPreferences(), "Size");
        // textHeight is private to the size picker. Reading it lets the press points follow the
        // picker's own row layout from the bottom of the screen.
        int textHeight = ReflectionHelpers.getField(launcher.main.textSizePicker, "textHeight");
        int top = launcher.main.getHeight() - Math.round(0.5f * textHeight) - 4 * 3 * textHeight - textHeight;
        // A press on the right half of a row two and a half text heights below top raises max by
        // one. A press on the left half three rows lower lowers min to one under minTextSize.
        Screen.press(launcher, launcher.main.getWidth() * 0.75f, top + 2.5f * textHeight);
        assertEquals(max + 1, size.max);
        Screen.press(launcher, launcher.main.getWidth() * 0.25f, top + 2.5f * textHeight + 3 * textHeight);
        assertEquals(launcher.rules.minTextSize - 1, size.min);
        // The back key stores the rules, so the new min and max appear in the saved SIZE text.
        launcher.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(launcher.preferences.getString("rules", "").contains("SIZE:" + (launcher.rules.minTextSize - 1) + ":" + (max + 1)));
    }

    @Test
    public void fontFromAPickedFolderThenBackToTheBundledOne() {
        // The font folder provider and a mounted primary storage volume are set up before the
        // launcher starts, because picking a folder goes through them.
        Robolectric.setupContentProvider(FontFolderProvider.class, FontFolderProvider.AUTHORITY);
        File storage = Environment.getExternalStorageDirectory();
        shadowOf(Phone.context().getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume("primary", storage, storage,
                "Internal storage", true, false, true, false, false, 0, Process.myUserHandle(), null, null, Environment.MEDIA_MOUNTED));
        launcher = Screen.start();
        Screen.click(textPreferences(), "Font");
        AlertDialog fonts = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button asks for a document tree, and the test answers that request with the
        // fonts folder and read permission.
        fonts.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Screen.idle();
        ShadowActivity.IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        Uri folder = DocumentsContract.buildTreeDocumentUri(FontFolderProvider.AUTHORITY, "fonts");
        shadowOf(launcher).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(folder).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        Screen.idle();

        AlertDialog found = ShadowAlertDialog.getLatestAlertDialog();
        // The follow-up list offers only Card.otf from that folder.
        assertEquals(Arrays.asList("Card.otf"), Arrays.asList(shadowOf(found).getItems()));
        shadowOf(found).clickOnItem(0);
        Screen.idle();
        Modifier font = launcher.rules.getOneModifier(ModifierType.FONT);
        // The chosen font is stored as a content URI ending in the file name, and a typeface is
        // loaded for it without a failure toast.
        assertTrue(font.font.startsWith("content://" + FontFolderProvider.AUTHORITY) && font.font.endsWith("Card.otf"));
        assertNotNull(launcher.main.typefaces.get(font.font));
        assertFalse(ShadowToast.getTextOfLatestToast().startsWith("Failed to load font"));

        Screen.click(textPreferences(), "Font");
        // Item 0 of the font list, opened again, returns the global font to the bundled file.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("fonts/texgyreadventor-bold.otf", font.font);
    }

    @Test
    public void shadowTurnsOnAndOff() {
        launcher = Screen.start();
        Dialog menu = textPreferences();
        // The first click adds a shadow modifier to every app and shows the Shadow color row. The
        // second removes it, and the saved rules then hold no SHADOW at all.
        Screen.click(menu, "Shadow");
        assertNotNull(Screen.app(launcher, "Notes").shadowModifier);
        assertTrue(Screen.shows(menu, "Shadow color"));
        Screen.click(menu, "Shadow");
        assertNull(Screen.app(launcher, "Notes").shadowModifier);
        assertFalse(launcher.preferences.getString("rules", "").contains("SHADOW"));
    }
}
