/*
 * Static helpers that create widgets, style them and append them to a given ViewGroup, returning
 * the new view where callers may need it. A layout weight of -1 adds the view with the group's
 * default parameters. Any other weight uses TableRow parameters with width 0, so the row's width
 * is split by weight. addInlineButton and addInlineLabelValue build on addText, and addSpinner
 * routes touches through a purchase check before the dropdown can open.
 */
package com.selvidex.ap15;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

public class ViewsUtils {
    // Blue color used for button text
    public static final int materialBlue = Color.rgb(66, 133, 244);

    /**
     * Explicit layoutParams take precedence over alignRight. The right-alignment rule uses
     * RelativeLayout parameters, so it only has an effect when viewGroup is a RelativeLayout. A
     * null background gives a transparent button.
     */
    public static Button addButton(Context context, ViewGroup viewGroup, String title, boolean alignRight, LinearLayout.LayoutParams layoutParams, Drawable buttonBackground, View.OnClickListener listener) {
        Button b = new Button(context);
        b.setText(title);
        b.setTextColor(ViewsUtils.materialBlue);
        b.setOnClickListener(listener);
        if (buttonBackground != null)
            b.setBackgroundDrawable(buttonBackground);
        else
            b.setBackgroundColor(Color.TRANSPARENT);
        if (layoutParams != null)
            viewGroup.addView(b, layoutParams);
        else if (alignRight) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            viewGroup.addView(b, params);
        } else
            viewGroup.addView(b);
        return b;
    }

    public static TextView addInlineButton(Context context, ViewGroup group, String linkText, boolean alignRight, float layoutWeight, View.OnClickListener onClickListener) {
        TextView text = addText(context, group, linkText, ViewsUtils.materialBlue, alignRight, layoutWeight);
        // The 20 px padding goes on the side the text is aligned to.
        if (alignRight)
            text.setPadding(0, 0, 20, 0);
        else
            text.setPadding(20, 0, 0, 0);
        text.setOnClickListener(onClickListener);
        return text;
    }

    /**
     * Label and value become two separate TextViews, and only the label view is returned.
     */
    public static TextView addInlineLabelValue(Context context, ViewGroup group, String label, int value) {
        // A positive color leaves the default text color
        TextView text = addText(context, group, label, 1, false, -1);
        addText(context, group, Integer.toString(value), Color.WHITE, false, -1);
        return text;
    }

    public static void addSpace(Context context, ViewGroup group, int height) {
        LinearLayout space = new LinearLayout(context);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Height is in pixels and the width wraps content, so this adds vertical space only.
        layoutParams.height = height;
        group.addView(space, layoutParams);
    }

    public static void addSpinner(final LauncherActivity context, ViewGroup group, String[] items, int selected, float layoutWeight, AdapterView.OnItemSelectedListener onItemSelectedListener, String selectedFallback) {
        // An out-of-range index is reported with the items, the index and the fallback, and the
        // first item is shown instead.
        if (selected < 0 || selected >= items.length) {
            String itemsStr = "";
            for (String s : items)
                itemsStr += s + ", ";
            context.sendEvent("spinnerArrayIndexOutOfBoundsException", itemsStr + " " + selected + " " + selectedFallback);
            selected = 0;
        }
        // A single item is shown as plain text instead of a spinner, since there is nothing to
        // choose.
        if (items.length == 1) {
            TextView text = addText(context, group, items[selected], Color.WHITE, false, layoutWeight);
            text.setPadding(15, 5, 0, 5);
        } else {
            Spinner spinner = new Spinner(context);
            spinner.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // On release without active billing, the purchase dialog opens and returning
                    // true consumes the touch, so the dropdown does not open.
                    if (event.getAction() == MotionEvent.ACTION_UP && !context.inAppBilling.active) {
                        context.dialogs.openBuyProDialog();
                        return true;
                    }
                    return false;
                }
            });
            spinner.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // Long clicks are consumed while billing is inactive and passed on otherwise.
                    return !context.inAppBilling.active;
                }
            });
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items);
            spinner.setAdapter(spinnerArrayAdapter);
            spinner.setSelection(selected);
            spinner.setOnItemSelectedListener(onItemSelectedListener);
            if (layoutWeight == -1)
                group.addView(spinner);
            else {
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.width = 0;
                layoutParams.weight = layoutWeight;
                group.addView(spinner, layoutParams);
            }
        }
    }

    public static TextView addText(Context context, ViewGroup group, String text, int color, boolean alignRight, float layoutWeight) {
        TextView textView = new TextView(context);
        textView.setText(text);
        // Opaque ARGB colors are negative ints, such as materialBlue or Color.WHITE (-1), so they
        // are applied; positive values such as 1 keep the default text color.
        if (color <= 0)
            textView.setTextColor(color);
        if (alignRight)
            textView.setGravity(Gravity.RIGHT);
        if (layoutWeight == -1)
            group.addView(textView);
        else {
            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.width = 0;
            layoutParams.weight = layoutWeight;
            group.addView(textView, layoutParams);
        }
        return textView;
    }

    public static void addWeightedSpace(Context context, ViewGroup group, float layoutWeight) {
        LinearLayout space = new LinearLayout(context);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.width = 0;
        layoutParams.weight = layoutWeight;
        group.addView(space, layoutParams);
    }

    /**
     * Builds a new drawable on each call, with the same translucent black fill and gray border
     * that TextSizePicker draws, so each view gets its own instance.
     */
    public static GradientDrawable getBackground() {
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.argb(224, 0, 0, 0));
        border.setStroke(1, Color.GRAY);
        return border;
    }
}
