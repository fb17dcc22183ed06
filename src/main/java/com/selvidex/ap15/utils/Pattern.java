/*
 * Parses and rebuilds a colon-separated shape description: shape, fill, one or two PickerColor
 * field groups, then position, size, rotation and repeat counts. toString writes the fields in the
 * same order the constructor reads them, so a Pattern round-trips through its string.
 */
package com.selvidex.ap15.utils;

public class Pattern {

    public ShapeType shape;
    public FillType fill;
    public PickerColor color1;
    public PickerColor color2;
    public int x;
    public int y;
    public int width;
    public int height;
    public int rotation;
    public int repeatX;
    public int repeatY;

    public Pattern(String serialized) {
        String[] splitted = serialized.split(":");
        // Any shape name other than RECTANGLE becomes CIRCLE, and any fill other than SOLID
        // becomes GRADIENT.
        shape = splitted[0].equals(ShapeType.RECTANGLE.name()) ? ShapeType.RECTANGLE :
                ShapeType.CIRCLE;
        fill = splitted[1].equals(FillType.SOLID.name()) ? FillType.SOLID : FillType.GRADIENT;
        color1 = new PickerColor(Integer.parseInt(splitted[2]), Integer.parseInt(splitted[3]),
                Float.parseFloat(splitted[4]), Float.parseFloat(splitted[5]),
                Float.parseFloat(splitted[6]));
        // Each colour takes five fields, so geometry starts at index 7 after one colour or at
        // index 12 after two. For example, SOLID puts x at index 7 and repeatY at index 13.
        int idx = fill == FillType.GRADIENT ? 12 : 7;
        if (fill == FillType.GRADIENT) {
            color2 = new PickerColor(Integer.parseInt(splitted[7]), Integer.parseInt(splitted[8]),
                    Float.parseFloat(splitted[9]), Float.parseFloat(splitted[10]),
                    Float.parseFloat(splitted[11]));
        }
        x = Integer.parseInt(splitted[idx++]);
        y = Integer.parseInt(splitted[idx++]);
        width = Integer.parseInt(splitted[idx++]);
        height = Integer.parseInt(splitted[idx++]);
        rotation = Integer.parseInt(splitted[idx++]);
        repeatX = Integer.parseInt(splitted[idx++]);
        repeatY = Integer.parseInt(splitted[idx]);
    }

    public String toString() {
        String result = shape.name() + ":" + fill.name() + ":" + color1;
        if (fill == FillType.GRADIENT) {
            result += ":" + color2;
        }
        return result + ":" + x + ":" + y + ":" + width + ":" + height + ":" + rotation + ":" +
                repeatX + ":" + repeatY;
    }

}
