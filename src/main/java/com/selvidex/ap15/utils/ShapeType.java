package com.selvidex.ap15.utils;

/**
 * The type of shape to draw.
 */
public enum ShapeType {
    RECTANGLE,
    CIRCLE
}
