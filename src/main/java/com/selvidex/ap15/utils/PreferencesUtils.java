package com.selvidex.ap15.utils;

import android.content.SharedPreferences.Editor;

import com.selvidex.ap15.LauncherActivity;

import java.util.Set;

/**
 * Shared preferences methods.
 */
public class PreferencesUtils {
    
    /**
     * Write 'int' preference.
     * @param instance LauncherActivity instance.
     * @param key preference key.
     * @param value preference value.
     */
    public static void saveInt(LauncherActivity instance, String key, int value) {
        // Each helper opens its own edit, so several saves in a row are not applied atomically.
        Editor editor = instance.preferences.edit();
        editor.putInt(key, value);
        saveEditor(editor);
    }
    
    /**
     * Write 'String' preference.
     * @param instance LauncherActivity instance.
     * @param key preference key.
     * @param value preference value.
     */
    public static void saveString(LauncherActivity instance, String key, String value) {
        Editor editor = instance.preferences.edit();
        editor.putString(key, value);
        saveEditor(editor);
    }
    
    /**
     * Write 'Boolean' preference.
     * @param instance LauncherActivity instance.
     * @param key preference key.
     * @param value preference value.
     */
    public static void saveBoolean(LauncherActivity instance, String key, boolean value) {
        Editor editor = instance.preferences.edit();
        editor.putBoolean(key, value);
        saveEditor(editor);
    }
    
    /**
     * Write 'StringSet' preference.
     * @param instance LauncherActivity instance.
     * @param key preference key.
     * @param value Set of String values.
     */
    public static void saveStringSet(LauncherActivity instance, String key, Set<String> value) {
        // The set is passed to the editor as given.
        Editor editor = instance.preferences.edit();
        editor.putStringSet(key, value);
        saveEditor(editor);
    }
    
    /**
     * Apply edits.
     * @param editor Instance of Editor.
     */
    public static void saveEditor(Editor editor) {
        // apply() updates the in-memory values immediately and writes to disk asynchronously, so a
        // failure in that write is not reported to the caller.
        editor.apply();
    }
    
}
