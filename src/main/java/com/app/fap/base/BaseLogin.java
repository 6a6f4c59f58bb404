/*
 * Login flows shared by login activities. Online logins go through appData. Offline logins look up
 * a locally stored user by credentials, save it to preferences, and open the main screen or the
 * connexion screen depending on whether preferences then hold a user.
 */
package com.app.fap.base;

import com.app.fap.R;
import com.app.fap.librairies.FapTools;
import com.app.fap.librairies.GenericTools;
import com.app.fap.librairies.UtilsUser;
import com.app.fap.models.User;

public class BaseLogin extends BaseActivity {

    protected void doAutologinOffLine() {
        // Uses the credentials saved by a past successful offline login; if either is missing or
        // empty, the connexion screen opens.
        String lastLogin = FapTools.getLastLogin(BaseLogin.this);
        String lastPassword = FapTools.getLastPassword(BaseLogin.this);
        if (!GenericTools.isNullOrEmpty(lastLogin) && !GenericTools.isNullOrEmpty(lastPassword)) {
            User user = User.getCurrentUser(lastLogin, lastPassword);
            UtilsUser.saveUserToPreferences(getApplicationContext(), user);
            // The screen choice rests on what preferences hold after the save, not on the user
            // object returned by the lookup.
            if (UtilsUser.getUser(getApplicationContext()) != null)
                openMainActivityScreen();
            else
                openConnexionScreen();
        } else {
            openConnexionScreen();
        }
    }

    protected void doLoginOnLine(String userName, String password) {
        appData.login(userName, password);
    }

    protected void doLoginOffLine(String userName, String password) {
        User user = User.getCurrentUser(userName, password);

        UtilsUser.saveUserToPreferences(getApplicationContext(), user);

        if (UtilsUser.getUser(getApplicationContext()) != null) {
            // Credentials are saved only on success, and they are what doAutologinOffLine reads on
            // a later launch.
            FapTools.saveLoginAndPasswordToPreferences(BaseLogin.this, userName, password);
            openMainActivityScreen();
        } else {
            FapTools.showSimpleMessage(this, false, getString(R.string.connexion_indisponible));
        }
    }


    protected void doLoginWithIdOnline(long idOfUser){
        appData.biometricLogin(idOfUser);
    }

}
