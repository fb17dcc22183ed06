/*
 * Plain mutable record for one launcher entry, holding its identity strings, layout coordinates
 * and sizes, flags for what kind of entry it is, and one Modifier reference per modifier kind.
 * Every field is public, so other code reads and writes them directly.
 */
package com.selvidex.ap15.utils;

import android.app.PendingIntent;

/**
 * App object
 */
public class App {
    public String packageName;
    public String activityName;
    public String name;
    public String shortcutId;
    public String temporaryShortName;
    public float temporaryTextSize;
    public int x;
    public int y;
    public int width;
    public int height;
    public int iconColor;
    public int temporaryColor;
    public int initCount;
    public boolean canRemove;
    public boolean hidden;

    // Position modifiers
    public int bottomPadding = 0;
    public float weight = 0;
    public int lineHeight;
    public int lineY;

    // App type
    public boolean shortcut = false;
    public boolean duplicatedPackageName;
    public boolean search = false;
    public boolean lockScreen = false;
    public ProfileType profile = null;
    public PendingIntent notificationIntent = null;

    // App modifiers
    public Modifier fontModifier;
    public Modifier alignModifier;
    public Modifier nameModifier;
    public Modifier sizeModifier;
    public Modifier colorModifier;
    public Modifier shadowModifier;

    /**
     * Sets only the identity, count, colour and flag fields. Positions, sizes, temporary values
     * and modifiers keep their Java defaults (0, null, false) until other code sets them.
     */
    public App(String packageName, String activityName, String name, int initCount, int iconColor, boolean canRemove,
               boolean hidden) {
        this.packageName = packageName;
        this.activityName = activityName;
        this.initCount = initCount;
        this.iconColor = iconColor;
        this.canRemove = canRemove;
        this.hidden = hidden;
        this.name = name;
    }

}
