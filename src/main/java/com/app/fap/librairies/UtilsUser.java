/*
 * Keeps the logged-in user's snapshot and the flags tied to it in the shared preference file. The
 * user is marshalled into a Parcel, stored as text and read back field by field, and a decoded
 * copy is cached in two static fields that only the synchronized methods touch. getUser turns the
 * snapshot's id into the Realm row when one exists. The other keys are independent: the panel
 * download time stamp, the last panel creation time, a pending campagne announcement and the
 * biometric flags. Enabling biometrics also records the snapshot's user id.
 */
package com.app.fap.librairies;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.util.Base64;

import com.app.fap.models.User;
import com.app.fap.models.UserPreference;

/**
 * The session's user and the values kept with it in the preferences.
 *
 * The logged-in user is kept as a UserPreference: its parcel, in Base64. getUser gives the stored
 * Realm row of that user, so changes made to it in a Realm transaction (its position, for
 * example) are seen by every later call; a user missing from Realm is rebuilt from the snapshot.
 */
public class UtilsUser {

    private static final String KEY_USER_PREFERENCE = "USER_PREFERENCE";
    private static final String KEY_LAST_USER_ID = "LAST_USER_ID";
    private static final String KEY_PANEL_TIMESTAMP = "PANEL_TIMESTAMP";
    private static final String KEY_PANEL_LAST_TIME = "PANEL_LAST_TIME";
    private static final String KEY_CAMPAGNE_UPDATED = "CAMPAGNE_UPDATED";
    private static final String KEY_CAMPAGNE_UPDATES = "CAMPAGNE_UPDATES";
    private static final String KEY_BIOMETRIC_ENABLE = "BIOMETRIC_ENABLE";
    private static final String KEY_ASK_FOR_BIOMETRIC = "ASK_FOR_BIOMETRIC";

    /**
     * The last decoded snapshot and the stored text it came from. getUser is called for every
     * panel saved, so the text is decoded again only when it changes.
     */
    private static String cachedEncodedUser;
    /**
     * Both fields change together under the class lock, and the cached copy is used only while
     * cachedEncodedUser equals the text now stored.
     */
    private static UserPreference cachedUserPreference;

    /*------------------------- Current user -------------------------*/

    /**
     * Stores the user as the session's user; null ends the session.
     */
    public static synchronized void saveUserToPreferences(Context context, User user) {
        SharedPreferences.Editor editor = SharedPrefUtils.getPreferences(context).edit();
        if (user == null) {
            // Clearing the cache along with the key keeps a later read from returning the old
            // user.
            editor.remove(KEY_USER_PREFERENCE);
            cachedEncodedUser = null;
            cachedUserPreference = null;
        } else {
            UserPreference userPreference = new UserPreference(user);
            // Parcels come from a pool, and the finally block returns this one even when writing
            // or marshalling fails.
            Parcel parcel = Parcel.obtain();
            try {
                userPreference.writeToParcel(parcel, 0);
                // NO_WRAP keeps the text on one line, and the decoder below uses the same flag.
                String encoded = Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
                editor.putString(KEY_USER_PREFERENCE, encoded);
                // The cache gets the exact stored text, so the next getUserPreference finds a
                // match and skips decoding.
                cachedEncodedUser = encoded;
                cachedUserPreference = userPreference;
            } finally {
                parcel.recycle();
            }
        }
        editor.apply();
    }

    /**
     * The session's user, or null when nobody is logged in.
     */
    public static User getUser(Context context) {
        UserPreference userPreference = getUserPreference(context);
        if (userPreference == null)
            return null;
        // getUser itself holds no lock; only the snapshot read is synchronized, and the Realm
        // lookup runs outside it.
        User user = User.getUserById(userPreference.idUser);
        return user != null ? user : userPreference.getUserFromPreference();
    }

    /**
     * Forgets the decoded snapshot; the next getUser reads the preferences again.
     */
    public static synchronized void resetUser() {
        // The stored key is untouched, so the session goes on; saveUserToPreferences(context,
        // null) is what ends it.
        cachedEncodedUser = null;
        cachedUserPreference = null;
    }

    private static synchronized UserPreference getUserPreference(Context context) {
        String encoded = SharedPrefUtils.getPreferences(context).getString(KEY_USER_PREFERENCE, null);
        // An empty string is treated like a missing key, meaning no session.
        if (encoded == null || encoded.isEmpty())
            return null;
        // Different stored text, such as that written by a new login, fails the equality test and
        // is decoded afresh.
        if (encoded.equals(cachedEncodedUser) && cachedUserPreference != null)
            return cachedUserPreference;
        Parcel parcel = Parcel.obtain();
        try {
            byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end of the data, so the parcel is rewound
            // before reading.
            parcel.setDataPosition(0);
            // Same order as UserPreference.writeToParcel, which is also its constructor's order.
            UserPreference userPreference = new UserPreference(parcel.readLong(), parcel.readString(),
                    parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(),
                    parcel.readString(), parcel.readLong(), parcel.readDouble(), parcel.readDouble(),
                    parcel.readString());
            cachedEncodedUser = encoded;
            cachedUserPreference = userPreference;
            return userPreference;
        } catch (Exception e) {
            // Any decoding failure, such as truncated text or a different field layout, reads as
            // nobody logged in, and the old cache is left as it was.
            e.printStackTrace();
            return null;
        } finally {
            // Runs after the return value is chosen, on success and on failure alike.
            parcel.recycle();
        }
    }

    /**
     * Id of the user the biometric login opens: the one logged in when biometrics were last
     * enabled (setBiometricEnable(context, true)), 0 before that. A login by another user turns
     * biometrics off (ConnectionActivity.loginResponse compares the two ids).
     */
    public static long getLastUserId(Context context) {
        return SharedPrefUtils.getPreferences(context).getLong(KEY_LAST_USER_ID, 0L);
    }

    /*------------------------- Panels -------------------------*/

    /**
     * Time stamp sent with the panel download; 0 downloads every panel.
     */
    public static void savePanelTimeStamp(Context context, long timeStamp) {
        SharedPrefUtils.getPreferences(context).edit().putLong(KEY_PANEL_TIMESTAMP, timeStamp).apply();
    }

    public static long getPanelTimeStamp(Context context) {
        return SharedPrefUtils.getPreferences(context).getLong(KEY_PANEL_TIMESTAMP, 0L);
    }

    /**
     * Time (ms) of the last panel creation, 0 when none; the next one waits
     * Constant.PANEL_INTERVAL_TIMER minutes.
     */
    public static void savePanelLastTime(Context context, long time) {
        SharedPrefUtils.getPreferences(context).edit().putLong(KEY_PANEL_LAST_TIME, time).apply();
    }

    public static long getPanelLastTime(Context context) {
        return SharedPrefUtils.getPreferences(context).getLong(KEY_PANEL_LAST_TIME, 0L);
    }

    /*------------------------- Campagne updates -------------------------*/

    /**
     * Whether a campagne change waits to be announced on the map.
     */
    public static void saveCampagneUpdates(Context context, Boolean isUpdated) {
        // A null Boolean is stored as false. Because both overloads accept null, a call with a
        // bare null literal does not compile, so it needs a cast to pick one.
        SharedPrefUtils.getPreferences(context).edit()
                .putBoolean(KEY_CAMPAGNE_UPDATED, isUpdated != null && isUpdated).apply();
    }

    /**
     * The announcement's text.
     */
    public static void saveCampagneUpdates(Context context, String message) {
        // null is stored as "", the same as the read default, so a missing text and an empty one
        // look alike.
        SharedPrefUtils.getPreferences(context).edit()
                .putString(KEY_CAMPAGNE_UPDATES, message == null ? "" : message).apply();
    }

    public static boolean isCampagneUpdated(Context context) {
        // Defaults to false, so nothing is announced until a change has been saved.
        return SharedPrefUtils.getPreferences(context).getBoolean(KEY_CAMPAGNE_UPDATED, false);
    }

    public static String getCampagneUpdates(Context context) {
        return SharedPrefUtils.getPreferences(context).getString(KEY_CAMPAGNE_UPDATES, "");
    }

    /*------------------------- Biometrics -------------------------*/

    /**
     * Turning biometrics on ties them to the session's user (getLastUserId) and lets the offer be
     * made again later; turning them off keeps both.
     */
    public static void setBiometricEnable(Context context, boolean isEnable) {
        SharedPreferences.Editor editor = SharedPrefUtils.getPreferences(context).edit();
        // All writes go through one editor and one apply, so the flags and the user id are saved
        // together.
        editor.putBoolean(KEY_BIOMETRIC_ENABLE, isEnable);
        if (isEnable) {
            editor.putBoolean(KEY_ASK_FOR_BIOMETRIC, true);
            // The id comes from the decoded snapshot; with nobody logged in, the previous id is
            // kept.
            UserPreference userPreference = getUserPreference(context);
            if (userPreference != null)
                editor.putLong(KEY_LAST_USER_ID, userPreference.idUser);
        }
        editor.apply();
    }

    public static boolean getBiometricEnable(Context context) {
        return SharedPrefUtils.getPreferences(context).getBoolean(KEY_BIOMETRIC_ENABLE, false);
    }

    /**
     * Whether MainActivity may offer biometric login: true unless the user turned biometrics off
     * in the account screen (setBiometricCompleteDisable).
     */
    public static boolean getAskForBiometric(Context context) {
        // The true default covers an install where neither setter has run yet.
        return SharedPrefUtils.getPreferences(context).getBoolean(KEY_ASK_FOR_BIOMETRIC, true);
    }

    /**
     * Turns biometrics off and stops the offer.
     */
    public static void setBiometricCompleteDisable(Context context) {
        // Both flags are written in one apply, and the last user id is left as it was.
        SharedPrefUtils.getPreferences(context).edit()
                .putBoolean(KEY_BIOMETRIC_ENABLE, false)
                .putBoolean(KEY_ASK_FOR_BIOMETRIC, false)
                .apply();
    }
}
