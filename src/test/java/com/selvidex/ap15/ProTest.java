/*
 * Robolectric tests for the launcher's paid (PRO) features. Without a purchase, each PRO entry
 * opens the buy dialog and leaves rules and preferences unchanged. Most tests first feed a
 * successful purchase straight into the launcher's onPurchasesUpdated with buyPro, then exercise a
 * feature through its menu entry or editor view. The features are search, locking through the
 * accessibility service, colour from icon, rule presets, the range or specific-app switch and
 * background patterns. One test runs the real buy button against Robolectric's billing client
 * through the Buyer subclass, which records each response code it receives.
 */
package com.selvidex.ap15;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.selvidex.ap15.utils.ColorType;
import com.selvidex.ap15.utils.ModifierType;
import com.selvidex.ap15.utils.Property;
import com.selvidex.ap15.utils.Rule;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProTest {
    private LauncherActivity launcher;
    private ServiceController<MainAccessibilityService> accessibility;

    @After
    public void stopAccessibility() {
        if (accessibility != null) accessibility.destroy();
    }

    /** PRO bought: reported as the store would, by the test alone. */
    private void buyPro() throws JSONException {
        // A purchase for the "pro" product whose purchaseState is 1, with a token and signature
        // that only have to be present.
        Purchase pro = new Purchase("{\"productIds\":[\"pro\"],\"purchaseState\":1,\"purchaseToken\":\"token\"}", "signature");
        // Delivered as an OK billing result straight to the launcher, the way the billing client
        // reports purchases, without going through a store.
        launcher.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), Collections.singletonList(pro));
        Screen.idle();
    }

    private static boolean buyDialogShown() {
        // True only when the most recent dialog is still showing and contains the text "Buy full
        // version".
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest.isShowing() && Screen.find(latest.getWindow().getDecorView(), "Buy full version") != null;
    }

    /** A finger lifted on the view that shows this text, inside an editor. */
    private static void release(ViewGroup editor, String text) {
        // Touches are dispatched to the editor's first child, and the target's left and top give
        // the point 5 pixels inside its top-left corner.
        ViewGroup content = (ViewGroup) editor.getChildAt(0);
        View target = Screen.find(content, text);
        long now = SystemClock.uptimeMillis();
        float x = target.getLeft() + 5, y = target.getTop() + 5;
        content.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger goes down and lifts 10 ms later at the same point, which counts as a tap on
        // the view under it.
        content.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        Screen.idle();
    }

    @Test
    public void unpaidProFeaturesOpenTheBuyDialogAndChangeNothing() {
        launcher = Screen.start();
        // Without PRO, Color from icon only opens the buy dialog, and the colour type stays
        // SINGLE.
        Screen.click(Screen.menuPage(launcher, "Text preferences"), "Color from icon");
        assertTrue(buyDialogShown());
        assertEquals(ColorType.SINGLE, launcher.rules.getOneColorModifier().colorType);
        // The option name is the assertion message, so a failure shows which entry did not ask to
        // buy.
        for (String option : new String[]{"Search", "Lock screen"}) {
            Screen.click(Screen.menuPage(launcher, "Preferences"), option);
            assertTrue(option, buyDialogShown());
        }
        assertFalse(launcher.enableSearch || launcher.enableLockScreen);

        // The rules string is taken before the editor opens, so the unchanged check below compares
        // against the state before any tap.
        String rules = launcher.rules.getRulesString();
        Screen.click(Screen.menuPage(launcher, null), "Advanced rules");
        // Lets 100 ms pass before touches are aimed at the editor's views, whose positions release
        // reads.
        Screen.wait(100);
        release(launcher.dialogs.advancedRulesView, "All aligned to the right");
        assertTrue(buyDialogShown());
        assertEquals(rules, launcher.rules.getRulesString());
        // Done closes the editor, which clears the launcher's reference to it.
        release(launcher.dialogs.advancedRulesView, "Done");
        assertNull(launcher.dialogs.advancedRulesView);

        Screen.click(Screen.menuPage(launcher, null), "Background pattern");
        Screen.wait(100);
        release(launcher.dialogs.backgroundPatternView, "Stripes");
        assertTrue(buyDialogShown());
        // The refused pattern is never stored.
        assertFalse(launcher.preferences.contains("background-pattern"));
    }

    /** The launcher, noting what the billing client answers. */
    public static class Buyer extends LauncherActivity {
        /**
         * Response codes in the order onPurchasesUpdated received them.
         */
        final List<Integer> answers = new ArrayList<>();

        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // Recorded before the launcher handles the result, so a code is noted even if handling
            // fails.
            answers.add(billingResult.getResponseCode());
            super.onPurchasesUpdated(billingResult, purchases);
        }
    }

    @Test
    public void buyButtonRunsThePurchaseFlowWhichEndsUnbought() {
        Screen.installApps();
        // Buyer replaces the launcher so that the billing answers can be read back from it.
        ActivityController<Buyer> controller = Robolectric.buildActivity(Buyer.class).setup();
        launcher = controller.get();
        Screen.idle();
        // Pausing and stopping the activity leaves the billing client not ready; restart and
        // resume bring the launcher back before the buy button is used.
        controller.pause().stop();
        assertFalse(launcher.inAppBilling.billingClient.isReady());
        controller.restart().resume();
        Screen.click(Screen.menuPage(launcher, "Preferences"), "Search");
        // The test expects exactly one answer, USER_CANCELED, and expects that it leaves billing
        // inactive and search off.
        Screen.click(ShadowDialog.getLatestDialog(), "Buy full version");
        assertEquals(Collections.singletonList(BillingClient.BillingResponseCode.USER_CANCELED), controller.get().answers);
        assertFalse(launcher.inAppBilling.active);
        assertFalse(launcher.enableSearch);
    }

    @Test
    public void searchFiltersAsTypedAndEnterOpensTheFirstMatch() throws Exception {
        launcher = Screen.start();
        buyPro();
        Screen.click(Screen.menuPage(launcher, "Preferences"), "Search");
        assertTrue(launcher.preferences.getBoolean("enable-search", false));
        // With search enabled, a "search" entry is shown in the app list, and tapping it adds a
        // text field to the root layout.
        Screen.tap(launcher, Screen.app(launcher, "search"));
        EditText search = (EditText) Screen.find(launcher.relativeLayout, EditText.class);
        search.setText("o");
        Screen.idle();
        // The letter "o" filters the list to the two names containing it, in the order shown.
        assertArrayEquals(new String[]{"Browser", "Notes"}, Screen.names(launcher));
        // A trailing newline acts as Enter: the first match, Browser, is launched and the search
        // field is removed.
        search.setText("o\n");
        Screen.idle();
        assertEquals("com.example.browser/com.example.browser.Home", Phone.started().getComponent().flattenToString());
        assertNull(Screen.find(launcher.relativeLayout, EditText.class));
    }

    @Test
    public void lockEntryAndDoubleTapLockTheScreenThroughTheService() throws Exception {
        launcher = Screen.start();
        buyPro();
        Dialog menu = Screen.menuPage(launcher, "Preferences");
        // Turning on Lock screen asks first; confirming it sends the user to accessibility
        // settings to enable the service.
        Screen.click(menu, "Lock screen");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, Phone.started().getAction());
        Screen.click(menu, "Double tap to lock");

        // The accessibility service is created and connected by hand, since the launcher locks
        // through it.
        accessibility = Robolectric.buildService(MainAccessibilityService.class).create();
        accessibility.get().onServiceConnected();
        // Tapping the "lock" entry and then double tapping at (2, 2) on empty space should each
        // lock once, giving two lock actions.
        Screen.tap(launcher, Screen.app(launcher, "lock"));
        Screen.press(launcher, 2, 2);
        Screen.press(launcher, 2, 2);
        assertEquals(Collections.nCopies(2, AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), shadowOf(accessibility.get()).getGlobalActionsPerformed());
    }

    @Test
    public void colourFromIcon() throws Exception {
        // A uniform 4 by 4 icon, so the colour taken from it can only be rgb(200, 40, 40).
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.rgb(200, 40, 40));
        Screen.installApps();
        shadowOf(Phone.context().getPackageManager()).setApplicationIcon("com.example.mail", new BitmapDrawable(Phone.context().getResources(), icon));
        // The icon is set before launch, so the launcher reads it when it first loads the apps.
        launcher = Screen.launch();
        buyPro();
        Screen.click(Screen.menuPage(launcher, "Text preferences"), "Color from icon");
        assertEquals(ColorType.APP_ICON, launcher.rules.getOneColorModifier().colorType);
        assertEquals(Color.rgb(200, 40, 40), Screen.app(launcher, "Mail").temporaryColor);
        // The derived colour is also stored per app, under a key built from "iconColor", the
        // package and the activity.
        assertEquals(Color.rgb(200, 40, 40), launcher.preferences.getInt("iconColor-com.example.mail-com.example.mail.Inbox", 0));
    }

    @Test
    public void advancedRulesPresetAndASavedPresetFile() throws Exception {
        // External storage is reported mounted, so saving a preset can write its file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launcher = Screen.start();
        buyPro();
        Screen.click(Screen.menuPage(launcher, null), "Advanced rules");
        AdvancedRulesView editor = launcher.dialogs.advancedRulesView;
        Screen.find(editor, "All aligned to the right").performClick();
        // Picking a built-in preset stores exactly the rules string the rules object returns as
        // its default set number 3.
        assertEquals(launcher.rules.getDefaults(3), launcher.preferences.getString("rules", null));
        assertEquals(Screen.app(launcher, "Mail").alignModifier.align, com.selvidex.ap15.utils.AlignType.RIGHT);

        Screen.find(editor, "Add rule").performClick();
        String mine = launcher.rules.getRulesString();
        // Saving asks for a name; the toast reports the written path.
        Screen.find(editor, "Save preset").performClick();
        Screen.answer("Mine");
        String saved = ShadowToast.getTextOfLatestToast();
        // "Saved to " is 9 characters long, so substring(9) is the path, which must end in
        // Mine.txt and exist.
        assertTrue(saved, saved.startsWith("Saved to ") && saved.endsWith("/Mine.txt") && new File(saved.substring(9)).exists());
        // Switching to another preset and then picking Mine checks that the saved file restores
        // the rules as they were when saved.
        Screen.find(editor, "All the same size").performClick();
        Screen.find(editor, "Mine").performClick();
        assertEquals(mine, launcher.preferences.getString("rules", null));
        // Offering Remove preset shows the saved one is now listed as a preset of the user's own.
        assertNotNull(Screen.find(editor, "Remove preset"));
    }

    /** The first spinner that offers Range or Specific app. */
    private static Spinner rangeOrApp(View view) {
        // A depth-first search that returns the first spinner with exactly two items whose second
        // item is "Specific app".
        if (view instanceof Spinner && ((Spinner) view).getCount() == 2 && "Specific app".equals(((Spinner) view).getItemAtPosition(1))) return (Spinner) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Spinner found = rangeOrApp(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void advancedRulesShowAnUnlistedBoundAndTurnAnIconColourRuleToOneApp() throws Exception {
        launcher = Screen.start();
        buyPro();
        // Two rules separated by "|": the second covers a range starting at first and ending at
        // 30%, a bound the editor has no entry for, and takes its colour from app icons.
        launcher.rules.createRules("RANGE:0%:last,SIZE:10:10:0:0,COLOR:SINGLE:-1:-1:1.0:0.0:1.0,FONT:fonts/texgyreadventor-bold.otf,ALIGN:CENTER|RANGE:first:30%,COLOR:APP_ICON");
        Screen.click(Screen.menuPage(launcher, null), "Advanced rules");
        AdvancedRulesView editor = launcher.dialogs.advancedRulesView;
        // The bound that is not one of the editor's choices is still shown, as the text "first".
        assertNotNull(Screen.find(editor, "first"));
        // Choosing Specific app on the spinner turns rule 1 into a one-app rule, and its icon
        // colour is replaced by a single default white.
        rangeOrApp(editor).setSelection(1);
        Screen.idle();
        Rule oneApp = launcher.rules.rules.get(1);
        assertEquals(Property.SPECIFIC_APP, oneApp.property);
        assertEquals(ColorType.SINGLE, oneApp.modifiers.get(0).colorType);
        assertEquals(TextColorPicker.getDefaultWhiteColorInt(), oneApp.modifiers.get(0).color1.color);
    }

    @Test
    public void backgroundPatternEditBecomesTheWallpaper() throws Exception {
        launcher = Screen.start();
        buyPro();
        Screen.click(Screen.menuPage(launcher, null), "Background pattern");
        // Picking Stripes stores a pattern string that starts with RECTANGLE:SOLID:.
        Screen.find(launcher.dialogs.backgroundPatternView, "Stripes").performClick();
        assertTrue(launcher.preferences.getString("background-pattern", "").startsWith("RECTANGLE:SOLID:"));
        // Done closes the editor and draws the pattern into the system wallpaper, whose first
        // pixel is then expected to be 0xFF0D47A1.
        Screen.find(launcher.dialogs.backgroundPatternView, "Done").performClick();
        assertNull(launcher.dialogs.backgroundPatternView);
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(launcher)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(0xFF0D47A1, wallpaper.getPixel(0, 0));
    }
}
