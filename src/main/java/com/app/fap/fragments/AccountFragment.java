/*
 * Shows the signed-in user's profile for editing and sends changes to the server. It also lets the
 * user change the password through a popup and manages the biometric-login and prochain-panneau
 * switches. initData copies the user out of Realm into the user field and fills the fields; text
 * watchers then keep that copy in step with edits, so buttonRunUpdate sends what is on screen.
 * Server replies arrive through updateUserResponse and updatePasswordResponse, which save the user
 * to Realm and preferences on success. The biometric switch always mirrors the stored flag, which
 * is set only after a successful BiometricPrompt; every path calls setBiometricSwitchEnable to
 * resync it.
 */
package com.app.fap.fragments;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.app.fap.R;
import com.app.fap.base.BaseFragment;
import com.app.fap.librairies.FapTools;
import com.app.fap.librairies.GenericTools;
import com.app.fap.librairies.UtilsUser;
import com.app.fap.models.Result;
import com.app.fap.models.User;

import io.realm.Realm;

import java.util.concurrent.Executor;

public class AccountFragment extends BaseFragment implements View.OnClickListener, TextWatcher {

    /**
     * Shared instance returned by newInstance; cleared in onDestroy so the next call builds a new
     * fragment.
     */
    static AccountFragment fragment=null;

    EditText editTextPrenom, editTextNom, editTextNumTel, editTextEmail;
    Switch switchEnableBiometricLogin, switchProchainPanneau;

    private Dialog dialogUpdatePwd, dialogBiometricEnable;
    EditText editTextOldPwd, editTextNewPwd, editTextConfirmNewPwd;
    private EditText editTextPasswordInFragment;
    private Button buttonValidate, buttonCancel;

    /**
     * Detached copy taken in initData, so it can be changed after the Realm is closed; written
     * back with updateOrCreate after a successful server update.
     */
    User user;

    private Executor executor;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    public AccountFragment() {
        // Required empty public constructor
    }

    public static AccountFragment newInstance() {
        if (fragment == null) {
            fragment = new AccountFragment();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_account, container, false);
        // The password field acts as a button: clicking it opens the change-password popup instead
        // of editing in place.
        editTextPasswordInFragment = view.findViewById(R.id.editTextPasswordInFragment);
        editTextPrenom = view.findViewById(R.id.editTextPrenom);
        editTextNom = view.findViewById(R.id.editTextNom);
        editTextNumTel = view.findViewById(R.id.editTextNumTel);
        editTextEmail = view.findViewById(R.id.editTextEmail);
        switchProchainPanneau = view.findViewById(R.id.switchProchainPanneau);
        switchEnableBiometricLogin = view.findViewById(R.id.switchEnableBiometric);
        view.findViewById(R.id.buttonRunUpdate).setOnClickListener(this);
        editTextPasswordInFragment.setOnClickListener(this);

        // initData runs after every view is found, because it writes into them and attaches their
        // listeners.
        initData();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.configToolBar();
        mainActivity.changeToolBarTitle(getString(R.string.profil));
        mainActivity.showRightIconToolBar();
        // Resyncs the biometric switch each time the screen returns, e.g. from the system
        // enrollment screen.
        setBiometricSwitchEnable();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static reference so newInstance does not hand back a destroyed fragment.
        mainActivity.updateToolbarSetting();
        fragment = null;
    }

    private void initData() {
        Realm realm = Realm.getDefaultInstance();

        try {
            // Looks up the Realm user whose id matches UtilsUser.getUser. On any exception the
            // trace is printed and the fields stay empty; the finally block closes the Realm
            // either way, which is why a detached copy is taken.
            user = realm.copyFromRealm(User.getUserById(UtilsUser.getUser(getContext()).getIdUser()));

            if (user != null) {
                editTextPrenom.setText(user.getPrenom());
                editTextNom.setText(user.getNom());
                editTextNumTel.setText(user.getTelephone());
                editTextEmail.setText(user.getLogin());
                editTextPasswordInFragment.setText(user.getPassword());
            }

            // Watchers are attached after the fields are filled, so the initial setText calls do
            // not run afterTextChanged.
            addTextWatcher();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            realm.close();
        }

        // Both switches get their initial state before their listeners are attached, so these
        // setChecked calls trigger nothing.
        switchProchainPanneau.setChecked(FapTools.isProchainPanneau(requireActivity()));
        setBiometricSwitchEnable();

        switchProchainPanneau.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                FapTools.setIsProchainPanneau(getContext(), isChecked);
            }
        });

        switchEnableBiometricLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed filters out programmatic setChecked calls such as those from
                // setBiometricSwitchEnable, so only a user's tap can open the dialog or disable
                // biometrics.
                if (buttonView.isPressed()) {
                    if (isChecked){
                        biometricEnableDialog();
                    } else {
                        UtilsUser.setBiometricCompleteDisable(requireActivity());
                    }
                    // Immediately resets the switch to the stored flag. Turning it on therefore
                    // shows "off" again while the dialog is up, until authentication succeeds.
                    setBiometricSwitchEnable();
                }
            }
        });

    }

    private void biometricEnableDialog() {
        // Does nothing when biometric login is already enabled.
        if (!UtilsUser.getBiometricEnable(requireActivity())){
            BiometricManager biometricManager = BiometricManager.from(requireActivity());
            // Accepts strong or weak biometrics or the device credential. Success offers
            // authentication and "none enrolled" offers enrollment. Missing or unavailable
            // hardware only logs, so the switch stays off; other result codes also do nothing.
            switch (biometricManager.canAuthenticate(BIOMETRIC_STRONG | BIOMETRIC_WEAK | DEVICE_CREDENTIAL)) {
                case BiometricManager.BIOMETRIC_SUCCESS:
                    Log.d("MY_APP_TAG", "App can authenticate using biometrics.");
                    showBiometricEnableDialog(true);
                    break;
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    Log.e("MY_APP_TAG", "No biometric features available on this device.");
                    break;
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    Log.e("MY_APP_TAG", "Biometric features are currently unavailable.");
                    break;
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    showBiometricEnableDialog(false);
                    break;
            }
        }
    }

    /**
     * isBiometricSuccess decides what Yes does: true runs the BiometricPrompt, false opens the
     * system enrollment screen. Any dialog still showing is dismissed first, so only one is on
     * screen.
     */
    private void showBiometricEnableDialog(boolean isBiometricSuccess){
        if (dialogBiometricEnable != null && dialogBiometricEnable.isShowing()){
            dialogBiometricEnable.dismiss();
        }
        dialogBiometricEnable = FapTools.showConfirmMessageWithTwoButtons(requireActivity(), getString(R.string.authentication_biometric), getString(R.string.biometric_alert_message));
        // Not cancelable, so it closes only through Yes or No.
        dialogBiometricEnable.setCancelable(false);

        Button buttonNo = dialogBiometricEnable.findViewById(R.id.buttonNo);
        buttonNo.setText(getString(R.string.non));
        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogBiometricEnable.dismiss();
                setBiometricSwitchEnable();
            }
        });

        Button buttonYes = dialogBiometricEnable.findViewById(R.id.buttonYes);
        buttonYes.setText(getString(R.string.oui));
        buttonYes.setEnabled(true);
        buttonNo.setVisibility(View.VISIBLE);
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogBiometricEnable.dismiss();
                if (isBiometricSuccess){
                    biometricLoginConfirm();
                } else {
                    Intent intent;
                    // Chooses the enrollment screen by API level. API 30 and up uses biometric
                    // enrollment limited to strong biometrics or the device credential, API 28 and
                    // 29 use fingerprint enrollment, and older versions open the security
                    // settings.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        intent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
                        intent.putExtra(
                                Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                                BIOMETRIC_STRONG | DEVICE_CREDENTIAL);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        intent = new Intent(Settings.ACTION_FINGERPRINT_ENROLL);
                    } else {
                        intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                    }
                    // Opens the enrollment screen with request code 1; the switch is resynced from
                    // the flag in onResume when the user returns.
                    startActivityForResult(intent, 1);
                    // Still off: it is turned on only by a successful authentication, once enrolled.
                    UtilsUser.setBiometricEnable(requireActivity(), false);
                }
            }
        });
        dialogBiometricEnable.show();
    }

    private void biometricLoginConfirm() {
        // The main-thread executor runs the callbacks on the UI thread, so they can show toasts
        // and update the switch directly.
        executor = ContextCompat.getMainExecutor(requireActivity());
        biometricPrompt = new BiometricPrompt(requireActivity(), executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode,
                                              @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Toast.makeText(getActivity(),
                                "Authentication error: " + errString, Toast.LENGTH_SHORT)
                        .show();
                setBiometricSwitchEnable();
            }

            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // The only place the biometric flag is turned on.
                UtilsUser.setBiometricEnable(getActivity(), true);
                Toast.makeText(getActivity(), "Biometric Authentication Enabled ",
                                Toast.LENGTH_SHORT)
                        .show();
                setBiometricSwitchEnable();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Toast.makeText(getActivity(), "Authentication failed",
                                Toast.LENGTH_SHORT)
                        .show();
                setBiometricSwitchEnable();
            }
        });

        // DEVICE_CREDENTIAL is among the allowed authenticators, so the prompt can fall back to
        // PIN, pattern or password. That is also why no negative-button text is set.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.bio_prompt_title))
                .setSubtitle(getString(R.string.bio_prompt_message))
                .setAllowedAuthenticators(BIOMETRIC_STRONG | BIOMETRIC_WEAK | DEVICE_CREDENTIAL)
                .setConfirmationRequired(true)
                .build();
        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * The single place where the switch is set from the stored flag; called after every biometric
     * action and on resume.
     */
    private void setBiometricSwitchEnable(){
        boolean isBiometricEnable = UtilsUser.getBiometricEnable(requireActivity());
        switchEnableBiometricLogin.setChecked(isBiometricEnable);
    }

    /**
     * Builds a fresh dialog each time and rebinds the three password fields and both buttons to
     * this fragment's onClick, replacing the previous references.
     */
    private Dialog createPopupForUpdatePwd(Activity activity) {
        View alertLayout = activity.getLayoutInflater().inflate(R.layout.layout_popup_modify_password, null);
        editTextOldPwd = alertLayout.findViewById(R.id.editTextOldPwd);
        editTextNewPwd  = alertLayout.findViewById(R.id.editTextNewPwd);
        editTextConfirmNewPwd = alertLayout.findViewById(R.id.editTextConfirmNewPwd);
        buttonValidate = alertLayout.findViewById(R.id.buttonValidate);
        buttonValidate.setOnClickListener(this);
        buttonCancel = alertLayout.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(alertLayout);
        return dialog;
    }

    private void dismissPopupUpdatePwd() {
        if (dialogUpdatePwd != null) {
            if (dialogUpdatePwd.isShowing()) {
                dialogUpdatePwd.dismiss();
            }
        }
    }

    /**
     * Shows only while the fragment has a mainActivity and the dialog exists, and never shows it
     * twice.
     */
    private void showPopupUpdatePwd() {
        if (mainActivity != null && dialogUpdatePwd != null) {
            if (!dialogUpdatePwd.isShowing()) {
                dialogUpdatePwd.show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Connectivity is checked once per click and used by both server actions.
        boolean isConnected = GenericTools.isDeviceOnline(getActivity());
        switch (v.getId()){

            case R.id.buttonValidate:
                if (isConnected) {
                    // isEditTextFilled marks an empty field with an error. The && chain stops at
                    // the first empty field, so only that one is marked per click.
                    if (isEditTextFilled(editTextOldPwd) && isEditTextFilled(editTextNewPwd) &&
                            isEditTextFilled(editTextConfirmNewPwd)) {
                        checkPassword();
                    }
                } else {
                    FapTools.showSimpleMessage(getActivity(), false,
                            getString(R.string.connexion_indisponible));
                }
                break;

            case R.id.buttonCancel:
                dismissPopupUpdatePwd();
                break;

            case R.id.buttonRunUpdate:
                if (!isConnected) { FapTools.showSimpleMessage(getActivity(),
                        false, getString(R.string.connexion_indisponible));
                } else {
                    if (isEditTextFilled(editTextPrenom) &&
                            isEditTextFilled(editTextNom) &&
                            isEditTextFilled(editTextNumTel) &&
                            isEditTextFilled(editTextEmail)) {

                        showProggressBar();
                        // Names and phone come from the fields. The login and postal code come
                        // from user, whose login afterTextChanged keeps equal to the email field.
                        appData.updateUser(user.getApi_key(), user.getIdUser(), editTextNom.getText().toString(),
                                editTextPrenom.getText().toString(), editTextNumTel.getText().toString(),
                                user.getCodePostal(), user.getLogin());
                    }
                }
                break;

            case R.id.editTextPasswordInFragment:
                // Each click builds a new dialog that replaces the previous one.
                dialogUpdatePwd = createPopupForUpdatePwd(getActivity());
                showPopupUpdatePwd();
                break;

            default:
                break;
        }
    }

    @Override
    public void updateUserResponse(Result result){
        super.updateUserResponse(result);
        if (result.isStateSuccess()) {
            user.updateOrCreate();
            UtilsUser.saveUserToPreferences(getContext(),user);
            dismissProgressDialog();
            FapTools.showSimpleMessage(getActivity(), result.isStateSuccess(), getString(R.string.profil_update_success));
        } else {
            dismissProgressDialog();
            FapTools.showSimpleMessage(getActivity(), result.isStateSuccess(), result.getMessage());
        }
    }

    private boolean isEditTextFilled(EditText editText) {
        if (GenericTools.isNullOrEmpty(editText)) {
            editText.setError(getString(R.string.veuillez_remplir_ce_champ));
            return false;
        }
        return true;
    }

    private void checkPassword() {
        String oldPwd = editTextOldPwd.getText().toString();
        String newPwd = editTextNewPwd.getText().toString();
        String confirmPwd = editTextConfirmNewPwd.getText().toString();
        // Checks are made before any request. A wrong old password marks the old field, and a
        // new/confirm mismatch marks the confirm field; the popup closes and the request is sent
        // only when both pass.
        if (oldPwd.equalsIgnoreCase(user.getPassword())) {
            if (newPwd.equals(confirmPwd)) {
                dismissPopupUpdatePwd();
                showProggressBar();
                appData.updatePassword(user.getApi_key(), user.getIdUser(),
                        editTextOldPwd.getText().toString(), editTextNewPwd.getText().toString());
            } else {
                editTextConfirmNewPwd.setError(getString(R.string.confirmation_incorrect));
            }
        } else {
            editTextOldPwd.setError(getString(R.string.ancien_pwd_incorrect));
        }
    }

    @Override
    public void updatePasswordResponse(Result result){
        super.updatePasswordResponse(result);
        if (result.isStateSuccess()){
            // The confirm field supplies the new password, which checkPassword guaranteed equals
            // the new field. The dismissed popup's views still hold that text. It is stored in
            // user, the password preference, the visible field, Realm and the user preferences.
            user.setPassword(editTextConfirmNewPwd.getText().toString());
            FapTools.savePasswordToPreferences(getContext(), editTextConfirmNewPwd.getText().toString());
            editTextPasswordInFragment.setText(user.getPassword());
            user.updateOrCreate();
            UtilsUser.saveUserToPreferences(getContext(), user);
            dismissProgressDialog();
            FapTools.showSimpleMessage(getActivity(), result.isStateSuccess(), getString(R.string.password_update_success));
        }else{
            dismissProgressDialog();
            FapTools.showSimpleMessage(getActivity(), result.isStateSuccess(), result.getMessage());
        }
    }

    private void addTextWatcher() {
        editTextNom.addTextChangedListener(this);
        editTextPrenom.addTextChangedListener(this);
        editTextEmail.addTextChangedListener(this);
        editTextNumTel.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Any change to any of the four fields copies all four into user, so the copy matches the
     * screen when buttonRunUpdate uses it.
     */
    @Override
    public void afterTextChanged(Editable s) {
        user.setNom(editTextNom.getText().toString());
        user.setPrenom(editTextPrenom.getText().toString());
        user.setLogin(editTextEmail.getText().toString());
        user.setTelephone(editTextNumTel.getText().toString());
    }

    /**
     * Adds nothing to BaseFragment's timeout handling.
     */
    @Override
    public void timeOutServer() {
        super.timeOutServer();
    }

}
