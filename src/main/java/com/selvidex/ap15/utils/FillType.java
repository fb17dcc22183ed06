/*
 * Two fill styles, matched by name when Pattern parses its text.
 */
package com.selvidex.ap15.utils;

public enum FillType {
    SOLID, GRADIENT
}
