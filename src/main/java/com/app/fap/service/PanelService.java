/*
 * Runs a background service that asks the server for panels near the device about once a minute.
 * mRunnable is run on a main-thread Handler and starts a new thread. That thread reads the shared
 * GPS tracker and, if a user is stored, calls getProximityPanel. The next run is posted 60 seconds
 * later: directly when there is no location or user, or else from an AppData callback (answer,
 * error, timeout, empty response or JSON exception). FapApplication.is_sync_panel_running is set
 * true on each start and false after each answer and on destroy.
 */
package com.app.fap.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.app.fap.FapApplication;
import com.app.fap.librairies.FapTools;
import com.app.fap.librairies.UtilsUser;
import com.app.fap.models.Campagnes;
import com.app.fap.models.IPBXInfo;
import com.app.fap.models.OpenCampagnes;
import com.app.fap.models.Panel;
import com.app.fap.models.Result;
import com.app.fap.webservices.AppData;
import com.app.fap.webservices.IAppData;

import java.util.ArrayList;

public class PanelService extends Service implements IAppData {

    /**
     * Delay in milliseconds, as used by Handler.postDelayed.
     */
    private static final int INTERVAL_TIME = 60000; // 60 seconds

    protected AppData appData;

    private Handler mHandler;

    private Runnable mRunnable = new Runnable() {

        @Override
        public void run() {
            Log.e("PanelService", "Run");

            if (getBaseContext() != null) {
                // Location lookup and the network request run on a new thread, keeping them off
                // the Handler's thread.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // AppData is created on the first run, with this service as the
                            // receiver of its callbacks.
                            if (appData == null) {
                                initAppData();
                            }

                            Location location = getCurrentLocation();

                            // When a request is sent, nothing is posted here; the next run is
                            // posted by whichever AppData callback answers it.
                            if (location != null && UtilsUser.getUser(getApplicationContext()) != null)
                                appData.getProximityPanel(UtilsUser.getUser(getApplicationContext()).getApi_key(),
                                        String.valueOf(location.getLatitude()),
                                        String.valueOf(location.getLongitude()));
                            else {
                                // Handler.postDelayed can be called from this worker thread; the
                                // run still happens on the Handler's own thread.
                                mHandler.postDelayed(mRunnable, INTERVAL_TIME);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
                t.start();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("PanelService", "onStartCommand");

        FapApplication.is_sync_panel_running = true;

        // Each start command makes a new Handler and triggers an immediate run. The run already
        // posted to the previous Handler is removed first, so only one poll chain is left.
        if (mHandler != null)
            mHandler.removeCallbacks(mRunnable);
        // new Handler() binds to the calling thread's Looper, which is the main thread for
        // onStartCommand.
        mHandler = new Handler();
        // Called directly rather than posted, so the first poll starts at once.
        mRunnable.run();

        // START_STICKY makes the system recreate the service after it is killed and call
        // onStartCommand again, which restarts the poll chain.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; returning null rejects bind requests.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.e("PanelService", "onDestroy");
        // Removes any run still waiting on the Handler, so no poll fires after the service is
        // destroyed.
        if (mHandler != null)
            mHandler.removeCallbacks(mRunnable);
        mRunnable = null;
        FapApplication.is_sync_panel_running = false;
        super.onDestroy();
    }

    /***
     * INITIALISATION APPDATA
     */
    private void initAppData() {
        // Built with no Context; this service is set as the target of its callbacks.
        this.appData = new AppData(null);
        appData.setInterfaceData(this);
    }

    private Location getCurrentLocation() {

        Location location = null;
        try {
            // FapTools.gpsTracker is shared and may be null; then the location stays null, and the
            // caller reposts the run itself.
            if (FapTools.gpsTracker != null) {
                if (FapTools.gpsTracker.canGetLocation()) {
                    location = FapTools.gpsTracker.getLocation();
                } else {
                    // With location unavailable, the settings prompt is shown and null is
                    // returned. As a result, each later run shows the prompt again until location
                    // can be read.
                    FapTools.gpsTracker.showSettingsAlert();
                }
            }
        } catch (Exception e) {
            // Any failure reading the tracker is logged and treated as no location.
            e.printStackTrace();
        }
        return location;
    }

    @Override
    public void resetSynch() {

    }

    @Override
    public void uploadPhotoResponse(Result result, int idPhotoLocal) {

    }

    @Override
    public void validatePanelResponse(Result result, int idPanelLocal) {

    }

    @Override
    public void updateUserResponse(Result result) {

    }

    @Override
    public void addPanelResponse(Result result, int idPanelLocal) {

    }

    @Override
    public void reportPanelResponse(Result result, int idPanelLocal) {

    }

    @Override
    public void getTestResponse(Result result) {

    }

    @Override
    public void refreshPanelsResponse(Result result) {

    }

    @Override
    public void getPanelsResponse(Result result, ArrayList<Panel> panels) {

    }

    @Override
    public void forgotPasswordResponse(Result result) {

    }

    @Override
    public void updatePasswordResponse(Result result) {

    }

    @Override
    public void loginResponse(Result result, long idUser, String rgpd, String rgpdText) {

    }

    @Override
    public void getCampagnesResponse(Result result, Campagnes campagnes, boolean noCampagne) {

    }

    @Override
    public void getOpenCampagnesResponse(Result result, OpenCampagnes campagnes, boolean isOpenCampagne) {

    }

    @Override
    public void updateUserPosition(Result result) {

    }

    @Override
    public void registerDeviceForUserResponse(Result result, IPBXInfo ipbxInfo) {

    }

    @Override
    public void requestError(String error) {
        Log.e("PanelService", "requestError");
        FapApplication.is_sync_panel_running = false;
        // Errors use the same 60-second delay as a normal answer; there is no shorter retry.
        mHandler.postDelayed(mRunnable, INTERVAL_TIME);
    }

    @Override
    public void getProximityPanelResponse(Result result) {
        Log.e("PanelService", "getProximityPanelResponse");
        // The Result content is not used here; the callback only clears the flag and posts the
        // next poll.
        FapApplication.is_sync_panel_running = false;
        mHandler.postDelayed(mRunnable, INTERVAL_TIME);
    }

    @Override
    public void updateRgpdResponse(Result result) {

    }

    @Override
    public void OnRgpdTextResponse(Result result, String rgpdText) {

    }

    @Override
    public void getLastAppVersionResponse(Result result, String version, String url, boolean isForceUpdate) {

    }

    @Override
    public void jsonKitException(Exception e) {
        Log.e("PanelService", "jsonKitException");
        FapApplication.is_sync_panel_running = false;
        mHandler.postDelayed(mRunnable, INTERVAL_TIME);
    }

    @Override
    public void timeOutServer() {
        Log.e("PanelService", "timeOutServer");
        FapApplication.is_sync_panel_running = false;
        mHandler.postDelayed(mRunnable, INTERVAL_TIME);
    }

    @Override
    public void emptyResponseServer() {
        Log.e("PanelService", "emptyResponseServer");
        FapApplication.is_sync_panel_running = false;
        mHandler.postDelayed(mRunnable, INTERVAL_TIME);
    }

    /**
     * Any message delivered to this Handler stops the service through stopSelf.
     */
    private Handler mHandlerStopService = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            stopSelf();
        }
    };
}
