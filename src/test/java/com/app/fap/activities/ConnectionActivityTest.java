package com.app.fap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.app.fap.FapTestCase;
import com.app.fap.R;
import com.app.fap.librairies.FapTools;
import com.app.fap.librairies.UtilsUser;
import com.app.fap.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;

public class ConnectionActivityTest extends FapTestCase {

    @Test
    public void opensWithTheLastLoginAndAsksForThePassword() {
        FapTools.saveLoginAndPasswordToPreferences(RuntimeEnvironment.getApplication(), "jean.dupont@example.com", "");
        ConnectionActivity activity = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        EditText login = activity.findViewById(R.id.editTextLogin);
        EditText password = activity.findViewById(R.id.editTextPassword);
        assertEquals("jean.dupont@example.com", login.getText().toString());

        activity.findViewById(R.id.buttonConnexion).performClick();
        assertEquals(activity.getString(R.string.veuillez_remplir_ce_champ), password.getError().toString());
    }

    @Test
    public void onlineLoginStoresTheUserAndOpensTheMap() {
        ConnectionActivity activity = Robolectric.buildActivity(ConnectionActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextLogin)).setText("jean.dupont@example.com");
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText("Azerty123");
        activity.findViewById(R.id.buttonConnexion).performClick();

        idleUntil(() -> shadowOf(activity).getNextStartedActivity() != null || activity.isFinishing());
        User user = UtilsUser.getUser(activity);
        assertNotNull(user);
        assertEquals("Dupont", user.getNom());
        assertNotNull(Realm.getDefaultInstance().where(User.class).equalTo("idUser", 1L).findFirst().getFournisseur());
    }
}
