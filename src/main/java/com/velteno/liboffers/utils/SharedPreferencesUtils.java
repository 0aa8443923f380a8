/*
 * Reads and writes single string and boolean values in a named SharedPreferences file opened in
 * private mode. Every method catches any Throwable and logs it with OffersLog.e, so getters fall
 * back to the caller's default and setters drop the write. Writes use apply, which updates the
 * in-memory values at once and persists to disk in the background. Success messages go through the
 * two-argument OffersLog.d, which is disabled by default, so they are not written.
 */
package com.velteno.liboffers.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
    private SharedPreferencesUtils() {

    }

    public static String getString(Context context,
                                   final String preferencesFile,
                                   final String identifier,
                                   final String defaultValue) {
        // Starts as the default so a missing key or any failure returns it unchanged.
        String value = defaultValue;

        try {
            SharedPreferences prefs = context.getSharedPreferences(preferencesFile, Context.MODE_PRIVATE);
            // A key holding a non-String value makes getString throw ClassCastException, which
            // lands in the catch and leaves the default as the result.
            if (prefs.contains(identifier)) {
                value = prefs.getString(identifier, defaultValue);
            }
        } catch (Throwable t) {
            OffersLog.e("Offers", "Error when trying to retrieve a String with id " + identifier +
                    " from " + preferencesFile + " in the shared preferences: " + t);
        }

        return value;
    }

    public static void setString(Context context,
                                 final String preferencesFile,
                                 final String identifier,
                                 final String value) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(preferencesFile, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(identifier, value);
            editor.apply();
            OffersLog.d("Offers", "Set String value " + value + " for key " + identifier +
                    " and " + preferencesFile + " in the shared preferences");
        } catch (Throwable t) {
            OffersLog.e("Offers", "Error when trying to set a String with id " + identifier +
                    " for " + preferencesFile + " in the shared preferences: " + t);
        }
    }

    public static boolean getBoolean(Context context,
                                     final String preferencesFile,
                                     final String identifier,
                                     final boolean defaultValue) {
        boolean value = defaultValue;

        try {
            SharedPreferences prefs = context.getSharedPreferences(preferencesFile, Context.MODE_PRIVATE);
            // An absent key yields defaultValue directly, and a non-boolean stored under the key
            // throws and is caught, which also leaves the default.
            value = prefs.getBoolean(identifier, defaultValue);
        } catch (Throwable t) {
            OffersLog.e("Offers", "Error when trying to retrieve a boolean with id " + identifier +
                    " from " + preferencesFile + " in the shared preferences: " + t);
        }

        return value;
    }

    public static void setBoolean(Context context,
                                  final String preferencesFile,
                                  final String identifier,
                                  final boolean value) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(preferencesFile, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(identifier, value);
            editor.apply();
            OffersLog.d("Offers", "Set boolean value " + value + " for key " + identifier +
                    " and " + preferencesFile + " in the shared preferences");
        } catch (Throwable t) {
            OffersLog.e("Offers", "Error when trying to set a boolean with id " + identifier +
                    " for " + preferencesFile + " in the shared preferences: " + t);
        }
    }
}
