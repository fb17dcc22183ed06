package com.selvidex.ap15;

import android.app.StatusBarManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatusBarManager;

/**
 * The phone's status bar, which records that its notification panel was pulled open.
 */
@Implements(StatusBarManager.class)
public class PhoneStatusBarManager extends ShadowStatusBarManager {
    public boolean expanded;

    @Implementation
    protected void expandNotificationsPanel() {
        expanded = true;
    }
}
