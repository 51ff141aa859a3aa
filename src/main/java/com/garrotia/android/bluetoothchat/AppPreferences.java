/*
 * Opens the app's private preferences store, named app_preferences, and keeps it in a field for
 * the life of the instance.
 */
package com.garrotia.android.bluetoothchat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's shared preferences.
 */
public class AppPreferences {

    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }
}
