/*
 * Mutable holder for one parsed rule modifier. Its type decides which of the other public fields
 * Rule fills and serializes; the rest keep their defaults.
 */
package com.selvidex.ap15.utils;

/**
 * Class which contains a single Modifier for App.
 */
public class Modifier {

    public ModifierType type;
    public int min;
    public int max;
    public int vertical;
    public int horizontal;
    public String font;
    public String appName;
    public ColorType colorType;
    public PickerColor color1;
    public PickerColor color2;
    public PickerColor shadowColor;
    public SortProperty sortProperty;
    public int direction;
    public AlignType align;
}
