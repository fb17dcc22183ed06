/*
 * Builds the launcher's modal dialogs and its two full-screen overlay panels on top of a
 * LauncherActivity. Alert dialogs cover renaming an app, entering a hex color, hiding apps,
 * restoring defaults, choosing fonts and offering the pro version. The advanced-rules and
 * background-pattern panels are views added to launcher.relativeLayout and kept in fields, so they
 * can be made invisible and shown again without losing their state. Dialogs opened from the rules
 * panel end in restoreAdvancedRulesDialog, which redisplays the panel and saves the rules. Font
 * searches collect "name<AP15_SEPARATOR/>path" strings that the choosers split again. Most dismiss
 * listeners re-hide the system bars when launcher.shouldHideBars is set.
 */
package com.selvidex.ap15;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.selvidex.ap15.utils.App;
import com.selvidex.ap15.utils.Modifier;
import com.selvidex.ap15.utils.PickerColor;
import com.selvidex.ap15.utils.PreferencesUtils;
import com.selvidex.ap15.utils.ProfileType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Takes the launcher's main application once, in the constructor, and reuses it; every dialog and
 * view here is built on that launcher activity.
 */
public class Dialogs {
    private MainApplication main;
    /**
     * Non-null only between openAdvancedRulesDialog and closeAdvancedRulesDialog;
     * restoreAdvancedRulesDialog uses this to decide whether there is a panel to bring back.
     */
    public AdvancedRulesView advancedRulesView;
    /**
     * Non-null while the background pattern panel is attached; closeBackgroundPatternDialog checks
     * it, so a second close does nothing.
     */
    public BackgroundPatternView backgroundPatternView;
    private LauncherActivity launcher;
    /**
     * Set just before the storage folder picker is launched or the read permission is requested,
     * so the modifier whose font was being chosen is still known when the launcher gets the
     * answer.
     */
    public Modifier fontModifierPendingPermission;

    public Dialogs(LauncherActivity launcher) {
        this.launcher = launcher;
        this.main = launcher.main;
    }

    /**
     * Walks a storage-access tree depth first and adds one "displayName<AP15_SEPARATOR/>uriString"
     * entry for each .ttf or .otf file. Unreadable directories add nothing, and directories named
     * "Android" are not entered. For a file named A.ttf the entry is "A.ttf<AP15_SEPARATOR/>"
     * followed by its content URI string. The contains check skips an entry already in the list,
     * which costs a linear scan per file.
     */
    private void findFontsInDir(DocumentFile dir, ArrayList<String> fonts) {
        if (dir.canRead()) {
            DocumentFile[] files = dir.listFiles();
            for (DocumentFile file : files) {
                if (file.isDirectory() && (file.listFiles() != null) && !file.getName().equals("Android")) {
                    findFontsInDir(file, fonts);
                } else if (file.isFile()) {
                    String fullPath = file.getUri().toString();
                    // The extension test runs on the URI string and is case-sensitive, so a name
                    // ending in ".TTF" is not collected.
                    if (fullPath.endsWith(".ttf") || fullPath.endsWith(".otf")) {
                        String font = file.getName() + "<AP15_SEPARATOR/>" + fullPath;
                        if (!fonts.contains(font))
                            fonts.add(font);
                    }
                }
            }
        }
    }

    /**
     * Same depth-first search over plain java.io files, but the stored path is the absolute file
     * path and no directory name is skipped. A subdirectory is entered only when listFiles returns
     * an array for it.
     */
    private void findFontsInDir(File dir, ArrayList<String> fonts) {
        if (dir.canRead()) {
            File[] files = dir.listFiles();
            for (File file : files) {
                if (file.isDirectory() && (file.listFiles() != null)) {
                    findFontsInDir(file, fonts);
                } else if (file.isFile()) {
                    String fullPath = file.getAbsolutePath();
                    if (fullPath.endsWith(".ttf") || fullPath.endsWith(".otf")) {

                        // Example: /system/fonts/X.ttf becomes
                        // "X.ttf<AP15_SEPARATOR/>/system/fonts/X.ttf"; the choosers show the part
                        // before the separator and store the part after it in Modifier.font.
                        String font = file.getName() + "<AP15_SEPARATOR/>" + fullPath;
                        if (!fonts.contains(font))
                            fonts.add(font);
                    }
                }
            }
        }
    }

    /**
     * Common ending for dialogs opened from the rules panel. If the panel is still attached it
     * reapplies its changes and becomes visible again. The rules are saved in every case, so a
     * name or font picked in the sub-dialog is persisted even when no panel is open.
     */
    private void restoreAdvancedRulesDialog() {
        if (advancedRulesView != null)
            showAdvancedRulesDialog();

        launcher.rules.saveRules();
    }

    // Close the advanced rules dialog
    public void closeAdvancedRulesDialog() {
        // The view must be removed before the field is cleared; after this, hide/show calls would
        // throw until the panel is opened again.
        launcher.relativeLayout.removeView(advancedRulesView);
        advancedRulesView = null;

        // Removing the overlay can bring the bars back, so they are hidden again when the user
        // chose full-screen mode.
        if (launcher.shouldHideBars) {
            launcher.hideSystemUI();
        }
    }

    public void closeBackgroundPatternDialog() {
        // onClose runs before the view leaves the layout, giving the panel a chance to finish its
        // work while still attached.
        if (backgroundPatternView != null) {
            backgroundPatternView.onClose();
            launcher.relativeLayout.removeView(backgroundPatternView);
            backgroundPatternView = null;
        }

        if (launcher.shouldHideBars) {
            launcher.hideSystemUI();
        }
    }

    /**
     * Requires an open panel (non-null field). The view stays attached with its state, so
     * showAdvancedRulesDialog can bring it back.
     */
    public void hideAdvancedRulesDialog() {
        advancedRulesView.setVisibility(View.INVISIBLE);
    }

    public void hideBackgroundPatternDialog() {
        backgroundPatternView.setVisibility(View.INVISIBLE);
    }

    // Notify the user that he needs to enable accessibility permissions
    public void openAccessibilityPermissionsDialog() {
        // Accepting hands off to the launcher's accessibility request; the negative button has no
        // listener and only closes the dialog.
        new AlertDialog.Builder(launcher)
                .setMessage(R.string.dialog_request_accessibility_permissions)
                .setPositiveButton(R.string.dialog_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launcher.requestAccessibilityPermissions();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    // Advanced rules
    public void openAdvancedRulesDialog() {
        // A new panel is created on each call and fills the whole launcher layout; the field
        // points at the latest one.
        advancedRulesView = new AdvancedRulesView(launcher);
        launcher.relativeLayout.addView(advancedRulesView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    // Open the dialog for when the user wants to change an app name
    public void openAppNameChooserDialog(final Modifier modifier) {
        // Text prompt prefilled with the modifier's current name. Confirming, pressing Done on the
        // keyboard and cancelling all end in restoreAdvancedRulesDialog, so the rules panel comes
        // back and the rules are saved.
        AlertDialog.Builder builder = new AlertDialog.Builder(launcher);
        final EditText editText = new EditText(launcher);
        editText.setText(modifier.appName);
        editText.setSingleLine();

        // 20 dp converted to pixels and truncated, e.g. density 2.75 gives 55 px on each side.
        int padding = (int) (main.getDensity() * 20);
        editText.setPadding(padding, padding, padding, padding);
        editText.requestFocus();

        builder.setTitle(R.string.dialog_choose_app_name)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String appName = editText.getText().toString();
                        // Only spaces are stripped before the length test, so an all-space entry
                        // such as "   " leaves the old name in place, while any other character
                        // counts as content.
                        if (appName.replaceAll(" ", "").length() > 0) {
                            modifier.appName = appName;
                        }
                        // The refresh runs even when the name was not changed.
                        launcher.refreshAll();
                        dialog.dismiss();
                        restoreAdvancedRulesDialog();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        restoreAdvancedRulesDialog();
                    }
                })
                .setView(editText);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (launcher.shouldHideBars) {
                    launcher.hideSystemUI();
                }
            }
        });

        // The dialog is created rather than shown here because its window and positive button are
        // needed below.
        final AlertDialog textChooserAlertDialog = builder.create();
        // Asks for the soft keyboard to be visible when the dialog opens, so the user can type at
        // once.
        textChooserAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done on the keyboard clicks the real positive button, so it goes through the
                // same validation and restore path as tapping OK.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    textChooserAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            }
        });

        textChooserAlertDialog.show();
    }

    public void openBackgroundPatternDialog() {
        backgroundPatternView = new BackgroundPatternView(launcher);
        launcher.relativeLayout.addView(backgroundPatternView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    @SuppressLint("SetTextI18n")
    public void openBuyProDialog() {
        // Custom-drawn dialog: a bold title, a scrollable list of pro features, a buy button, a
        // separator and a right-aligned back button, stacked vertically inside a bordered layout.
        LinearLayout layout = new LinearLayout(launcher);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.drawable.dialog_border);

        final AlertDialog.Builder builder = new AlertDialog.Builder(launcher, R.style.Ap15DialogTheme);
        builder.setView(layout);

        final Dialog dialog = builder.create();

        // Spacing in dp converted to rounded pixels; at density 3 this gives 60, 30 and 90 px.
        int gap20 = Math.round(20 * launcher.main.density);
        int gap10 = Math.round(10 * launcher.main.density);
        int gap30 = Math.round(30 * launcher.main.density);

        TextView textView = new TextView(launcher);
        textView.setText(R.string.dialog_pro_title);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(30);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setPadding(gap10, gap20, gap10, gap20);
        layout.addView(textView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout linearLayout = new LinearLayout(launcher);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        ArrayList<Integer> items = new ArrayList<>();
        items.add(R.string.dialog_pro_text_color_icon);
        items.add(R.string.dialog_pro_search_apps);
        // The lock screen feature line is listed only on API 28 (P) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            items.add(R.string.dialog_pro_lock_screen);
        }
        items.add(R.string.dialog_pro_advanced_rules);
        items.add(R.string.dialog_pro_background_pattern);
        items.add(R.string.dialog_pro_support_development);

        for (int i = 0; i < items.size(); i++) {
            TextView itemTextView = new TextView(launcher);
            itemTextView.setText(items.get(i));
            itemTextView.setTextSize(16);
            // Inner items get 10 dp above and below; the first drops its top padding and the last
            // its bottom padding. With six items, index 0 has top 0 and index 5 has bottom 0; a
            // single item would have both at 0.
            itemTextView.setPadding(gap20, i == 0 ? 0 : gap10, gap20, i == items.size() - 1 ? 0 : gap10);
            linearLayout.addView(itemTextView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        ScrollView scrollView = new ScrollView(launcher);
        scrollView.addView(linearLayout);
        // A weight of 1 gives the scroll view any height left over in the vertical layout; it is
        // the only weighted child.
        layout.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));

        Button buyPro = new Button(launcher);
        buyPro.setText(R.string.dialog_pro_buy_full_version);
        buyPro.setTextColor(ViewsUtils.materialBlue);
        buyPro.setTypeface(null, Typeface.BOLD);
        buyPro.setBackground(null);
        buyPro.setGravity(Gravity.CENTER);
        buyPro.setTextSize(16);
        buyPro.setPadding(gap20, gap30, gap20, gap30);
        buyPro.setAllCaps(true);
        buyPro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The purchase flow is started before the dialog closes; the dialog is not
                // reopened afterwards.
                launcher.inAppBilling.launchPurchaseFlow(launcher, false);
                dialog.dismiss();
            }
        });
        layout.addView(buyPro, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        Menu.addSeparator(launcher, layout);

        RelativeLayout relativeLayout = new RelativeLayout(launcher);
        Button backButton = new Button(launcher);
        backButton.setText(R.string.menu_back);
        backButton.setTextColor(ViewsUtils.materialBlue);
        backButton.setBackground(null);
        backButton.setTextSize(14);
        backButton.setPadding(gap20, gap20, gap20, gap20);
        backButton.setAllCaps(true);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pins the back button to the right edge of its row.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeLayout.addView(backButton, params);
        layout.addView(relativeLayout);

        dialog.show();
    }

    /**
     * Hex color prompt prefilled with the current color as text; the three flags and the picker
     * target are passed through unchanged to setColorByHex.
     */
    public void openColorHexDialog(int defaultColor, final PickerColor pickerColor, final boolean configuringWallpaper, final boolean configuringNotification, final boolean configuringStatusbar) {
        AlertDialog.Builder builder = new AlertDialog.Builder(launcher);
        final EditText editText = new EditText(launcher);

        editText.setText(TextColorPicker.intToHex(defaultColor));
        editText.setSingleLine();

        int padding = (int) (main.getDensity() * 20);
        editText.setPadding(padding, padding, padding, padding);
        editText.requestFocus();

        builder.setTitle(R.string.dialog_change_color)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String hex = editText.getText().toString();
                        // An empty field closes the dialog without changing anything.
                        if (hex.length() > 0) {
                            try {
                                // Color.parseColor accepts forms such as "#RRGGBB" and
                                // "#AARRGGBB"; "#FF0000" yields opaque red. Anything it rejects
                                // throws IllegalArgumentException, caught below, which shows a
                                // toast and keeps the old color.
                                int color = Color.parseColor(hex);
                                main.textColorPicker.setColorByHex(color, pickerColor, configuringWallpaper, configuringNotification, configuringStatusbar);
                            } catch (IllegalArgumentException error) {
                                Toast.makeText(launcher, R.string.dialog_failed_to_parse_color, Toast.LENGTH_LONG).show();
                            }
                        }
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .setView(editText);

        final AlertDialog colorHexAlertDialog = builder.create();
        // Keyboard is requested before showing, as in the app name prompt.
        colorHexAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done follows the same path as OK, including the parse error toast.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    colorHexAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            }
        });

        colorHexAlertDialog.show();
    }

    /**
     * Multi-choice list of apps to hide. The list starts as a copy of main.apps, so adding entries
     * here leaves main.apps unchanged.
     */
    public void openHideAppsDialog() {
        final ArrayList<App> apps = new ArrayList<>(Arrays.asList(main.apps));

        // When a main profile exists, one entry is added for each existing work or private
        // profile, plus one for the main profile if either exists, and the list is re-sorted by
        // localized name only when entries were added.
        if (launcher.main.profileManager.mainProfile != null) {
            final AppManager appManager = launcher.main.appManager;
            if (main.profileManager.workProfile != null)
                apps.add(appManager.getProfileApp(ProfileType.WORK));
            if (main.profileManager.privateProfile != null)
                apps.add(appManager.getProfileApp(ProfileType.PRIVATE));
            if (main.profileManager.workProfile != null || main.profileManager.privateProfile != null) {
                apps.add(appManager.getProfileApp(ProfileType.MAIN));
                launcher.localizedStringComparator.sortAppsByName(apps);
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(launcher);
        String[] appNames = new String[apps.size()];
        boolean[] appsHidden = new boolean[apps.size()];

        for (int i = 0; i < apps.size(); i++) {
            App app = apps.get(i);
            // A renamed app shows as "NewName (OriginalName)" so it can still be found by its
            // system label.
            if (app.nameModifier != null && !app.nameModifier.appName.equals(app.name)) {
                appNames[i] = app.nameModifier.appName + " (" + app.name + ")";
            } else {
                appNames[i] = app.name;
            }
            // Initial check state comes from the "hidden-<package>-<activity>" preference,
            // unchecked when absent.
            appsHidden[i] = launcher.preferences.getBoolean("hidden-" + app.packageName + "-" + app.activityName, false);
        }

        builder.setTitle(R.string.dialog_hide_apps)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Each toggle is saved as soon as it is clicked, so OK and cancel do the
                        // same thing: rebuild the visible list from main.apps and redraw.
                        main.sortedApps = main.appManager.appsWithoutHidden(main.apps);
                        launcher.refreshAll();
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        main.sortedApps = main.appManager.appsWithoutHidden(main.apps);
                        launcher.refreshAll();
                        dialog.dismiss();
                    }
                })
                .setMultiChoiceItems(appNames, appsHidden, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which, boolean isChecked) {
                        // which indexes the same list the labels were built from, so the entry
                        // clicked is the entry updated.
                        App app = apps.get(which);
                        PreferencesUtils.saveBoolean(launcher, "hidden-" + app.packageName + "-" + app.activityName, isChecked);
                        app.hidden = isChecked;
                    }
                });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (launcher.shouldHideBars) {
                    launcher.hideSystemUI();
                }
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Lists font files from device storage. With no URI it scans /storage and the external storage
     * directory by path; with a URI on API 29 (Q) or later it scans that granted document tree. A
     * URI on an older API searches nothing, so the dialog ends at the no-font toast.
     */
    public void openMemoryFontsChooserDialog(final Modifier modifier, Uri uri) {
        final ArrayList<String> fonts = new ArrayList<>();
        if (uri == null) {
            Toast.makeText(launcher, R.string.dialog_searching, Toast.LENGTH_LONG).show();
            findFontsInDir(new File("/storage"), fonts);
            // A file reached through both roots under the same path yields the same entry string,
            // so the duplicate check keeps it once.
            findFontsInDir(Environment.getExternalStorageDirectory(), fonts);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DocumentFile rootTree = DocumentFile.fromTreeUri(launcher, uri);
            findFontsInDir(rootTree, fonts);
        }

        // Returning here shows no dialog, so restoreAdvancedRulesDialog is not called on this
        // path.
        if (fonts.isEmpty()) {
            Toast.makeText(launcher, R.string.dialog_no_font_file_found, Toast.LENGTH_LONG).show();
            return;
        }

        // Sorting the combined strings orders the list mainly by display name.
        Collections.sort(fonts);

        String[] fontNames = new String[fonts.size()];
        // Stays -1, meaning nothing preselected, when the current font is not among the results.
        int checked = -1;
        for (int i = 0; i < fonts.size(); i++) {
            String[] parts = fonts.get(i).split("<AP15_SEPARATOR/>");
            fontNames[i] = parts[0];
            // The stored path or URI, not the display name, is compared with modifier.font.
            if (parts[1].equals(modifier.font)) {
                checked = i;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(launcher);
        builder.setTitle(R.string.dialog_sdcard_internal_memory_fonts)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK only closes; the font was already applied when it was tapped.
                        dialog.dismiss();
                        restoreAdvancedRulesDialog();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        restoreAdvancedRulesDialog();
                    }
                })
                .setSingleChoiceItems(fontNames, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A tap applies the font at once and reloads fonts, so the launcher
                        // previews it; cancelling afterwards keeps the choice.
                        String[] parts = fonts.get(which).split("<AP15_SEPARATOR/>");
                        modifier.font = parts[1];
                        main.loadFonts(false);
                        launcher.refreshAll();
                    }
                });

        AlertDialog alertDialog = builder.create();
        // Clears the default window background.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }

    /**
     * Confirmation for resetting the long-pressed app; appLongClicked is read when Yes is tapped,
     * not when the dialog opens.
     */
    public void openRestoreAppDefaultsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(launcher);
        builder.setMessage(R.string.dialog_restore_defaults)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        main.appManager.restoreAppDefaults(launcher.appLongClicked);
                        launcher.refreshAll();
                    }
                })
                .setNegativeButton(R.string.dialog_no, null);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Confirmation for resetting launcher settings. Yes removes the listed color, gesture, search,
     * lock screen, notification and system UI preference keys, writes them out, then resets the
     * matching launcher fields and reloads colors, fonts and apps so the screen matches the
     * cleared preferences. Keys of the "hidden-<package>-<activity>" form are not among those
     * removed.
     */
    public void openRestoreDefaultsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(launcher)
                .setMessage(R.string.dialog_restore_defaults)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = launcher.preferences.edit();

                        editor.remove("wallpaper-color-base");
                        editor.remove("wallpaper-color");
                        editor.remove("wallpaper-color-base-pos");
                        editor.remove("wallpaper-color-pos");

                        editor.remove("notification-color");
                        editor.remove("notification-color-base");
                        editor.remove("notification-color-luminosity");
                        editor.remove("notification-color-base-pos");
                        editor.remove("notification-color-luminosity-pos");
                        editor.remove("notification-color-opacity");

                        editor.remove("statusbar-color");
                        editor.remove("statusbar-color-base");
                        editor.remove("statusbar-color-luminosity");
                        editor.remove("statusbar-color-base-pos");
                        editor.remove("statusbar-color-luminosity-pos");
                        editor.remove("statusbar-color-opacity");

                        editor.remove("hide-system-ui");

                        editor.remove("enable-search");
                        editor.remove("enable-search-gesture");
                        editor.remove("enable-lock-screen");
                        editor.remove("enable-lock-screen-gesture");
                        editor.remove("enable-notification-bar-gesture");

                        editor.remove("show-notifications");
                        editor.remove("enable-statusbar-color");

                        // The editor is written before any reload below, so later reads see the
                        // keys already gone.
                        PreferencesUtils.saveEditor(editor);

                        main.textColorPicker.setWallpaperColor(0x101010);
                        // Rules are rebuilt from getDefaults(0) and saved straight away.
                        launcher.rules.createRules(launcher.rules.getDefaults(0));
                        launcher.rules.saveRules();

                        // Clearing the flag first means the dismiss listener below will not hide
                        // the bars that showSystemUI just revealed.
                        launcher.shouldHideBars = false;
                        launcher.showSystemUI();

                        launcher.enableSearch = false;
                        launcher.enableSearchGesture = false;
                        launcher.enableLockScreen = false;
                        launcher.enableLockScreenGesture = false;
                        launcher.enableNotificationBarGesture = false;

                        launcher.showNotifications = false;
                        launcher.hideNotifications();

                        launcher.enableStatusbarColor = false;
                        launcher.setStatusbarColor();

                        // Color loaders run after the removals, so any values they read from
                        // preferences come from the cleared state.
                        main.textColorPicker.loadWallpaperColor();
                        main.textColorPicker.loadNotificationTextColor();
                        main.textColorPicker.loadStatusBarTextColor();

                        main.loadFonts(false);
                        // Apps are fetched again before the final refresh.
                        main.fetchApps();
                        launcher.refreshAll();
                    }
                })
                .setNegativeButton(R.string.dialog_no, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (launcher.shouldHideBars) {
                    launcher.hideSystemUI();
                }
            }
        });
        // show() both creates and displays the dialog from the builder.
        builder.show();
    }

    /**
     * Font chooser for the system font folder. Entry 0 is the built-in default font and entry i (i
     * ≥ 1) is fonts.get(i - 1), so every index is shifted by one.
     */
    public void openSystemFontsChooserDialog(final Modifier modifier) {
        final ArrayList<String> fonts = new ArrayList<>();

        // Search for fonts
        findFontsInDir(new File("/system/fonts"), fonts);

        Collections.sort(fonts);

        int checked = -1;
        // Marks the default entry when the modifier still uses the default font path; used only if
        // no system font matches.
        int checkedDefault = modifier.font.equals("fonts/texgyreadventor-bold.otf") ? 0 : -1;

        String[] fontNames = new String[fonts.size() + 1];
        fontNames[0] = "TeX Gyre Adventor Bold (" + launcher.getString(R.string.dialog_default) + ")";

        for (int i = 0; i < fonts.size(); i++) {
            String[] parts = fonts.get(i).split("<AP15_SEPARATOR/>");
            fontNames[i + 1] = parts[0];
            // Example: with three system fonts, a modifier.font equal to the second sorted path
            // gives checked = 2, which overrides checkedDefault.
            if (parts[1].equals(modifier.font)) {
                checked = i + 1;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(launcher);
        builder.setTitle(R.string.dialog_fonts)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        restoreAdvancedRulesDialog();
                    }
                })
                .setNeutralButton(R.string.dialog_search_sdcard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // On API 29 or later the user picks a folder through the primary volume's
                        // document tree picker with read access; the result arrives under
                        // OPEN_FONTS_FOLDER_REQUEST_CODE. If no StorageManager is returned, the
                        // code falls through to a direct path scan.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            StorageManager storageManager = (StorageManager) launcher.getSystemService(Context.STORAGE_SERVICE);
                            if (storageManager != null) {
                                Toast.makeText(launcher, R.string.dialog_allow_access_to_folder, Toast.LENGTH_LONG).show();
                                fontModifierPendingPermission = modifier;
                                Intent intentOpenDocumentTree = storageManager.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
                                intentOpenDocumentTree.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                launcher.startActivityForResult(intentOpenDocumentTree, LauncherActivity.OPEN_FONTS_FOLDER_REQUEST_CODE);
                                return;
                            }
                        } else {
                            // On API 23 to 28, when the read permission check reports denied, the
                            // request is made and the scan is left to the permission result;
                            // otherwise, and below API 23, storage is scanned directly.
                            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                                if (launcher.checkCallingPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                                    fontModifierPendingPermission = modifier;
                                    ApiModelHelper.requestPermissions(launcher, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, LauncherActivity.READ_PERMISSION_REQUEST_CODE);
                                    return;
                                }
                            }
                        }
                        // Reached with the read permission available or not needed; a null URI
                        // selects the path-based scan.
                        openMemoryFontsChooserDialog(modifier, null);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        restoreAdvancedRulesDialog();
                    }
                })
                .setSingleChoiceItems(fontNames, checked > -1 ? checked : checkedDefault, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 restores the default font path; others undo the one-place shift.
                        if (which == 0) {
                            modifier.font = "fonts/texgyreadventor-bold.otf";
                        } else {
                            String[] parts = fonts.get(which - 1).split("<AP15_SEPARATOR/>");
                            modifier.font = parts[1];
                        }
                        // As in the memory chooser, the font is applied on tap and kept even if
                        // the dialog is cancelled.
                        main.loadFonts(false);
                        launcher.refreshAll();
                    }
                });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (launcher.shouldHideBars) {
                    launcher.hideSystemUI();
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }

    /**
     * Requires an open panel. applyChanges runs before the panel becomes visible so it is redrawn
     * with changes made while hidden.
     */
    public void showAdvancedRulesDialog() {
        advancedRulesView.applyChanges();
        advancedRulesView.setVisibility(View.VISIBLE);
    }

    public void showBackgroundPatternDialog() {
        // Same order as the rules panel: apply pending changes, then show.
        backgroundPatternView.applyChanges();
        backgroundPatternView.setVisibility(View.VISIBLE);
    }
}
