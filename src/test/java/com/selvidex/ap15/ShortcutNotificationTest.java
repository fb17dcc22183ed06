/*
 * Drives two system inputs through a running LauncherActivity and follows them to the intent a tap
 * starts. One is a pinned-shortcut request delivered with the launching intent. The other is a
 * notification from MainNotificationListener. Both check that the item appears in the launcher's
 * state: the shortcut as a listed, stored app, and the notification as a colour on its app. A tap
 * then opens what the item points to. MainNotificationListener keeps its notifications in a static
 * field, so the array is reset after each test.
 */
package com.selvidex.ap15;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPinItemRequest;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShortcutNotificationTest {
    /**
     * The notifications array is static and outlives the activity, so without this reset one
     * test's notification would mark apps in the next.
     */
    @After
    public void clearNotifications() {
        MainNotificationListener.notifications = new StatusBarNotification[0];
    }

    @Test
    public void pinnedShortcutIsAcceptedListedAndOpened() throws Exception {
        Screen.installApps();
        Context mail = Phone.context().createPackageContext("com.example.mail", 0);
        final ShortcutInfo shortcut = new ShortcutInfo.Builder(mail, "compose").setShortLabel("Compose")
                .setActivity(new ComponentName("com.example.mail", "com.example.mail.Inbox")).setIntent(new Intent(Intent.ACTION_SEND)).build();
        final boolean[] accepted = {false};
        // A fake pin request that records whether the launcher accepted it and hands back the
        // Compose shortcut of the Mail package.
        IPinItemRequest request = new IPinItemRequest.Stub() {
            public boolean isValid() {
                return true;
            }

            public boolean accept(Bundle options) {
                return accepted[0] = true;
            }

            public ShortcutInfo getShortcutInfo() {
                return shortcut;
            }

            public android.appwidget.AppWidgetProviderInfo getAppWidgetProviderInfo() {
                return null;
            }

            public Bundle getExtras() {
                return null;
            }
        };
        Intent pin = new Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT)
                .putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, new LauncherApps.PinItemRequest(request, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT));
        // The pin request arrives as the launching intent, so it is handled during setup, before
        // any tap.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, pin).setup().get();
        Screen.idle();

        assertTrue(accepted[0]);
        // The accepted shortcut appears among the sorted apps under its short label, in name
        // order.
        assertArrayEquals(new String[]{"Browser", "Camera", "Compose", "Mail", "Notes"}, Screen.names(launcher));
        // The stored entry joins package, activity, shortcut id and label with the launcher's
        // separator.
        assertTrue(launcher.preferences.getStringSet("shortcuts", null).contains(
                "com.example.mailAP15_SEPARATORcom.example.mail.InboxAP15_SEPARATORcomposeAP15_SEPARATORCompose"));
        // Host permission is granted only before the tap, which expects the shortcut's start to
        // produce a started intent with the package and shortcut id.
        shadowOf(launcher.getSystemService(LauncherApps.class)).setHasShortcutHostPermission(true);
        Screen.tap(launcher, Screen.app(launcher, "Compose"));
        Intent opened = Phone.started();
        assertEquals("com.example.mail", opened.getPackage());
        assertEquals("compose", opened.getStringExtra(Intent.EXTRA_SHORTCUT_ID));
    }

    @Test
    public void notificationMarksItsAppAndTheTapSendsItsIntent() {
        // Both the secure setting that enables the listener and the show-notifications preference
        // are set before the launcher starts.
        Settings.Secure.putString(Phone.context().getContentResolver(), "enabled_notification_listeners",
                "com.selvidex.ap15/com.selvidex.ap15.MainNotificationListener");
        Phone.context().getSharedPreferences("ap15", 0).edit().putBoolean("show-notifications", true).commit();
        LauncherActivity launcher = Screen.start();

        MainNotificationListener listener = Robolectric.buildService(MainNotificationListener.class).create().get();
        PendingIntent open = PendingIntent.getActivity(Phone.context(), 0, new Intent("com.example.mail.READ"), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(Phone.context(), "mail").setContentTitle("New mail").setContentIntent(open).build();
        shadowOf(listener).addActiveNotification("com.example.mail", 1, notification);
        // Posting with null works here because the listener reads the active notifications added
        // just above. The queued work then runs in idle.
        listener.onNotificationPosted(null);
        Screen.idle();

        // The test expects the Mail app marked with this colour while its notification is active.
        assertEquals(0xFFB71C1C, Screen.app(launcher, "Mail").temporaryColor);
        Screen.tap(launcher, Screen.app(launcher, "Mail"));
        // Tapping the marked app sends the notification's content intent rather than opening
        // Mail's own activity.
        assertEquals("com.example.mail.READ", Phone.started().getAction());
    }
}
