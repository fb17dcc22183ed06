/*
 * Static forwarding helpers: each method passes its arguments unchanged to one platform call on
 * the given LauncherActivity, or builds a Typeface.Builder from a file descriptor, and returns
 * that call's result; empty does nothing. Dialogs calls requestPermissions only after checking for
 * API level 23 or later.
 */
package com.selvidex.ap15;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;

import java.io.FileDescriptor;

public final class ApiModelHelper {
    public static Intent registerReceiver(LauncherActivity launcherActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return launcherActivity.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static Typeface.Builder createTypefaceBuilder(FileDescriptor fileDescriptor) {
        return new Typeface.Builder(fileDescriptor);
    }

    public static Object getSystemService(LauncherActivity launcherActivity, Class cls) {
        return launcherActivity.getSystemService(cls);
    }

    public static void empty() {
    }

    public static void requestPermissions(LauncherActivity launcherActivity, String[] permissions, int requestCode) {
        launcherActivity.requestPermissions(permissions, requestCode);
    }
}
