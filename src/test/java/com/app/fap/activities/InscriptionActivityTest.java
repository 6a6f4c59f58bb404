/*
 * Fills in the sign-up form and checks its validation. A blank phone number, a malformed email and
 * a mismatched confirmation each put an error on one field. Only a fully valid form stores the
 * local user, keeps the password and opens the main screen. submit is also used by other tests to
 * create a user.
 */
package com.app.fap.activities;

import static com.app.fap.activities.ConnectionActivityTest.opened;
import static org.junit.Assert.*;

import android.widget.EditText;

import com.app.fap.FapTestCase;
import com.app.fap.R;
import com.app.fap.librairies.FapTools;
import com.app.fap.librairies.UtilsUser;
import com.app.fap.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InscriptionActivityTest extends FapTestCase {

    /**
     * The field order matches the order of the values passed to submit: first name, last name,
     * phone, email, password, confirmation.
     */
    private static final int[] FIELDS = {R.id.editTextPrenom, R.id.editTextNom, R.id.editTextTel,
            R.id.editTextEmail, R.id.editTextPassword, R.id.editTextConfirmPassword};

    /** Fills the form, taps Valider and gives the error shown on the field at errorIndex. */
    static String submit(InscriptionActivity activity, int errorIndex, String... values) {
        // values must hold at least six entries, one for each field in FIELDS.
        for (int i = 0; i < FIELDS.length; i++)
            ((EditText) activity.findViewById(FIELDS[i])).setText(values[i]);
        activity.findViewById(R.id.buttonValider).performClick();
        CharSequence error = ((EditText) activity.findViewById(FIELDS[errorIndex])).getError();
        // null means the chosen field has no error after validation.
        return error == null ? null : error.toString();
    }

    @Test
    public void signUpShowsEachFieldErrorThenStoresALocalUserAndOpensTheMap() {
        ConnectionActivity login = ConnectionActivityTest.start();
        login.findViewById(R.id.buttonInscription).performClick();
        // The sign-up screen is built from the intent that the login screen actually started, as
        // returned by opened.
        InscriptionActivity activity = Robolectric.buildActivity(InscriptionActivity.class,
                opened(login, InscriptionActivity.class)).setup().get();
        // A single space in the phone field counts as empty, so index 2 shows the required-field
        // message.
        assertEquals(activity.getString(R.string.veuillez_remplir_ce_champ),
                submit(activity, 2, "Paul", "Durand", " ", "paul.durand@example.com", "Secret1", "Secret1"));
        assertEquals(activity.getString(R.string.tools_email_invalide),
                submit(activity, 3, "Paul", "Durand", "0601020304", "paul.durand@", "Secret1", "Secret1"));
        assertEquals(activity.getString(R.string.confirmation_incorrect),
                submit(activity, 5, "Paul", "Durand", "0601020304", "paul.durand@example.com", "Secret1", "Secret2"));
        // None of the three rejected submissions stored a user or opened the main screen.
        assertNull(UtilsUser.getUser(activity));
        assertNull(opened(activity, MainActivity.class));

        submit(activity, 5, "Paul", "Durand", "0601020304", "paul.durand@example.com", "Secret1", "Secret1");
        // The user is looked up locally by the email and password just entered.
        User user = User.getCurrentUser("paul.durand@example.com", "Secret1");
        assertEquals("Durand", user.getNom());
        // The password is kept as the last password after a successful sign-up.
        assertEquals("Secret1", FapTools.getLastPassword(activity));
        assertEquals(user.getIdUser(), UtilsUser.getUser(activity).getIdUser());
        assertNotNull(opened(activity, MainActivity.class));
    }
}
