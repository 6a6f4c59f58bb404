/*
 * Static helpers for every screen. The dialog builders share createDialog and setTextOrHide:
 * simple messages are shown at once, while the confirm, two-button, alert and loader dialogs come
 * back unshown, so the caller can replace listeners before calling show. The preference helpers
 * read and write the one store given by SharedPrefUtils, where the login, the sync counters, the
 * settings and the IPBX details are kept side by side. gpsTracker and refreshMapCycleValue are
 * app-wide state; the format helpers build the French-style texts of the itinerary.
 */
package com.app.fap.librairies;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.app.fap.R;
import com.app.fap.component.GPSTracker;
import com.app.fap.models.IPBXInfo;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * The app's dialogs, the values kept in the preferences for the login, the sync counters and the
 * settings, and the formats of the itinerary.
 */
public class FapTools {

    /**
     * Keys in the SharedPrefUtils store; renaming one loses the value already kept under it.
     */
    private static final String KEY_LAST_LOGIN = "LAST_LOGIN";
    private static final String KEY_LAST_PASSWORD = "LAST_PASSWORD";
    private static final String KEY_UPDATE_LATER = "UPDATE_LATER";
    private static final String KEY_PROCHAIN_PANNEAU = "PROCHAIN_PANNEAU";
    private static final String KEY_IPBX_INFO = "IPBX_INFO";

    /**
     * Title colours of simple messages. Color.rgb always sets full alpha, so neither can equal 0,
     * the value showMessage reads as no colour.
     */
    private static final int COLOR_SUCCESS = Color.rgb(0x2E, 0x7D, 0x32);
    private static final int COLOR_FAILURE = Color.rgb(0xC6, 0x28, 0x28);

    /**
     * Set up by FapApplication; the screens read the device location through it.
     */
    public static GPSTracker gpsTracker;

    /**
     * Seconds between two refreshes of the map and of the user's position; 0 turns them off.
     */
    public static int refreshMapCycleValue = 60;

    /**
     * Called by createAlertDialog's OK button with the bundle given to it (null when none).
     */
    public interface DialogOkClickListener {
        void onOkClicked(Bundle inputs);
    }

    /*------------------------- Dialogs -------------------------*/

    /**
     * Shows the message at once under "Succès" or "Attention", with an OK button that closes it.
     */
    public static Dialog showSimpleMessage(Activity activity, boolean isSuccess, String message) {
        return showSimpleMessage(activity, isSuccess, message, null);
    }

    /**
     * As above; onDismiss runs when the message is closed.
     */
    public static Dialog showSimpleMessage(Activity activity, boolean isSuccess, String message, DialogInterface.OnDismissListener onDismiss) {
        // No activity means no dialog, and the caller gets null.
        if (activity == null)
            return null;
        String title = activity.getString(isSuccess ? R.string.tools_succes : R.string.tools_attention);
        return showMessage(activity, title, isSuccess ? COLOR_SUCCESS : COLOR_FAILURE, message, onDismiss);
    }

    /**
     * Shows the message at once under the title, with an OK button that closes it.
     */
    public static Dialog showSimpleMessage(Activity activity, String title, String message) {
        if (activity == null)
            return null;
        return showMessage(activity, title, 0, message, null);
    }

    private static Dialog showMessage(Activity activity, String title, int titleColor, String message, DialogInterface.OnDismissListener onDismiss) {
        // No dialog is built for a finishing screen; the caller gets null.
        if (activity.isFinishing())
            return null;
        final Dialog dialog = createDialog(activity, R.layout.layout_dialog_simple_message);
        TextView textViewTitle = dialog.findViewById(R.id.textViewTitle);
        setTextOrHide(textViewTitle, title);
        // With 0, the title keeps the colour set by the layout.
        if (titleColor != 0)
            textViewTitle.setTextColor(titleColor);
        ((TextView) dialog.findViewById(R.id.textViewResult)).setText(message);
        Button buttonClose = dialog.findViewById(R.id.buttonClose);
        buttonClose.setText(R.string.Ok);
        // OK only closes the dialog. onDismiss runs on any close, including Back.
        buttonClose.setOnClickListener(view -> dialog.dismiss());
        if (onDismiss != null)
            dialog.setOnDismissListener(onDismiss);
        dialog.show();
        return dialog;
    }

    /**
     * A message with one button (R.id.buttonClose, "OK", closing it). Not shown yet: the caller
     * sets it up and shows it.
     */
    public static Dialog showConfirmMessage(Activity activity, String title, String message) {
        final Dialog dialog = createDialog(activity, R.layout.layout_dialog_confirm_message);
        setTextOrHide(dialog.findViewById(R.id.textViewTitle), title);
        ((TextView) dialog.findViewById(R.id.textViewQuestion)).setText(message);
        Button buttonClose = dialog.findViewById(R.id.buttonClose);
        buttonClose.setText(R.string.Ok);
        buttonClose.setOnClickListener(view -> dialog.dismiss());
        return dialog;
    }

    /**
     * A question (R.id.textViewTitle, R.id.textViewQuestion) with R.id.buttonYes ("Oui") and
     * R.id.buttonNo ("Non"), both closing it until the caller sets its own listeners. Not shown
     * yet.
     */
    public static Dialog showConfirmMessageWithTwoButtons(Activity activity, String title, String question) {
        final Dialog dialog = createDialog(activity, R.layout.layout_dialog_two_buttons);
        setTextOrHide(dialog.findViewById(R.id.textViewTitle), title);
        ((TextView) dialog.findViewById(R.id.textViewQuestion)).setText(question);
        Button buttonYes = dialog.findViewById(R.id.buttonYes);
        buttonYes.setText(R.string.oui);
        // These default listeners only close the dialog; a caller that sets its own listener must
        // dismiss the dialog itself.
        buttonYes.setOnClickListener(view -> dialog.dismiss());
        Button buttonNo = dialog.findViewById(R.id.buttonNo);
        buttonNo.setText(R.string.non);
        buttonNo.setOnClickListener(view -> dialog.dismiss());
        return dialog;
    }

    /**
     * An alert with the (scrollable) message and an OK button. With a listener, OK calls it with
     * the inputs and an "Annuler" button only closes the alert. Not shown yet.
     */
    public static Dialog createAlertDialog(Activity activity, DialogOkClickListener listener, String title, String message, Bundle inputs) {
        // Without a listener there is no cancel button, only OK.
        return buildAlertDialog(activity, listener, title, message, inputs,
                activity.getString(R.string.Ok),
                listener != null ? activity.getString(R.string.tools_annuler) : null);
    }

    /**
     * As above with the buttons' texts; an empty cancel text leaves the cancel button out.
     */
    public static Dialog createAlertDialog(Activity activity, DialogOkClickListener listener, String title, String message, String okText, String cancelText) {
        return buildAlertDialog(activity, listener, title, message, null, okText, cancelText);
    }

    private static Dialog buildAlertDialog(Activity activity, final DialogOkClickListener listener, String title, String message, final Bundle inputs, String okText, String cancelText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (!GenericTools.isNullOrEmpty(title))
            builder.setTitle(title);
        builder.setMessage(message);
        // An empty or null OK text falls back to the usual "Ok".
        builder.setPositiveButton(GenericTools.isNullOrEmpty(okText) ? activity.getString(R.string.Ok) : okText,
                (dialog, which) -> {
                    // The alert closes before the listener runs, and the listener gets the very
                    // bundle given to createAlertDialog.
                    dialog.dismiss();
                    if (listener != null)
                        listener.onOkClicked(inputs);
                });
        if (!GenericTools.isNullOrEmpty(cancelText))
            builder.setNegativeButton(cancelText, (dialog, which) -> dialog.dismiss());
        return builder.create();
    }

    /**
     * A loader: a turning progress bar (R.id.progressBar) and a message (R.id.textViewResult,
     * "Chargement..." at first). Touches outside do not close it. Not shown yet.
     */
    public static Dialog createSimpleLoaderDialog(Activity activity) {
        Dialog dialog = createDialog(activity, R.layout.layout_dialog_loader);
        // Only touches outside are ignored; Back still cancels it, since a Dialog is cancelable by
        // default.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * A short Snackbar with the message, on the view (or on the screen's content).
     */
    public static void showCustomSnackBar(Activity activity, View view, String message) {
        // The given view comes first, then the screen's content. With neither, nothing is shown.
        View anchor = view != null ? view : (activity != null ? activity.findViewById(android.R.id.content) : null);
        if (anchor == null)
            return;
        Snackbar.make(anchor, message, Snackbar.LENGTH_SHORT).show();
    }

    private static Dialog createDialog(Activity activity, int layout) {
        Dialog dialog = new Dialog(activity);
        // Android requires window features to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        return dialog;
    }

    private static void setTextOrHide(TextView textView, String text) {
        // An empty title hides the view, so no blank line is left above the message.
        if (GenericTools.isNullOrEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /*------------------------- Preferences -------------------------*/

    /**
     * The last login and password, which the login screen fills in and the offline auto-login
     * uses.
     */
    public static void saveLoginAndPasswordToPreferences(Context context, String login, String password) {
        // Both values are written in one edit; apply saves in the background.
        SharedPrefUtils.getPreferences(context).edit()
                .putString(KEY_LAST_LOGIN, login)
                .putString(KEY_LAST_PASSWORD, password)
                .apply();
    }

    /**
     * "" clears the password, which stops the offline auto-login.
     */
    public static void savePasswordToPreferences(Context context, String password) {
        SharedPrefUtils.getPreferences(context).edit().putString(KEY_LAST_PASSWORD, password).apply();
    }

    /**
     * "" when none.
     */
    public static String getLastLogin(Context context) {
        return SharedPrefUtils.getPreferences(context).getString(KEY_LAST_LOGIN, "");
    }

    /**
     * "" when none.
     */
    public static String getLastPassword(Context context) {
        return SharedPrefUtils.getPreferences(context).getString(KEY_LAST_PASSWORD, "");
    }

    /**
     * The int kept under the key (Constant.COUNT_PANEL_TO_SYNC or COUNT_PANEL_SYNCRONYSED), 0
     * when none.
     */
    public static int getPanelsSynchronized(String key, Context context) {
        return SharedPrefUtils.getPreferences(context).getInt(key, 0);
    }

    public static void setIntValueInSharedPreference(String key, int value, Context context) {
        SharedPrefUtils.getPreferences(context).edit().putInt(key, value).apply();
    }

    /**
     * "Later" chosen in the optional update dialog: no version check until a login clears it.
     */
    public static void saveUpdateLater(boolean isUpdateLater, Context context) {
        SharedPrefUtils.getPreferences(context).edit().putBoolean(KEY_UPDATE_LATER, isUpdateLater).apply();
    }

    public static boolean isUpdateLater(Context context) {
        return SharedPrefUtils.getPreferences(context).getBoolean(KEY_UPDATE_LATER, false);
    }

    /**
     * The account screen's "next panel" switch: the itinerary button and "go to this panel".
     * On until the user turns it off.
     */
    public static boolean isProchainPanneau(Context context) {
        return SharedPrefUtils.getPreferences(context).getBoolean(KEY_PROCHAIN_PANNEAU, true);
    }

    public static void setIsProchainPanneau(Context context, boolean isProchainPanneau) {
        SharedPrefUtils.getPreferences(context).edit().putBoolean(KEY_PROCHAIN_PANNEAU, isProchainPanneau).apply();
    }

    /**
     * Keeps the IPBX details the device registration answered (null forgets them). They are
     * stored in the "infos_ipbx" shape that IPBXInfo.populateObject reads.
     */
    public static void saveIpbxInfo(Context context, IPBXInfo ipbxInfo) {
        if (ipbxInfo == null) {
            // Removed outright, so getIpbxInfo finds nothing and returns null.
            SharedPrefUtils.getPreferences(context).edit().remove(KEY_IPBX_INFO).apply();
            return;
        }
        try {
            JSONObject infos = new JSONObject();
            // These keys must match the ones IPBXInfo.populateObject reads back.
            infos.put("num_ipbx", ipbxInfo.getNumIPBX());
            infos.put("num_tel_frns", ipbxInfo.getNumTelFrns());
            infos.put("ip_ipbx", ipbxInfo.getIpIPBX());
            infos.put("port_ipbx", ipbxInfo.getPortIPBX());
            infos.put("user_ipbx", ipbxInfo.getUserIPBX());
            infos.put("password_ipbx", ipbxInfo.getPasswordIPX());
            JSONObject json = new JSONObject();
            json.put("infos_ipbx", infos);
            SharedPrefUtils.getPreferences(context).edit().putString(KEY_IPBX_INFO, json.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The IPBX details kept by saveIpbxInfo, or null when none.
     */
    public static IPBXInfo getIpbxInfo(Context context) {
        String saved = SharedPrefUtils.getPreferences(context).getString(KEY_IPBX_INFO, null);
        // Nothing kept, or an empty string: no details.
        if (GenericTools.isNullOrEmpty(saved))
            return null;
        try {
            IPBXInfo ipbxInfo = new IPBXInfo();
            ipbxInfo.populateObject(new JSONObject(saved));
            return ipbxInfo;
        } catch (JSONException e) {
            // Unreadable stored text is treated as no details.
            e.printStackTrace();
            return null;
        }
    }

    /*------------------------- Formats -------------------------*/

    /**
     * Metres as shown in the itinerary popup: "850 m", "1,2 km", "12 km".
     */
    public static String distanceFormat(int meters) {
        // Negative values show "0 m"; 999 shows "999 m".
        if (meters < 1000)
            return Math.max(meters, 0) + " m";
        double kilometers = meters / 1000.0;
        if (kilometers < 10)
            return String.format(Locale.FRANCE, "%.1f km", kilometers);
        // 12,600 m gives 12.6, which rounds to "13 km".
        return Math.round(kilometers) + " km";
    }

    /**
     * Seconds as shown in the itinerary popup, rounded to the minute: "5 min", "1 h", "1 h 05".
     * Under a minute shows "1 min" (0 shows "0 min").
     */
    public static String timeFormat(int seconds) {
        if (seconds <= 0)
            return "0 min";
        // 29 s gives 0.48, which rounds to 0 and is raised to "1 min"; 90 s gives 1.5, which
        // rounds to "2 min".
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        if (minutes < 60)
            return minutes + " min";
        long hours = minutes / 60;
        long rest = minutes % 60;
        // 3570 s rounds to 60 min and shows "1 h"; 3900 s is 65 min and shows "1 h 05".
        return rest == 0 ? hours + " h" : String.format(Locale.FRANCE, "%d h %02d", hours, rest);
    }

    /**
     * The smallest int not below the value: 2.1 gives 3, 2.0 gives 2.
     */
    public static int roundUp(double value) {
        // Negative values round toward zero: -2.5 gives -2.
        return (int) Math.ceil(value);
    }
}
