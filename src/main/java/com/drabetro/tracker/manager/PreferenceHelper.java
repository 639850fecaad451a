/*
 * Wraps one private SharedPreferences file for subclasses, which read and write typed values
 * through the protected methods. Reading a key with the getter for another type throws
 * ClassCastException.
 */
package com.drabetro.tracker.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores plain values in the app's shared preferences. Missing values read as 0, false or null.
 */
public class PreferenceHelper {

    private static final String PREFERENCES_NAME = "tracker_preferences";

    private final SharedPreferences preferences;

    public PreferenceHelper(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    protected void storeValue(String key, int value) {
        // Each write opens its own editor and applies it. Memory changes at once and disk is
        // written in the background, so a read right afterwards sees the new value.
        preferences.edit().putInt(key, value).apply();
    }

    protected void storeValue(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    protected void storeValue(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    protected int getIntValue(String key) {
        return preferences.getInt(key, 0);
    }

    protected boolean getBooleanValue(String key) {
        return preferences.getBoolean(key, false);
    }

    protected String getStringValue(String key) {
        return preferences.getString(key, null);
    }
}
