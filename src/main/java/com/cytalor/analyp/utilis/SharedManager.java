/*
 * Wraps the app's default SharedPreferences behind one lazily created shared instance. The first
 * call to getInstance builds it from the Context it is given and returns that same object
 * afterwards, ignoring later contexts; setContext swaps the underlying preferences instead. Each
 * setter opens a fresh editor, writes one entry and calls apply, which updates memory at once and
 * writes to disk in the background. Getters fall back to fixed defaults: an empty string, 0 or 0L,
 * or the caller's own value for booleans.
 */
package com.cytalor.analyp.utilis;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedManager {
    private static SharedManager sharedManager;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor spEditor;

    /**
     * Being synchronized stops two threads that call at once from each creating a separate
     * instance.
     */
    public static synchronized SharedManager getInstance(Context context) {
        if (sharedManager == null) {
            sharedManager = new SharedManager(context);
        }
        return sharedManager;
    }

    public void setContext(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private SharedManager(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setString(String name, String value) {
        spEditor = sharedPreferences.edit();
        spEditor.putString(name, value);
        spEditor.apply();
    }

    public void setBoolean(String name, boolean value) {
        spEditor = sharedPreferences.edit();
        spEditor.putBoolean(name, value);
        spEditor.apply();
    }

    public void setInt(String name, int value) {
        spEditor = sharedPreferences.edit();
        spEditor.putInt(name, value);
        spEditor.apply();
    }

    public void setLong(String name, long value) {
        spEditor = sharedPreferences.edit();
        spEditor.putLong(name, value);
        spEditor.apply();
    }

    public void cleanPreferences() {
        sharedPreferences.edit().clear().apply();
    }

    public String getString(String name) {
        return sharedPreferences.getString(name, "");
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        return sharedPreferences.getBoolean(name, defaultValue);
    }

    public int getInt(String name) {
        return sharedPreferences.getInt(name, 0);
    }

    public long getLong(String name) {
        return sharedPreferences.getLong(name, 0L);
    }
}
