/*
 * Wraps one private preference file for string values, opened through the application context so
 * that any Context reaches the same file.
 */
package com.app.fap.librairies;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Plain string values kept in the app's preferences. The other tools of this package keep their
 * values in the same preference file.
 */
public class SharedPrefUtils {

    private static final String PREFERENCES_NAME = "fap_preferences";

    static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void saveString(Context context, String key, String value) {
        // apply changes the in-memory values at once and writes to disk later, so a read right
        // after sees the new value.
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * "" when nothing is saved under the key.
     */
    public static String getSavedString(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }
}
