/*
 * Reads and writes each filter under its own preference key: the campagne as a long, the panel
 * state as an int, and the region, departement, canton, commune and arrondissement as strings. A
 * read supplies the no-filter default when a key was never written, and a string write stores ""
 * for null, so a cleared place filter reads back exactly like one that was never set.
 */
package com.app.fap.librairies;

import android.content.Context;

/**
 * The panel filters chosen in FilterPanelActivity and on the map, kept in the preferences. The
 * defaults mean "no filter": -1 for the campagne, 0 for the state and "" for the places
 * (User.addFilterToQuery also ignores the spinners' "Tous les ..." entries).
 */
public class UtilsFilter {

    /**
     * The state filter's value for "all states".
     */
    public static final int NO_FILTER = 0;

    /**
     * Each key must keep the type it is written with; reading FILTER_CAMPAGNE with getInt, for
     * instance, throws ClassCastException.
     */
    private static final String KEY_FILTER_CAMPAGNE = "FILTER_CAMPAGNE";
    private static final String KEY_FILTER_STATE_PANEL = "FILTER_STATE_PANEL";
    private static final String KEY_FILTER_REGION = "FILTER_REGION";
    private static final String KEY_FILTER_DEPARTEMENT = "FILTER_DEPARTEMENT";
    private static final String KEY_FILTER_CANTON = "FILTER_CANTON";
    private static final String KEY_FILTER_COMMUNE = "FILTER_COMMUNE";
    private static final String KEY_FILTER_ARRONDISSEMENT = "FILTER_ARRONDISSEMENT";

    /**
     * Id of the campagne shown, or -1 for all of them.
     */
    public static long getCampagneFilterFromPreferences(Context context) {
        return SharedPrefUtils.getPreferences(context).getLong(KEY_FILTER_CAMPAGNE, -1L);
    }

    public static void saveCampagneFilterToPreferences(Context context, long idCampagne) {
        // Saving -1 brings back the all-campagnes state, since -1 is also the read default.
        SharedPrefUtils.getPreferences(context).edit().putLong(KEY_FILTER_CAMPAGNE, idCampagne).apply();
    }

    /**
     * Id of the panel state shown, or NO_FILTER (0) for all states.
     */
    public static int getPanelStateFilterFromPreferences(Context context) {
        return SharedPrefUtils.getPreferences(context).getInt(KEY_FILTER_STATE_PANEL, NO_FILTER);
    }

    public static void savePanelStateFilterToPreferences(Context context, int idStatePanel) {
        // Saving NO_FILTER clears the state filter in the same way.
        SharedPrefUtils.getPreferences(context).edit().putInt(KEY_FILTER_STATE_PANEL, idStatePanel).apply();
    }

    public static String getRegionFilterFromPreferences(Context context) {
        return getString(context, KEY_FILTER_REGION);
    }

    public static void saveRegionFilterToPreferences(Context context, String region) {
        // The place filters are separate keys: saving a region leaves the departement, canton and
        // commune as they were, and nothing here clears the lower levels.
        saveString(context, KEY_FILTER_REGION, region);
    }

    public static String getDepartementFilterFromPreferences(Context context) {
        return getString(context, KEY_FILTER_DEPARTEMENT);
    }

    public static void saveDepartementFilterToPreferences(Context context, String departement) {
        saveString(context, KEY_FILTER_DEPARTEMENT, departement);
    }

    public static String getCantonFilterFromPreferences(Context context) {
        return getString(context, KEY_FILTER_CANTON);
    }

    public static void saveCantonFilterToPreferences(Context context, String canton) {
        saveString(context, KEY_FILTER_CANTON, canton);
    }

    public static String getCommuneFilterFromPreferences(Context context) {
        return getString(context, KEY_FILTER_COMMUNE);
    }

    public static void saveCommuneFilterToPreferences(Context context, String commune) {
        saveString(context, KEY_FILTER_COMMUNE, commune);
    }

    /**
     * No screen sets this one yet, so it stays "" (no filter).
     */
    public static String getArrondissementFilterFromPreferences(Context context) {
        return getString(context, KEY_FILTER_ARRONDISSEMENT);
    }

    /**
     * Never null, so callers can compare the value directly.
     */
    private static String getString(Context context, String key) {
        String value = SharedPrefUtils.getPreferences(context).getString(key, "");
        // The fallback of "" also covers a null coming back from the store, so callers never test
        // for null.
        return value == null ? "" : value;
    }

    private static void saveString(Context context, String key, String value) {
        SharedPrefUtils.getPreferences(context).edit().putString(key, value == null ? "" : value).apply();
    }
}
