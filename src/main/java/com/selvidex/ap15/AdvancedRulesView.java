/*
 * Builds a scrollable editor for the launcher's rule set, made of a preset list, one card per rule
 * with its range or app row and modifier editors, and buttons to add or remove rules and to save
 * or remove presets. Every control writes straight into the shared Rule and Modifier objects held
 * by context.rules and then calls applyChanges, which drops every child view, rebuilds the tree
 * with initViews, refreshes the activity and saves the rules. Nothing is patched in place, so
 * whatever a card shows is re-derived from the rules on each rebuild. Presets are the built-in
 * default strings plus .txt files in one external directory, and a preset is taken from the first
 * line of its file. Buttons that open a picker pass it the live modifier (or its PickerColor) and
 * then hide this dialog.
 */
package com.selvidex.ap15;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.selvidex.ap15.utils.AlignType;
import com.selvidex.ap15.utils.App;
import com.selvidex.ap15.utils.ColorType;
import com.selvidex.ap15.utils.Modifier;
import com.selvidex.ap15.utils.ModifierType;
import com.selvidex.ap15.utils.OnTextSizePickerChange;
import com.selvidex.ap15.utils.PickerColor;
import com.selvidex.ap15.utils.ProfileType;
import com.selvidex.ap15.utils.Property;
import com.selvidex.ap15.utils.Rule;
import com.selvidex.ap15.utils.SortProperty;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The only constructor takes a LauncherActivity, so this view can only be built in code and never
 * from a layout file. Lint's ViewConstructor warning is silenced for that reason.
 */
@SuppressLint("ViewConstructor")
public class AdvancedRulesView extends ScrollView {

    /**
     * Activity that owns the rules, dialogs, app lists and refresh logic. Every callback reaches
     * shared state through it.
     */
    private LauncherActivity context;
    /**
     * Ordered range stops from "first" through ten percent steps to "last". Index order is what
     * keeps a rule's From before its To. The raw tokens are what rules store, and they are
     * localized only for display.
     */
    private final ArrayList<String> allRanges;
    /**
     * The order here decides which type "add modifier" picks: the first type not yet used and
     * allowed for the rule's property. The type spinner uses a separate list with SORT first.
     */
    private final ArrayList<ModifierType> modifierTypes;
    /**
     * Assigned near the end of initViews and read by the touch interceptor, so taps on it are
     * never swallowed.
     */
    private Button doneButton;

    public AdvancedRulesView(LauncherActivity context) {
        super(context);
        this.context = context;

        // Example: for a RANGE rule that already has SIZE, the first remaining entry is COLOR, so
        // a new modifier starts as COLOR.
        modifierTypes = new ArrayList<>(Arrays.asList(ModifierType.SIZE, ModifierType.COLOR, ModifierType.FONT,
                ModifierType.SORT, ModifierType.NAME, ModifierType.ALIGN, ModifierType.SHADOW));

        // Eleven stops, indices 0 to 10.
        allRanges = new ArrayList<>(Arrays.asList("first", "10%", "20%", "30%", "40%", "50%",
                "60%", "70%", "80%", "90%", "last"));

        // Builds the full view tree once. Every later change rebuilds it through applyChanges.
        initViews();
    }

    /**
     * Draws the shared type selector row, then a "To" label and an alignment spinner. Positions 0,
     * 1 and 2 map to CENTER, LEFT and RIGHT both when choosing the initial selection and when
     * writing back. Any align value that is neither CENTER nor LEFT shows as position 2.
     */
    private void addAlignModifier(ViewGroup viewGroup, Rule rule, Modifier modifier, int index) {
        addPropertySelector(viewGroup, rule, modifier, index);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView appTextView = ViewsUtils.addText(context, linearLayout, "To", 1, false, -1);
        appTextView.setPadding(15, 0, 0, 0);

        String[] options = new String[]{context.getString(R.string.advanced_rules_center),
                context.getString(R.string.advanced_rules_left), context.getString(R.string.advanced_rules_right)};

        ViewsUtils.addSpinner(context, linearLayout, options, modifier.align == AlignType.CENTER ? 0 :
                modifier.align == AlignType.LEFT ? 1 : 2, -1, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AlignType newAlignType;

                if (position == 0) {
                    newAlignType = AlignType.CENTER;
                } else if (position == 1) {
                    newAlignType = AlignType.LEFT;
                } else {
                    newAlignType = AlignType.RIGHT;
                }

                // Spinners usually report their preselected item as well. Comparing first means
                // only a real change triggers a rebuild, and an unchanged value does not loop
                // through applyChanges.
                if (newAlignType != modifier.align) {
                    modifier.align = newAlignType;
                    applyChanges();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        }, "10");

        viewGroup.addView(linearLayout);
    }

    /**
     * For RANGE rules it adds a color-type spinner (0 SINGLE, 1 RANGE, 2 APP_ICON). For any rule
     * whose type is SINGLE or RANGE it then adds a swatch row with one or two colors. SPECIFIC_APP
     * rules get no type spinner; switching a rule to an app forces SINGLE.
     */
    private void addColorModifier(ViewGroup viewGroup, Rule rule, Modifier modifier, int index) {
        addPropertySelector(viewGroup, rule, modifier, index);

        if (rule.property == Property.RANGE) {
            // Any colorType other than RANGE or APP_ICON is shown as position 0.
            int typeSelected = modifier.colorType == ColorType.RANGE ? 1 : modifier.colorType == ColorType.APP_ICON ? 2 : 0;
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            TextView textView = ViewsUtils.addText(context, linearLayout, context.getString(R.string.advanced_rules_type), 1, false, -1);
            textView.setPadding(15, 0, 0, 0);
            String[] colorTypes = new String[3];
            colorTypes[0] = context.getString(R.string.advanced_rules_single);
            colorTypes[1] = context.getString(R.string.advanced_rules_range);
            colorTypes[2] = context.getString(R.string.advanced_rules_app_icon);

            ViewsUtils.addSpinner(context, linearLayout, colorTypes, typeSelected, -1, new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    ColorType colorType = ColorType.SINGLE;

                    if (position == 1) {
                        colorType = ColorType.RANGE;
                    } else if (position == 2) {
                        colorType = ColorType.APP_ICON;
                    }

                    if (colorType != modifier.colorType) {
                        modifier.colorType = colorType;
                        // APP_ICON clears both colors. The swatch row below is then skipped,
                        // because it is drawn only for SINGLE and RANGE, which read color1.
                        if (colorType == ColorType.APP_ICON) {
                            modifier.color1 = (modifier.color2 = null);
                        } else if (colorType == ColorType.RANGE) {
                            // Switching to RANGE keeps an existing color1 and falls back to the
                            // default white when there is none. color2 is always replaced with the
                            // fixed starting color built below.
                            if (modifier.color1 == null) {
                                modifier.color1 = TextColorPicker.getDefaultWhiteColor();
                            }
                            modifier.color2 = new PickerColor(Color.parseColor("#B71C1C"), Color.parseColor("#B71C1C"), 1, 0.8f, 0.4f);
                            modifier.color2.updateColor();
                        } else {
                            // SINGLE keeps or defaults color1 and drops color2, so only one swatch
                            // is drawn.
                            if (modifier.color1 == null) {
                                modifier.color1 = TextColorPicker.getDefaultWhiteColor();
                            }
                            modifier.color2 = null;
                        }

                        applyChanges();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            }, "color type");

            viewGroup.addView(linearLayout);
        }

        // Each swatch is a hex label tinted in its own color with a thin white shadow, at weight
        // 0.25, followed by a 0.25 Change button. In the single case a 0.5 spacer fills the slot
        // of the second pair, so both layouts have the same column widths.
        if (modifier.colorType == ColorType.SINGLE || modifier.colorType == ColorType.RANGE) {
            TableRow tableRow = new TableRow(context);

            TextView appTextView = ViewsUtils.addText(context, tableRow, TextColorPicker.intToHex(modifier.color1.color),
                    modifier.color1.color, true, 0.25f);

            appTextView.setShadowLayer(1, 0, 0, Color.WHITE);
            appTextView.setTextSize(10);

            ViewsUtils.addInlineButton(context, tableRow, context.getString(R.string.advanced_rules_change), false, 0.25f,
                    new OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // The picker gets the modifier's own PickerColor, so its edits land in
                            // the rule directly. This uses the hide call, not the close call that
                            // Done uses.
                            context.drawColorPicker(false, false, false, false, modifier.color1);
                            context.dialogs.hideAdvancedRulesDialog();
                        }
                    });

            if (modifier.colorType == ColorType.RANGE) {
                TextView appTextViewSecond = ViewsUtils.addText(context, tableRow, TextColorPicker.intToHex(modifier.color2.color),
                        modifier.color2.color, true, 0.25f);
                appTextViewSecond.setShadowLayer(1, 0, 0, Color.WHITE);
                appTextViewSecond.setTextSize(10);

                ViewsUtils.addInlineButton(context, tableRow, context.getString(R.string.advanced_rules_change), false, 0.25f,
                        new OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                // Same as the first swatch, but it edits color2, the second end of
                                // the range.
                                context.drawColorPicker(false, false, false, false, modifier.color2);
                                context.dialogs.hideAdvancedRulesDialog();
                            }
                        });
            } else {
                ViewsUtils.addWeightedSpace(context, tableRow, 0.5f);
            }

            viewGroup.addView(tableRow);
        }
    }

    /**
     * Shows the font path held in modifier.font and a Change button that opens the system font
     * chooser with this modifier as its target.
     */
    private void addFontModifier(ViewGroup viewGroup, Rule rule, Modifier modifier, int index) {
        addPropertySelector(viewGroup, rule, modifier, index);

        TableRow fontRow = new TableRow(context);

        TextView fontFileName = ViewsUtils.addText(context, fontRow, modifier.font, -1, false, 0.7f);
        fontFileName.setSingleLine(true);
        // Truncating at the start keeps the end of a long path, where the file name is, visible at
        // weight 0.7.
        fontFileName.setEllipsize(TextUtils.TruncateAt.START);
        fontFileName.setPadding(15, 0, 0, 0);

        ViewsUtils.addInlineButton(context, fontRow, context.getString(R.string.advanced_rules_change), false, 0.3f,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.dialogs.openSystemFontsChooserDialog(modifier);
                        context.dialogs.hideAdvancedRulesDialog();
                    }
                });

        viewGroup.addView(fontRow);
    }

    /**
     * Shows the rule's display name and a button that opens the name chooser for this modifier.
     * Names of 20 characters or more are cut to their first 20 characters plus "...". Example: a
     * 25-character name shows 20 characters and "...", and a 19-character name shows in full.
     */
    private void addNameModifier(ViewGroup viewGroup, Rule rule, Modifier modifier, int index) {
        addPropertySelector(viewGroup, rule, modifier, index);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        String appName;

        if (modifier.appName.length() < 20) {
            appName = modifier.appName;
        } else {
            appName = modifier.appName.substring(0, 20) + "...";
        }

        TextView appTextView = ViewsUtils.addText(context, linearLayout, appName, -1, false, -1);
        appTextView.setPadding(15, 0, 0, 0);

        ViewsUtils.addInlineButton(context, linearLayout, context.getString(R.string.advanced_rules_change), false, -1,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        context.dialogs.openAppNameChooserDialog(modifier);
                        context.dialogs.hideAdvancedRulesDialog();
                    }
                });

        viewGroup.addView(linearLayout);
    }

    /**
     * Builds the row every modifier starts with: a type spinner (weight 0.4), a 0.4 spacer, and
     * either a remove button or a spacer (0.2). The label and type lists are built with the same
     * order and filters, so spinner position i stands for types.get(i).
     */
    private void addPropertySelector(ViewGroup viewGroup, Rule rule, Modifier modifier, int index) {
        TableRow tableRow = new TableRow(context);

        ArrayList<String> options = getSelectableTypesLabels(rule, modifier);
        ArrayList<ModifierType> types = getSelectableTypes(rule, modifier);

        String[] values;
        int selected;

        // For the first rule the spinner lists only the label of the current type, so it offers no
        // other choice.
        if (index == 0) {
            values = new String[1];
            // The loop that builds the lists removes only other modifiers' types, so this
            // modifier's own type stays in the list and indexOf finds its label.
            values[0] = options.get(types.indexOf(modifier.type));
            selected = 0;
        } else {
            values = options.toArray(new String[options.size()]);
            selected = types.indexOf(modifier.type);
        }

        ViewsUtils.addSpinner(context, tableRow, values, selected, 0.4f,
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (types.get(position) != modifier.type) {
                            // Resets the same Modifier object to the new type's defaults. This
                            // keeps its place in rule.modifiers rather than swapping in a new one.
                            context.rules.setModifierDefaults(modifier, types.get(position), rule.property, context.rules.getRuleApp(rule));
                            applyChanges();
                        }
                    }

                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                }, "9");

        ViewsUtils.addWeightedSpace(context, tableRow, 0.4f);

        if (index == 0) {
            ViewsUtils.addWeightedSpace(context, tableRow, 0.2f);
        } else {
            addRemoveModifier(rule, modifier, tableRow, 0.2f);
        }

        viewGroup.addView(tableRow);
    }

    /**
     * Shows an "x" only while the rule has more than one modifier, so a rule cannot lose its last
     * one through this button. Otherwise an equal-weight spacer keeps the columns aligned.
     */
    private void addRemoveModifier(final Rule rule, final Modifier modifier, ViewGroup viewGroup, float weight) {
        if (rule.modifiers.size() > 1) {
            ViewsUtils.addInlineButton(context, viewGroup, "x", true, weight, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes by object identity from the rule's list, then rebuilds.
                    rule.modifiers.remove(modifier);
                    applyChanges();
                }
            });
        } else {
            ViewsUtils.addWeightedSpace(context, viewGroup, weight);
        }
    }

    /**
     * Builds one rule card: a "Rule n" title (index plus one), a property spinner, then an app row
     * or a From/To row, the modifiers column, and for every rule after the first a bar with
     * remove-rule and add-modifier buttons. The first rule (index 0) offers only Range with
     * first..last and has no button bar.
     */
    private void addRule(ViewGroup viewGroup, final Rule rule, int index) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundDrawable(ViewsUtils.getBackground());

        LinearLayout.LayoutParams ld = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        ld.setMargins(0, 0, 0, 20);
        linearLayout.setLayoutParams(ld);

        TableLayout tableLayout = new TableLayout(context);

        TableRow titleRow = new TableRow(context);
        titleRow.setGravity(Gravity.CENTER_HORIZONTAL);

        TextView textViewRule = ViewsUtils.addText(context, titleRow, context.getString(R.string.advanced_rules_rule) + " " + (index + 1), 1, false, -1);
        textViewRule.setPadding(0, 20, 0, 10);

        tableLayout.addView(titleRow);

        TableRow propertyRow = new TableRow(context);

        ViewsUtils.addText(context, propertyRow, context.getString(R.string.advanced_rules_select), 1, true, 0.2f);

        // Index 0 gets a one-item array, so the first rule can only ever be a range rule.
        ViewsUtils.addSpinner(context, propertyRow,
                index == 0 ? new String[]{context.getString(R.string.advanced_rules_range)} : new String[]{context.getString(R.string.advanced_rules_range), context.getString(R.string.advanced_rules_specific_app)},
                rule.property == Property.RANGE ? 0 : 1, 0.45f, new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        Property newProperty;

                        if (position == 0) {
                            newProperty = Property.RANGE;
                        } else {
                            newProperty = Property.SPECIFIC_APP;
                        }

                        if (rule.property != newProperty) {
                            if (newProperty == Property.SPECIFIC_APP) {
                                // Walking backwards lets items be removed without skipping the
                                // next one. Example: with [SORT, SIZE], index 1 sets SIZE max to
                                // min, then index 0 removes SORT. A forward walk would shift SIZE
                                // into a slot already visited.
                                for (int i = rule.modifiers.size() - 1; i >= 0; i--) {
                                    Modifier modifierCurrent = rule.modifiers.get(i);

                                    if (modifierCurrent.type == ModifierType.SORT) {
                                        //remove sort modifier
                                        rule.modifiers.remove(modifierCurrent);
                                    } else if (modifierCurrent.type == ModifierType.SIZE) {
                                        //change size modifier(remove max size)
                                        modifierCurrent.max = modifierCurrent.min;
                                    } else if (modifierCurrent.type == ModifierType.COLOR) {
                                        //change color modifier(remove color range and app icon)
                                        modifierCurrent.colorType = ColorType.SINGLE;
                                        if (modifierCurrent.color1 == null) {
                                            modifierCurrent.color1 = TextColorPicker.getDefaultWhiteColor();
                                        }
                                        modifierCurrent.color2 = null;
                                    }
                                }

                                //set the app of the rule
                                if (context.main.sortedApps.length > 0) {
                                    // A newly switched rule points at the first app of sortedApps,
                                    // or of the unsorted apps array when sortedApps is empty.
                                    rule.packageName = context.main.sortedApps[0].packageName;
                                    rule.activityName = context.main.sortedApps[0].activityName;
                                } else {
                                    rule.packageName = context.main.apps[0].packageName;
                                    rule.activityName = context.main.apps[0].activityName;
                                }
                            } else if (rule.property == Property.SPECIFIC_APP) {
                                // Going back from an app to a range drops NAME modifiers and
                                // widens size to min plus 20. Example: min 14 gives max 34. The
                                // range is then reset to the full first..last span.
                                for (int i = rule.modifiers.size() - 1; i >= 0; i--) {
                                    Modifier modifierCurrent = rule.modifiers.get(i);

                                    if (modifierCurrent.type == ModifierType.NAME) {
                                        rule.modifiers.remove(modifierCurrent);
                                    } else if (modifierCurrent.type == ModifierType.SIZE) {
                                        modifierCurrent.max = modifierCurrent.min + 20;
                                    }
                                }

                                rule.setFrom("first");
                                rule.setTo("last");
                            }

                            // If the cleanup emptied the list (for example a range rule holding
                            // only SORT), a default SIZE modifier is added so the rule still has
                            // one.
                            if (rule.modifiers.size() == 0) {
                                Modifier modifier = new Modifier();
                                context.rules.setModifierDefaults(modifier, ModifierType.SIZE, newProperty, null);
                                rule.modifiers.add(modifier);
                            }

                            // The property is assigned only after the cleanup, which is why
                            // setModifierDefaults above receives newProperty explicitly.
                            rule.property = newProperty;

                            applyChanges();
                        }
                    }

                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                }, "3");

        ViewsUtils.addWeightedSpace(context, propertyRow, 0.35f);

        tableLayout.addView(propertyRow);
        addSeparator(tableLayout);

        if (rule.property == Property.SPECIFIC_APP) {
            TableRow appRow = new TableRow(context);

            ViewsUtils.addText(context, appRow, context.getString(R.string.advanced_rules_app), 1, true, 0.2f);

            // Copies the activity's app array and appends entries for search, lock screen and each
            // existing profile. A MAIN profile entry is added when a work or private profile
            // exists. The list is re-sorted by name only when something was appended; otherwise
            // the array's own order is kept.
            final ArrayList<App> apps = new ArrayList<>(Arrays.asList(context.main.apps));
            AppManager appManager = context.main.appManager;
            ProfileManager profileManager = context.main.profileManager;
            final int selectedIndex;
            String[] appNames;

            if (context.enableSearch) {
                apps.add(appManager.getSearchApp());
            }

            if (context.enableLockScreen) {
                apps.add(appManager.getLockScreenApp());
            }

            if (profileManager.workProfile != null) {
                apps.add(appManager.getProfileApp(ProfileType.WORK));
            }

            if (profileManager.privateProfile != null) {
                apps.add(appManager.getProfileApp(ProfileType.PRIVATE));
            }

            if (profileManager.workProfile != null || profileManager.privateProfile != null) {
                apps.add(appManager.getProfileApp(ProfileType.MAIN));
            }

            if (context.enableSearch || context.enableLockScreen || profileManager.workProfile != null || profileManager.privateProfile != null) {
                context.localizedStringComparator.sortAppsByName(apps);
            }

            appNames = new String[apps.size()];
            int selected = 0;

            // The current app is found by matching both package and activity name. When nothing
            // matches, selection stays at 0.
            for (int i = 0; i < apps.size(); i++) {
                App app = apps.get(i);

                appNames[i] = app.name;
                if (app.packageName.equals(rule.packageName) && app.activityName.equals(rule.activityName)) {
                    selected = i;
                }
            }

            // A final copy so the listener can capture it and ignore a report of the already
            // selected row.
            selectedIndex = selected;

            ViewsUtils.addSpinner(context, appRow, appNames, selected, 0.70f, new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position != selectedIndex) {
                        App app = apps.get(position);

                        rule.packageName = app.packageName;
                        rule.activityName = app.activityName;

                        // Keeps the display name of any NAME modifier in step with the newly
                        // chosen app.
                        for (Modifier modifier : rule.modifiers) {
                            if (modifier.type == ModifierType.NAME) {
                                modifier.appName = app.name;
                            }
                        }

                        applyChanges();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            }, "4");

            ViewsUtils.addWeightedSpace(context, appRow, 0.1f);

            tableLayout.addView(appRow);
        } else {
            // From lists only stops strictly before the current To, and To lists only stops
            // strictly after the current From, so a range cannot be inverted. Example: From "20%"
            // (index 2) and To "60%" (index 6) give From options first..50% (6 items) and To
            // options 30%..last (8 items).
            TableRow rangeRow = new TableRow(context);

            ViewsUtils.addText(context, rangeRow, context.getString(R.string.advanced_rules_from), 1, true, 0.2f);
            String[] fromValues;
            String[] toValues;
            int indexTo = allRanges.indexOf(rule.getTo());
            int indexFrom = allRanges.indexOf(rule.getFrom());

            // The first rule is locked to first..last.
            if (index == 0) {
                fromValues = new String[]{"first"};
                toValues = new String[]{"last"};
            } else {
                fromValues = new String[indexTo];
                toValues = new String[allRanges.size() - indexFrom - 1];

                for (int i = 0; i < indexTo; i++) {
                    fromValues[i] = allRanges.get(i);
                }

                for (int i = 0, z = indexFrom + 1; z < allRanges.size(); i++, z++) {
                    toValues[i] = allRanges.get(z);
                }
            }

            // Clones are localized for display while fromValues and toValues keep the raw tokens
            // that are stored in the rule. Only "first" and "last" need translating; the percent
            // labels are shown as they are.
            String[] from = fromValues.clone();
            String[] to = toValues.clone();

            for (int i = 0; i < from.length; i++) {
                if (from[i].equals("first")) {
                    from[i] = context.getString(R.string.advanced_rules_first);
                } else if (from[i].equals("last")) {
                    from[i] = context.getString(R.string.advanced_rules_last);
                }
            }

            for (int i = 0; i < to.length; i++) {
                if (to[i].equals("first")) {
                    to[i] = context.getString(R.string.advanced_rules_first);
                } else if (to[i].equals("last")) {
                    to[i] = context.getString(R.string.advanced_rules_last);
                }
            }

            // The initial selection is looked up in the raw array, because the rule stores raw
            // tokens.
            ViewsUtils.addSpinner(context, rangeRow, from, indexOf(fromValues, rule.getFrom()), 0.3f,
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (!rule.getFrom().equals(fromValues[position])) {
                                // The raw token goes into the rule, never the localized label.
                                rule.setFrom(fromValues[position]);
                                applyChanges();
                            }
                        }

                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    }, "5");

            TextView textViewTo = ViewsUtils.addText(context, rangeRow, context.getString(R.string.advanced_rules_to), 1, true, 0.06f);
            textViewTo.setSingleLine(true);

            ViewsUtils.addSpinner(context, rangeRow, to, indexOf(toValues, rule.getTo()), 0.3f,
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (!rule.getTo().equals(toValues[position])) {
                                rule.setTo(toValues[position]);
                                applyChanges();
                            }
                        }

                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    }, "6");

            ViewsUtils.addWeightedSpace(context, rangeRow, 0.09f);

            tableLayout.addView(rangeRow);
        }

        addSeparator(tableLayout);

        LinearLayout linearLayoutModifiers = new LinearLayout(context);

        TextView textViewModifiers = ViewsUtils.addText(context, linearLayoutModifiers, context.getString(R.string.advanced_rules_modifiers), 1, true, 0.2f);
        textViewModifiers.setPadding(0, 5, 0, 0);

        LinearLayout linearLayoutInner = new LinearLayout(context);
        linearLayoutInner.setOrientation(LinearLayout.VERTICAL);

        // Zero width with weight 0.8 makes the modifiers column take the space left beside the 0.2
        // label.
        TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        lp.width = 0;
        lp.weight = 0.8f;

        for (int i = 0; i < rule.modifiers.size(); i++) {
            Modifier modifier = rule.modifiers.get(i);

            // Each add method draws its own type selector row first, then the controls for that
            // type.
            switch (modifier.type) {
                case SORT:
                    addSortModifier(linearLayoutInner, rule, modifier, index);
                    break;
                case SIZE:
                    addSizeModifier(linearLayoutInner, rule, modifier, index);
                    break;
                case COLOR:
                    addColorModifier(linearLayoutInner, rule, modifier, index);
                    break;
                case FONT:
                    addFontModifier(linearLayoutInner, rule, modifier, index);
                    break;
                case NAME:
                    addNameModifier(linearLayoutInner, rule, modifier, index);
                    break;
                case ALIGN:
                    addAlignModifier(linearLayoutInner, rule, modifier, index);
                    break;
                case SHADOW:
                    addShadowModifier(linearLayoutInner, rule, modifier, index);
                    break;
            }

            // Separators go only between modifiers, never after the last one.
            if (i < rule.modifiers.size() - 1) {
                addSeparator(linearLayoutInner);
            }

        }

        linearLayoutModifiers.addView(linearLayoutInner, lp);
        tableLayout.addView(linearLayoutModifiers);

        linearLayout.addView(tableLayout);

        // The first rule gets bottom padding in place of the button bar.
        if (index == 0) {
            tableLayout.setPadding(0, 0, 0, 20);
        } else {
            addSeparator(linearLayout);

            RelativeLayout buttonsLayout = new RelativeLayout(context);

            ViewsUtils.addButton(context, buttonsLayout, context.getString(R.string.advanced_rules_remove_rule), false, null, null, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the whole rule by identity from the shared list. Later rules shift
                    // up and are renumbered on rebuild.
                    context.rules.rules.remove(rule);
                    applyChanges();
                }
            });

            // limit amount of max assigned modifiers
            if (rule.modifiers.size() < 5) {
                // The button is left out once a rule reaches five modifiers.
                ViewsUtils.addButton(context, buttonsLayout, context.getString(R.string.advanced_rules_add_modifier), true, null, null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Takes the first type, in modifierTypes order, that is allowed
                                // for the property and not yet used. Example: a RANGE rule with
                                // SORT and SIZE leaves COLOR, FONT, ALIGN and SHADOW, so COLOR is
                                // added.
                                ArrayList<ModifierType> selectableTypes = getSelectableTypes(rule);
                                Modifier modifier = new Modifier();
                                context.rules.setModifierDefaults(modifier, selectableTypes.get(0), rule.property, context.rules.getRuleApp(rule));
                                rule.modifiers.add(modifier);

                                applyChanges();
                            }
                        });
            }

            linearLayout.addView(buttonsLayout);
        }

        viewGroup.addView(linearLayout);
    }

    /**
     * A one-pixel-high row with a dark gray background, used as a divider line in any container.
     */
    private void addSeparator(ViewGroup viewGroup) {
        TableRow row = new TableRow(context);
        row.setMinimumHeight(1);
        row.setBackgroundColor(Color.DKGRAY);
        viewGroup.addView(row);
    }

    /**
     * Same layout as a single-color swatch row, but it edits shadowColor. The 0.5 spacer matches
     * the width of the color row's missing second pair.
     */
    private void addShadowModifier(ViewGroup viewGroup, Rule rule, final Modifier modifier, int index) {
        addPropertySelector(viewGroup, rule, modifier, index);

        TableRow tableRow = new TableRow(context);

        TextView appTextView = ViewsUtils.addText(context, tableRow, TextColorPicker.intToHex(modifier.shadowColor.color),
                modifier.shadowColor.color, true, 0.25f);

        appTextView.setShadowLayer(1, 0, 0, Color.WHITE);
        appTextView.setTextSize(10);

        ViewsUtils.addInlineButton(context, tableRow, context.getString(R.string.advanced_rules_change), false, 0.25f,
                new OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // The picker edits the modifier's shadowColor object in place.
                        context.drawColorPicker(false, false, false, false, modifier.shadowColor);
                        context.dialogs.hideAdvancedRulesDialog();
                    }
                });

        ViewsUtils.addWeightedSpace(context, tableRow, 0.5f);
        viewGroup.addView(tableRow);
    }

    /**
     * Shows current sizes and margins and opens a multi-field size picker. App rules show and edit
     * one size (min). Range rules show min and max. Both show h and v margins.
     */
    private void addSizeModifier(ViewGroup viewGroup, final Rule rule, final Modifier modifier, int index) {
        addPropertySelector(viewGroup, rule, modifier, index);

        LinearLayout sizeLayout = new LinearLayout(context);
        sizeLayout.setOrientation(LinearLayout.HORIZONTAL);

        if (rule.property == Property.SPECIFIC_APP) {
            TextView textView = ViewsUtils.addInlineLabelValue(context, sizeLayout, context.getString(R.string.advanced_rules_size).toLowerCase() + " ", modifier.min);
            textView.setPadding(15, 0, 0, 0);
        } else {
            TextView textView = ViewsUtils.addInlineLabelValue(context, sizeLayout, context.getString(R.string.advanced_rules_min) + " ", modifier.min);
            textView.setPadding(15, 0, 0, 0);
            ViewsUtils.addInlineLabelValue(context, sizeLayout, " " + context.getString(R.string.advanced_rules_max) + " ", modifier.max);
        }

        ViewsUtils.addInlineLabelValue(context, sizeLayout, " h ", modifier.horizontal);
        ViewsUtils.addInlineLabelValue(context, sizeLayout, " v ", modifier.vertical);

        ViewsUtils.addInlineButton(context, sizeLayout, context.getString(R.string.advanced_rules_change), false, -1,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Field order differs by property. App rules pass [text size, vertical,
                        // horizontal] with values [min, vertical, horizontal]. Range rules pass
                        // [max, min, vertical, horizontal]. The callback below maps a field index
                        // back to a modifier field.
                        context.drawTextSizePicker(
                                rule.property == Property.SPECIFIC_APP ? new String[]{
                                        context.getString(R.string.advanced_rules_text_size),
                                        context.getString(R.string.advanced_rules_vertical_text_margin),
                                        context.getString(R.string.advanced_rules_horizontal_text_margin)
                                } : new String[]{
                                        context.getString(R.string.advanced_rules_max_text_size),
                                        context.getString(R.string.advanced_rules_min_text_size),
                                        context.getString(R.string.advanced_rules_vertical_text_margin),
                                        context.getString(R.string.advanced_rules_horizontal_text_margin)
                                }, rule.property == Property.SPECIFIC_APP ?
                                        new int[]{modifier.min, modifier.vertical, modifier.horizontal} :
                                        new int[]{modifier.max, modifier.min, modifier.vertical, modifier.horizontal},
                                new OnTextSizePickerChange() {
                                    @Override
                                    public int onChange(int index, int newValue) {
                                        if (rule.property == Property.SPECIFIC_APP) {
                                            // App rules have no max field, so shifting by one maps
                                            // their field 0 to min, 1 to vertical and 2 to
                                            // horizontal. Example: editing the app text size sends
                                            // index 0, which becomes 1 and writes min.
                                            index += 1; //skip one index
                                        }

                                        if (index == 0) {
                                            modifier.max = newValue;
                                            // Sizes are clamped to at least 1, and the stored
                                            // value is returned, so a request of 0 comes back as
                                            // 1. Margins are stored unclamped.
                                            if (modifier.max <= 1) {
                                                modifier.max = 1;
                                            }
                                            return modifier.max;
                                        } else if (index == 1) {
                                            modifier.min = newValue;
                                            if (modifier.min <= 1) {
                                                modifier.min = 1;
                                            }
                                            return modifier.min;
                                        } else if (index == 2) {
                                            modifier.vertical = newValue;
                                            return modifier.vertical;
                                        }

                                        // Index 3, or any index not handled above, writes the
                                        // horizontal margin.
                                        modifier.horizontal = newValue;
                                        return modifier.horizontal;
                                    }
                                });

                        // The picker is opened before this dialog is hidden.
                        context.dialogs.hideAdvancedRulesDialog();
                    }
                });

        viewGroup.addView(sizeLayout);
    }

    /**
     * Adds two rows: "By", with name or usage as the sort key, and "From", with a direction whose
     * labels depend on the key. The direction is stored as the spinner position, 0 or 1.
     */
    private void addSortModifier(ViewGroup viewGroup, Rule rule, Modifier modifier, int index) {
        addPropertySelector(viewGroup, rule, modifier, index);

        LinearLayout linearLayoutBy = new LinearLayout(context);
        linearLayoutBy.setOrientation(LinearLayout.HORIZONTAL);

        TextView sortByTextView = ViewsUtils.addText(context, linearLayoutBy, context.getString(R.string.advanced_rules_by), 1, false, -1);
        sortByTextView.setPadding(15, 0, 0, 0);

        String[] sortProperty = new String[2];
        sortProperty[0] = context.getString(R.string.advanced_rules_app_name);
        sortProperty[1] = context.getString(R.string.advanced_rules_app_usage);

        // Any sort property other than NAME shows as position 1 (usage).
        ViewsUtils.addSpinner(context, linearLayoutBy, sortProperty, modifier.sortProperty == SortProperty.NAME ? 0 : 1,
                -1, new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        SortProperty newSortProperty;

                        if (position == 0) {
                            newSortProperty = SortProperty.NAME;
                        } else {
                            newSortProperty = SortProperty.OPEN_COUNT;
                        }

                        if (newSortProperty != modifier.sortProperty) {
                            modifier.sortProperty = newSortProperty;
                            applyChanges();
                        }
                    }

                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                }, "7");

        viewGroup.addView(linearLayoutBy);

        LinearLayout linearLayoutFrom = new LinearLayout(context);
        linearLayoutFrom.setOrientation(LinearLayout.HORIZONTAL);

        TextView sortFromTextView = ViewsUtils.addText(context, linearLayoutFrom, context.getString(R.string.advanced_rules_from), 1, false, -1);
        sortFromTextView.setPadding(15, 0, 0, 0);

        // Changing the key triggers a rebuild, so the direction labels here are regenerated for
        // the new key. The stored position is kept.
        ViewsUtils.addSpinner(context, linearLayoutFrom, getSortDirections(modifier.sortProperty), modifier.direction, -1,
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (modifier.direction != position) {
                            modifier.direction = position;
                            applyChanges();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                }, "8");

        viewGroup.addView(linearLayoutFrom);
    }

    /**
     * Picks the first external media directory. Failing that it uses the app's external files
     * directory, and as a last resort an "ap15" folder in the public external storage root,
     * created with mkdirs. Listing, saving and removing presets all use this method, so they agree
     * on the folder.
     */
    private File getPresetsPath() {
        File[] dirs = context.getExternalMediaDirs();
        File path;

        if (dirs.length > 0) {
            path = dirs[0];
        } else {
            path = context.getExternalFilesDir(null);

            if (path == null) {
                String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
                path = new File(extStorageDirectory + "/ap15");
                path.mkdirs();
            }
        }

        return path;
    }

    /**
     * Returns two index-aligned lists: [0] holds preset names (file name without ".txt") and [1]
     * holds the first line of each file. They stay empty unless external storage is mounted and
     * the folder exists.
     */
    private ArrayList<String>[] getSavedPresets() {
        ArrayList<String>[] arrayLists = new ArrayList[]{
                new ArrayList<String>(),
                new ArrayList<String>()
        };

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // check if external directory exists
            File path = getPresetsPath();

            if (path.exists()) {
                // listFiles returns null when the path is not a readable directory, so that case
                // is skipped.
                File[] files = path.listFiles();

                if (files != null) {
                    for (File file : files) {
                        String filename = file.getName();

                        if (file.isFile() && filename.endsWith(".txt")) {
                            try (FileInputStream fInputStream = new FileInputStream(file);
                                 BufferedReader myReader = new BufferedReader(
                                        new InputStreamReader(fInputStream))) {

                                // The value is added before the name. A read that throws adds
                                // neither, which keeps the two lists aligned by index.
                                arrayLists[1].add(myReader.readLine());
                                // Drops the four characters of ".txt". Example: "Big.txt" becomes
                                // "Big".
                                arrayLists[0].add(filename.substring(0, filename.length() - 4));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        return arrayLists;
    }

    /**
     * Linear search by equals. Returns -1 when the item is absent.
     */
    private int indexOf(String[] list, String item) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(item)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Builds the whole panel: preset buttons, one card per rule, then Add Rule, an optional Save
     * or Remove Preset button, Done, and a tall spacer. Built-in preset names and
     * getDefaults(0..4) are parallel lists. Saved presets are appended after them, and
     * numberOfBuiltInPresets marks the boundary.
     */
    private void initViews() {
        List<String> builtInPresetNamesList = Arrays.asList(
                context.getString(R.string.advanced_rules_most_used_with_larger_text_size),
                context.getString(R.string.advanced_rules_most_used_at_the_top),
                context.getString(R.string.advanced_rules_all_the_same_size),
                context.getString(R.string.advanced_rules_all_aligned_to_the_right),
                context.getString(R.string.advanced_rules_usage_indicated_by_color)
        );

        ArrayList<String> presetNames = new ArrayList<>(builtInPresetNamesList);

        List<String> builtInPresetsList = Arrays.asList(
                context.rules.getDefaults(0),
                context.rules.getDefaults(1),
                context.rules.getDefaults(2),
                context.rules.getDefaults(3),
                context.rules.getDefaults(4)
        );

        ArrayList<String> presetValues = new ArrayList<>(builtInPresetsList);
        int numberOfBuiltInPresets = presetNames.size();

        ArrayList<String>[] externalPresets = getSavedPresets();

        // loop external presets and get their name strings
        for (int i = 0; i < externalPresets[0].size(); i++) {
            presetNames.add(externalPresets[0].get(i));
            presetValues.add(externalPresets[1].get(i));
        }

        // While in-app billing is inactive, every finger-up on the panel except one on Done is
        // intercepted and opens the buy-pro dialog instead. Intercepting the up event takes the
        // gesture from the child, so its click does not fire and the editor stays view-only.
        LinearLayout linearLayout = new LinearLayout(context) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_UP) {
                    if (!context.inAppBilling.active) {
                        // we want to ensure "Done" button actions so we double check if the touch
                        // position overlaps the "Done" button and if so we don't intercept the event
                        Rect hitRect = new Rect();
                        // The hit rect is in this layout's coordinates, since Done is its direct
                        // child, and the event coordinates passed to onInterceptTouchEvent are in
                        // the same space.
                        doneButton.getHitRect(hitRect);
                        if (hitRect.contains((int) ev.getX(), (int) ev.getY())) {
                            return super.onInterceptTouchEvent(ev);
                        }

                        context.dialogs.openBuyProDialog();

                        return true;
                    }
                }
                return super.onInterceptTouchEvent(ev);
            }
        };

        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // Side margins of 10 times density apply only when main.getWidth() is at least 480,
        // otherwise 0. Example: density 2 gives 20 on each side and as bottom padding.
        int screenMargin = context.main.getWidth() >= 480 ?
                Math.round(10 * context.main.density) : 0;
        linearLayout.setPadding(screenMargin, Math.round(20 * context.main.density),
                screenMargin, screenMargin);

        TextView presetsTextView = ViewsUtils.addText(context, linearLayout,
                context.getString(R.string.advanced_rules_presets), 1, false, -1);
        presetsTextView.setPadding(0, 20, 0, 10);

        LinearLayout.LayoutParams ld = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ld.setMargins(0, 0, 0, 10);

        GradientDrawable background = ViewsUtils.getBackground();

        // Each preset is compared to the current rules by exact string equality to find the active
        // one.
        String currentRulesString = context.rules.getRulesString();

        String currentPresetName = null;
        boolean currentPresetIsBuiltIn = false;
        boolean currentPresetNotFound = true;

        for (int i = 0; i < presetValues.size(); i++) {
            final String presetRules = presetValues.get(i);

            Button presetButton = ViewsUtils.addButton(context, linearLayout, presetNames.get(i),
                    false, ld, background, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            context.rules.createRules(presetRules);
                            context.main.loadFonts(false);
                            applyChanges();
                        }
                    });

            // The matching preset button is grayed. If several presets match, the last one checked
            // sets the name and flags, so a saved file that matches after a built-in clears
            // currentPresetIsBuiltIn.
            if (presetValues.get(i).equals(currentRulesString)) {
                presetButton.setTextColor(Color.GRAY);
                currentPresetName = presetNames.get(i);
                currentPresetIsBuiltIn = i < numberOfBuiltInPresets;
                currentPresetNotFound = false;
            }

            presetButton.setTransformationMethod(null);
            presetButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            presetButton.setPadding(20, 0, 0, 0);
            // Density is cast to int before multiplying. Example: density 2.75 gives 2 * 30 = 60.
            int minimumHeight = (int) context.main.getDensity() * 30;
            presetButton.setMinimumHeight(minimumHeight);
            presetButton.setHeight(minimumHeight);
        }

        // A final copy so the Remove Preset listener can capture the name.
        final String finalCurrentPresetName = currentPresetName;

        TextView rulesTextView = ViewsUtils.addText(context, linearLayout,
                context.getString(R.string.advanced_rules_rules), 1, false, -1);
        rulesTextView.setPadding(0, 30, 0, 10);

        for (int i = 0; i < context.rules.rules.size(); i++) {
            addRule(linearLayout, context.rules.rules.get(i), i);
        }

        background = ViewsUtils.getBackground();

        ViewsUtils.addButton(context, linearLayout, context.getString(R.string.advanced_rules_add_rule),
                false, ld, background, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new rule covers the full first..last range with a single name sort in
                // direction 0.
                context.rules.rules.add(new Rule("RANGE:first:last,SORT:NAME:0"));

                applyChanges();
            }
        });

        // No Save or Remove button when the current rules match a built-in. Save appears when
        // nothing matches, and Remove when a saved file matches.
        if (!currentPresetIsBuiltIn) {
            if (currentPresetNotFound) {
                ViewsUtils.addButton(context, linearLayout, context.getString(R.string.advanced_rules_save_preset),
                        false, ld, background, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                requestPermissionIfNeededAndSaveToFile();
                            }
                        });
            } else {
                ViewsUtils.addButton(context, linearLayout, context.getString(R.string.advanced_rules_remove_preset),
                        false, ld, background, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The file is deleted first and the rebuild then re-reads the
                                // folder, so the preset disappears from the list.
                                removePreset(finalCurrentPresetName);
                                applyChanges();
                            }
                        });
            }
        }

        // Kept in the field so the touch interceptor can exempt it.
        doneButton = ViewsUtils.addButton(context, linearLayout, context.getString(R.string.advanced_rules_done),
                false, ld, background, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.dialogs.closeAdvancedRulesDialog();
                    }
                });

        // Adds blank space equal to 93% of main.getHeight() below the Done button, extending the
        // scrollable content.
        ViewsUtils.addSpace(context, linearLayout, Math.round(context.main.getHeight() * 0.93f));

        // A ScrollView takes a single child, so the whole panel goes into this one layout.
        this.addView(linearLayout);
    }

    /**
     * Deletes "<name>.txt" from the presets folder when storage is mounted, and does nothing if
     * the file is absent. An unmounted state only shows a toast.
     */
    private void removePreset(String filename) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File path = getPresetsPath();

            File file = new File(path, filename + ".txt");

            if (file.exists()) {
                file.delete();
            }
        } else {
            Toast.makeText(context, R.string.advanced_rules_failed_to_delete_the_file_external_storage_not_mounted,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Goes straight to the name prompt.
     */
    private void requestPermissionIfNeededAndSaveToFile() {
        getPresetNameAndSaveToFile();
    }

    /**
     * Writes the current rules string to "<name>.txt", replacing any file of the same name.
     * OutputStreamWriter without a charset uses the platform default. On success it shows the
     * absolute path and rebuilds, so the new file appears in the list as the active preset with a
     * Remove button. Any exception leads to a failure toast.
     */
    private void savePresetToFile(String filename) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File filepath = getPresetsPath();
            File file = new File(filepath, filename + ".txt");

            if (file.exists()) {
                file.delete();
            }

            try (FileOutputStream fOut = new FileOutputStream(file);
                 OutputStreamWriter writer = new OutputStreamWriter(fOut)) {
                writer.write(context.rules.getRulesString());
                writer.close();

                Toast.makeText(context, context.getString(R.string.advanced_rules_saved_to) + " " + file.getAbsolutePath(),
                        Toast.LENGTH_LONG).show();

                // Rebuilds after the file is written, so getSavedPresets picks it up.
                applyChanges();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, R.string.advanced_rules_failed_to_save_file,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, R.string.advanced_rules_failed_to_save_to_file_external_storage_not_mounted,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The order matters. Views are cleared and rebuilt from context.rules, so the mutation that
     * triggered the call must come first. The activity is then refreshed, and the rules are saved
     * last.
     */
    public void applyChanges() {
        this.removeAllViews();
        initViews();
        context.refreshAll();
        context.rules.saveRules();
    }

    /**
     * Shows a one-line name prompt prefilled with a default name, fully selected, with the
     * keyboard requested visible. OK and the keyboard's Done action both go through the positive
     * button, which cleans the name and saves.
     */
    public void getPresetNameAndSaveToFile() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        final EditText edittext = new EditText(context);
        edittext.setText(context.getString(R.string.advanced_rules_custom_preset));
        edittext.setSingleLine();
        int padding = (int) (context.main.getDensity() * 20);
        edittext.setPadding(padding, padding, padding, padding);
        edittext.requestFocus();

        alert.setTitle(context.getString(R.string.advanced_rules_choose_preset_name))
                .setPositiveButton(context.getString(R.string.advanced_rules_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Strips the characters \ / : * ? " < > |. Example: "My: Preset?"
                                // becomes "My Preset".
                                String filename = edittext.getText().toString().replaceAll("[\\\\/:*?\"<>|]", "");

                                // A name made only of spaces, including one emptied by the
                                // stripping above, returns without saving.
                                if (filename.replaceAll(" ", "").length() == 0) {
                                    return;
                                }

                                savePresetToFile(filename);
                            }
                        })
                .setOnCancelListener(new AlertDialog.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }).setView(edittext);

        final AlertDialog textChooserAlertDialog = alert.create();

        // The window exists only after create, and the soft input mode is set before show.
        textChooserAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        edittext.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
            public boolean onEditorAction(
                    android.widget.TextView v, int actionId,
                    android.view.KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Reuses the OK handler so both paths run the same cleanup.
                    textChooserAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    return true;
                }
                return false;
            }
        });

        textChooserAlertDialog.show();
        // Selecting all after show means typing replaces the default name.
        edittext.selectAll();
    }

    /**
     * Types a new modifier may take: modifierTypes minus the one the property excludes (SORT for
     * app rules, NAME for range rules) and minus every type the rule already uses.
     * ArrayList.remove(Object) removes the first equal element.
     */
    public ArrayList<ModifierType> getSelectableTypes(Rule rule) {
        ArrayList<ModifierType> temp = (ArrayList<ModifierType>) modifierTypes.clone();

        if (rule.property == Property.SPECIFIC_APP) {
            temp.remove(ModifierType.SORT);
        } else {
            temp.remove(ModifierType.NAME);
        }

        for (Modifier loopModifier : rule.modifiers) {
            temp.remove(loopModifier.type);
        }

        return temp;
    }

    /**
     * Types offered to an existing modifier's spinner. It keeps the modifier's own type and
     * excludes only other modifiers' types and the property-excluded one. Its order must match
     * getSelectableTypesLabels, because the spinner maps positions across the two lists.
     */
    public ArrayList<ModifierType> getSelectableTypes(Rule rule, Modifier modifier) {
        ArrayList<ModifierType> temp = new ArrayList<ModifierType>(Arrays.asList(ModifierType.SORT, ModifierType.SIZE, ModifierType.COLOR, ModifierType.FONT,
                ModifierType.NAME, ModifierType.ALIGN, ModifierType.SHADOW));

        if (rule.property == Property.SPECIFIC_APP) {
            temp.remove(ModifierType.SORT);
        } else {
            temp.remove(ModifierType.NAME);
        }

        for (Modifier loopModifier : rule.modifiers) {
            if (loopModifier != modifier) {
                switch (loopModifier.type) {
                    case SORT:
                        temp.remove(ModifierType.SORT);
                        break;
                    case SIZE:
                        temp.remove(ModifierType.SIZE);
                        break;
                    case COLOR:
                        temp.remove(ModifierType.COLOR);
                        break;
                    case FONT:
                        temp.remove(ModifierType.FONT);
                        break;
                    case NAME:
                        temp.remove(ModifierType.NAME);
                        break;
                    case ALIGN:
                        temp.remove(ModifierType.ALIGN);
                        break;
                    case SHADOW:
                        temp.remove(ModifierType.SHADOW);
                        break;
                }
            }
        }

        return temp;
    }

    /**
     * Builds labels in the same order and with the same removals as getSelectableTypes(rule,
     * modifier), so index i here names type i there.
     */
    public ArrayList<String> getSelectableTypesLabels(Rule rule, Modifier modifier) {
        String sortText = context.getString(R.string.advanced_rules_sort);
        String sizeText = context.getString(R.string.advanced_rules_size);
        String colorText = context.getString(R.string.advanced_rules_color);
        String fontText = context.getString(R.string.advanced_rules_font);
        String nameText = context.getString(R.string.advanced_rules_name);
        String alignText = context.getString(R.string.advanced_rules_align);
        String shadowText = context.getString(R.string.advanced_rules_shadow);

        ArrayList<String> temp = new ArrayList<String>(Arrays.asList(sortText, sizeText, colorText, fontText, nameText, alignText, shadowText));

        if (rule.property == Property.SPECIFIC_APP) {
            temp.remove(sortText);
        } else {
            temp.remove(nameText);
        }

        for (Modifier loopModifier : rule.modifiers) {
            if (loopModifier != modifier) {
                switch (loopModifier.type) {
                    case SORT:
                        temp.remove(sortText);
                        break;
                    case SIZE:
                        temp.remove(sizeText);
                        break;
                    case COLOR:
                        temp.remove(colorText);
                        break;
                    case FONT:
                        temp.remove(fontText);
                        break;
                    case NAME:
                        temp.remove(nameText);
                        break;
                    case ALIGN:
                        temp.remove(alignText);
                        break;
                    case SHADOW:
                        temp.remove(shadowText);
                        break;
                }
            }
        }

        return temp;
    }

    /**
     * Direction labels for the sort spinner. NAME gives alphabetical order both ways, and any
     * other property gives usage order. Position 0 or 1 is what gets stored as the direction.
     */
    public String[] getSortDirections(SortProperty sortProperty) {
        return sortProperty == SortProperty.NAME ? new String[]{"A -> Z", "Z -> A"} : new String[]{context.getString(R.string.advanced_rules_most_to_least_used), context.getString(R.string.advanced_rules_least_to_most_used)};
    }
}
