/*
 * Base fragment that receives every web-service callback from AppData; its handlers are empty so
 * subclasses override only the ones they need. initAppData runs both on attach and at view
 * creation, and each call registers this fragment as AppData's callback target. All fragments
 * share one static loader dialog, shown by showProggressBar and dismissed by
 * dismissProgressDialog. getCurrentLocation reads the GPS tracker held by FapTools.
 */
package com.app.fap.base;

import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.app.fap.R;
import com.app.fap.activities.MainActivity;
import com.app.fap.librairies.FapTools;
import com.app.fap.models.Campagnes;
import com.app.fap.models.IPBXInfo;
import com.app.fap.models.OpenCampagnes;
import com.app.fap.models.Panel;
import com.app.fap.models.Result;
import com.app.fap.webservices.AppData;
import com.app.fap.webservices.IAppData;

import java.util.ArrayList;

public class BaseFragment extends Fragment implements IAppData {

    /**
     * Set only when the host activity's class is exactly MainActivity; otherwise it stays null, so
     * subclasses must check it before use.
     */
    protected MainActivity mainActivity;
    protected AppData appData;
    /**
     * Static, so there is one loader across all fragment instances. It keeps the activity that
     * first created it until dismissProgressDialog resets it to null.
     */
    protected static Dialog _progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An exact class match is used instead of instanceof, so an activity that subclasses
        // MainActivity leaves mainActivity null.
        if (getActivity().getClass().equals(MainActivity.class))
            mainActivity = (MainActivity) getActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The second call, from onCreateView, reuses the same AppData but registers this fragment
        // again as the callback target.
        initAppData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initAppData();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * AppData is built once per fragment instance. The setInterfaceData call runs on every call,
     * so responses come back to this fragment.
     */
    private void initAppData() {
        if (appData == null) {
            appData = new AppData(getActivity());
            appData.setContext(getContext());
        }
        appData.setInterfaceData(this);
    }

    public void hideAllProgressBar() {
    }

    public void showProggressBar() {
        try {
            // Built lazily from the current activity; once it exists, it is reused until
            // dismissed.
            if (_progressDialog == null) {
                    _progressDialog = FapTools.createSimpleLoaderDialog(getActivity());
            }
            // Avoids calling show twice and avoids showing on a detached or finishing activity.
            // Failures are swallowed, so a loader that cannot be shown is silently skipped.
            if ((getActivity() != null) && (_progressDialog != null) && !_progressDialog.isShowing() && !getActivity().isFinishing())
                _progressDialog.show();
        } catch (Exception e) {
        }
    }

    public void dismissProgressDialog() {
        try {
            if (_progressDialog != null) {
                if (_progressDialog.isShowing())
                    _progressDialog.dismiss();
            }
            // Reset even when the dialog was not showing, so the next show builds a new dialog on
            // the current activity.
            _progressDialog = null;
        } catch (Exception e) {
        }
    }

    public void refreshMapFragment() {
    }

    public void setInputMethodeManager(View view){
        // The listener returns true, which consumes every touch on this view. The view's own touch
        // handling therefore never runs; the touch only hides the keyboard.
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                try{
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    // getCurrentFocus can be null when nothing has focus; the resulting exception
                    // is ignored and the keyboard is left as is.
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }catch (Exception ignore){
                }
                return true;
            }
        });
    }

    @Override
    public void emptyResponseServer() {

    }

    @Override
    public void timeOutServer() {
        // The loader is dismissed first. runOnUiThread posts the message to the UI thread, and the
        // message is shown only if the fragment is still attached to an activity.
        dismissProgressDialog();
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    FapTools.showSimpleMessage(getActivity(), getString(R.string.app_name), "Time out exception");
                }
            });
    }

    @Override
    public void requestError(String errorMessage) {

    }

    @Override
    public void jsonKitException(Exception errorException) {

    }

    @Override
    public void loginResponse(Result result, long idUser, String rgpd, String rgpdText) {

    }

    @Override
    public void OnRgpdTextResponse(Result result, String rgpdText) {

    }

    @Override
    public void getOpenCampagnesResponse(Result result, OpenCampagnes openCampagnes, boolean isOpenCampagne) {

    }

    @Override
    public void registerDeviceForUserResponse(Result result, IPBXInfo ipbxInfo) {

    }

    public void menuOpened() {
    }

    public void menuClosed() {
    }

    @Override
    public void getTestResponse(Result result) {

    }

    @Override
    public void getProximityPanelResponse(Result result) {

    }

    @Override
    public void getLastAppVersionResponse(Result pResult, String newVersionName, String appUrl, boolean isForceUpdate) {

    }

    @Override
    public void getCampagnesResponse(Result result, Campagnes campagnes, boolean noCampagne) {

    }

    @Override
    public void getPanelsResponse(Result result, ArrayList<Panel> panels) {

    }

    @Override
    public void addPanelResponse(Result result, int idPanelLocal) {

    }

    @Override
    public void reportPanelResponse(Result result, int idPanelLocal) {

    }

    @Override
    public void resetSynch() {

    }

    @Override
    public void refreshPanelsResponse(Result result) {

    }

    @Override
    public void updateUserResponse(Result result) {
    }

    @Override
    public void updateUserPosition(Result result) {
    }

    @Override
    public void uploadPhotoResponse(Result pResult, int idPhotoLocal) {

    }

    @Override
    public void validatePanelResponse(Result pResult, int idPanelLocal) {

    }

    @Override
    public void updateRgpdResponse(Result pResult) {

    }

    @Override
    public void forgotPasswordResponse(Result result) {

    }

    @Override
    public void updatePasswordResponse(Result result) {
    }

    /**
     * Returns the tracker's cached or refreshed fix when its last provider check allowed location.
     * Otherwise it shows the settings dialog and returns null, and it also returns null on any
     * exception.
     */
    protected Location getCurrentLocation() {
        try {
            if (FapTools.gpsTracker.canGetLocation()) {
                return FapTools.gpsTracker.getLocation();
            } else {
                FapTools.gpsTracker.showSettingsAlert();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
