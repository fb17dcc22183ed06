package com.selvidex.ap15.utils;

/**
 * The property of sort to use.
 */
public enum SortProperty {
    /**
     * The constant names appear verbatim in stored rule strings, as in SORT:OPEN_COUNT:0.
     */
    NAME,
    OPEN_COUNT
}
