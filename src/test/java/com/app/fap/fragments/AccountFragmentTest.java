/*
 * Exercises the account screen of a logged-in agent, reached through the drawer: the profile form,
 * the password-change popup, the next-panel switch and the biometric switch. Each test edits views
 * directly and clicks, then waits for the message shown to the user. It then checks that the
 * change reached the local FapServer, the Realm user and the stored preferences. login, drawer,
 * shown, tap, press, started and idle are helpers inherited from AgentTestCase.
 */
package com.app.fap.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.app.fap.AgentTestCase;
import com.app.fap.R;
import com.app.fap.librairies.FapTools;
import com.app.fap.librairies.UtilsUser;
import com.app.fap.models.User;
import com.github.clans.fab.FloatingActionMenu;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class AccountFragmentTest extends AgentTestCase {

    /**
     * findViewById is generic, so the fields come back typed as EditText without a cast at each
     * call.
     */
    private static EditText field(View view, int id) {
        return view.findViewById(id);
    }

    @Test
    public void showsTheUserAndSendsTheEditedProfile() {
        login();
        View account = drawer(R.id.nav_account);
        // The four fields are joined with spaces, so one comparison checks what was loaded for
        // user 1, in the order Prenom, Nom, NumTel, Email.
        assertEquals("Jean Dupont 0612345678 jean.dupont@example.com", field(account, R.id.editTextPrenom).getText() + " "
                + field(account, R.id.editTextNom).getText() + " " + field(account, R.id.editTextNumTel).getText() + " "
                + field(account, R.id.editTextEmail).getText());
        field(account, R.id.editTextNom).setText("Durand");
        field(account, R.id.editTextNumTel).setText("0611223344");
        account.findViewById(R.id.buttonRunUpdate).performClick();
        // The update is sent asynchronously. The success message marks the answer, and after it
        // the server copy, the Realm record and the session user must all hold the new last name
        // and phone.
        idleUntil(() -> main.getString(R.string.profil_update_success).equals(shown()));
        assertEquals("Durand", server.getUser(1).nom);
        assertEquals("0611223344", server.getUser(1).telephone);
        assertEquals("Durand", User.getUserById(1).getNom());
        assertEquals("0611223344", UtilsUser.getUser(main).getTelephone());
    }

    @Test
    public void refusesEmptyFieldsOfflineAndWrongPasswordsThenChangesIt() {
        login();
        View account = drawer(R.id.nav_account);
        // An empty field is refused before any request is made: the error is set on the field
        // itself, so nothing needs to be awaited.
        field(account, R.id.editTextPrenom).setText("");
        account.findViewById(R.id.buttonRunUpdate).performClick();
        assertEquals(main.getString(R.string.veuillez_remplir_ce_champ), field(account, R.id.editTextPrenom).getError().toString());
        // With the connection marked off, the same click shows the unavailable message instead of
        // sending anything. The connection is turned back on so the password steps below can reach
        // the server.
        setOnline(false);
        account.findViewById(R.id.buttonRunUpdate).performClick();
        assertEquals(main.getString(R.string.connexion_indisponible), shown());
        setOnline(true);

        // Clicking the password field opens a popup instead of editing in place, and its views are
        // looked up through the latest dialog's window.
        account.findViewById(R.id.editTextPasswordInFragment).performClick();
        View popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        EditText old = field(popup, R.id.editTextOldPwd), confirm = field(popup, R.id.editTextConfirmNewPwd);
        // The checks run in order. First the old password is compared with the one used at login
        // (Azerty123), and that error alone is reported even though the confirmation also differs.
        // Then the confirmation is compared with the new password. Each failure sets an error on
        // its own field.
        old.setText("Azerty000");
        field(popup, R.id.editTextNewPwd).setText("Nouveau789");
        confirm.setText("Nouveau780");
        popup.findViewById(R.id.buttonValidate).performClick();
        assertEquals(main.getString(R.string.ancien_pwd_incorrect), old.getError().toString());
        old.setText("Azerty123");
        popup.findViewById(R.id.buttonValidate).performClick();
        assertEquals(main.getString(R.string.confirmation_incorrect), confirm.getError().toString());
        confirm.setText("Nouveau789");
        popup.findViewById(R.id.buttonValidate).performClick();
        // After the server accepts, the new password must be in the server, the Realm user and the
        // last-password preference, and a fresh login with it must succeed.
        idleUntil(() -> main.getString(R.string.password_update_success).equals(shown()));
        assertEquals("Nouveau789", server.getUser(1).password);
        assertEquals("Nouveau789", User.getUserById(1).getPassword());
        assertEquals("Nouveau789", FapTools.getLastPassword(main));
        assertNotNull(connect("jean.dupont@example.com", "Nouveau789"));
    }

    @Test
    public void nextPanelSwitchShowsTheItineraryButtonAndBiometricSwitchTurnsItOnAndOff() {
        login();
        View account = drawer(R.id.nav_account);
        // Turning the switch off hides the itinerary button on the home screen. Turning it back on
        // needs the floating menu opened and a second of looper time before the button shows.
        account.findViewById(R.id.switchProchainPanneau).performClick();
        assertEquals(View.GONE, drawer(R.id.nav_home).findViewById(R.id.fabItineraire).getVisibility());
        drawer(R.id.nav_account).findViewById(R.id.switchProchainPanneau).performClick();
        View home = drawer(R.id.nav_home);
        ((FloatingActionMenu) home.findViewById(R.id.fabMenu)).toggle(false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, home.findViewById(R.id.fabItineraire).getVisibility());

        ((ShadowBiometricManager) Shadow.extract(main.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // Biometrics are reported as available, so the tap leads to a confirmation dialog and then
        // a biometric prompt. A successful prompt turns both the preference and the switch on. The
        // second tap turns both off with no prompt.
        Switch biometric = drawer(R.id.nav_account).findViewById(R.id.switchEnableBiometric);
        tap(biometric);
        press(R.id.buttonYes);
        idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(UtilsUser.getBiometricEnable(main));
        assertTrue(biometric.isChecked());
        tap(biometric);
        assertFalse(UtilsUser.getBiometricEnable(main));
        assertFalse(biometric.isChecked());
    }

    @Test
    public void biometricsStayOffWhenTheEnrolmentIsOpenedWithNothingEnrolled() {
        login();
        ((ShadowBiometricManager) Shadow.extract(main.getSystemService(BiometricManager.class)))
                .setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        // With nothing enrolled, confirming opens the system enrolment screen, and the preference
        // stays off because no authentication has taken place.
        tap(drawer(R.id.nav_account).findViewById(R.id.switchEnableBiometric));
        press(R.id.buttonYes);
        assertNotNull(started(Settings.ACTION_BIOMETRIC_ENROLL));
        assertFalse(UtilsUser.getBiometricEnable(main));
    }
}
