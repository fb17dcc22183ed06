package com.selvidex.ap15;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.LauncherUserInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.UserHandle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLauncherApps;

/**
 * The phone's LauncherApps where Robolectric's leaves gaps: it starts the activities and shortcuts
 * that the launcher opens (so they are recorded as started), and reports every profile after the
 * main one as a work profile.
 */
@Implements(LauncherApps.class)
public class PhoneLauncherApps extends ShadowLauncherApps {
    @Implementation
    protected void startMainActivity(ComponentName component, UserHandle user, Rect sourceBounds, Bundle opts) {
        start(new Intent(Intent.ACTION_MAIN).setComponent(component));
    }

    @Implementation
    protected void startShortcut(String packageName, String shortcutId, Rect sourceBounds, Bundle startActivityOptions, UserHandle user) {
        start(new Intent(Intent.ACTION_MAIN).setPackage(packageName).putExtra(Intent.EXTRA_SHORTCUT_ID, shortcutId));
    }

    private static void start(Intent intent) {
        RuntimeEnvironment.getApplication().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Implementation(minSdk = 35)
    protected LauncherUserInfo getLauncherUserInfo(UserHandle user) {
        return new LauncherUserInfo.Builder("android.os.usertype.profile.MANAGED", user.getIdentifier()).build();
    }
}
