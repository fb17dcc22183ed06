/*
 * Stands in for the phone in tests, holding static helpers that install launchable apps, set a
 * one-colour wallpaper and read the next started activity through Robolectric's application
 * context and shadows. For the main user, install registers each app with the package manager and
 * with LauncherApps. For any other user, it registers the app only with LauncherApps, where the
 * launcher enumerates per-profile activities. The LauncherActivityInfo that LauncherApps lists is
 * built through a hidden constructor, which is reached by reflection.
 */
package com.selvidex.ap15;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Process;
import android.os.UserHandle;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Constructor;

/**
 * The phone's part: the apps installed on it, as its package manager and LauncherApps list them.
 */
public final class Phone {
    private Phone() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sets the phone's wallpaper to one colour. */
    public static void wallpaper(int color) throws IOException {
        // A 10 by 10 bitmap filled with one colour is enough, since the wallpaper is uniform.
        Bitmap wallpaper = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(color);
        WallpaperManager.getInstance(context()).setBitmap(wallpaper);
    }

    /** The next activity that was started, or null. */
    public static Intent started() {
        // Each call takes the next recorded start, so repeated calls walk through the starts in
        // order.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Installs a launchable app for the main user. */
    public static void install(String packageName, String activityName, String label) {
        install(packageName, activityName, label, Process.myUserHandle());
    }

    /**
     * Creates matching application and activity records; the activity is exported and carries the
     * label as its non-localized label, so the launcher can show it without resources.
     */
    public static void install(String packageName, String activityName, String label, UserHandle user) {
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.packageName = packageName;
        applicationInfo.nonLocalizedLabel = label;
        ActivityInfo activityInfo = new ActivityInfo();
        activityInfo.packageName = packageName;
        activityInfo.name = activityName;
        activityInfo.nonLocalizedLabel = label;
        activityInfo.applicationInfo = applicationInfo;
        activityInfo.exported = true;
        // Only the main user's apps go into the package manager; an app for another profile is
        // known to LauncherApps alone.
        if (user.equals(Process.myUserHandle())) {
            PackageInfo packageInfo = new PackageInfo();
            packageInfo.packageName = packageName;
            packageInfo.applicationInfo = applicationInfo;
            shadowOf(context().getPackageManager()).installPackage(packageInfo);
            shadowOf(context().getPackageManager()).addOrUpdateActivity(activityInfo);
            // The MAIN intent with the LAUNCHER category is what marks the activity as one a home
            // screen lists.
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(context().getPackageManager()).addIntentFilterForActivity(new ComponentName(packageName, activityName), filter);
        }
        shadowOf(context().getSystemService(LauncherApps.class)).addActivity(user, launcherActivityInfo(activityInfo, user));
    }

    /**
     * Builds the record that LauncherApps returns for an activity in the given user.
     */
    private static LauncherActivityInfo launcherActivityInfo(ActivityInfo activityInfo, UserHandle user) {
        try {
            // The incremental-install state passed here is false with zero progress values.
            LauncherActivityInfoInternal internal = new LauncherActivityInfoInternal(activityInfo, new IncrementalStatesInfo(false, 0, 0), user);
            // The constructor that takes a Context and the internal record is not public, so it is
            // made accessible before use.
            Constructor<LauncherActivityInfo> constructor = LauncherActivityInfo.class.getDeclaredConstructor(Context.class, LauncherActivityInfoInternal.class);
            constructor.setAccessible(true);
            return constructor.newInstance(context(), internal);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure is turned into an unchecked exception, which fails the test
            // that installed the app.
            throw new IllegalStateException(e);
        }
    }
}
