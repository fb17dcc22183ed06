package com.selvidex.ap15.utils;

/**
 * Supported color types.
 */
public enum ColorType {
    /**
     * APP_ICON stores no colors, SINGLE stores one and RANGE stores two.
     */
    SINGLE, RANGE, APP_ICON
}
