package com.selvidex.ap15.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selvidex.ap15.LauncherActivity;

/**
 * Receiver for removable storage being mounted.
 */
public class MediaMountedReceiver extends BroadcastReceiver {

    /**
     * Fonts on the card could not load before it was mounted, so they are loaded again the way the
     * timed retry in MainApplication.loadFonts does. The context must be a LauncherActivity.
     */
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
            LauncherActivity launcher = (LauncherActivity) context;
            launcher.main.typefaces.clear();
            launcher.main.loadFonts(false);
            launcher.refreshAll();
        }
    }

}
