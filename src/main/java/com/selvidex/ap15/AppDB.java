/*
 * Builds a fixed table that maps launcher keys to starting launch counts from 1 to 5 for a set of
 * common phone apps. Each key joins a package name and an activity name, so an entry matches
 * exactly one launchable activity. An app shipped under several package or activity names
 * therefore needs one entry for each name. The constructor fills the table once. The class has no
 * other methods and exposes the map as a public mutable field, so all lookups and any later writes
 * happen in its callers.
 */
package com.selvidex.ap15;

import java.util.HashMap;

/**
 * Default initial launch counts for well-known apps, used when no count is stored yet.
 */
public class AppDB {
    /**
     * Public and mutable. A caller that puts or removes entries changes the table for every later
     * reader of this instance. A key that is not listed gives null from get, so callers need their
     * own value for unlisted apps.
     */
    public HashMap<String, Integer> db;

    public AppDB() {
        // Keys use the same "initCount-<package>-<activity>" form as the preference keys, so one
        // lookup string serves both. Higher values give an app a larger starting count.
        db = new HashMap<>();

        // Values run from 5 down to 1. A HashMap keeps no order, so the position of a line has no
        // effect and only the exact key text matters. For example, the settings entry further down
        // maps to 5, and LauncherTest expects an installed settings app with no stored count to
        // report initCount 5.
        db.put("initCount-com.android.browser-com.android.browser.BrowserActivity", 5);
        db.put("initCount-com.android.chrome-com.google.android.apps.chrome.Main", 5);
        db.put("initCount-com.sec.android.app.sbrowser-com.sec.android.app.sbrowser.SBrowserMainActivity", 5);
        // One package can appear with several activity classes, as the contacts package does four
        // times here. Because the activity is part of the key, each launchable activity a device
        // exposes needs its own line.
        db.put("initCount-com.android.contacts-com.android.contacts.DialtactsActivity", 5);
        db.put("initCount-com.android.contacts-com.android.dialer.DialtactsActivity", 5);
        db.put("initCount-com.google.android.dialer-com.google.android.dialer.extensions.GoogleDialtactsActivity", 5);
        db.put("initCount-com.sonyericsson.android.socialphonebook-com.sonyericsson.android.socialphonebook.DialerEntryActivity", 5);
        db.put("initCount-com.android.contacts-com.android.contacts.activities.PeopleActivity", 5);
        db.put("initCount-com.android.contacts-com.android.contacts.DialtactsContactsEntryActivity", 5);
        // This line uses the same activity class as an earlier entry but under another package.
        // The package is part of the key, so neither entry matches the other.
        db.put("initCount-com.google.android.contacts-com.android.contacts.activities.PeopleActivity", 5);
        db.put("initCount-com.sonyericsson.android.socialphonebook-com.sonyericsson.android.socialphonebook.LaunchActivity", 5);
        db.put("initCount-com.android.mms-com.android.mms.ui.ConversationComposer", 5);
        db.put("initCount-com.android.mms-com.android.mms.ui.ConversationList", 5);
        db.put("initCount-com.sonyericsson.conversations-com.sonyericsson.conversations.ui.ConversationListActivity", 5);
        db.put("initCount-com.google.android.talk-com.google.android.talk.SigningInActivity", 5);
        // Entries from here to the gallery lines all start at 4, one step below the group above.
        db.put("initCount-com.google.android.GoogleCamera-com.android.camera.CameraLauncher", 4);
        db.put("initCount-com.android.camera-com.android.camera.Camera", 4);
        db.put("initCount-com.sec.android.app.camera-com.sec.android.app.camera.Camera", 4);
        db.put("initCount-com.sonyericsson.android.camera-com.sonyericsson.android.camera.CameraActivity", 4);
        db.put("initCount-com.google.android.apps.photos-com.google.android.apps.photos.home.HomeActivity", 4);
        db.put("initCount-com.google.android.apps.plus-com.google.android.apps.plus.phone.ConversationListActivity", 4);
        db.put("initCount-com.android.gallery-com.android.camera.GalleryPicker", 4);
        db.put("initCount-com.sec.android.gallery3d-com.sec.android.gallery3d.app.Gallery", 4);
        db.put("initCount-com.sonyericsson.album-com.sonyericsson.album.LauncherActivity", 4);
        db.put("initCount-com.android.email-com.android.email.activity.Welcome", 3);
        db.put("initCount-com.google.android.email-com.android.email.activity.Welcome", 3);
        db.put("initCount-com.google.android.gm-com.google.android.gm.ConversationListActivityGmail", 3);
        db.put("initCount-com.google.android.apps.inbox-com.google.android.apps.bigtop.activities.InitActivity", 3);
        db.put("initCount-com.android.vending-com.android.vending.AssetBrowserActivity", 3);
        // This line sits among the entries valued 3 but is set to 5. The value decides the
        // starting count, not where the line stands.
        db.put("initCount-com.android.settings-com.android.settings.Settings", 5);
        db.put("initCount-com.google.android.music-com.android.music.activitymanagement.TopLevelActivity", 2);
        db.put("initCount-com.android.music-com.android.music.MusicBrowserActivity", 2);
        db.put("initCount-com.samsung.music-com.samsung.music.Main", 2);
        db.put("initCount-com.sec.android.app.music-com.samsung.musicplus.MusicMainActivity", 2);
        db.put("initCount-com.sonyericsson.fmradio-com.sonyericsson.fmradio.ui.FmRadioActivity", 2);
        db.put("initCount-com.sonyericsson.music-com.sonyericsson.music.MusicActivity", 2);
        db.put("initCount-com.android.alarmclock-com.android.alarmclock.AlarmClock", 2);
        db.put("initCount-com.google.android.deskclock-com.android.deskclock.DeskClock", 2);
        db.put("initCount-com.sec.android.app.clockpackage-com.sec.android.app.clockpackage.ClockPackage", 2);
        db.put("initCount-com.sonyericsson.organizer-com.sonyericsson.organizer.Organizer", 2);
        db.put("initCount-com.android.calculator2-com.android.calculator2.Calculator", 2);
        db.put("initCount-com.sec.android.app.popupcalculator-com.sec.android.app.popupcalculator.Calculator", 2);
        db.put("initCount-com.google.android.play.games-com.google.android.gms.games.ui.destination.main.LauncherActivity", 2);
        db.put("initCount-com.google.android.videos-com.google.android.youtube.videos.EntryPoint", 2);
        // The activity name uses '$' for a nested class. It only matches when the activity string
        // arrives in that binary-name form, not with a dot.
        db.put("initCount-com.google.android.youtube-com.google.android.youtube.app.honeycomb.Shell$HomeActivity", 2);
        db.put("initCount-com.samsung.everglades.video-com.samsung.everglades.video.VideoMain", 2);
        db.put("initCount-com.sonyericsson.video-com.sonyericsson.video.browser.BrowserActivity", 2);
        // These entries start at 1, the lowest value in the table.
        db.put("initCount-com.google.android.apps.maps-com.google.android.maps.MapsActivity", 1);
        db.put("initCount-com.android.calendar-com.android.calendar.AllInOneActivity", 1);
        db.put("initCount-com.android.calendar-com.android.calendar.LaunchActivity", 1);
        db.put("initCount-com.google.android.calendar-com.android.calendar.AllInOneActivity", 1);
        db.put("initCount-com.google.android.apps.genie.geniewidget-com.google.android.apps.genie.geniewidget.activities.NewsActivity", 1);
        db.put("initCount-com.sec.android.app.myfiles-com.sec.android.app.myfiles.LauncherActivity", 1);
        // From here on the values no longer follow groups, and each app is set individually
        // anywhere in the 1 to 5 range.
        db.put("initCount-com.facebook.katana-com.facebook.katana.LoginActivity", 5);
        db.put("initCount-com.twitter.android-com.twitter.android.StartActivity", 5);
        db.put("initCount-com.facebook.orca-com.facebook.orca.auth.StartScreenActivity", 4);
        db.put("initCount-com.whatsapp-com.whatsapp.Main", 4);
        db.put("initCount-com.viber.voip-com.viber.voip.WelcomeActivity", 4);
        db.put("initCount-com.instagram.android-com.instagram.android.activity.MainTabActivity", 4);
        db.put("initCount-com.devhd.feedly-com.devhd.feedly.Main", 4);
        db.put("initCount-com.joelapenna.foursquared-com.joelapenna.foursquared.LauncherActivity", 3);
        db.put("initCount-com.skype.raider-com.skype.raider.Main", 3);
        db.put("initCount-com.spotify.music-com.spotify.music.LauncherActivity", 3);
        db.put("initCount-com.shazam.android-com.shazam.android.activities.SplashActivity", 2);
        db.put("initCount-com.dropbox.android-com.dropbox.android.activity.DropboxBrowser", 1);
        db.put("initCount-com.ebay.mobile-com.ebay.mobile.activities.eBay", 1);
        db.put("initCount-com.google.android.apps.plus-com.google.android.apps.plus.phone.HomeActivity", 1);
    }
}
