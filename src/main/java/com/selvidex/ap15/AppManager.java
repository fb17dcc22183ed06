/*
 * Builds the launcher's list of launchable entries. On Android O and later it reads
 * LauncherActivityInfo for the current profile; on older versions it queries activities matching
 * MAIN/LAUNCHER. It then applies specific-app rules, flags shared package names, appends pinned
 * shortcuts stored in preferences and sorts by name. Per-entry label, launch count, icon color and
 * hidden flag live in SharedPreferences under "kind-package-activity" keys, with counts falling
 * back to the defaults table loaded at construction. appsWithoutHidden turns a fetched array into
 * the visible one plus synthetic search, lock and profile entries, filterApps narrows it by name,
 * and restoreAppDefaults reloads a label and drops that entry's rules.
 */
package com.selvidex.ap15;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.UserHandle;

import com.selvidex.ap15.utils.App;
import com.selvidex.ap15.utils.Modifier;
import com.selvidex.ap15.utils.PreferencesUtils;
import com.selvidex.ap15.utils.ProfileType;
import com.selvidex.ap15.utils.Property;
import com.selvidex.ap15.utils.Rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppManager {

    private MainApplication main;
    private LauncherActivity launcher;
    private PackageManager packageManager;

    /**
     * Maps "initCount-package-activity" keys to default launch counts; both activity fetch paths
     * read it, so it must be filled before any fetch.
     */
    public HashMap<String, Integer> db;

    public AppManager(LauncherActivity launcher, MainApplication main) {
        this.launcher = launcher;

        this.main = main;

        this.packageManager = launcher.getPackageManager();

        // Must run in the constructor: fetchLauncherActivityInfos and fetchResolveInfos call
        // db.get, which would throw on a null map.
        loadAppsDefaults();
    }

    /**
     * Returns null below O, but fetchApps only calls it on O and later. Labels missing from
     * preferences are loaded and queued on one editor, then saved together after the loop.
     */
    private ArrayList<App> fetchLauncherActivityInfos() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }

        List<LauncherActivityInfo> launcherActivityInfoList = getLauncherActivityInfos();

        ArrayList<App> appList = new ArrayList<>();

        SharedPreferences.Editor appsEditor = launcher.preferences.edit();

        for (int i = 0; i < launcherActivityInfoList.size(); i++) {
            LauncherActivityInfo info = launcherActivityInfoList.get(i);

            ApplicationInfo applicationInfo = info.getApplicationInfo();

            String packageName = applicationInfo.packageName;
            String activityName = info.getName();

            // Keys join kind, package and activity, e.g. package "p" and activity "p.Main" give
            // "label-p-p.Main"; shortcuts, profile entries and restoreAppDefaults rely on the same
            // scheme.
            String labelPref = "label-" + packageName + "-" + activityName;
            String initCountPref = "initCount-" + packageName + "-" + activityName;
            String iconColorPref = "iconColor-" + packageName + "-" + activityName;
            String hiddenPref = "hidden-" + packageName + "-" + activityName;

            // A stored label wins over the system label, so the system label is loaded and stored
            // only the first time an activity is seen.
            String label = launcher.preferences.getString(labelPref, null);
            if (label == null) {
                label = loadLabel(info);

                appsEditor.putString(labelPref, label);
            }

            // A stored count of 0 counts as unset, so the db default is used; an activity absent
            // from db ends at 0.
            Integer initCount = launcher.preferences.getInt(initCountPref, 0);
            if (initCount == 0) {
                initCount = db.get(initCountPref);
                if (initCount == null) initCount = 0;
            }

            // Entries flagged as system apps or updated system apps are marked not uninstallable;
            // all others are uninstallable.
            boolean isUninstallable = true;

            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                isUninstallable = false;
            } else if ((applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) {
                isUninstallable = false;
            }

            App app = new App(packageName, activityName, label, initCount,
                    launcher.preferences.getInt(iconColorPref, Color.WHITE), isUninstallable, launcher.preferences.getBoolean(hiddenPref, false));

            appList.add(app);
        }

        PreferencesUtils.saveEditor(appsEditor);

        return appList;
    }

    /**
     * Pre-O path with the same preference keys and count fallback as fetchLauncherActivityInfos,
     * but labels come from ResolveInfo.loadLabel.
     */
    private ArrayList<App> fetchResolveInfos() {
        Intent filter = new Intent(Intent.ACTION_MAIN, null);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(filter, 0);

        ArrayList<App> appList = new ArrayList<>();

        SharedPreferences.Editor appsEditor = launcher.preferences.edit();

        for (int i = 0; i < resolveInfos.size(); i++) {
            ApplicationInfo applicationInfo = resolveInfos.get(i).activityInfo.applicationInfo;

            String packageName = applicationInfo.packageName;
            String activityName = resolveInfos.get(i).activityInfo.name;

            String labelPref = "label-" + packageName + "-" + activityName;
            String initCountPref = "initCount-" + packageName + "-" + activityName;
            String iconColorPref = "iconColor-" + packageName + "-" + activityName;
            String hiddenPref = "hidden-" + packageName + "-" + activityName;

            String label = launcher.preferences.getString(labelPref, null);
            if (label == null) {
                label = loadLabel(resolveInfos.get(i), packageManager);

                appsEditor.putString(labelPref, label);
            }

            Integer initCount = launcher.preferences.getInt(initCountPref, 0);
            if (initCount == 0) {
                initCount = db.get(initCountPref);
                if (initCount == null) initCount = 0;
            }

            boolean isUninstallable = true;

            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                isUninstallable = false;
            } else if ((applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) {
                isUninstallable = false;
            }

            App app = new App(packageName, activityName, label, initCount,
                    launcher.preferences.getInt(iconColorPref, Color.WHITE), isUninstallable, launcher.preferences.getBoolean(hiddenPref, false));

            appList.add(app);
        }

        PreferencesUtils.saveEditor(appsEditor);

        return appList;
    }

    /**
     * Each stored string must split into four parts on "AP15_SEPARATOR". Appending "_" plus the id
     * to the activity name keeps a shortcut's keys apart from its activity's, e.g. activity "a"
     * and id "s1" give "a_s1". The label comes from the string itself, counts get no db fallback,
     * and shortcuts are marked uninstallable.
     */
    private void fetchShortcuts(ArrayList<App> appList) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Set<String> shortcuts = launcher.preferences.getStringSet("shortcuts", new HashSet<>());

            for (String shortcutRaw : shortcuts) {
                String[] shortcutExploded = shortcutRaw.split("AP15_SEPARATOR");
                String packageName = shortcutExploded[0]; // format: packageName SEPARATOR activityName SEPARATOR shortcutId SEPARATOR label
                String shortcutId = shortcutExploded[2];
                String activityName = shortcutExploded[1] + "_" + shortcutId;
                String label = shortcutExploded[3];

                String initCountPref = "initCount-" + packageName + "-" + activityName;
                String iconColorPref = "iconColor-" + packageName + "-" + activityName;
                String hiddenPref = "hidden-" + packageName + "-" + activityName;

                Integer initCount = launcher.preferences.getInt(initCountPref, 0);
                boolean hidden = launcher.preferences.getBoolean(hiddenPref, false);

                App app = new App(packageName, activityName, label, initCount,
                        launcher.preferences.getInt(iconColorPref, Color.WHITE), true, hidden);

                app.shortcut = true;
                app.shortcutId = shortcutId;

                appList.add(app);
            }

        }
    }

    /**
     * Default initial launch counts for well-known apps, used when no count is stored yet.
     */
    private void loadAppsDefaults() {
        db = new AppDB().db;
    }

    /**
     * An empty system label becomes "no name", so the label preference always stores a non-empty
     * string.
     */
    private String loadLabel(LauncherActivityInfo info) {
        String label = info.getLabel().toString();

        if (label.length() == 0) {
            label = "no name";
        }

        return label;
    }

    private String loadLabel(ResolveInfo resolveInfo, PackageManager packageManager) {
        String label = resolveInfo.loadLabel(packageManager).toString();

        if (label.length() == 0) {
            label = "no name";
        }

        return label;
    }

    /**
     * Two passes over apps. The first counts entries that are visible or carry a notification
     * intent, plus each enabled special entry, to size the array exactly. The second copies those
     * apps to the front, keeping their order.
     */
    public App[] appsWithoutHidden(App[] apps) {
        int count = 0;

        for (App app : apps) {
            if (!app.hidden || app.notificationIntent != null) count++;
        }

        if (launcher.enableSearch) {
            count++;
        }

        if (launcher.enableLockScreen) {
            count++;
        }

        App workProfileApp = null;
        App privateProfileApp = null;
        App mainProfileApp = null;

        // Nothing is added while currentProfile is null. In the main profile, switches to existing
        // work and private profiles are offered; in any other profile, only a switch back to main
        // is offered.
        if (main.profileManager.currentProfile != null) {
            if (main.profileManager.currentProfile == main.profileManager.mainProfile) {
                if (main.profileManager.workProfile != null) {
                    workProfileApp = getProfileApp(ProfileType.WORK);

                    // Hidden profile entries are not counted, and the fill steps below skip them,
                    // so no slot is left null.
                    if (!workProfileApp.hidden) count++;
                }

                if (main.profileManager.privateProfile != null) {
                    privateProfileApp = getProfileApp(ProfileType.PRIVATE);

                    if (!privateProfileApp.hidden) count++;
                }
            } else {
                mainProfileApp = getProfileApp(ProfileType.MAIN);

                if (!mainProfileApp.hidden) count++;
            }
        }

        App[] appsWithoutHidden = new App[count];

        int j = 0;

        for (int i = 0; i < apps.length; i++) {
            if (!apps[i].hidden || apps[i].notificationIntent != null) {
                appsWithoutHidden[j] = apps[i];

                j++;
            }
        }

        // special entries fill the remaining slots from the end backwards
        if (launcher.enableSearch) {
            // Example: 5 visible apps, search, lock and a visible work entry give count 8. Search
            // goes to index 7, lock to 6 and work to 5.
            appsWithoutHidden[count - 1] = getSearchApp();

            count--;
        }

        if (launcher.enableLockScreen) {
            appsWithoutHidden[count - 1] = getLockScreenApp();

            count--;
        }

        if (workProfileApp != null && !workProfileApp.hidden) {
            appsWithoutHidden[count - 1] = workProfileApp;

            count--;
        }

        if (privateProfileApp != null && !privateProfileApp.hidden) {
            appsWithoutHidden[count - 1] = privateProfileApp;

            count--;
        }

        // Last possible slot, so count is not decremented again.
        if (mainProfileApp != null && !mainProfileApp.hidden) {
            appsWithoutHidden[count - 1] = mainProfileApp;
        }

        return appsWithoutHidden;
    }

    /**
     * Rules and duplicate flags are applied before shortcuts are appended, so shortcuts get
     * neither; sorting happens last so it covers shortcuts too.
     */
    public App[] fetchApps() {
        ArrayList<App> appList;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appList = fetchLauncherActivityInfos();
        } else {
            appList = fetchResolveInfos();
        }

        for (int i = 0; i < appList.size(); i++) {
            App app = appList.get(i);

            main.textColorPicker.loadAppTextColor(app);

            // Every SPECIFIC_APP rule matching both package and activity is applied; a later
            // modifier of the same type overwrites an earlier one in its slot.
            for (Rule rule : launcher.rules.rules) {
                if (rule.property == Property.SPECIFIC_APP && rule.packageName.equals(app.packageName) && rule.activityName.equals(app.activityName)){

                    for (Modifier modifier : rule.modifiers) {
                        switch (modifier.type) {
                            case COLOR: app.colorModifier = modifier; break;
                            case NAME: app.nameModifier = modifier; break;
                            case SIZE: app.sizeModifier = modifier; break;
                            case FONT: app.fontModifier = modifier; break;
                            case SHADOW: app.shadowModifier = modifier; break;
                        }
                    }

                }
            }

            // Compares each entry with all earlier ones, so both members of a pair get flagged,
            // e.g. two launcher activities of package "p" both end up with duplicatedPackageName
            // true.
            for (int j = 0; j < i; j++) {
                if (appList.get(j).packageName.equals(app.packageName)) {
                    appList.get(j).duplicatedPackageName = true;
                    app.duplicatedPackageName = true;
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            fetchShortcuts(appList);
        }

        launcher.localizedStringComparator.sortAppsByName(appList);

        return appList.toArray(new App[appList.size()]);
    }

    /**
     * Case-insensitive substring match on the renamed name when a name modifier exists, else on
     * the label. An empty query keeps every entry, because contains("") is true. Input order is
     * kept.
     */
    public App[] filterApps(App[] appList, String searchQuery) {
        ArrayList<App> filteredAppList = new ArrayList<>();

        String searchQueryLower = searchQuery.toLowerCase();

        for (int i = 0; i < appList.length; i++) {
            if (appList[i].nameModifier != null ? appList[i].nameModifier.appName.toLowerCase().contains(searchQueryLower) : appList[i].name.toLowerCase().contains(searchQueryLower)) {
                filteredAppList.add(appList[i]);
            }
        }

        return filteredAppList.toArray(new App[0]);
    }

    /**
     * Returns null below M or when the LauncherApps service is unavailable; a null package name
     * asks for every package in the current profile.
     */
    public List<LauncherActivityInfo> getLauncherActivityInfos() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null;

        LauncherApps launcherApps = launcher.getSystemService(LauncherApps.class);

        if (launcherApps != null) {
            return launcherApps.getActivityList(null, main.profileManager.currentProfile);
        }

        return null;
    }

    /**
     * Lock entry with fixed package and activity names and a count of Integer.MAX_VALUE; it is
     * never hidden or uninstallable.
     */
    public App getLockScreenApp() {
        String name = launcher.getString(R.string.app_lock);
        App app = new App("AP15_LOCK", "AP15_LOCK", name, Integer.MAX_VALUE, TextColorPicker.getDefaultWhiteColorInt(), false, false);
        app.lockScreen = true;
        return app;
    }

    /**
     * Profile entries reuse the package name as their activity name, so their hidden flag is read
     * from "hidden-X-X" like a real app's key.
     */
    public App getProfileApp(ProfileType profileType) {
        String name;
        String packageName;

        if (profileType == ProfileType.WORK) {
            name = launcher.getString(R.string.app_work_profile);
            packageName = "AP15_SWITCH_PROFILE";
        } else if (profileType == ProfileType.PRIVATE) {
            name = launcher.getString(R.string.app_private_profile);
            packageName = "AP15_PRIVATE_PROFILE";
        } else {
            name = launcher.getString(R.string.app_main_profile);
            packageName = "AP15_MAIN_PROFILE";
        }

        boolean hidden = launcher.preferences.getBoolean("hidden-" + packageName + "-" + packageName, false);

        App app = new App(packageName, packageName, name, 0, TextColorPicker.getDefaultWhiteColorInt(), false, hidden);
        app.profile = profileType;

        return app;
    }

    public App getSearchApp() {
        String name = launcher.getString(R.string.app_search);
        App app = new App("AP15_SEARCH", "AP15_SEARCH", name, Integer.MAX_VALUE, TextColorPicker.getDefaultWhiteColorInt(), false, false);
        app.search = true;
        return app;
    }

    /**
     * Special entries get their resource string back. Real activities reload their system label
     * into app.name without updating the label preference. Then every specific-app rule for the
     * entry is removed and the rules are saved.
     */
    public void restoreAppDefaults(App app) {
        if (app.search) {
            app.name = launcher.getString(R.string.app_search);
        } else if (app.lockScreen) {
            app.name = launcher.getString(R.string.app_lock);
        } else if (app.profile != null) {
            if (app.profile == ProfileType.WORK) {
                app.name = launcher.getString(R.string.app_work_profile);
            } else if (app.profile == ProfileType.PRIVATE) {
                app.name = launcher.getString(R.string.app_private_profile);
            } else if (app.profile == ProfileType.MAIN) {
                app.name = launcher.getString(R.string.app_main_profile);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                List<LauncherActivityInfo> launcherActivityInfoList = getLauncherActivityInfos();

                // If the activity is no longer listed for the current profile, the name is left
                // unchanged.
                for (int i = 0; i < launcherActivityInfoList.size(); i++) {
                    LauncherActivityInfo info = launcherActivityInfoList.get(i);

                    String packageNameFetched = info.getApplicationInfo().packageName;
                    String activityNameFetched = info.getName();

                    if (app.packageName.equals(packageNameFetched) && app.activityName.equals(activityNameFetched)) {
                        app.name = loadLabel(info);
                        break;
                    }
                }
            } else {
                // Pre-O path resolves the explicit component directly instead of scanning the
                // launcher list.
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(app.packageName, app.activityName));
                ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);

                app.name = loadLabel(resolveInfo, packageManager);
            }
        }

        // delete pre-existing specific app rules for the app
        for (int i = launcher.rules.rules.size() - 1; i >= 0; i--) {
            Rule rule = launcher.rules.rules.get(i);

            if (rule.property == Property.SPECIFIC_APP && rule.packageName.equals(app.packageName) && rule.activityName.equals(app.activityName)) {
                launcher.rules.rules.remove(rule);
            }
        }

        launcher.rules.saveRules();
    }
}
