package com.selvidex.ap15;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LauncherApps;
import android.content.pm.LauncherUserInfo;
import android.os.Build;
import android.os.Handler;
import android.os.UserHandle;
import android.os.UserManager;

import com.selvidex.ap15.utils.App;
import com.selvidex.ap15.utils.PreferencesUtils;
import com.selvidex.ap15.utils.ProfileType;

import java.util.List;

/**
 * Tracks the main, work and private profile handles and which one is current. The choice is
 * persisted under "current-profile" as 0 for main, 1 for work and 2 for private.
 */
public class ProfileManager {
    // Can be null
    private BroadcastReceiver profileUnlockReceiver;
    // Can be null when multiple profiles not supported
    public UserHandle currentProfile = null;
    // Can be null when multiple profiles not supported
    public UserHandle mainProfile = null;
    // Can be null when multiple profiles not supported or work profile is unavailable
    public UserHandle workProfile = null;
    // Can be null when multiple profiles not supported or private profile is unavailable
    public UserHandle privateProfile = null;
    // Set when application should be launched while private profile is unlocked
    // After the broadcast receiver is triggered, this flag will be null checked
    private App appToLaunch;
    private LauncherActivity launcher;

    /**
     * Profiles are resolved right away, so launcher.preferences must already be loaded.
     */
    public ProfileManager(LauncherActivity launcher) {
        this.launcher = launcher;
        getUserProfiles();
    }

    /**
     * Initialises private, work and main profiles
     */
    private void getUserProfiles(){
        // Don't bother if not Android 8.0+ / API 26+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        // LauncherApps.getProfiles needs API 26, which is why the method returns early on older
        // versions.
        LauncherApps launcherApps = launcher.getSystemService(LauncherApps.class);

        if (launcherApps != null) {
            // Below variable will be populated in any of the case below
            List<UserHandle> profiles = launcherApps.getProfiles();

            // Set main user if available
            mainProfile = profiles.get(0);

            // Profile types can only be read through getLauncherUserInfo from API 35. Index 0 is
            // taken as the main profile. Every later profile that is not of the private type
            // becomes the work profile, so if there are several, the last one wins.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                for (int i = 1; i < profiles.size(); i++) {
                    UserHandle profile = profiles.get(i);
                    LauncherUserInfo profileUserInfo = launcherApps.getLauncherUserInfo(profile);
                    // Set the private profile if its user type is the private profile type
                    if (profileUserInfo.getUserType().equals("android.os.usertype.profile.PRIVATE")) {
                        privateProfile = profile;
                    }
                    // Otherwise, set as work profile
                    else {
                        workProfile = profile;
                    }
                }
            } else if (profiles.size() > 1) {
                // Set secondary user if available
                workProfile = profiles.get(1);
            }
        }

        // Get the last used profile
        int profilePosition = launcher.preferences.getInt("current-profile", 0);

        // A saved position whose profile no longer exists falls back to main. For example, 2 is
        // saved but no private profile is found.
        if (profilePosition == 1 && workProfile != null) {
            currentProfile = workProfile;
        } else if (profilePosition == 2 && privateProfile != null) {
            currentProfile = privateProfile;
        } else {
            currentProfile = mainProfile;
        }
    }

    /**
     * If private profile is being accessed, wait for profile to be unlocked and launch the app
     * @return true if private profile is locked
     */
    public boolean needsUserProfileUnlock(App app) {
        // Compared by reference, which works because both fields come from the same getProfiles
        // list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && privateProfile != null && currentProfile == privateProfile) {
            UserManager userManager = launcher.getSystemService(UserManager.class);
            if (userManager.isQuietModeEnabled(privateProfile)) {
                // The app is stored and the receiver registered before unlocking is requested, so
                // the broadcast cannot arrive before anyone listens for it.
                appToLaunch = app;
                waitForUserProfileUnlock();
                userManager.requestQuietModeEnabled(false, privateProfile);
                // True tells the caller not to launch now. The receiver opens the app once the
                // profile becomes available.
                return true;
            }
        }
        return false;
    }

    /**
     * Disables the broadcast receiver when application is being destroyed
     */
    public void onDestroy() {
        // The pending app is dropped together with the receiver.
        if (profileUnlockReceiver != null) {
            // Unregister the broadcast receiver if had been previously registered
            launcher.unregisterReceiver(profileUnlockReceiver);
            profileUnlockReceiver = null;
            appToLaunch = null;
        }
    }

    /**
     * Switches to the specified user profile
     * @param profileType the user profile to switch to
     */
    public void switchProfile(ProfileType profileType){
        // Check if the profile is locked
        if (profileType == ProfileType.PRIVATE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            UserManager userManager = launcher.getSystemService(UserManager.class);
            // While the profile is locked, nothing is switched yet. With no pending app, the
            // receiver calls this method again after the unlock, and the switch then goes through.
            if (userManager.isQuietModeEnabled(privateProfile)){
                waitForUserProfileUnlock();
                userManager.requestQuietModeEnabled(false, privateProfile);
                return;
            }
        }

        // Switch to the given profile
        if (profileType == ProfileType.WORK) {
            // The stored numbers must match the ones read in getUserProfiles.
            currentProfile = workProfile;
            PreferencesUtils.saveInt(launcher, "current-profile", 1);
        } else if (profileType == ProfileType.PRIVATE) {
            currentProfile = privateProfile;
            PreferencesUtils.saveInt(launcher, "current-profile", 2);
        } else {
            currentProfile = mainProfile;
            PreferencesUtils.saveInt(launcher, "current-profile", 0);
        }

        // Apps are refetched for the new profile before the views are redrawn.
        launcher.main.fetchApps();
        launcher.refreshAll();
    }

    /**
     * Ensures profile unlock receiver is registered
     * When the profile becomes available, either the pending app is opened or the private profile is switched to.
     */
    public void waitForUserProfileUnlock() {
        // Only one receiver is kept at a time. Replacing it keeps any pending appToLaunch.
        if (profileUnlockReceiver != null) {
            // Unregister the broadcast receiver if had been previously registered
            launcher.unregisterReceiver(profileUnlockReceiver);
            profileUnlockReceiver = null;
        }

        // Set intent filter for broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        // This action fires for any profile becoming available. The receiver does not check which
        // profile it was.
        intentFilter.addAction(Intent.ACTION_PROFILE_AVAILABLE);

        // Create the broadcast receiver
        profileUnlockReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregister the broadcast receiver
                if (profileUnlockReceiver != null) {
                    // The receiver is one-shot. It unregisters itself on the first broadcast.
                    launcher.unregisterReceiver(profileUnlockReceiver);
                    profileUnlockReceiver = null;
                }
                // Launch the pending app if the unlock was requested by an app launch, otherwise switch to the private profile
                if (appToLaunch != null) {
                    final App app = appToLaunch;
                    // Cleared before posting, so a repeated broadcast cannot open the same app
                    // twice.
                    appToLaunch = null;
                    // Open the app after a 300ms delay
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            launcher.main.openApp(app);
                        }
                    }, 300);
                } else {
                    // Quiet mode is off by now, so switchProfile passes its lock check and
                    // switches.
                    switchProfile(ProfileType.PRIVATE);
                }
            }
        };
        // Register the broadcast receiver
        launcher.registerReceiver(profileUnlockReceiver, intentFilter);
    }
}
