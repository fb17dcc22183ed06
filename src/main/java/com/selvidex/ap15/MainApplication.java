/*
 * Lays out app names as text labels on a vertically scrolling surface, draws them into bitmaps and
 * turns taps on them into launches. The constructor turns the display size and system bar insets
 * into margins. A refresh runs fetchApps, loadFonts, setAppsColors and setAppsDimensions, then
 * positionApps, then drawApps: positionApps reads the widths and heights that setAppsDimensions
 * stores on each App, and drawApps sizes its bitmap stack from the maxY that positionApps leaves.
 * detectAppClick hit-tests against the same coordinates, and openApp picks a launch path for the
 * chosen App.
 */
package com.selvidex.ap15;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextPaint;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.selvidex.ap15.utils.AlignType;
import com.selvidex.ap15.utils.App;
import com.selvidex.ap15.utils.ColorType;
import com.selvidex.ap15.utils.Modifier;
import com.selvidex.ap15.utils.ModifierType;
import com.selvidex.ap15.utils.PreferencesUtils;
import com.selvidex.ap15.utils.Rule;
import com.selvidex.ap15.utils.ScaledCanvas;

import java.util.ArrayList;
import java.util.HashMap;

public class MainApplication {
    /**
     * Keyed by a font modifier's font string (asset path, file path or content URI); filled by
     * loadFonts and read while measuring and drawing.
     */
    public HashMap<String, Typeface> typefaces;
    public App[] apps;
    /**
     * Subset of apps with hidden entries removed; layout, coloring, drawing and hit-testing all
     * iterate this array, not apps.
     */
    public App[] sortedApps;
    private int width = 0;
    private int height = 0;
    private int topMargin = 0;
    private int bottomMargin = 0;
    private int leftMargin = 0;
    private int rightMargin = 0;
    /**
     * Bottom edge in pixels of the lowest label after positionApps, plus bottomMargin when content
     * is taller than one screen; drawApps divides it by height to decide how many bitmaps to keep.
     */
    private int maxY;
    public LauncherActivity context;
    public PackageManager packageManager;
    private TextPaint textPaint;
    private int minAppHeight;
    /**
     * One bitmap per screen-height slice of content, top to bottom; canvas[i] draws into
     * bitmaps[i] and the array is rebuilt on each drawApps.
     */
    private ArrayList<Bitmap> bitmaps;
    private ScaledCanvas[] canvas;
    public float density;
    public AppManager appManager;
    public ProfileManager profileManager;
    public TextColorPicker textColorPicker;
    public TextSizePicker textSizePicker;
    private int topBarSize;
    /**
     * When true and the current profile is the main one, openRegularApp skips LauncherApps and
     * launches with a plain intent.
     */
    private boolean dualAppsProblem;

    public MainApplication(LauncherActivity context, Display display) {
        typefaces = new HashMap<>();
        this.context = context;

        this.width = display.getWidth();
        // calculateHeight reads context, so context must be assigned on the line above first.
        this.height = calculateHeight();

        packageManager = context.getPackageManager();

        Resources resources = context.getResources();
        bitmaps = new ArrayList<>();

        density = resources.getDisplayMetrics().density;

        int resourceId;
        // In portrait the navigation bar sits at the bottom, so its height is added to the 10 dp
        // bottom padding.
        if (resources.getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            rightMargin = (int) (10 * density);
            bottomMargin = (int) (10 * density) + resources.getDimensionPixelSize(resourceId);
        } else {
            resourceId = resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");

            Point realSize = new Point();
            display.getRealSize(realSize);
            // How far the real display size exceeds the usable size on each axis shows which edge
            // holds the navigation bar; e.g. real 2400x1080 against usable 2270x1080 gives
            // horizontal excess 130 and vertical 0, so the bar height goes into rightMargin.
            int horizontalExcess = realSize.x - this.width;
            int verticalExcess = realSize.y - this.height;
            if (verticalExcess > horizontalExcess) {
                rightMargin = (int) (10 * density);
                bottomMargin = (int) (10 * density) + resources.getDimensionPixelSize(resourceId);
            } else {
                rightMargin = (int) (10 * density) + resources.getDimensionPixelSize(resourceId);
                bottomMargin = (int) (10 * density);
            }
        }
        // The status bar height is used twice: padded by 10 dp as the top margin, and unpadded as
        // topBarSize.
        resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        topMargin = (int) (10 * density) + resources.getDimensionPixelSize(resourceId);
        leftMargin = (int) (10 * density);

        topBarSize = resources.getDimensionPixelSize(resourceId);

        textColorPicker = new TextColorPicker(this, context, density);
        textSizePicker = new TextSizePicker(this);

        textPaint = new TextPaint();
        textPaint.setStrokeWidth(density * 0.05F);
        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);

        // Labels shorter than this are padded up to it in setAppsDimensions, so their hit box in
        // contains is at least this tall; e.g. density 3 gives 90 px.
        minAppHeight = (int) (30 * density);

        dualAppsProblem = false;
        // The comparison ignores case; only these three manufacturer strings set the flag.
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") || Build.MANUFACTURER.equalsIgnoreCase("Samsung") || Build.MANUFACTURER.equalsIgnoreCase("OnePlus")) {
            dualAppsProblem = true;
        }

        profileManager = new ProfileManager(context);

        appManager = new AppManager(context, this);
    }

    /**
     * Tries a full-screen ARGB_8888 bitmap, and on OutOfMemoryError runs gc and retries at half
     * width and half height in ARGB_4444, about one eighth of the memory. drawApps spots the
     * smaller bitmap by its width and draws through a factor of 2. The parameters are used only in
     * the event logged before a second OutOfMemoryError is rethrown.
     */
    private Bitmap createBitmap(int maxYMultipleOfAvailable, int index) {
        try {
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            try {
                System.gc();
                return Bitmap.createBitmap(width / 2, height / 2, Bitmap.Config.ARGB_4444);
            } catch (OutOfMemoryError e2) {
                context.sendEvent("outOfMemoryException2", maxYMultipleOfAvailable + " " +  width + " " + height + " " + index + " " + maxY + " " + apps.length);
                throw e2;
            }
        }
    }

    /**
     * A stored iconColor of -1 means not yet computed; the result is cached on the App and
     * persisted under "iconColor-<package>-<activity>", so later calls return it without reading
     * the icon. A missing package or an icon with no qualifying pixel stores the default white
     * color.
     */
    private int getDominantIconColor(App app) {
        if (app.iconColor == -1) {
            int color = TextColorPicker.getDefaultWhiteColorInt();

            try {
                Drawable icon = packageManager.getApplicationIcon(app.packageName);

                Bitmap bitmap = null;

                // A BitmapDrawable already holds pixels; any other drawable is rendered into a new
                // bitmap at its intrinsic size, or into 1x1 when it reports no intrinsic size.
                if (icon instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) icon).getBitmap();
                }
                if (bitmap == null) { // Handle vector icons
                    if (icon.getIntrinsicWidth() <= 0 || icon.getIntrinsicHeight() <= 0) {
                        bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created with 1x1 pixel
                    } else {
                        bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    }

                    Canvas canvas = new Canvas(bitmap);
                    icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    icon.draw(canvas);
                }
                if (bitmap != null) {
                    int bitmapWidth = bitmap.getWidth(), bitmapHeight = bitmap.getHeight();

                    int[] pixels = new int[bitmapWidth * bitmapHeight];
                    bitmap.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);

                    HashMap<Integer, Integer> pixelsCount = new HashMap<>();

                    for (int i = 0; i < pixels.length; i++) {
                        // Skips pure white, fully transparent and any pixel with alpha of 128 or
                        // less.
                        if (pixels[i] != Color.WHITE && pixels[i] != Color.TRANSPARENT && Color.alpha(pixels[i]) > 128) {
                            int red = Color.red(pixels[i]);
                            int green = Color.green(pixels[i]);
                            int blue = Color.blue(pixels[i]);

                            // Keeps only colorful pixels, where at least one channel pair differs
                            // by 32 or more; e.g. (200,190,180) is rejected as grayish, while
                            // (200,150,180) passes because 200-150 is 50.
                            if ((Math.abs(red - green) >= 32 || Math.abs(red - blue) >= 32 || Math.abs(green - blue) >= 32)) {
                                // A channel sum of 255 or less is rejected, e.g. (120,60,40) sums
                                // to 220.
                                if (red + green + blue > 255) { // prevent dark shades
                                    int count = pixelsCount.containsKey(pixels[i]) ? pixelsCount.get(pixels[i]) : 0;
                                    pixelsCount.put(pixels[i], count + 1);
                                }
                            }
                        }
                    }

                    int maxCount = 0;

                    // Picks the exact ARGB value seen most often; with >= a tie goes to whichever
                    // key the HashMap yields later, so which of two equal counts wins is not
                    // fixed.
                    for (Integer key : pixelsCount.keySet()) {
                        if (pixelsCount.get(key) >= maxCount) {
                            maxCount = pixelsCount.get(key);
                            color = key;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // not found
            }
            app.iconColor = color;

            PreferencesUtils.saveInt(context, "iconColor-" + app.packageName + '-' + app.activityName, app.iconColor);
        }

        return app.iconColor;
    }

    /**
     * Linear blend rounded to the nearest int: proportion 0 gives a, 1 gives b; e.g. a=10, b=20,
     * proportion 0.25 gives 12.5, rounded to 13.
     */
    private int interpolate(int a, int b, float proportion) {
        return (Math.round(a + (b - a) * proportion));
    }

    /**
     * Explicit component intent for the stored activity; FLAG_ACTIVITY_NEW_TASK starts the target
     * in its own task rather than the launcher's.
     */
    private void openActivity(App app) {
        final Intent intent = new Intent();
        intent.setComponent(new ComponentName(app.packageName, app.activityName));
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void openRegularApp(App app) {
        // From M on, prefers LauncherApps, using the current profile on O and later when one is
        // set, otherwise this process's user. Success returns at once; a caught exception is
        // logged and control falls through to the intent path below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!dualAppsProblem || profileManager.currentProfile != profileManager.mainProfile) {
                LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);

                if (launcherApps != null) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && profileManager.currentProfile != null) {
                            launcherApps.startMainActivity(new ComponentName(app.packageName, app.activityName), profileManager.currentProfile, null, null);
                        } else {
                            launcherApps.startMainActivity(new ComponentName(app.packageName, app.activityName), android.os.Process.myUserHandle(), null, null);
                        }
                        return;
                    } catch (SecurityException e) {
                        context.sendEvent("SecurityException1", app.packageName + " " + app.activityName);
                    } catch (NullPointerException e) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && profileManager.currentProfile != null) {
                            context.sendEvent("null_openRegularApp1", app.packageName + " " + app.activityName + " " + profileManager.currentProfile);
                        } else {
                            context.sendEvent("null_openRegularApp2", app.packageName + " " + app.activityName + " " + android.os.Process.myUserHandle());
                        }
                    } catch (IllegalStateException e) {
                        context.sendEvent("IllegalStateException", app.packageName + " " + app.activityName);
                    }
                }
            }
        }
        try {
            // Several entries can share a package, and the package launch intent cannot tell them
            // apart, so those go straight to their own activity.
            if (app.duplicatedPackageName) {
                openActivity(app);
            } else {
                Intent intent = packageManager.getLaunchIntentForPackage(app.packageName);
                // A package with no launch entry yields null here, so the explicit component is
                // used instead.
                if (intent == null) {
                    openActivity(app);
                } else {
                    context.startActivity(intent);
                }
            }
        } catch (SecurityException e) {
            context.sendEvent("SecurityException2", app.packageName + " " + app.activityName);
        }
    }

    /**
     * Needs N_MR1 or later and shortcut host permission; without either it returns without
     * launching, and it always uses this process's user.
     */
    private void openShortcut(App app) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            LauncherApps launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);

            if (launcherApps != null && launcherApps.hasShortcutHostPermission()) {
                launcherApps.startShortcut(app.packageName, app.shortcutId, null, null, android.os.Process.myUserHandle());
            }
        }
    }

    /**
     * Rebuilds the app lists, then for an addition raises initCount of every entry of that package
     * to at least 5 and persists it; counts already at 5 or more are left alone, and removals only
     * refetch.
     */
    public void appAddedOrRemoved(boolean added, String packageName) {
        fetchApps();

        if (added) {
            for (int i = 0; i < apps.length; i++) {
                if (apps[i].packageName.equals(packageName)) {
                    if (apps[i].initCount < 5) {
                        apps[i].initCount = 5;
                        PreferencesUtils.saveInt(context, "initCount-" + apps[i].packageName + '-' + apps[i].activityName, apps[i].initCount);
                    }
                }
            }
        }
    }

    /**
     * Starts from the default display height and, from VANILLA_ICE_CREAM on, subtracts the
     * navigation bar height. An exception there is logged and the unreduced height kept; any
     * result outside 100 to 10000 is logged and replaced by 1920.
     */
    public int calculateHeight() {
        int height = context.getWindowManager().getDefaultDisplay().getHeight();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                Resources resources = context.getResources();
                int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");

                height -= resources.getDimensionPixelSize(resourceId);
            }
        } catch (Exception e) {
            context.sendEvent("calculateHeight1", Build.MANUFACTURER + " | " + Log.getStackTraceString(e));
        }

        if (height < 100 || height > 10000) { // this shouldn't happen
            context.sendEvent("calculateHeight2", Build.MANUFACTURER + " | " + height);

            height = 1920;
        }

        return height;
    }

    /**
     * Strict comparisons, so a point exactly on a label's edge is a miss.
     */
    public boolean contains(float x, float y, App element) {
        return x > element.x && x < element.x + element.width && y > element.y && y < element.y + element.height;
    }

    /**
     * Checks sortedApps in order and returns the first hit, or null. x and y must be in the same
     * content coordinates positionApps assigns, which run past height when content spans several
     * screens.
     */
    public App detectAppClick(float x, float y) {
        for (int i = 0; i < sortedApps.length; i++) {
            if (contains(x, y, sortedApps[i])) {
                return sortedApps[i];
            }
        }
        return null;
    }

    /**
     * Keeps ceil(maxY / height) bitmaps, at least one; e.g. maxY 4500 and height 2000 give 3.
     * Bitmaps whose size still matches are reused, stale ones (such as after setHeight) are
     * recycled and recreated, and extras are removed from the end.
     */
    public void drawApps(App forcedApp) {
        int maxYMultipleOfAvailable = (int) Math.ceil(maxY / (float)height);
        if (maxYMultipleOfAvailable == 0) { // always keep at least one bitmap
            maxYMultipleOfAvailable = 1;
        }

        for (int i = 0; i < maxYMultipleOfAvailable; i++) {
            if (i >= bitmaps.size()) {
                bitmaps.add(createBitmap(maxYMultipleOfAvailable, i));
            } else if (bitmaps.get(i).getWidth() != width || bitmaps.get(i).getHeight() != height) {
                Bitmap oldBitmap = bitmaps.get(i);

                if (!oldBitmap.isRecycled()) {
                    oldBitmap.recycle();
                }
                bitmaps.set(i, createBitmap(maxYMultipleOfAvailable, i));
            }
        }

        // Walks backwards so that removing by index does not shift entries still to be visited.
        for (int i = bitmaps.size() - 1; i >= maxYMultipleOfAvailable; i--) {
            Bitmap oldBitmap = bitmaps.remove(i);

            if (!oldBitmap.isRecycled()) {
                oldBitmap.recycle();
            }
        }

        canvas = new ScaledCanvas[bitmaps.size()];
        for (int i = 0; i < bitmaps.size(); i++) {
            int factor = 1;

            if (bitmaps.get(i).getWidth() < width) { // this happens when out of memory and the created Bitmap is smaller than intended
                // by using a factor, the text still looks good on devices with oom
                factor = 2;
            }
            canvas[i] = new ScaledCanvas(bitmaps.get(i), factor);
            // Reused bitmaps still hold the previous frame, so each is cleared to transparent
            // before drawing.
            canvas[i].drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }

        for (int i = 0; i < sortedApps.length; i++) {
            App currentElement = sortedApps[i];
            textPaint.setTextSize(currentElement.temporaryTextSize);
            textPaint.setTypeface(typefaces.get(currentElement.fontModifier.font));
            // The forcedApp label is drawn in a fixed highlight color instead of its computed
            // color.
            if (currentElement == forcedApp) {
                textPaint.setColor(Color.rgb(144, 202, 249));
            } else {
                textPaint.setColor(currentElement.temporaryColor);
            }

            // textPaint is shared by every label, so the shadow must be cleared explicitly or the
            // previous label's shadow would carry over.
            if (currentElement.shadowModifier != null) {
                textPaint.setShadowLayer(density * 5, 0, 0, currentElement.shadowModifier.shadowColor.color);
            } else {
                textPaint.clearShadowLayer();
            }

            // Slices that hold the label's top and bottom; e.g. with screen height 2000, a label
            // at y=1950 with height 90 has firstCell 0 and lastCell 1.
            int firstCell = (int)Math.floor(currentElement.y / height);
            int lastCell = (int)Math.floor((currentElement.y + currentElement.height) / height);

            if (firstCell < 0 || firstCell >= canvas.length) {
                context.sendEvent("drawTextException2", firstCell + " " + canvas.length + " " +  bitmaps.size() + " " + currentElement.y + " " + height + " " + maxYMultipleOfAvailable + " " + maxY);
            }
            // Baseline is the label's bottom minus bottomPadding, shifted up by the slice's
            // offset; x skips the horizontal padding that setAppsDimensions added on each side.
            canvas[firstCell].drawText(currentElement.temporaryShortName,
                    currentElement.x + currentElement.sizeModifier.horizontal,
                    currentElement.y + currentElement.height - currentElement.bottomPadding - (height * firstCell),
                    textPaint);
            // A label straddling a slice boundary is drawn again into the next bitmap so both
            // halves appear; a slice past the stack is skipped.
            if (lastCell != firstCell && lastCell < maxYMultipleOfAvailable) {
                canvas[lastCell].drawText(currentElement.temporaryShortName,
                        currentElement.x + currentElement.sizeModifier.horizontal,
                        currentElement.y + currentElement.height - currentElement.bottomPadding - (height * lastCell),
                        textPaint);
            }
        }
    }

    /**
     * Both arrays are replaced from AppManager before the rules are applied.
     */
    public void fetchApps() {
        apps = appManager.fetchApps();

        sortedApps = appManager.appsWithoutHidden(apps);

        context.rules.applyRulesToApps();
    }

    public int getAvailableHeight() {
        return height - topMargin - bottomMargin;
    }

    public int getAvailableWidth() {
        return width - leftMargin - rightMargin;
    }

    /**
     * Returns the internal list itself, so callers see later changes made by drawApps and recycle.
     */
    public ArrayList<Bitmap> getBitmaps() {
        return bitmaps;
    }

    public ScaledCanvas[] getCanvas() {
        return canvas;
    }

    public float getDensity() {
        return density;
    }

    public int getHeight() {
        return height;
    }

    public int getMaxY() {
        return maxY;
    }

    public int getTopBarSize() {
        return topBarSize;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Loads each FONT modifier's typeface across all rules once, skipping fonts already cached.
     * The bundled font path loads from assets, content URIs use a file descriptor on O and later,
     * and anything else is read as a file path. A failed font is cached as the bundled font, so
     * measuring and drawing always get a typeface.
     */
    public void loadFonts(boolean allowRetry) {
        for (Rule rule : context.rules.rules) {
            for (Modifier modifier : rule.modifiers) {
                if (modifier.type == ModifierType.FONT && typefaces.get(modifier.font) == null) {
                    Typeface typeFace;

                    if (modifier.font.equals("fonts/texgyreadventor-bold.otf")) {
                        typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/texgyreadventor-bold.otf");
                    } else {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && modifier.font.startsWith("content://")) {
                                // try-with-resources closes the descriptor once the Typeface has
                                // been built from it.
                                try (ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(Uri.parse(modifier.font), "r")) {
                                    typeFace = new Typeface.Builder(parcelFileDescriptor.getFileDescriptor()).build();
                                }
                            } else {
                                typeFace = Typeface.createFromFile(modifier.font);
                            }
                        } catch (Exception e) {
                            // On the first attempt with non-removable external storage, a retry is
                            // scheduled 5 s later that clears the whole cache, reloads with
                            // allowRetry false and refreshes. The retry path shows a toast and
                            // logs instead of rescheduling, so it runs at most once per posted
                            // retry.
                            if (allowRetry && !Environment.isExternalStorageRemovable()) { // try refreshing after some time
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        typefaces.clear();

                                        loadFonts(false);

                                        context.refreshAll();
                                    }
                                }, 5000);
                            } else if (!allowRetry) {
                                Toast.makeText(context, context.getString(R.string.toast_failed_to_load_font) + ": " + modifier.font, Toast.LENGTH_LONG).show();

                                context.sendEvent("failedToLoadFont", modifier.font + " " + Log.getStackTraceString(e));
                            }
                            typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/texgyreadventor-bold.otf");
                        }
                    }

                    typefaces.put(modifier.font, typeFace);
                }
            }
        }
    }

    /**
     * Checked in order: lock screen, search, profile switch, then, only when the target needs no
     * profile unlock, a pending notification intent, a shortcut or a regular launch. When an
     * unlock is needed nothing is launched here.
     */
    public void openApp(App app) {
        try {
            if (app.lockScreen) {
                context.lockScreen();
            } else if (app.search) {
                context.openSearch();
            } else if (app.profile != null) {
                profileManager.switchProfile(app.profile);
            } else if (!profileManager.needsUserProfileUnlock(app)) {
                if (app.notificationIntent != null) {
                    try {
                        // From UPSIDE_DOWN_CAKE on, the pending intent is sent with options that
                        // allow a background activity start.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            ActivityOptions options = ActivityOptions.makeBasic();
                            options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                            app.notificationIntent.send(options.toBundle());
                        } else {
                            app.notificationIntent.send();
                        }
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();

                        openRegularApp(app);
                    }
                    // The notification intent is dropped after one attempt, even when it was
                    // cancelled and the app was opened normally instead.
                    app.notificationIntent = null;

                    context.updateNotifications();
                } else if (app.shortcut) {
                    openShortcut(app);
                } else {
                    openRegularApp(app);
                }
            }
        } catch (ActivityNotFoundException e) {
            context.sendEvent("activityNotFoundException", app.packageName + " " + app.activityName + " " + app.duplicatedPackageName);
        }
    }

    /**
     * Packs labels into rows. CENTER labels share a row while the running width stays under the
     * screen width, and the first label always stays. A label that does not fit, or is LEFT or
     * RIGHT, closes the row. A closed CENTER row is shifted by half its leftover width and each
     * label is centered vertically in the row height. E.g. width 1000 and CENTER widths 400, 350,
     * 300: the third would reach 1050, so the first two shift by (1000-750)/2 = 125.
     */
    public void positionApps() {
        int temporaryMaxX = 0;
        int lastX = 0;
        int lastValidStayHeight = 0;

        maxY = 0;

        boolean first = true;
        int lastY = topMargin;
        for (int i = 0; i < sortedApps.length; i++) {
            App currentElement = sortedApps[i];

            if (currentElement.alignModifier.align == AlignType.CENTER && (currentElement.width + temporaryMaxX < width || first)) {
                // can stay
                currentElement.x = temporaryMaxX;
                currentElement.y = lastY;

                temporaryMaxX += currentElement.width;

                if (currentElement.height > lastValidStayHeight) {
                    lastValidStayHeight = currentElement.height;
                }
            } else { // cannot stay

                // center previous apps
                if (i > 0 && sortedApps[i - 1].alignModifier.align == AlignType.CENTER) {
                    int offsetX = (width - temporaryMaxX) / 2;

                    for (int j = lastX; j < i; j++) {
                        sortedApps[j].x += offsetX;
                        sortedApps[j].y += (lastValidStayHeight - sortedApps[j].height) / 2;
                    }

                    lastX = i;
                    temporaryMaxX = currentElement.width;
                } else {
                    lastX = i + 1;
                    temporaryMaxX = 0;
                }

                // The row advance adds the current label's vertical spacing, which can be
                // negative; the advance is skipped when the sum is not positive, so rows never
                // move upward.
                if (lastValidStayHeight + currentElement.sizeModifier.vertical > 0) {
                    lastY += lastValidStayHeight + currentElement.sizeModifier.vertical;
                }

                if (currentElement.alignModifier.align == AlignType.CENTER || currentElement.alignModifier.align == AlignType.LEFT) {
                    currentElement.x = 0;
                } else {
                    // Any alignment other than CENTER or LEFT is placed flush with the right edge.
                    currentElement.x = width - currentElement.width;
                }

                currentElement.y = lastY;

                lastValidStayHeight = currentElement.height;

                if (currentElement.alignModifier.align == AlignType.CENTER) {
                    // x already set
                } else {
                    // A LEFT or RIGHT item stays out of the next centering group.
                    lastX = i + 1;
                    temporaryMaxX = 0;
                    // When a LEFT or RIGHT label is followed by a CENTER one, lastY moves past it
                    // now so the next centered row starts below it.
                    if (i < sortedApps.length - 1 && sortedApps[i + 1].alignModifier.align == AlignType.CENTER) {
                        if (lastValidStayHeight + currentElement.sizeModifier.vertical > 0) {
                            lastY += lastValidStayHeight + currentElement.sizeModifier.vertical;
                        }
                    }
                }
            }

            if (currentElement.y + currentElement.height > maxY) {
                maxY = currentElement.y + currentElement.height;
            }

            first = false;
        }

        // center last apps
        int offsetX = (width - temporaryMaxX) / 2;

        for (int j = lastX; j < sortedApps.length; j++) {
            sortedApps[j].x += offsetX;
            sortedApps[j].y += (lastValidStayHeight - sortedApps[j].height) / 2;
        }

        // center vertically if there isn't enough content
        if (maxY < height) {
            int offsetY = (height - maxY) / 2;

            for (int i = 0; i < sortedApps.length; i++) {
                sortedApps[i].y += offsetY;
            }
        } else {
            maxY += bottomMargin;
        }
    }

    /**
     * Recycles and empties the bitmap list; getCanvas still returns canvases over the recycled
     * bitmaps until drawApps rebuilds them.
     */
    public void recycle() {
        if (bitmaps != null) {
            for (int i = 0; i < bitmaps.size(); i++) {
                if (bitmaps.get(i) != null) {
                    if (!bitmaps.get(i).isRecycled()) {
                        bitmaps.get(i).recycle();
                    }
                }
            }
            bitmaps.clear();
        }
    }

    /**
     * A pending notification overrides every color modifier. Otherwise a SINGLE color is used as
     * is, APP_ICON uses the cached dominant icon color, and any other type blends two colors by
     * the App's weight.
     */
    public void setAppsColors() {
        for (int i = 0; i < sortedApps.length; i++) {
            App currentElement = sortedApps[i];

            if (currentElement.notificationIntent != null) {
                currentElement.temporaryColor = textColorPicker.getNotificationColor();
            } else if (currentElement.colorModifier.colorType == ColorType.SINGLE) {
                currentElement.temporaryColor = currentElement.colorModifier.color1.color;
            } else if (currentElement.colorModifier.colorType == ColorType.APP_ICON) {
                currentElement.temporaryColor = getDominantIconColor(currentElement);
            } else { // gradient, blend now
                // Alpha blends the opacities scaled to 0-255 and RGB blends the colorLuminosity
                // channels; e.g. opacities 1.0 and 0.5 at weight 0.5 give interpolate(255, 128,
                // 0.5) = 191.5, rounded to 192.
                currentElement.temporaryColor =
                        Color.argb(
                                interpolate(Math.round(255 * currentElement.colorModifier.color1.colorOpacity),
                                        Math.round(255 * currentElement.colorModifier.color2.colorOpacity), currentElement.weight),
                                interpolate(Color.red(currentElement.colorModifier.color1.colorLuminosity), Color.red(currentElement.colorModifier.color2.colorLuminosity), currentElement.weight),
                                interpolate(Color.green(currentElement.colorModifier.color1.colorLuminosity), Color.green(currentElement.colorModifier.color2.colorLuminosity), currentElement.weight),
                                interpolate(Color.blue(currentElement.colorModifier.color1.colorLuminosity), Color.blue(currentElement.colorModifier.color2.colorLuminosity), currentElement.weight));
            }
        }
    }

    /**
     * Computes each label's text size, display name, width, height and bottom padding, which
     * positionApps, drawApps and contains use. Measuring goes through typefaces, so fonts should
     * be loaded before this runs.
     */
    public void setAppsDimensions() {
        Rect bounds = new Rect();

        if (width != 0) { // only run this with valid width, otherwise it will shrink all apps
            for (int i = 0; i < sortedApps.length; i++) {
                App currentElement = sortedApps[i];
                // A fixed size is used directly when min equals max; otherwise the size is blended
                // by the App's weight.
                if (currentElement.sizeModifier.min == currentElement.sizeModifier.max) {
                    currentElement.temporaryTextSize = currentElement.sizeModifier.min;
                } else {
                    currentElement.temporaryTextSize = interpolate(currentElement.sizeModifier.min, currentElement.sizeModifier.max, currentElement.weight);
                }

                textPaint.setTextSize(currentElement.temporaryTextSize);
                textPaint.setTypeface(typefaces.get(currentElement.fontModifier.font));

                // change to short name if rule exists
                if (currentElement.nameModifier != null) {
                    currentElement.temporaryShortName = currentElement.nameModifier.appName;
                } else {
                    currentElement.temporaryShortName = currentElement.name;
                }
                textPaint.getTextBounds(currentElement.temporaryShortName, 0, currentElement.temporaryShortName .length(), bounds);

                // if the name is still too long to fit on screen then shorten it manually
                if (bounds.width() > width) {
                    // Drops one character at a time and appends '.', stopping once it fits; the
                    // shortest form tried is the first character plus '.', which is kept even if
                    // still too wide.
                    for (int j = currentElement.temporaryShortName.length() - 1; j > 0; j--) {
                        currentElement.temporaryShortName  = currentElement.temporaryShortName.substring(0, j) + '.';
                        textPaint.getTextBounds(currentElement.temporaryShortName, 0, currentElement.temporaryShortName.length(), bounds);

                        if (bounds.width() <= width) {
                            break;
                        }
                    }
                }

                // Adds bounds.left so the glyphs' left bearing is included in the label width.
                currentElement.width = bounds.width() + bounds.left;

                currentElement.height = bounds.height();

                // Short labels are padded to minAppHeight with the extra split above and below the
                // text; e.g. minAppHeight 90, text height 40 and bounds.bottom 10 give
                // bottomPadding (90-40+10)/2 = 30.
                if (currentElement.height < minAppHeight) {
                    currentElement.bottomPadding = Math.round((minAppHeight - currentElement.height + bounds.bottom) / 2f);
                    currentElement.height = minAppHeight;
                } else {
                    currentElement.bottomPadding = bounds.bottom;
                }

                // Horizontal padding goes on both sides; drawApps offsets x by one side of it.
                currentElement.width += (currentElement.sizeModifier.horizontal * 2);
            }
        }
    }

    public void setAppsWeights() {
    }

    /**
     * Counts a launch by bumping and persisting initCount, under the same key appAddedOrRemoved
     * uses; search and profile entries are not counted.
     */
    public void setClick(App app) {
        if (!app.search && app.profile == null) {
            app.initCount += 1;

            PreferencesUtils.saveInt(context, "initCount-" + app.packageName + '-' + app.activityName, app.initCount);
        }
    }

    /**
     * Only height changes here; the margins keep their constructor values, and the next drawApps
     * recreates any bitmap whose height no longer matches.
     */
    public void setHeight(int height) {
        this.height = height;
    }
}
