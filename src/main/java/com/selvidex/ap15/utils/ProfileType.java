package com.selvidex.ap15.utils;

/**
 * Supported user profiles.
 */
public enum ProfileType {
    /**
     * App.profile defaults to null rather than to MAIN.
     */
    MAIN, WORK, PRIVATE
}
