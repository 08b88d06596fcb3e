/*
 * Reads and writes boolean flags in the app-private "settings" SharedPreferences file.
 */
package com.dorberel.androidtv.mousetoggle;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStore {
    public static void setBoolean(Context con, String key, boolean value) {
        SharedPreferences prefs = con.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // apply() updates memory at once and writes to disk in the background.
        prefs.edit().putBoolean(key,value).apply();
    }
    public static boolean getBoolean(Context con, String key, boolean def) {
        SharedPreferences prefs = con.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return prefs.getBoolean(key,def);
    }

}
