/*
 * Lists the device's launcher activities and lets the user open, hide or uninstall them, and
 * change the wallpaper or text color. getApps asks PackageManager for every MAIN/LAUNCHER activity
 * and builds an App per entry. Each label comes from a SharedPreferences cache, each count from
 * preferences or AppDB, and the array is sorted by lowercase name. MainView draws that array
 * inside a ScrollView, and a package broadcast receiver rebuilds it when apps are added or
 * removed. All per-app preferences share the key form "kind-package-activity", so labels, counts
 * and hidden flags of one launcher entry stay linked across calls.
 */
package com.selvidex.ap15;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;

import com.selvidex.ap15.utils.App;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends Activity {
    private MainView mainView;
    private ScrollView scrollView;
    private SharedPreferences sharedPreferences;
    private PackageManager packageManager;
    /**
     * Replaced with a new array on each getApps call, from onCreate or the package receiver, so
     * code that captured an earlier reference keeps the old objects.
     */
    private App[] apps;
    private AppDB appDB;
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        // Must exist before the first getApps, which falls back to appDB.db for launch counts
        // missing from preferences.
        appDB = new AppDB();
        sharedPreferences = getSharedPreferences("ap15", Context.MODE_PRIVATE);
        packageManager = getPackageManager();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a "package:" URI, and a filter with actions but no data scheme
        // would not match them.
        intentFilter.addDataScheme("package");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Rebuilding first makes the newly added package's entries present in apps before
                // they are searched below.
                getApps();
                // A freshly installed app gets a launch count of at least 5.
                if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
                    // For a URI such as "package:com.example.x" this yields "com.example.x".
                    String packageName = intent.getData().getSchemeSpecificPart();
                    // A package can expose several launcher activities, so every matching entry is
                    // raised and stored under its own key.
                    for (int i = 0; i < apps.length; i++) {
                        if (apps[i].packageName.equals(packageName) && apps[i].initCount < 5) {
                            apps[i].initCount = 5;
                            sharedPreferences.edit().putInt("initCount-" + apps[i].packageName + "-" + apps[i].activityName, apps[i].initCount).commit();
                        }
                    }
                }
                // Removed packages disappear here too, since getApps only returns activities still
                // installed.
                mainView.setApps(apps);
            }
        };
        registerReceiver(broadcastReceiver, intentFilter);

        // Has to run before MainView is built, because the constructor takes the apps array.
        getApps();

        mainView = new MainView(this, apps, getWallpaperBitmap(), sharedPreferences.getBoolean("invert-text-color", false));
        registerForContextMenu(mainView);
        scrollView = new ScrollView(this);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setFillViewport(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        scrollView.addView(mainView);
        super.onCreate(savedInstanceState);
        setContentView(scrollView);
    }

    @Override
    protected void onResume() {
        mainView.drawAppsText(null);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The position is stored as a fraction of the view height, e.g. scrollY 600 in a 2400 px
        // view stores 0.25, so restoreScroll can map it back after the height changes.
        sharedPreferences.edit().putFloat("scroll", (float) scrollView.getScrollY() / mainView.getHeight()).commit();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate; the receiver would otherwise outlive the
        // activity.
        unregisterReceiver(broadcastReceiver);
        mainView.recycle();
        super.onDestroy();
    }

    /**
     * Rebuilds apps from scratch and returns the same array it stores. Preference reads are per
     * entry; new label writes are batched in one editor and committed once after the loop.
     */
    public App[] getApps() {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
        apps = new App[resolveInfoList.size()];

        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (int i = 0; i < resolveInfoList.size(); i++) {
            ResolveInfo ri = resolveInfoList.get(i);
            String packageName = ri.activityInfo.applicationInfo.packageName;
            String activityName = ri.activityInfo.name;
            // The three keys share one suffix, so renaming the key scheme here also means changing
            // the receiver, openApp and the hidden-apps dialog, which build the same strings.
            String labelKey = "label-" + packageName + "-" + activityName;
            String initCountKey = "initCount-" + packageName + "-" + activityName;
            String hiddenKey = "hidden-" + packageName + "-" + activityName;
            String label = sharedPreferences.getString(labelKey, null);

            // Drop cached labels that were cut to 15 characters with an ellipsis.
            if (label != null && label.length() == 15 && label.substring(14, 15).equals("…"))
                label = null;

            if (label == null) {
                label = ri.loadLabel(packageManager).toString();
                editor.putString(labelKey, label);
            }

            // A stored 0 is treated the same as a missing key, so a count of 0 always falls
            // through to AppDB, looked up with the same "initCount-…" string; a miss there leaves
            // 0.
            Integer initCount = sharedPreferences.getInt(initCountKey, 0);
            if (initCount == 0) {
                initCount = appDB.db.get(initCountKey);
                if (initCount == null)
                    initCount = 0;
            }

            boolean canRemove = true;
            // Apps flagged as system or updated system apps get canRemove false, which keeps the
            // uninstall item out of the context menu.
            if ((ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM
                || (ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP
            ) {
                canRemove = false;
            }

            apps[i] = new App(
                    packageName,
                    activityName,
                    label,
                    initCount,
                    Color.WHITE,
                    canRemove,
                    sharedPreferences.getBoolean(hiddenKey, false)
            );
            // Starts equal to the full label.
            apps[i].temporaryShortName = label;
        }

        editor.commit();

        // Comparing lowercased names puts "camera" before "Maps", whereas plain compareTo would
        // place every capitalised name first.
        Arrays.sort(apps, new Comparator<App>() {
            public int compare(App a, App b) {
                return a.name.toLowerCase().compareTo(b.name.toLowerCase());
            }
        });

        return apps;
    }

    public void restoreScroll() {
        // Run after layout, once the view has its height.
        scrollView.post(new Runnable() {
            public void run() {
                // With no saved fraction the default 0 scrolls to the top.
                scrollView.scrollTo(0, (int) (mainView.getHeight() * sharedPreferences.getFloat("scroll", 0)));
            }
        });
    }

    public void openApp(App app) {
        // The app's current count is written before launching, so a later getApps reads it from
        // preferences instead of AppDB.
        sharedPreferences.edit().putInt("initCount-" + app.packageName + "-" + app.activityName, app.initCount).commit();

        Intent intent = new Intent();
        // Naming the exact component starts that activity directly, without an intent chooser.
        intent.setComponent(new ComponentName(app.packageName, app.activityName));
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);
    }

    private Bitmap getWallpaperBitmap() {
        WallpaperManager wpm = WallpaperManager.getInstance(this);
        // A null WallpaperInfo means a static wallpaper, whose drawable is read as a bitmap.
        if (wpm.getWallpaperInfo() == null)
            return ((BitmapDrawable) wpm.getDrawable()).getBitmap();
        // A live wallpaper without a bitmap thumbnail gives null, which selects light text.
        Drawable thumbnail = wpm.getWallpaperInfo().loadThumbnail(packageManager);
        return thumbnail instanceof BitmapDrawable ? ((BitmapDrawable) thumbnail).getBitmap() : null;
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1: wallpaper chooser
        if (requestCode == 1) {
            sharedPreferences.edit().putBoolean("invert-text-color", false).commit();
            // Choosing a new wallpaper clears the inversion and recomputes the text color from the
            // new wallpaper image.
            mainView.setTextColor(mainView.determineTextColor(getWallpaperBitmap()), false);
        }
    }

    /**
     * Set when the context menu opens and read later by the uninstall item, so it refers to the
     * app under the long press.
     */
    private App appLongClicked;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The stored touch-down point locates the long-pressed app; resetting it to -1 afterwards
        // keeps a stale point from being reused.
        appLongClicked = mainView.detectAppClick(mainView.touchDownX, mainView.touchDownY);
        mainView.touchDownX = -1.0F;
        mainView.touchDownY = -1.0F;
        // Item 0 is only added for a removable app under the finger; a press on empty space or a
        // system app shows just the other four items.
        if (appLongClicked != null && appLongClicked.canRemove)
            menu.add(Menu.NONE, 0, Menu.NONE, "Uninstall " + appLongClicked.name + "?");
        menu.add(Menu.NONE, 1, Menu.NONE, "Change wallpaper");
        menu.add(Menu.NONE, 2, Menu.NONE, "Invert text color");
        menu.add(Menu.NONE, 3, Menu.NONE, "Hidden apps");
        menu.add(Menu.NONE, 4, Menu.NONE, "Cancel");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The ids match those added in onCreateContextMenu.
        switch (item.getItemId()) {
            case 0: // uninstall
                Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", appLongClicked.packageName, null));
                startActivity(intent);
                return true;
            case 1: // change wallpaper
                startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER), "Select Wallpaper"), 1);
                return true;
            case 2: // invert text color
                // Flips the stored flag and passes the new state as the second argument, so the
                // color from the wallpaper is used either plain or inverted.
                if (sharedPreferences.getBoolean("invert-text-color", false)) {
                    sharedPreferences.edit().putBoolean("invert-text-color", false).commit();
                    mainView.setTextColor(mainView.determineTextColor(getWallpaperBitmap()), false);
                } else {
                    sharedPreferences.edit().putBoolean("invert-text-color", true).commit();
                    mainView.setTextColor(mainView.determineTextColor(getWallpaperBitmap()), true);
                }
                return true;
            case 3: // hidden apps
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Captures the array the dialog rows are built from, since apps may be replaced
                // while the dialog is open.
                final App[] listedApps = apps;
                CharSequence[] appNames = new String[apps.length];
                boolean[] hiddenSettings = new boolean[apps.length];
                for (int i = 0; i < apps.length; i++) {
                    appNames[i] = apps[i].name;
                    hiddenSettings[i] = sharedPreferences.getBoolean("hidden-" + apps[i].packageName + "-" + apps[i].activityName, false);
                }
                builder.setTitle("Hidden apps").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Pushes the current array to the view so hidden toggles take effect;
                        // cancel does the same.
                        mainView.setApps(apps);
                        dialogInterface.dismiss();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        mainView.setApps(apps);
                        dialogInterface.dismiss();
                    }
                }).setMultiChoiceItems(appNames, hiddenSettings, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                        // The index into listedApps matches the dialog row, because appNames was
                        // filled from it, even when a package change has since replaced apps. Each
                        // toggle is committed at once, even if the dialog is later cancelled.
                        sharedPreferences.edit().putBoolean("hidden-" + listedApps[which].packageName + "-" + listedApps[which].activityName, isChecked).commit();
                        listedApps[which].hidden = isChecked;
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                return true;
            case 4: // cancel
                // Returning true consumes the item without doing anything, which simply closes the
                // menu.
                return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallow the back key.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

}
