/*
 * On a broadcast whose action equals the notifications-list-changed constant, casts the receiving
 * Context to LauncherActivity and asks it to refresh its notifications. The receiver must
 * therefore be registered with that activity as its context.
 */
package com.selvidex.ap15.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selvidex.ap15.LauncherActivity;
import com.selvidex.ap15.MainNotificationListener;

/**
 * Receiver for notification list updates.
 */
public class NotificationUpdateReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        // Let LauncherActivity refresh its notifications
        if(intent.getAction().equals(MainNotificationListener.NOTIFICATIONS_LIST_CHANGED)) {
            ((LauncherActivity) context).updateNotifications();
        }
    }
    
}
