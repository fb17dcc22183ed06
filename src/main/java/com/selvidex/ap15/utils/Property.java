package com.selvidex.ap15.utils;

/**
 * Supported Rule properties.
 */
public enum Property {
    /**
     * Rule parsing treats every value other than RANGE as SPECIFIC_APP.
     */
    RANGE, SPECIFIC_APP
}
