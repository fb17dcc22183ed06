package com.selvidex.ap15;

import android.content.ComponentName;
import android.content.pm.LauncherApps;
import android.content.pm.LauncherUserInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowLauncherApps;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's LauncherApps where Robolectric's leaves gaps: it records the activities and
 * shortcuts that the launcher starts, and reports every profile after the main one as a work
 * profile.
 */
@Implements(LauncherApps.class)
public class PhoneLauncherApps extends ShadowLauncherApps {
    public static final List<String> started = new ArrayList<>();

    @Implementation
    protected void startMainActivity(ComponentName component, UserHandle user, Rect sourceBounds, Bundle opts) {
        started.add(component.flattenToString());
    }

    @Implementation
    protected void startShortcut(String packageName, String shortcutId, Rect sourceBounds, Bundle startActivityOptions, UserHandle user) {
        started.add(packageName + "#" + shortcutId);
    }

    @Implementation(minSdk = 35)
    protected LauncherUserInfo getLauncherUserInfo(UserHandle user) {
        return new LauncherUserInfo.Builder("android.os.usertype.profile.MANAGED", user.getIdentifier()).build();
    }

    @Resetter
    public static void reset() {
        started.clear();
        ShadowLauncherApps.reset();
    }
}
