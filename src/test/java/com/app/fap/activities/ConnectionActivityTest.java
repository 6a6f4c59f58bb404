package com.app.fap.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.fap.FapTestCase;
import com.app.fap.R;
import com.app.fap.librairies.FapTools;
import com.app.fap.librairies.UtilsUser;
import com.app.fap.models.User;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class ConnectionActivityTest extends FapTestCase {

    static ConnectionActivity start() {
        // setup() runs the create, start and resume steps, so the form is ready to fill.
        return Robolectric.buildActivity(ConnectionActivity.class).setup().get();
    }

    static void login(ConnectionActivity activity, String login, String password) {
        ((EditText) activity.findViewById(R.id.editTextLogin)).setText(login);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        activity.findViewById(R.id.buttonConnexion).performClick();
    }

    /** Takes the next screen started when it is the given one, else null. */
    static Intent opened(Activity activity, Class<?> screen) {
        // Peeks first so a different screen stays queued; only a match is consumed.
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        boolean found = intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName());
        return found ? shadowOf(activity).getNextStartedActivity() : null;
    }

    /** The message of the dialog shown last. */
    static String message() {
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.textViewResult);
        // Dialogs without a result text view give "", so polling loops can call this before the
        // answer arrives.
        return String.valueOf(text == null ? "" : text.getText());
    }

    @Test
    public void opensWithTheLastLoginAndShowsTheBiometricButtonOnlyWhenBiometricsAreOn() {
        Application app = RuntimeEnvironment.getApplication();
        // Saves only the login with an empty password, so the form opens prefilled and the submit
        // fails on the empty password.
        FapTools.saveLoginAndPasswordToPreferences(app, JEAN, "");
        ConnectionActivity activity = start();
        assertEquals(JEAN, ((EditText) activity.findViewById(R.id.editTextLogin)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonBiometric).getVisibility());
        // Startup also sets up the location tracker and the image loader.
        assertTrue(FapTools.gpsTracker.canGetLocation() && ImageLoader.getInstance().isInited());
        activity.findViewById(R.id.buttonConnexion).performClick();
        assertEquals(activity.getString(R.string.veuillez_remplir_ce_champ),
                ((EditText) activity.findViewById(R.id.editTextPassword)).getError().toString());

        UtilsUser.setBiometricEnable(app, true);
        // Robolectric's biometric hardware answers canAuthenticate with this code.
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class)))
                .setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        assertEquals(View.VISIBLE, start().findViewById(R.id.buttonBiometric).getVisibility());
        // The button shows once biometrics are turned on, but the start then turns the setting off
        // because no biometric is enrolled.
        assertFalse(UtilsUser.getBiometricEnable(app));
    }

    @Test
    public void onlineLoginRefusesAWrongPasswordThenStoresTheUserSendsThePositionAndRegistersTheDevice() {
        ConnectionActivity activity = start();
        login(activity, JEAN, "Azerty124");
        // A wrong password gets the server's error message and stores no user.
        idleUntil(() -> activity.getString(R.string.login_pwd_incorrect).equals(message()));
        assertNull(UtilsUser.getUser(activity));

        login(activity, JEAN, "Azerty123");
        idleUntil(() -> opened(activity, MainActivity.class) != null);
        User user = UtilsUser.getUser(activity);
        assertEquals("Dupont", user.getNom());
        assertNotNull(user.getFournisseur());
        assertEquals("Azerty123", FapTools.getLastPassword(activity));
        // The login sends the device position given by LATITUDE and LONGITUDE.
        assertArrayEquals(new double[]{LATITUDE, LONGITUDE}, server.getUserPosition(1), 1e-9);
        // The IPBX info and device registration arrive after MainActivity opens, so the test waits
        // for them.
        idleUntil(() -> FapTools.getIpbxInfo(activity) != null);
        assertEquals("fap-agent-1", FapTools.getIpbxInfo(activity).getUserIPBX());
        assertEquals(1, server.getUser(1).devicesRegistered);
    }

    @Test
    public void rgpdIsAskedWithTheServerTextAndOkSendsTheAcceptance() {
        server.setRgpdText("Vos données restent chez nous.");
        ConnectionActivity activity = start();
        login(activity, "marie.martin@example.com", "Soleil456");
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Vos données restent chez nous.", shadowOf(dialog).getMessage().toString());
        // The map stays closed until consent is given.
        assertNull(opened(activity, MainActivity.class));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> opened(activity, MainActivity.class) != null);
        assertEquals("1", server.getUser(2).rgpd);
    }

    @Test
    public void offlineLoginMatchesTheStoredUser() {
        connectJean();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ConnectionActivity activity = start();
        login(activity, JEAN, "Azerty124");
        // Offline, a wrong password is answered with "connection unavailable" rather than
        // "incorrect password".
        assertEquals(activity.getString(R.string.connexion_indisponible), message());
        assertNull(opened(activity, MainActivity.class));

        login(activity, JEAN, "Azerty123");
        assertNotNull(opened(activity, MainActivity.class));
        // The single login request is the one from connectJean, so neither offline attempt reached
        // the server.
        assertEquals(1, server.getRequestCount("login"));
    }

    @Test
    public void forgotPasswordSendsTheAddressAndShowsTheServerAnswer() {
        ConnectionActivity activity = start();
        activity.findViewById(R.id.textViewForgotPwd).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        EditText email = popup.findViewById(R.id.editTextPopupLogin);
        email.setText("jean.dupont");
        popup.findViewById(R.id.buttonValidate).performClick();
        assertEquals(activity.getString(R.string.tools_email_invalide), email.getError().toString());
        // An address that fails the e-mail check keeps the popup open and sends nothing.
        assertTrue(popup.isShowing());

        email.setText(JEAN);
        popup.findViewById(R.id.buttonValidate).performClick();
        idleUntil(() -> message().startsWith("Un e-mail de réinitialisation"));
        assertEquals(List.of(JEAN), server.getPasswordResets());

        activity.findViewById(R.id.textViewForgotPwd).performClick();
        // Reuses the views found at the first opening, so this depends on the same popup being
        // shown again.
        email.setText("paul.durand@example.com");
        popup.findViewById(R.id.buttonValidate).performClick();
        idleUntil(() -> message().startsWith("Aucun compte"));
        assertEquals(2, server.getRequestCount("forgot_password"));
    }

    @Test
    public void biometricsTurnedOnFromTheMapLogTheLastUserInOnlineAndOffline() {
        MainActivity main = buildMain(connectJean()).get();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.biometric_alert_message), ((TextView) offer.findViewById(R.id.textViewQuestion)).getText().toString());
        // Accepting the offer starts a biometric prompt; its success turns biometrics on for user
        // 1.
        offer.findViewById(R.id.buttonYes).performClick();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(UtilsUser.getBiometricEnable(main));
        assertEquals(1, UtilsUser.getLastUserId(main));

        // Clearing the stored user makes the next start show the biometric prompt instead of going
        // to the map.
        UtilsUser.saveUserToPreferences(main, null);
        ConnectionActivity online = start();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idleUntil(() -> opened(online, MainActivity.class) != null);
        assertEquals(1, server.getRequestCount("login_biometric"));

        UtilsUser.saveUserToPreferences(main, null);
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ConnectionActivity offline = start();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertNotNull(opened(offline, MainActivity.class));
        assertEquals(1, UtilsUser.getUser(offline).getIdUser());
        // The count is still 1, so the offline biometric login matched the stored user without a
        // request.
        assertEquals(1, server.getRequestCount("login_biometric"));
    }
}
