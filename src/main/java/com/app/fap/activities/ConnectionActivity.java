/*
 * Drives the login screen: credential fields, an optional biometric prompt, a forgot-password
 * popup, then a chain of server callbacks that ends by opening the main screen. A successful login
 * stores the user in preferences. It then goes straight to location capture, or first shows a
 * consent dialog whose OK button sends the rgpd update; a successful rgpd update also leads to
 * location capture. Location capture writes the coordinates to the Realm user, sends them to the
 * server and registers the device, and the position reply opens the main screen. At each entry
 * point, GenericTools.isDeviceOnline decides between online and offline login.
 */
package com.app.fap.activities;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.work.WorkManager;

import com.app.fap.FapApplication;
import com.app.fap.R;
import com.app.fap.base.BaseActivity;
import com.app.fap.base.BaseLogin;
import com.app.fap.fragments.HomeFragment;
import com.app.fap.interfaces.ILocationReceiver;
import com.app.fap.librairies.FapTools;
import com.app.fap.librairies.FapToolsSingleton;
import com.app.fap.librairies.GenericTools;
import com.app.fap.librairies.UtilsUser;
import com.app.fap.models.Campagnes;
import com.app.fap.models.Panel;
import com.app.fap.models.Result;
import com.app.fap.models.User;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.concurrent.Executor;

/**
 * Implements four listener interfaces so one instance handles button clicks, touches on the
 * password field, location callbacks and the consent dialog's OK button.
 */
public class ConnectionActivity extends BaseLogin implements View.OnClickListener, ILocationReceiver, View.OnTouchListener, FapTools.DialogOkClickListener {

    String TAG = "ConnectionActivity";

    EditText editTextLogin, editTextPassword, editTextPopupLogin;

    public Location userLocation;
    Button buttonValidate, buttonCancel;
    /**
     * Id from the latest successful login response; it stays 0 until then, and onOkClicked sends
     * the rgpd update only when it is positive.
     */
    private long mUserId;
    ImageButton buttonBiometric;
    /**
     * Created lazily on the first forgot-password tap and reused afterwards, so the popup's views
     * and listeners are set up only once per activity.
     */
    Dialog dialogForgotPwd;

    /**
     * These three are built only when biometric login is enabled in preferences; otherwise they
     * stay null, and the biometric button is hidden and disabled.
     */
    private Executor executor;
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection);

        findViewById(R.id.buttonConnexion).setOnClickListener(this);
        findViewById(R.id.buttonInscription).setOnClickListener(this);
        findViewById(R.id.textViewForgotPwd).setOnClickListener(this);
        editTextLogin = findViewById(R.id.editTextLogin);
        editTextPassword = findViewById(R.id.editTextPassword);
        // Starts masked; onTouch toggles by comparing against this same shared
        // PasswordTransformationMethod instance, so both places must use getInstance.
        editTextPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        editTextPassword.setOnTouchListener(this);
        buttonBiometric = findViewById(R.id.buttonBiometric);
        buttonBiometric.setOnClickListener(this);
        // Prefills the last login and moves the cursor to its end so the user can edit or go
        // straight to the password.
        editTextLogin.setText(FapTools.getLastLogin(this));
        editTextLogin.setSelection(editTextLogin.getText().length());
        // The tracker is wired to this activity before any login, since startUpdatingLocation
        // later reads the location and shows the settings alert through it.
        FapTools.gpsTracker.set_iLocationReceiver(this);
        FapTools.gpsTracker.setActivity(this);
        rechargeMap=true;
        // Biometric setup also shows the prompt at once, so a user with biometrics enabled is
        // asked to authenticate as soon as the screen opens.
        if (UtilsUser.getBiometricEnable(ConnectionActivity.this)){
            biometricLoginInit();
            buttonBiometric.setVisibility(View.VISIBLE);
            buttonBiometric.setEnabled(true);
        } else {
            buttonBiometric.setEnabled(false);
            buttonBiometric.setVisibility(View.GONE);
        }
    }

    private void biometricLoginInit(){
        // The main executor runs the callbacks on the UI thread, so they can show toasts and the
        // progress bar directly.
        executor = ContextCompat.getMainExecutor(this);
        biometricPrompt = new BiometricPrompt(ConnectionActivity.this,
                executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Toast.makeText(getApplicationContext(), "Authentication error: " + errString, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // The stored last user id decides who logs in: online it goes to
                // doLoginWithIdOnline, offline that Realm user's saved login and password are
                // reused for the local check.
                if (GenericTools.isDeviceOnline(ConnectionActivity.this)){
                    showProggressBar();
                    updateWaitingMessage(getString(R.string.load_message_connection));
                    FapTools.saveUpdateLater(false,getApplicationContext());
                    doLoginWithIdOnline(UtilsUser.getLastUserId(getApplicationContext()));
                } else {
                    User user = User.getUserById(UtilsUser.getLastUserId(getApplicationContext()));
                    doLoginOffLine(user.getLogin(), user.getPassword());
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Toast.makeText(getApplicationContext(), "Authentication failed", Toast.LENGTH_SHORT).show();
            }
        });

        // Device credential is allowed alongside strong and weak biometrics, so a PIN or pattern
        // also passes; showBiometricPrompt checks the same mask.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.bio_prompt_title))
                .setSubtitle(getString(R.string.bio_prompt_message))
                .setAllowedAuthenticators(BIOMETRIC_STRONG | DEVICE_CREDENTIAL  | BIOMETRIC_WEAK )
                .setConfirmationRequired(true)
                .build();
        showBiometricPrompt();
    }

    private void showBiometricPrompt() {
        BiometricManager biometricManager = BiometricManager.from(this);
        // Only BIOMETRIC_SUCCESS shows the prompt. With nothing enrolled the biometric preference
        // is turned off, so the next onCreate hides the button. Other results are only logged, or
        // ignored when no case matches.
        switch (biometricManager.canAuthenticate(BIOMETRIC_STRONG | DEVICE_CREDENTIAL  | BIOMETRIC_WEAK )) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                Log.d("MY_APP_TAG", "App can authenticate using biometrics.");
                biometricPrompt.authenticate(promptInfo);
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Log.e("MY_APP_TAG", "No biometric features available on this device.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                Log.e("MY_APP_TAG", "Biometric features are currently unavailable.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                UtilsUser.setBiometricEnable(this,false);
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.buttonConnexion:
                // The checks run in order: email format, then a non-empty password, then
                // connectivity. A failed check ends the click with nothing more done in this
                // method.
                if(GenericTools.isNotEmptyAndValidEmail(this,editTextLogin)){
                    if (GenericTools.isEditTextFilled(this,editTextPassword)){
                        if (GenericTools.isDeviceOnline(this)) {
                            showProggressBar();
                            updateWaitingMessage(getString(R.string.load_message_connection));
                            FapTools.saveUpdateLater(false,getApplicationContext());
                            doLoginOnLine(editTextLogin.getText().toString(), editTextPassword.getText().toString());
                        }
                        else {
                            // Offline, the typed credentials are checked without showing the
                            // progress bar.
                            doLoginOffLine(editTextLogin.getText().toString(), editTextPassword.getText().toString());
                        }
                    }
                }
                break;
            case R.id.buttonInscription:
                openInscriptionScreen();
                break;
            case R.id.buttonBiometric:
                showBiometricPrompt();
                break;
            case R.id.textViewForgotPwd:
                if(dialogForgotPwd == null){
                    dialogForgotPwd = createPopupForForgotPwd(this);
                }
                showPopupForgotPwd();
                break;
            // The validate and cancel buttons sit inside the popup but reach this handler because
            // createPopupForForgotPwd sets this activity as their listener.
            case R.id.buttonValidate:
                if(GenericTools.isNotEmptyAndValidEmail(this,editTextPopupLogin)){
                    dismissPopupForgotPwd();
                    showProggressBar();
                    // The progress bar stays visible until forgotPasswordResponse dismisses it.
                    appData.forgotPassword(editTextPopupLogin.getText().toString());
                }
                break;
            case R.id.buttonCancel:
                dismissPopupForgotPwd();
                break;
            default:
                break;
        }
    }

    private Dialog createPopupForForgotPwd(Activity activity) {
        // Besides building the dialog, this assigns editTextPopupLogin, which the validate case in
        // onClick reads, so the popup must exist before that button can fire.
        View viewPop = activity.getLayoutInflater().inflate(R.layout.layout_popup_forgot_password, null);
        editTextPopupLogin = viewPop.findViewById(R.id.editTextPopupLogin);
        buttonValidate = viewPop.findViewById(R.id.buttonValidate);
        buttonCancel = viewPop.findViewById(R.id.buttonCancel);
        buttonValidate.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Replaces the dialog window's default background with a transparent one, so only the
        // inflated layout is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(viewPop);
        return dialog;
    }

    private void dismissPopupForgotPwd() {
        // Guarded so it is harmless when the popup was never created or is already hidden.
        if(dialogForgotPwd != null && dialogForgotPwd.isShowing()){
            dialogForgotPwd.dismiss();
        }
    }

    private void showPopupForgotPwd() {
        // Guarded so a second tap does not show the popup twice and a missing dialog is skipped.
        if(dialogForgotPwd != null && !dialogForgotPwd.isShowing()){
            dialogForgotPwd.show();
        }
    }

    @Override
    public void loginResponse(Result result, long userId, String rgpdAccepted, String rgpdMessage) {

        // The base class handles the result first; this override then stores the user and picks
        // the next step.
        super.loginResponse(result, userId, rgpdAccepted, rgpdMessage);
        if (result.isStateSuccess()){
            // A success without a positive id takes no further step in this override.
            if(userId > 0){
                mUserId = userId;
                User user = User.getUserById(userId);
                UtilsUser.saveUserToPreferences(getApplicationContext(),user);
                // Logging in as a different user than the last one turns biometric login off,
                // since the biometric path always logs in the stored last user id.
                if (UtilsUser.getLastUserId(getApplicationContext()) != userId){
                    UtilsUser.setBiometricEnable(ConnectionActivity.this,false);
                }
                FapTools.saveLoginAndPasswordToPreferences(this,UtilsUser.getUser(getApplicationContext()).getLogin(),UtilsUser.getUser(getApplicationContext()).getPassword());

                // Any non-empty value other than "0", compared case-insensitively, counts as
                // accepted: "1" goes on to location, while null, "" or "0" shows the consent
                // dialog with this activity as its OK listener.
                if (rgpdAccepted != null && !rgpdAccepted.isEmpty() && !rgpdAccepted.equalsIgnoreCase("0")){
                    startUpdatingLocation();
                } else {
                    Dialog d = FapTools.createAlertDialog(this, ConnectionActivity.this, getString(R.string.rgpd_dialog_title),rgpdMessage,null);
                    d.show();
                }
                // Cancels every WorkManager job for the app and resets the panel index to 1 before
                // the new session continues.
                WorkManager.getInstance(getApplicationContext()).cancelAllWork();
                FapApplication.panels_index = 1;
            }
        }else {
            dismissProgressDialog();
            FapTools.showSimpleMessage(this, result.isStateSuccess(), this.getString(R.string.login_pwd_incorrect));
        }
    }

    /**
     * Reached after consent is known; the retry dialog calls it again, repeating the whole attempt
     * when no location is available.
     */
    private void startUpdatingLocation() {
        if (FapTools.gpsTracker.canGetLocation()) {
                userLocation = getCurrentLocation();
                if(userLocation != null){
                    Realm realm = Realm.getDefaultInstance();
                    try {
                        // The Realm write runs asynchronously, while the server update below reads
                        // coordinates from userLocation rather than from the stored user, so it
                        // does not wait for the write.
                        realm.executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                User user = UtilsUser.getUser(getApplicationContext());
                                if (user != null) {
                                    user.setLongitude(userLocation.getLongitude());
                                    user.setLatitude(userLocation.getLatitude());
                                }
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {

                            }
                        });
                    }
                    catch (Exception e){ e.printStackTrace(); }
                    finally {
                        realm.close();
                    }
                    // The position is sent and the device registered only when a stored user
                    // exists and the device is online; otherwise nothing in this method leads on
                    // to the main screen.
                    if (UtilsUser.getUser(getApplicationContext() )!= null && GenericTools.isDeviceOnline(ConnectionActivity.this)) {
                        Log.e(TAG, "updateWaitingMessage: " + getString(R.string.load_message_location) );
                        updateWaitingMessage(getString(R.string.load_message_location));
                        appData.updateUserPosition(UtilsUser.getUser(getApplicationContext()).getApi_key(),UtilsUser.getUser(getApplicationContext()).getIdUser(),String.valueOf(userLocation.getLatitude()), String.valueOf(userLocation.getLongitude()));
                        registerDevice();
                    }
                }else {
                    dismissProgressDialog();
                    // No location fix: the progress is closed and a dialog with an empty title
                    // offers a retry that calls this method again.
                    FapTools.createAlertDialog(ConnectionActivity.this, bundle -> {
                        startUpdatingLocation();
                    }, "", getString(R.string.unable_to_get_location), getString(R.string.try_again), getString(R.string.fermer)).show();
                }
        } else {
            dismissProgressDialog();
            // The tracker cannot provide a location, so the settings alert is shown instead.
            FapTools.gpsTracker.showSettingsAlert();
        }
    }

    @Override
    public void updateUserPosition(Result result) {
        // The result is only logged, so the main screen opens even when the position update fails.
        Log.e(TAG, "updateUserPosition: " + result );
        updateWaitingMessage(getString(R.string.load_message_campagne));
        openMainActivityScreen();
    }

    /**
     * Left empty: this screen reads the current location on demand in startUpdatingLocation
     * instead of reacting to updates.
     */
    @Override
    public void locationUpdated(Location location) {

    }

    @Override
    public void updateRgpdResponse(Result result) {
        super.updateRgpdResponse(result);
        // After a successful consent update the flow resumes where an accepted login would have
        // gone.
        if (result.isStateSuccess()){
            startUpdatingLocation();
        }
    }

    @Override
    public void getCampagnesResponse(Result result, Campagnes campagnes, boolean resetSession) {
        // There are three outcomes. Success without resetSession is handled by the base class.
        // Success with resetSession tears the session down and tells the user there is no running
        // campaign. Failure shows the server's message.
        if (result.isStateSuccess()) {
            if (!resetSession) {
                super.getCampagnesResponse(result, campagnes, resetSession);

            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!result.isStateSuccess()) {
                            dismissProgressDialog();
                            Toast.makeText(ConnectionActivity.this, getString(R.string.aucun_campagne), Toast.LENGTH_SHORT).show();
                        } else {
                            /*--------------clear all ressource --------------------------*/
                            reInitializeFilters();
                            stopAndCancelSavePanelsTask();

                            // Blanks the stored password, drops the shared singletons and current
                            // ids, and clears the stored user, so the next login starts from an
                            // empty state with panels_index back at 1.
                            FapTools.savePasswordToPreferences(ConnectionActivity.this, "");
                            FapToolsSingleton.destroyInstance();
                            HomeFragment.destroyInstance();
                            resetCurrentIDs();
                            FapApplication.needtoOpenMain = true;
                            FapApplication.panels_index = 1;
                            UtilsUser.saveUserToPreferences(getApplicationContext(), null);
                            UtilsUser.resetUser();

                            /*------------------------------------------------------------*/

                            dismissProgressDialog();
                            FapTools.showSimpleMessage(ConnectionActivity.this, false, getString(R.string.vous_avez_pas_de_campagne_en_cours));
                        }
                    }
                });
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!result.isStateSuccess()) {
                        dismissProgressDialog();
                        FapTools.showSimpleMessage(ConnectionActivity.this, result.isStateSuccess(), result.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public void getPanelsResponse(Result result, ArrayList<Panel> panels) {
        super.getPanelsResponse(result, panels);
    }

    /**
     * Another path into the main screen, taken when panel loading finishes.
     */
    protected void getPanelsFinish() {
        openMainActivityScreen();
    }

    @Override
    public void forgotPasswordResponse(Result result) {
        // Closes the progress opened by the validate button and shows the server's message, styled
        // by whether the request succeeded.
        super.forgotPasswordResponse(result);
        dismissProgressDialog();
        FapTools.showSimpleMessage(this, result.isStateSuccess(), result.getMessage());
    }

    @Override
    public void timeOutServer() {
        super.timeOutServer();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Index 2 of getCompoundDrawables is the right-hand drawable, in the order left, top,
        // right, bottom.
        final int DRAWABLE_RIGHT = 2;

        if(event.getAction() == MotionEvent.ACTION_UP) {
            // A release within the drawable's width of the field's right edge counts as a tap on
            // the eye icon; for example, right 1000 and width 60 means a raw x of 940 or more.
            if(event.getRawX() >= (editTextPassword.getRight() - editTextPassword.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                if (editTextPassword.getTransformationMethod() == PasswordTransformationMethod.getInstance()){
                    editTextPassword.setCompoundDrawablesWithIntrinsicBounds( null, null, getResources().getDrawable(R.drawable.visibility_on), null );
                    editTextPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    editTextPassword.setCompoundDrawablesWithIntrinsicBounds( null, null, getResources().getDrawable(R.drawable.visibility_off), null );
                    editTextPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());

                }
                // Keeps the cursor at the end after the transformation change; returning true
                // consumes the touch so the field does not process it further.
                editTextPassword.setSelection(editTextPassword.getText().length());
                return true;
            }
        }
        // Any other touch falls through to the field's normal editing.
        return false;
    }

    @Override
    public void onOkClicked(Bundle inputs) {
        // The consent is sent only when a stored user exists, the device is online and
        // loginResponse has set mUserId; updateRgpdResponse continues the flow on success.
        if (UtilsUser.getUser(getApplicationContext()) != null && GenericTools.isDeviceOnline(ConnectionActivity.this) && mUserId > 0){
            appData.updateRgpd(UtilsUser.getUser(getApplicationContext()).getApi_key(),mUserId);
        }
    }
}
