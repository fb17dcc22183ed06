/*
 * Holds an ordered list of rules parsed from the "rules" preference string and turns them into
 * modifiers on each app. The constructor derives text sizes and margins from the screen, then
 * parses either the saved string or a generated preset with createRules. applyRulesToApps walks
 * the list in order over launcher.main.sortedApps. Ranged rules sort slices of that array in place
 * and hand their modifiers to the apps in the slice, while specific-app rules target one app by
 * package and activity name. Editing methods change the list and persist it through saveRules,
 * which writes getRulesString in the same format createRules reads.
 */
package com.selvidex.ap15.utils;

import android.graphics.Color;

import com.selvidex.ap15.LauncherActivity;
import com.selvidex.ap15.TextColorPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Represents the user defined rules and modifiers.
 */
public class Rules {

    /**
     * Source of screen metrics, preferences, app lists and comparators for every method; the
     * constructor reads launcher.main and launcher.preferences, so both must already be set.
     */
    private LauncherActivity launcher;

    /**
     * Pixel sizes computed once in the constructor; getDefaults and setModifierDefaults copy them
     * into SIZE modifiers, so they must be set before either runs.
     */
    public int maxTextSize;
    public int mediumTextSize;
    public int minTextSize;
    public int verticalMargin;
    public int horizontalMargin;

    /**
     * The rules are always applied from first to last.
     */
    public ArrayList<Rule> rules;

    public Rules(LauncherActivity launcher) {
        this.launcher = launcher;

        // Text sizes are relative to the smaller available screen dimension.
        int screenWidth = launcher.main.getAvailableWidth();
        int screenHeight = launcher.main.getAvailableHeight();
        verticalMargin = 0;
        // Five density-independent units converted to pixels and truncated; at a density of 2.75
        // this gives 13.
        horizontalMargin = (int) (5 * launcher.main.getDensity());

        // With 1080 by 1920 available, width is smaller, so max becomes 172, medium 108 and min 43
        // after the int casts truncate.
        if (screenWidth < screenHeight) {
            maxTextSize = (int) (screenWidth * 0.16);
            mediumTextSize = (int) (screenWidth * 0.1);
            minTextSize = (int) (screenWidth * 0.04);
        } else {
            maxTextSize = (int) (screenHeight * 0.16);
            mediumTextSize = (int) (screenHeight * 0.1);
            minTextSize = (int) (screenHeight * 0.04);
        }

        rules = new ArrayList<Rule>();

        // The skin 0 preset used when the key is missing already has an ALIGN modifier in its
        // first rule, so createRules doesn't save it and the key stays absent until a later
        // saveRules.
        String rulesSettings = launcher.preferences.getString("rules", null);

        if (rulesSettings == null) {
            rulesSettings = getDefaults(0);
        }

        createRules(rulesSettings);
    }

    /**
     * Gives the apps in [from, to) weights falling linearly from 1 at from to 0 at to - 1; with
     * four apps they are 1, 2/3, 1/3 and 0. A single app gets 1 directly, since the general
     * formula would divide by zero, and an empty range writes nothing.
     */
    private void applyWeights(App[] sub, int from, int to) {
        int total = to - from;
        if (total == 1) {
            sub[from].weight = 1f;
        } else {
            int f = total - 1;
            for (int i = from; i < to; i++) {
                sub[i].weight = (float) f / (total - 1);
                f--;
            }
        }
    }

    /**
     * Recomputes every app's modifiers from scratch. Rules run in list order, so a later rule
     * overwrites fields an earlier one set on the same app, and a later SORT reorders apps an
     * earlier rule already styled; modifiers stay on the App objects as they move.
     */
    public void applyRulesToApps() {
        App[] apps = launcher.main.sortedApps;

        // Reset the modifiers so we can apply the rules again.
        for (App app : apps) {
            app.colorModifier = null;
            app.nameModifier = null;
            app.sizeModifier = null;
            app.fontModifier = null;
            app.alignModifier = null;
            app.shadowModifier = null;
        }

        // Rule bounds are scaled by a tenth of the app count, so slices follow the size of the
        // list.
        float step = apps.length / 10f;

        for (App app : apps) {
            // Name sorts compare temporaryShortName, so it is reset to the real name before any
            // rename applies.
            app.temporaryShortName = app.name;
        }

        // Assign the specific app modifiers.
        for (Rule rule : rules) {
            // Renames get a pass of their own before any rule sorts, so a name sort in any rule
            // sees every renamed app wherever its specific rule sits in the list.
            if (rule.property == Property.SPECIFIC_APP) {
                for (App app : apps) {
                    if (rule.packageName.equals(app.packageName) && rule.activityName.equals(app.activityName)) {
                        for (Modifier modifier : rule.modifiers) {
                            if (modifier.type == ModifierType.NAME) {
                                app.nameModifier = modifier;

                                // So the sorting uses the modified name.
                                app.temporaryShortName = modifier.appName;
                            }
                        }
                        // Only the first app matching both package and activity is affected.
                        break;
                    }
                }
            }
        }

        for (Rule rule : rules) {
            if (rule.property != Property.SPECIFIC_APP) {
                // Both ends round up: with 25 apps the step is 2.5, and a rule whose getTo10
                // returns 3 ends at ceil(7.5) = 8, covering indexes up to 7.
                int from = (int) Math.ceil(step * rule.getFrom10());
                int to = (int) Math.ceil(step * rule.getTo10());

                // Keeps the slice end inside the array when the scaled value rounds past the app
                // count.
                to = Math.min(to, apps.length);

                // Only the first SORT modifier of a rule is used, and sorting comes before
                // applyWeights so weights follow the new order within the slice.
                for (Modifier modifier : rule.modifiers) {
                    if (modifier.type == ModifierType.SORT) {
                        sortSubset(apps, modifier.sortProperty, modifier.direction, from, to);
                        break;
                    }
                }
                // At most one weight pass runs per rule even when both a size range and a color
                // range are present, since weights depend only on position in the slice.
                for (Modifier modifier : rule.modifiers) {
                    // Size modifiers might require weights, if they have a min-max range.
                    if (modifier.type == ModifierType.SIZE && modifier.min != modifier.max) {
                        applyWeights(apps, from, to);
                        break;
                    }

                    // Color modifiers might require weights, if they have a ColorType of RANGE.
                    if (modifier.type == ModifierType.COLOR && modifier.colorType == ColorType.RANGE) {
                        applyWeights(apps, from, to);
                        break;
                    }
                }
                // If a rule holds several modifiers of one type, the last one stays on the app;
                // NAME and SORT modifiers are not stored on apps here.
                for (int f = from; f < to; f++) {
                    for (Modifier modifier : rule.modifiers) {
                        if (modifier.type == ModifierType.SIZE) {
                            apps[f].sizeModifier = modifier;
                        } else if (modifier.type == ModifierType.FONT) {
                            apps[f].fontModifier = modifier;
                        } else if (modifier.type == ModifierType.COLOR) {
                            apps[f].colorModifier = modifier;
                        } else if (modifier.type == ModifierType.ALIGN) {
                            apps[f].alignModifier = modifier;
                        } else if (modifier.type == ModifierType.SHADOW) {
                            apps[f].shadowModifier = modifier;
                        }
                    }
                }
            } else {
                // Assign the modifiers for the specific app.
                for (App app : apps) {
                    // Handled in the same ordered pass, so a specific rule overrides ranged rules
                    // listed before it and is overridden by ranged rules listed after it; NAME was
                    // already set in the first pass.
                    if (rule.packageName.equals(app.packageName) && rule.activityName.equals(app.activityName)) {
                        for (Modifier modifier : rule.modifiers) {
                            if (modifier.type == ModifierType.SIZE) {
                                app.sizeModifier = modifier;
                            } else if (modifier.type == ModifierType.FONT) {
                                app.fontModifier = modifier;
                            } else if (modifier.type == ModifierType.COLOR) {
                                app.colorModifier = modifier;
                            } else if (modifier.type == ModifierType.ALIGN) {
                                app.alignModifier = modifier;
                            } else if (modifier.type == ModifierType.SHADOW) {
                                app.shadowModifier = modifier;
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Replaces the whole list with rules parsed from a "|"-separated string, the inverse of
     * getRulesString. Afterwards the first rule always has an ALIGN modifier; when one had to be
     * added, the string is saved back so stored rules include it.
     */
    public void createRules(String rulesSettings) {
        // The bar is escaped because split takes a regular expression, where a bare bar would
        // match the empty string at every position.
        String[] parts = rulesSettings.split("\\|");

        rules.clear();

        for (int f = 0; f < parts.length; f++) {
            rules.add(new Rule(parts[f]));
        }

        boolean alignFound = false;

        // Only the first rule is checked, so an ALIGN in a later rule doesn't count.
        for (Modifier modifier : rules.get(0).modifiers) {
            if (modifier.type == ModifierType.ALIGN) {
                alignFound = true;
            }
        }

        if (!alignFound) {
            Modifier alignModifier = new Modifier();
            setModifierDefaults(alignModifier, ModifierType.ALIGN, rules.get(0).property, null);
            rules.get(0).modifiers.add(alignModifier);

            saveRules();
        }
    }

    /**
     * Returns a string representing simple default rules for the given skin.
     */
    public String getDefaults(int skin) {
        String defaultColor;

        // determineTextColor picks one of two preset color entries; setModifierDefaults uses the
        // same test to choose between white and black defaults.
        if (!launcher.main.textColorPicker.determineTextColor()) {
            defaultColor = "COLOR:SINGLE:" + Color.argb(255, 0, 136, 255) + ":" + Color.argb(255, 0, 0, 0) + ":0.75:0.25:0.0";
        } else {
            defaultColor = "COLOR:SINGLE:" + Color.argb(255, 0, 136, 255) + ":" + Color.argb(255, 187, 221, 255) + ":0.5:0.25:0.85";
        }

        String defaultAlignment = "CENTER";

        // Both entries share the computed margins; defaultSizeMin fixes the size at minTextSize
        // while defaultSizeMax spans minTextSize to maxTextSize, so rules using it get weights.
        String defaultSizeMin = "SIZE:" + minTextSize + ":" + minTextSize + ":" + verticalMargin + ":" + horizontalMargin;
        String defaultSizeMax = "SIZE:" + minTextSize + ":" + maxTextSize + ":" + verticalMargin + ":" + horizontalMargin;
        String defaultFont = "FONT:fonts/texgyreadventor-bold.otf";

        String customRules;

        // Any skin other than 1 to 4 falls to the default preset, which the constructor also loads
        // when nothing is saved.
        switch (skin) {
            case 1:
                // All apps are sorted by open count, then the first 20% are re-sorted by name and
                // right aligned at medium size, and the rest are sorted by name and left aligned.
                customRules = "RANGE:first:last,SORT:OPEN_COUNT:0,"
                        + "SIZE:" + minTextSize + ":" + minTextSize + ":" + 0 + ":" + horizontalMargin * 2 + "," + defaultColor + "," + defaultFont + ",ALIGN:" + defaultAlignment + "|"
                        + "RANGE:first:20%,SORT:NAME:0,SIZE:" + mediumTextSize + ":" + mediumTextSize + ":" + horizontalMargin * 2 + ":" + horizontalMargin * 4 + ",ALIGN:RIGHT|"
                        + "RANGE:20%:last,SORT:NAME:0,ALIGN:LEFT";
                break;
            case 2:
                customRules = "RANGE:first:last,SORT:NAME:0," + defaultSizeMin + "," + defaultColor + "," + defaultFont + ",ALIGN:" + defaultAlignment;
                break;
            case 3:
                customRules = "RANGE:first:last,SORT:NAME:0," + defaultSizeMin + "," + defaultColor + "," + defaultFont + ",ALIGN:RIGHT";
                break;
            case 4:
                // The middle rule only adds a color range across all apps, so applyWeights weights
                // them in open-count order before the last rule sorts them by name.
                customRules = "RANGE:first:last,SORT:OPEN_COUNT:0," + defaultSizeMin + "," + defaultColor + "," + defaultFont + ",ALIGN:" + defaultAlignment + "|"
                        + "RANGE:first:last,COLOR:RANGE:" + new PickerColor(Color.parseColor("#FFFFFF"), Color.parseColor("#FFFFFF"), 0.2f, 0.3f, 1f) +
                        ":" + new PickerColor(Color.parseColor("#FFFFFF"), Color.parseColor("#FFFFFF"), 0.8f, 0.3f, 1f) + "|"
                        + "RANGE:first:last,SORT:NAME:0";
                break;
            default:
                // Sorts all apps by open count, gives the first 30% a min-to-max size range, then
                // re-sorts everything by name; since modifiers travel with the App objects, the
                // most opened apps keep their range sizes but appear in name order.
                customRules = "RANGE:first:last,SORT:OPEN_COUNT:0,"
                        + defaultSizeMin + "," + defaultColor + "," + defaultFont + ",ALIGN:" + defaultAlignment + "|"
                        + "RANGE:first:30%," + defaultSizeMax + "|"
                        + "RANGE:first:last,SORT:NAME:0";
        }

        return customRules;
    }

    public Modifier getOneColorModifier() {
        // Prefer the color modifier of the second rule, unless that rule is for a specific app.

        if (rules.size() > 1) {
            Rule rule = rules.get(1);

            if (rule.property != Property.SPECIFIC_APP) {
                for (Modifier modifier : rule.modifiers) {
                    if (modifier.type == ModifierType.COLOR) {
                        return modifier;
                    }
                }
            }
        }

        // Falls back to the first color modifier in any ranged rule, or null when none exists.
        return getOneModifier(ModifierType.COLOR);
    }

    /**
     * Scans in list order, skipping specific-app rules, and returns the first modifier of the
     * type, or null.
     */
    public Modifier getOneModifier(ModifierType type) {
        for (Rule rule : rules) {
            if (rule.property != Property.SPECIFIC_APP) {
                for (Modifier modifier : rule.modifiers) {
                    if (modifier.type == type) {
                        return modifier;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Same scan as getOneModifier, but returns the rule holding the match.
     */
    public Rule getOneRule(ModifierType type) {
        for (Rule rule : rules) {
            if (rule.property != Property.SPECIFIC_APP) {
                for (Modifier modifier : rule.modifiers) {
                    if (modifier.type == type) {
                        return rule;
                    }
                }
            }
        }

        return null;
    }

    public Modifier getOneSizeModifier() {
        // Prefer the size modifier of the second rule, unless that rule is for a specific app.

        if (rules.size() > 1) {
            Rule rule = rules.get(1);

            if (rule.property != Property.SPECIFIC_APP) {
                for (Modifier modifier : rule.modifiers) {
                    if (modifier.type == ModifierType.SIZE) {
                        return modifier;
                    }
                }
            }
        }

        return getOneModifier(ModifierType.SIZE);
    }

    /**
     * Returns the second rule when it is ranged and has a SIZE modifier, else the first ranged
     * rule with one, else null.
     */
    public Rule getOneSizeRule() {
        if (rules.size() > 1) {
            Rule rule = rules.get(1);

            if (rule.property != Property.SPECIFIC_APP) {
                for (Modifier modifier : rule.modifiers) {
                    if (modifier.type == ModifierType.SIZE) {
                        return rule;
                    }
                }
            }
        }

        return getOneRule(ModifierType.SIZE);
    }

    /**
     * Returns the app's existing modifier of this type, or creates one with defaults in the app's
     * specific rule, appending that rule if needed so applyRulesToApps applies it after all ranged
     * rules. The new modifier is also set on the app so it shows before rules are reapplied, and
     * the list is saved.
     */
    public Modifier getOrCreateSpecificAppModifier(App app, ModifierType type) {
        Modifier modifier = getSpecificAppModifier(app, type);

        if (modifier != null) {
            return modifier;
        }

        Rule specificRule = getSpecificAppRule(app);

        if (specificRule == null) {
            String ruleDescription = "SPECIFIC_APP:" + app.packageName + ":" + app.activityName;
            specificRule = new Rule(ruleDescription);
            rules.add(specificRule);
        }

        modifier = new Modifier();
        setModifierDefaults(modifier, type, Property.SPECIFIC_APP, app);
        specificRule.modifiers.add(modifier);

        // SORT has no field on App, so a SORT modifier is only stored in the rule.
        switch (type) {
            case COLOR:
                app.colorModifier = modifier;
                break;
            case FONT:
                app.fontModifier = modifier;
                break;
            case SIZE:
                app.sizeModifier = modifier;
                break;
            case NAME:
                app.nameModifier = modifier;
                break;
            case ALIGN:
                app.alignModifier = modifier;
                break;
            case SHADOW:
                app.shadowModifier = modifier;
                break;
        }

        saveRules();

        return modifier;
    }

    /**
     * Resolves a specific-app rule to its App, first among launcher.main.apps and then among
     * built-in entries named by reserved package strings; ranged rules and unmatched names give
     * null.
     */
    public App getRuleApp(Rule rule) {
        if (rule.property == Property.SPECIFIC_APP) {
            for (App app : launcher.main.apps) {
                if (rule.packageName.equals(app.packageName) && rule.activityName.equals(app.activityName)) {
                    return app;
                }
            }

            if (rule.packageName.equals("AP15_SEARCH")) {
                return launcher.main.appManager.getSearchApp();
            } else if (rule.packageName.equals("AP15_LOCK")) {
                return launcher.main.appManager.getLockScreenApp();
            } else if (rule.packageName.equals("AP15_SWITCH_PROFILE")) {
                return launcher.main.appManager.getProfileApp(ProfileType.WORK);
            } else if (rule.packageName.equals("AP15_PRIVATE_PROFILE")) {
                return launcher.main.appManager.getProfileApp(ProfileType.PRIVATE);
            } else if (rule.packageName.equals("AP15_MAIN_PROFILE")) {
                return launcher.main.appManager.getProfileApp(ProfileType.MAIN);
            }
        }

        return null;
    }

    /**
     * An empty list gives an empty string.
     */
    public String getRulesString() {
        String newRules = "";

        for (int f = 0; f < rules.size(); f++) {
            if (f > 0) {
                newRules += "|";
            }
            newRules += rules.get(f).toString();
        }

        return newRules;
    }

    /**
     * Returns the first modifier of the type from a rule matching the app's package and activity,
     * or null.
     */
    public Modifier getSpecificAppModifier(App app, ModifierType type) {
        for (Rule rule : rules) {
            if (rule.property == Property.SPECIFIC_APP && rule.packageName.equals(app.packageName) && rule.activityName.equals(app.activityName)) {
                for (Modifier modifier : rule.modifiers) {
                    if (modifier.type == type) {
                        return modifier;
                    }
                }
            }
        }

        return null;
    }

    public Rule getSpecificAppRule(App app) {
        for (Rule rule : rules) {
            if (rule.property == Property.SPECIFIC_APP && rule.packageName.equals(app.packageName) && rule.activityName.equals(app.activityName)) {
                return rule;
            }
        }

        return null;
    }

    /**
     * The scan doesn't stop early, so with duplicates the last match is removed, and a rule left
     * with no modifiers is dropped so it isn't saved. Nothing is saved without a match. The App's
     * own modifier fields are untouched until applyRulesToApps runs again.
     */
    public void removeSpecificAppModifier(App app, ModifierType type) {
        Modifier rightModifier = null;
        Rule rightRule = null;

        for (Rule rule : rules) {
            if (rule.property == Property.SPECIFIC_APP && rule.packageName.equals(app.packageName) && rule.activityName.equals(app.activityName)) {
                for (Modifier modifier : rule.modifiers) {
                    if (modifier.type == type) {
                        rightRule = rule;
                        rightModifier = modifier;
                    }
                }
            }
        }

        if (rightModifier != null && rightRule != null) {
            rightRule.modifiers.remove(rightModifier);

            if (rightRule.modifiers.size() == 0) {
                rules.remove(rightRule);
            }

            saveRules();
        }
    }

    public void saveRules() {
        PreferencesUtils.saveString(launcher, "rules", getRulesString());
    }

    /**
     * Only SIZE depends on the property: a specific app gets a fixed minimum size, a ranged rule a
     * min-to-max range that triggers weights. NAME reads app.name, so app must be non-null for
     * that type; other types ignore it.
     */
    public void setModifierDefaults(Modifier modifier, ModifierType type, Property property, App app) {
        modifier.type = type;

        switch (type) {
            case COLOR:
                modifier.colorType = ColorType.SINGLE;

                if (launcher.main.textColorPicker.determineTextColor()) {
                    modifier.color1 = TextColorPicker.getDefaultWhiteColor();
                } else {
                    modifier.color1 = TextColorPicker.getDefaultBlackColor();
                }

                break;
            case FONT:
                modifier.font = "fonts/texgyreadventor-bold.otf";
                break;
            case SORT:
                modifier.sortProperty = SortProperty.NAME;
                modifier.direction = 0;
                break;
            case SIZE:
                if (property == Property.SPECIFIC_APP) {
                    modifier.min = minTextSize;
                    modifier.max = minTextSize;
                } else {
                    modifier.min = minTextSize;
                    modifier.max = maxTextSize;
                }

                modifier.horizontal = horizontalMargin;
                modifier.vertical = verticalMargin;
                break;
            case NAME:
                modifier.appName = app.name;
                break;
            case ALIGN:
                modifier.align = AlignType.CENTER;
                break;
            case SHADOW:
                modifier.shadowColor = new PickerColor(Color.argb(255, 0, 0, 0), Color.argb(255, 0, 0, 0), 1.0f, 0, 0);
                modifier.shadowColor.updateColor();
                break;
        }
    }

    /**
     * Sorts only indexes from to to - 1, in place. Name sorting uses the launcher's localized
     * comparator on temporaryShortName, passing true when direction is 0. Arrays.sort on objects
     * is stable, so apps with equal open counts keep the order an earlier rule gave them.
     */
    public void sortSubset(App[] sub, SortProperty sortProperty, final int direction, int from, int to) {
        if (sortProperty == SortProperty.NAME) {
            launcher.localizedStringComparator.sortAppsByTemporaryShortName(sub, from, to, direction == 0);
        } else {
            if (direction == 0) {
                // Descending by open count, so the most opened apps come first.
                Arrays.sort(sub, from, to, new Comparator<App>() {
                    public int compare(App x, App y) {
                        return y.initCount - x.initCount;
                    }
                });
            } else {
                // Any non-zero direction sorts ascending, least opened first.
                Arrays.sort(sub, from, to, new Comparator<App>() {
                    public int compare(App x, App y) {
                        return x.initCount - y.initCount;
                    }
                });
            }
        }
    }
}
