/*
 * Holds a colour picker's selection (a base colour, a luminosity colour, an opacity and two slider
 * positions) and caches the derived ARGB value in color.
 */
package com.selvidex.ap15.utils;

import android.graphics.Color;

/**
 * Class to manage color object in color picker.
 */
public class PickerColor {
    public int color;
    public int colorBase;
    public float colorBasePos;
    public int colorLuminosity;
    public float colorLuminosityPos;
    public float colorOpacity;

    public PickerColor(int colorBase, int colorLuminosity, float colorOpacity, float colorBasePos,
                       float colorLuminosityPos) {
        this.colorBase = colorBase;
        this.colorBasePos = colorBasePos;
        this.colorLuminosity = colorLuminosity;
        this.colorLuminosityPos = colorLuminosityPos;
        this.colorOpacity = colorOpacity;
        updateColor();
    }
    
    public String toString() {
        String result = "" + colorBase;
        result += ":" + colorLuminosity;
        result += ":" + colorOpacity;
        result += ":" + colorBasePos;
        result += ":" + colorLuminosityPos;
        return result;
    }

    /**
     * Takes RGB from colorLuminosity and alpha from colorOpacity scaled to 0–255, so 0.5 gives
     * 128. colorBase does not affect the result, so call this after changing the luminosity or the
     * opacity.
     */
    public void updateColor() {
        this.color =
                Color.argb(Math.round(colorOpacity * 255), Color.red(colorLuminosity), Color.green(colorLuminosity),
                        Color.blue(colorLuminosity));
    }
}
