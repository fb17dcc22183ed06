/*
 * Three interaction modes: normal use, picking a colour, choosing a size.
 */
package com.selvidex.ap15.utils;

/**
 * Interaction modes.
 */
public enum InteractionMode {
    NORMAL,
    COLOR_PICKER,
    SIZE_CHOOSER
}
