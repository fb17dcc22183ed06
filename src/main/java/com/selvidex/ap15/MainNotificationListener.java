/*
 * Keeps a static snapshot of active status-bar notifications, refreshed when the listener connects
 * and on every post or removal. After each refresh it broadcasts NOTIFICATIONS_LIST_CHANGED so
 * other components can read getNotifications.
 */
package com.selvidex.ap15;

import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class MainNotificationListener extends NotificationListenerService {
    public static final String NOTIFICATIONS_LIST_CHANGED = "notifications_list_changed";

    /**
     * Shared static snapshot; it starts empty, and this class never leaves it null.
     */
    static StatusBarNotification[] notifications = new StatusBarNotification[0];

    public static StatusBarNotification[] getNotifications() {
        return notifications;
    }

    private void updateCurrentNotifications() {
        try {
            notifications = getActiveNotifications();
            // An unbound listener gets null.
            if (notifications == null) notifications = new StatusBarNotification[0];
        } catch (Exception e) {
            // Any failure resets the snapshot to empty instead of keeping the previous list.
            e.printStackTrace();
            notifications = new StatusBarNotification[0];
        }
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();

        updateCurrentNotifications();
        sendBroadcast(new Intent(NOTIFICATIONS_LIST_CHANGED));
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The whole list is re-read rather than applying the single posted notification.
        updateCurrentNotifications();
        sendBroadcast(new Intent(NOTIFICATIONS_LIST_CHANGED));
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        updateCurrentNotifications();
        sendBroadcast(new Intent(NOTIFICATIONS_LIST_CHANGED));
    }

}
