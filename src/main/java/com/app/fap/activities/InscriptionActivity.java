/*
 * Registration screen: it validates the form, stores the new User, saves the login and password to
 * preferences and then signs in offline through the base login class. Back and the toolbar arrow
 * both return to ConnectionActivity and close this screen.
 */
package com.app.fap.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.app.fap.R;
import com.app.fap.base.BaseLogin;
import com.app.fap.librairies.FapTools;
import com.app.fap.librairies.GenericTools;
import com.app.fap.models.User;

public class InscriptionActivity extends BaseLogin implements View.OnClickListener {

    EditText editTextConfirmPassword, editTextNom, editTextPrenom, editTextTel, editTextEmail, editTextPassword;
    User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inscription);
        configToolBar();
        changeHomeNavigationIcon(R.drawable.ico_back_nav_menu);
        findViewById(R.id.buttonValider).setOnClickListener(this);
        initView();

        // One User instance per screen, filled again on each successful submit.
        user = new User();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goToConnexion();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        goToConnexion();
    }


    private void initView() {
        editTextPrenom = findViewById(R.id.editTextPrenom);
        editTextNom = findViewById(R.id.editTextNom);
        editTextTel = findViewById(R.id.editTextTel);
        editTextEmail = findViewById(R.id.editTextEmail);
        editTextPassword = findViewById(R.id.editTextPassword);
        editTextConfirmPassword = findViewById(R.id.editTextConfirmPassword);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonValider: {

                // Checks run left to right and stop at the first failure, so later fields are not
                // checked in that pass. The password match is tested last, only after both
                // password fields are known to be filled.
                if (GenericTools.isEditTextFilled(this, editTextPrenom)
                        && GenericTools.isEditTextFilled(this, editTextNom)
                        && GenericTools.isEditTextFilled(this, editTextTel)
                        && GenericTools.isNotEmptyAndValidEmail(this, editTextEmail)
                        && GenericTools.isEditTextFilled(this, editTextPassword)
                        && GenericTools.isEditTextFilled(this, editTextConfirmPassword)
                        && isPasswordConform()) {

                    user.setPrenom(editTextPrenom.getText().toString());
                    user.setNom(editTextNom.getText().toString());
                    user.setTelephone(editTextTel.getText().toString());
                    user.setLogin((editTextEmail.getText().toString()));
                    user.setPassword((editTextPassword.getText().toString()));

                    // The id is set and the user is stored only after every field is filled.
                    // Credentials are saved before the offline auto-login that follows.
                    user.setUniqueId();
                    user.updateOrCreate();
                    saveUserCredential();
                    FapTools.showCustomSnackBar(this, view, "Loading...");
                    doAutologinOffLine();
                }


                break;
            }

        }

    }


    private void saveUserCredential() {
        FapTools.saveLoginAndPasswordToPreferences(this, user.getLogin(), user.getPassword());
    }


    /**
     * Exact, case-sensitive comparison; on a mismatch the error is shown on the confirmation field
     * and the submit stops.
     */
    private boolean isPasswordConform() {
        if (editTextConfirmPassword.getText().toString().equals(editTextPassword.getText().toString())) {
            return true;
        } else {
            editTextConfirmPassword.setError(getString(R.string.confirmation_incorrect));
            return false;
        }
    }

    /**
     * finish removes this screen, so going back from the connection screen does not return to the
     * form.
     */
    private void goToConnexion() {
        Intent i = new Intent(InscriptionActivity.this, ConnectionActivity.class);
        startActivity(i);
        finish();
    }


}
