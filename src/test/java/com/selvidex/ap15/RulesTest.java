/*
 * Checks the launcher's rule engine and its helpers under Robolectric with native graphics: the
 * text forms of Rule and Pattern, how ranged and app-specific rules set each App's modifiers and
 * weights, name collation, search filtering and hidden apps, colour conversions, line layout and
 * the scaled canvas. Tests that need a running launcher get one from Screen.start(), which
 * installs Mail, Camera, Browser and Notes. The others build App objects directly with the app
 * helper. Rule tests call createRules and then applyRulesToApps, in that order, and the rules act
 * on whatever array launcher.main.sortedApps holds at that moment.
 */
package com.selvidex.ap15;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;

import com.selvidex.ap15.utils.AlignType;
import com.selvidex.ap15.utils.App;
import com.selvidex.ap15.utils.ColorType;
import com.selvidex.ap15.utils.FillType;
import com.selvidex.ap15.utils.LocalizedStringComparator;
import com.selvidex.ap15.utils.ModifierType;
import com.selvidex.ap15.utils.Pattern;
import com.selvidex.ap15.utils.PickerColor;
import com.selvidex.ap15.utils.Rule;
import com.selvidex.ap15.utils.ScaledCanvas;
import com.selvidex.ap15.utils.ShapeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
    /**
     * Builds an App whose open count is count and whose two identifying strings are name with "p."
     * and "a." prefixes. temporaryShortName is set by hand because these tests sort and read by
     * that field without any rules having run.
     */
    private static App app(String name, int count) {
        App app = new App("p." + name, "a." + name, name, count, Color.WHITE, true, false);
        app.temporaryShortName = name;
        return app;
    }

    /**
     * Keeps array order, so comparing its result with assertArrayEquals checks the order a sort
     * left behind.
     */
    private static String[] names(App[] apps) {
        String[] names = new String[apps.length];
        for (int i = 0; i < apps.length; i++) names[i] = apps[i].temporaryShortName;
        return names;
    }

    @Test
    public void ruleTextFormReadsBackEqual() {
        String[] forms = {
                "RANGE:first:30%,SORT:OPEN_COUNT:1,SIZE:12:48:2:5,COLOR:RANGE:-16777216:-1:0.5:0.25:0.85:-65536:-65536:1.0:0.8:0.4,ALIGN:LEFT",
                "SPECIFIC_APP:com.a\\u003Ab:x\\u002Cy,SIZE:20:3:4,NAME:a\\u007Cb\\u003Ac\\u002Cd,FONT:content\\u003A//f,SHADOW:-16777216:-16777216:1.0:0.0:0.0",
                "RANGE:20%:last,COLOR:APP_ICON",
        };
        for (String form : forms) assertEquals(form, new Rule(form).toString());

        // The second form shows escapes are decoded on reading: the package becomes "com.a:b", and
        // the three-number SIZE still yields max 20.
        Rule named = new Rule(forms[1]);
        assertEquals("com.a:b", named.packageName);
        assertEquals("a|b:c,d", named.modifiers.get(1).appName);
        assertEquals(20, named.modifiers.get(0).max);
        // encode and decode must be inverse on a string holding all three separators, or names
        // with '|', ':' or ',' would split the rule text.
        assertEquals(named.modifiers.get(1).appName, Rule.decode(Rule.encode("a|b:c,d")));
    }

    @Test
    public void ruleReadsOldAndLooseForms() {
        // An older COLOR form with no type word and an unknown ALIGN word must still parse rather
        // than fail.
        Rule rule = new Rule("RANGE:35%:last,COLOR:-1:-16777216:0.5:0.1:0.85,ALIGN:SIDEWAYS");
        // getFrom10 and getTo10 give the range on a scale of ten: 35% maps to 3 here, and "last"
        // maps to 10.
        assertEquals(3, rule.getFrom10());
        assertEquals(10, rule.getTo10());
        assertEquals(ColorType.SINGLE, rule.modifiers.get(0).colorType);
        // The form with no type word is read as SINGLE. Its black colour with opacity 0.5 comes
        // back with alpha 128.
        assertEquals(Color.argb(128, 0, 0, 0), rule.modifiers.get(0).color1.color);
        assertEquals(AlignType.RIGHT, rule.modifiers.get(1).align);
        assertEquals(ModifierType.SORT, new Rule("RANGE:first:last,SORT:NAME:0").modifiers.get(0).type);
    }

    @Test
    public void rangesAndWeightsFollowTheSortedApps() {
        LauncherActivity launcher = Screen.start();
        App[] apps = new App[10];
        for (int i = 0; i < 10; i++) apps[i] = app("app" + i, i);
        launcher.main.sortedApps = apps;
        // Three rules apply in order. The first sorts all ten by name with size 10 and centre
        // alignment. The second re-sorts the first 30% (three apps) by open count with a 10 to 40
        // size. The third left-aligns the last 10%, which is one app.
        launcher.rules.createRules("RANGE:first:last,SORT:NAME:0,SIZE:10:10:0:0,ALIGN:CENTER|RANGE:first:30%,SORT:OPEN_COUNT:0,SIZE:10:40:0:0|RANGE:90%:last,ALIGN:LEFT");
        launcher.rules.applyRulesToApps();

        // Only the first three entries are re-sorted: app2, app1 and app0 have counts 2, 1 and 0,
        // so OPEN_COUNT with flag 0 puts the most opened first, and app3 onward keep name order.
        assertArrayEquals(new String[]{"app2", "app1", "app0", "app3", "app4", "app5", "app6", "app7", "app8", "app9"}, names(apps));
        // Weight runs linearly across the apps of the range that set the size: 1 for the first of
        // three, 0.5 for the middle and 0 for the last.
        assertEquals(1f, apps[0].weight, 0);
        assertEquals(0.5f, apps[1].weight, 0);
        assertEquals(0f, apps[2].weight, 0);
        // The later ranged SIZE replaces the earlier one only inside its range: apps[0] gets max
        // 40, while apps[3] keeps 10.
        assertEquals(40, apps[0].sizeModifier.max);
        assertEquals(10, apps[3].sizeModifier.max);
        // With 10 apps, 90% to last covers only index 9, so index 8 keeps CENTER from the first
        // rule.
        assertEquals(AlignType.LEFT, apps[9].alignModifier.align);
        assertEquals(AlignType.CENTER, apps[8].alignModifier.align);

        // A range holding a single app must give it weight 1, the first end of the scale, rather
        // than the last.
        launcher.rules.createRules("RANGE:first:last,SIZE:10:40:0:0,ALIGN:CENTER");
        launcher.main.sortedApps = new App[]{apps[0]};
        launcher.rules.applyRulesToApps();
        assertEquals(1f, apps[0].weight, 0);
    }

    @Test
    public void specificAppRulesWinOnlyWhenLater() {
        LauncherActivity launcher = Screen.start();
        App mail = Screen.app(launcher, "Mail");
        // Rule order is general size 10, then a Mail-specific size 30 and name Post, then a
        // general size 12. The later general rule overrides the specific size, but nothing later
        // sets a name.
        launcher.rules.createRules("RANGE:first:last,SIZE:10:10:0:0,ALIGN:CENTER|SPECIFIC_APP:com.example.mail:com.example.mail.Inbox,SIZE:30:0:0,NAME:Post|RANGE:first:last,SIZE:12:12:0:0");
        launcher.rules.applyRulesToApps();
        assertEquals(12, mail.sizeModifier.max);
        assertEquals("Post", mail.temporaryShortName);

        // Removing each modifier of the specific rule in turn leaves it empty. The test then
        // expects the rule itself gone, leaving the two general rules.
        launcher.rules.removeSpecificAppModifier(mail, ModifierType.SIZE);
        launcher.rules.removeSpecificAppModifier(mail, ModifierType.NAME);
        assertNull(launcher.rules.getSpecificAppRule(mail));
        assertEquals(2, launcher.rules.rules.size());
    }

    @Test
    public void localizedComparatorOrdersByCollationBothWays() {
        LocalizedStringComparator comparator = new LocalizedStringComparator();
        App[] apps = {app("x", 0), app("zebra", 0), app("Éclair", 0), app("banana", 0), app("Apple", 0), app("a", 0)};
        // Sorts from index 1 up to but not including 5. "a" at index 5 stays last even though it
        // would sort first, and "x" at index 0 is untouched.
        comparator.sortAppsByTemporaryShortName(apps, 1, 5, true);
        // Collation ignores case and accents here: Apple precedes banana, and Éclair falls between
        // banana and zebra.
        assertArrayEquals(new String[]{"x", "Apple", "banana", "Éclair", "zebra", "a"}, names(apps));
        comparator.sortAppsByTemporaryShortName(apps, 1, 5, false);
        // With false the same slice comes out in reverse collation order.
        assertArrayEquals(new String[]{"x", "zebra", "Éclair", "banana", "Apple", "a"}, names(apps));
    }

    @Test
    public void filterAndHiddenAppsWithSpecialEntries() {
        LauncherActivity launcher = Screen.start();
        App[] apps = launcher.main.apps;
        App notes = Screen.app(launcher, "Notes");
        // Notes gets the display name Jotter through an app-specific NAME modifier.
        launcher.rules.getOrCreateSpecificAppModifier(notes, ModifierType.NAME).appName = "Jotter";
        // Matching is case-insensitive and uses the modifier's name: "TTE" finds Jotter, while
        // "not" from the installed label finds nothing.
        assertArrayEquals(new App[]{notes}, launcher.main.appManager.filterApps(apps, "TTE"));
        assertEquals(0, launcher.main.appManager.filterApps(apps, "not").length);
        assertArrayEquals(new App[]{Screen.app(launcher, "Camera")}, launcher.main.appManager.filterApps(apps, "cAm"));
        // An empty query returns all four installed apps.
        assertEquals(4, launcher.main.appManager.filterApps(apps, "").length);

        Screen.app(launcher, "Camera").hidden = true;
        Screen.app(launcher, "Mail").hidden = true;
        // Mail is hidden but carries a notification intent, and the test expects it still listed.
        // Camera, hidden without one, is dropped.
        Screen.app(launcher, "Mail").notificationIntent = android.app.PendingIntent.getActivity(launcher, 0, new android.content.Intent(), android.app.PendingIntent.FLAG_IMMUTABLE);
        launcher.enableSearch = true;
        launcher.enableLockScreen = true;
        // From Browser, Camera, Mail, Notes, Camera is removed. Lock screen and search entries are
        // then appended, giving 3 + 2 = 5 with Mail at index 1.
        App[] shown = launcher.main.appManager.appsWithoutHidden(apps);
        assertEquals(5, shown.length);
        assertSame(Screen.app(launcher, "Mail"), shown[1]);
        assertTrue(shown[3].lockScreen && shown[4].search);
    }

    @Test
    public void colourMaths() {
        // intToHex writes all four channels as upper-case hex in alpha, red, green, blue order.
        assertEquals("#0A0B0C0D", TextColorPicker.intToHex(0x0A0B0C0D));
        assertEquals("#800088FF", TextColorPicker.intToHex(Color.argb(128, 0, 136, 255)));

        LauncherActivity launcher = Screen.start();
        PickerColor color = TextColorPicker.getDefaultWhiteColor();
        // Luminosity position is the channel sum over 765: 0xFF + 0x88 + 0x00 = 391. Opacity is
        // alpha over 255, here 128/255. The colour must also survive unchanged.
        launcher.main.textColorPicker.setColorByHex(0x80FF8800, color, false, false, false);
        assertEquals(4 / 6f, color.colorBasePos, 0.0001);
        assertEquals(391 / 765f, color.colorLuminosityPos, 0.0001);
        assertEquals(128 / 255f, color.colorOpacity, 0.0001);
        assertEquals(0x80FF8800, color.color);

        Bitmap bright = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        bright.eraseColor(Color.rgb(0, 255, 0));
        try {
            // An IOException from the wallpaper setter is turned into a test failure, since the
            // check below depends on it.
            WallpaperManager.getInstance(launcher).setBitmap(bright);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        // A pure green wallpaper must give false, and a mid grey set directly with
        // setWallpaperColor must give true.
        assertFalse(launcher.main.textColorPicker.determineTextColor());
        launcher.main.textColorPicker.setWallpaperColor(Color.rgb(100, 100, 100));
        assertTrue(launcher.main.textColorPicker.determineTextColor());
    }

    @Test
    public void sideAlignedAppKeepsItsOwnLineBetweenCentredOnes() {
        LauncherActivity launcher = Screen.start();
        // Apps sort by name as Browser, Camera, Mail, Notes, all centred, except Camera, which is
        // left-aligned by its own rule.
        launcher.rules.createRules("RANGE:first:last,SORT:NAME:0,SIZE:10:10:0:0,COLOR:SINGLE:-1:-1:1.0:0.0:1.0,FONT:fonts/texgyreadventor-bold.otf,ALIGN:CENTER|SPECIFIC_APP:com.example.camera:com.example.camera.Shoot,ALIGN:LEFT");
        launcher.refreshAll();
        App camera = Screen.app(launcher, "Camera"), mail = Screen.app(launcher, "Mail"), notes = Screen.app(launcher, "Notes");
        // The left-aligned Camera starts at x 0 on a line of its own. Mail and Notes share the
        // next, lower line, centred as a pair: their x is the free width halved.
        assertEquals(0, camera.x);
        assertEquals((launcher.main.getWidth() - mail.width - notes.width) / 2, mail.x);
        assertTrue(mail.y > camera.y);
    }

    @Test
    public void halfSizeCanvasHalvesRectangleStrokes() {
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(20);
        paint.setColor(Color.RED);
        // With scale 2 the rectangle from 40 to 160 lands on pixels 20 to 80, and the stroke of 20
        // becomes 10. The left edge therefore covers pixels 15 to 25, so pixel 22 is red and 28 is
        // clear.
        new ScaledCanvas(bitmap, 2).drawRect(40, 40, 160, 160, paint);
        assertEquals(Color.RED, bitmap.getPixel(22, 50));
        assertEquals(0, bitmap.getPixel(28, 50));
        // The scaled draw must leave the caller's paint at its own stroke width.
        assertEquals(20, paint.getStrokeWidth(), 0);
    }

    @Test
    public void patternTextFormReadsBackEqual() {
        String solid = "RECTANGLE:SOLID:-15906911:-15906911:1.0:0.2:0.45:10:-20:400:300:45:410:0";
        String gradient = "CIRCLE:GRADIENT:-16777216:-16777216:1.0:0.0:0.0:-13421773:-13421773:1.0:0.0:0.6:160:240:640:640:0:0:0";
        assertEquals(solid, new Pattern(solid).toString());
        assertEquals(gradient, new Pattern(gradient).toString());
        // The test expects unknown shape and fill words to read as CIRCLE and GRADIENT. The last
        // of the trailing numbers lands in repeatY.
        Pattern loose = new Pattern("OVAL:DOTTED:0:0:1.0:0.0:0.0:0:0:0:0:0:1:2:3:4:5:6:7");
        assertEquals(ShapeType.CIRCLE, loose.shape);
        assertEquals(FillType.GRADIENT, loose.fill);
        assertEquals(7, loose.repeatY);
    }
}
