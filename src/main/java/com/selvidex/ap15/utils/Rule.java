/*
 * Parses a rule string and writes it back out. The text before the first comma names either a
 * SPECIFIC_APP, by package and activity, or a RANGE, by from and to bounds. Each later
 * comma-separated part becomes one Modifier whose colon-separated fields depend on its type.
 * encode and decode escape '|', ':' and ',' inside free-text values so these characters do not
 * split the format, and toString emits the same layout the constructor reads.
 */
package com.selvidex.ap15.utils;

import java.util.ArrayList;

/**
 * Class with Rule properties.
 */
public class Rule {

    public Property property;
    public String packageName;
    public String activityName;
    public ArrayList<Modifier> modifiers;
    private String from;
    private int from10;
    private String to;
    private int to10;

    public Rule(String rule) {
        String[] params = rule.split(",");
        String[] main = params[0].split(":");
        // Any value other than the RANGE name is treated as SPECIFIC_APP.
        property = main[0].equals(Property.RANGE.toString()) ? Property.RANGE : Property.SPECIFIC_APP;
        if (property == Property.SPECIFIC_APP) {
            packageName = decode(main[1]);
            activityName = decode(main[2]);
        } else {
            // Range bounds are kept as raw text and are also reduced to a number by setFrom and
            // setTo.
            setFrom(main[1]);
            setTo(main[2]);
        }

        modifiers = new ArrayList<>();
        // Modifiers keep their string order. Each Modifier is added before its fields are parsed,
        // so an unrecognised type name still leaves a Modifier in the list with only default
        // fields.
        for (int p = 1; p < params.length; p++) {
            Modifier m = new Modifier();
            this.modifiers.add(m);
            String[] modifierSplitted = params[p].split(":");
            switch (modifierSplitted[0]) {
                case "SORT":
                    m.type = ModifierType.SORT;
                    // Any value other than NAME means OPEN_COUNT, and direction is kept as the raw
                    // integer.
                    m.sortProperty = modifierSplitted[1].equals(SortProperty.NAME.toString())
                            ? SortProperty.NAME : SortProperty.OPEN_COUNT;
                    m.direction = Integer.parseInt(modifierSplitted[2]);
                    break;
                case "SIZE":
                    m.type = ModifierType.SIZE;
                    // A specific app has a single size, so its string carries three numbers and
                    // max mirrors min. A range carries both min and max: SIZE:2:5:1:0 gives min 2,
                    // max 5, vertical 1 and horizontal 0.
                    if (property == Property.SPECIFIC_APP) {
                        m.min = Integer.parseInt(modifierSplitted[1]);
                        m.vertical = Integer.parseInt(modifierSplitted[2]);
                        m.horizontal = Integer.parseInt(modifierSplitted[3]);
                        m.max = m.min;
                    } else {
                        m.min = Integer.parseInt(modifierSplitted[1]);
                        m.max = Integer.parseInt(modifierSplitted[2]);
                        m.vertical = Integer.parseInt(modifierSplitted[3]);
                        m.horizontal = Integer.parseInt(modifierSplitted[4]);
                    }
                    break;
                case "COLOR":
                    m.type = ModifierType.COLOR;
                    // i points at the first colour field. The colour-type token is optional: when
                    // it is present, i moves past it, and a bare colour list defaults to SINGLE.
                    int i = 1;
                    if (modifierSplitted[1].equals(ColorType.SINGLE.toString()) ||
                            modifierSplitted[1].equals(ColorType.RANGE.toString()) ||
                            modifierSplitted[1].equals(ColorType.APP_ICON.toString())) {
                        i++;
                        m.colorType = modifierSplitted[1].equals(ColorType.RANGE.toString()) ?
                                ColorType.RANGE : modifierSplitted[1]
                                .equals(ColorType.APP_ICON.toString()) ?
                                ColorType.APP_ICON : ColorType.SINGLE;
                    } else {
                        m.colorType = ColorType.SINGLE;
                    }
                    // APP_ICON carries no colour fields, SINGLE reads one group of five values,
                    // and RANGE reads two. For example, COLOR:RANGE has its colour fields at
                    // indices 2–6 and 7–11.
                    if (m.colorType == ColorType.SINGLE || m.colorType == ColorType.RANGE) {
                        m.color1 =
                                new PickerColor(Integer.parseInt(modifierSplitted[i++]),
                                        Integer.parseInt(modifierSplitted[i++]),
                                        Float.parseFloat(modifierSplitted[i++]),
                                        Float.parseFloat(modifierSplitted[i++]),
                                        Float.parseFloat(modifierSplitted[i++]));
                        m.color1.updateColor();
                        if (m.colorType == ColorType.RANGE) {
                            m.color2 =
                                    new PickerColor(
                                            Integer.parseInt(modifierSplitted[i++]),
                                            Integer.parseInt(modifierSplitted[i++]),
                                            Float.parseFloat(modifierSplitted[i++]),
                                            Float.parseFloat(modifierSplitted[i++]),
                                            Float.parseFloat(modifierSplitted[i]));
                            m.color2.updateColor();
                        }
                    }
                    break;
                case "FONT":
                    m.type = ModifierType.FONT;
                    m.font = decode(modifierSplitted[1]);
                    break;
                case "NAME":
                    m.type = ModifierType.NAME;
                    m.appName = decode(modifierSplitted[1]);
                    break;
                case "ALIGN":
                    m.type = ModifierType.ALIGN;
                    // CENTER and LEFT are matched by name, and any other value becomes RIGHT.
                    m.align = modifierSplitted[1].equals(AlignType.CENTER.toString()) ?
                            AlignType.CENTER : modifierSplitted[1].equals(AlignType.LEFT.toString())
                            ? AlignType.LEFT : AlignType.RIGHT;
                    break;
                case "SHADOW":
                    m.type = ModifierType.SHADOW;
                    // A shadow has no type token, so its five colour fields start at index 1.
                    m.shadowColor =
                            new PickerColor(Integer.parseInt(modifierSplitted[1]),
                                    Integer.parseInt(modifierSplitted[2]),
                                    Float.parseFloat(modifierSplitted[3]),
                                    Float.parseFloat(modifierSplitted[4]),
                                    Float.parseFloat(modifierSplitted[5]));
                    m.shadowColor.updateColor();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decode modifiers value because we could receive ',', '|' or ':' values.
     * @param s encode string.
     * @return output decoded string.
     */
    public static String decode(String s) {
        // Reverses encode by turning each literal backslash-plus-u escape text back into its
        // character. The doubled backslashes in the regex match one backslash in the input.
        s = s.replaceAll("\\\\u007C", "|");
        s = s.replaceAll("\\\\u003A", ":");
        s = s.replaceAll("\\\\u002C", ",");
        return s;
    }

    /**
     * Replaces '|', ':' and ',' with a backslash, a 'u' and four hex digits, so 'a:b' becomes 'a'
     * followed by backslash, 'u003A' and 'b', and splitting on ':' and ',' no longer sees these
     * characters. The replacement text doubles the backslash because replaceAll treats a single
     * backslash as an escape.
     */
    public static String encode(String s) {
        s = s.replaceAll("\\|", "\\\\u007C");
        s = s.replaceAll(":", "\\\\u003A");
        s = s.replaceAll(",", "\\\\u002C");
        return s;
    }

    public String getFrom() {
        return from;
    }

    public int getFrom10() {
        return from10;
    }

    public String getTo() {
        return to;
    }

    public int getTo10() {
        return to10;
    }

    public void setFrom(String from) {
        this.from = from;
        // 'first' maps to 0. Otherwise only the first character is read as a digit, so '5' gives 5
        // and '42' gives 4.
        if (from.equals("first")) {
            this.from10 = 0;
        } else {
            this.from10 = Integer.parseInt(from.substring(0, 1));
        }
    }

    public void setTo(String to) {
        this.to = to;
        // 'last' maps to 10, one above the largest single digit, 9.
        if (to.equals("last")) {
            this.to10 = 10;
        } else {
            this.to10 = Integer.parseInt(to.substring(0, 1));
        }
    }

    public String toString() {
        String r;
        if (property == Property.SPECIFIC_APP) {
            r = property.toString() + ":" + encode(packageName) + ":" + encode(activityName);
        } else {
            // Range bounds are written raw, matching the constructor, which does not decode them.
            r = property.toString() + ":" + from + ":" + to;
        }
        for (int mIdx = 0; mIdx < modifiers.size(); mIdx++) {
            Modifier m = modifiers.get(mIdx);
            // Each modifier is written as ',TYPE:' followed by its fields in the order the
            // constructor reads them.
            r += "," + m.type + ":";
            switch (m.type) {
                case SORT:
                    r += m.sortProperty.toString() + ":" + m.direction;
                    break;
                case SIZE:
                    if (property == Property.SPECIFIC_APP) {
                        r += m.min + ":" + m.vertical + ":" + m.horizontal;
                    } else {
                        r += m.min + ":" + m.max + ":" + m.vertical + ":" + m.horizontal;
                    }
                    break;
                case FONT:
                    r += encode(m.font);
                    break;
                case COLOR:
                    // The colour-type token is always written, so reparsing takes the branch that
                    // skips past it.
                    r += m.colorType.toString();
                    if (m.colorType == ColorType.SINGLE || m.colorType == ColorType.RANGE) {
                        r += ":" + m.color1;
                        if (m.colorType == ColorType.RANGE) {
                            r += ":" + m.color2;
                        }
                    }
                    break;
                case NAME:
                    r += encode(m.appName);
                    break;
                case ALIGN:
                    r += encode(m.align.name());
                    break;
                case SHADOW:
                    // PickerColor.toString supplies the five colon-separated fields that the
                    // SHADOW parser expects.
                    r += m.shadowColor;
                    break;
            }
        }
        return r;
    }
}
