/*
 * Runs as a WorkManager worker that downloads the user's panels page by page. doWork sets an
 * IAppData callback on its AppData, requests the page at FapApplication.panels_index and returns
 * taskResult at once. Each getPanelsResponse then asks for the next page until an empty page
 * arrives or the page count derived from FapApplication.panels_count is passed. After each
 * non-empty page it publishes a PANEL_UPDATED progress value so observers can refresh. The paging
 * state is held in static FapApplication fields shared with the rest of the app; this class reads
 * them but does not change them.
 */
package com.app.fap.service;

import android.content.Context;
import android.util.Log;

import androidx.work.CoroutineWorker;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.app.fap.FapApplication;
import com.app.fap.librairies.Constant;
import com.app.fap.librairies.FapTools;
import com.app.fap.librairies.UtilsUser;
import com.app.fap.models.Campagnes;
import com.app.fap.models.IPBXInfo;
import com.app.fap.models.OpenCampagnes;
import com.app.fap.models.Panel;
import com.app.fap.webservices.AppData;
import com.app.fap.webservices.IAppData;

import java.util.ArrayList;

import kotlin.coroutines.Continuation;

public class UploadWorker extends CoroutineWorker {

    /**
     * Used as the log tag.
     */
    public static final String TAG = "UploadWorker";


    AppData appData;

    Context mContext;

    /**
     * What doWork returns: success once the first page is asked for. The callbacks (retry on
     * server timeout, success on an empty page) come after doWork returns, on the main thread,
     * and paging goes on from them.
     */
    ListenableWorker.Result taskResult = ListenableWorker.Result.success();

    public UploadWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.mContext = context;
        // Each worker instance gets its own AppData, built with the worker's Context.
        appData = new AppData(context);
    }


    @Override
    public Object doWork(Continuation<? super Result> continuation) {

        Log.e(TAG, "doWork");
        appData.setInterfaceData(new IAppData() {
            @Override
            public void resetSynch() {

            }

            @Override
            public void uploadPhotoResponse(com.app.fap.models.Result result, int idPhotoLocal) {

            }

            @Override
            public void validatePanelResponse(com.app.fap.models.Result result, int idPanelLocal) {

            }

            @Override
            public void timeOutServer() {
                // Only a value set before doWork returns reaches WorkManager (see taskResult).
                taskResult = ListenableWorker.Result.retry();
            }

            @Override
            public void updateUserResponse(com.app.fap.models.Result result) {

            }

            @Override
            public void addPanelResponse(com.app.fap.models.Result result, int idPanelLocal) {

            }

            @Override
            public void reportPanelResponse(com.app.fap.models.Result result, int idPanelLocal) {

            }

            @Override
            public void getTestResponse(com.app.fap.models.Result result) {

            }

            @Override
            public void refreshPanelsResponse(com.app.fap.models.Result result) {

            }

            @Override
            public void getPanelsResponse(com.app.fap.models.Result result, ArrayList<Panel> panels) {

                // panels must be non-null; size() is called before any check.
                Log.e("test", "getPanelsResponse: panel size : " + panels.size() + " index : " + FapApplication.panels_index);

                // An empty page ends paging, unless panels_index is 2, where an empty page still
                // falls through to the next request. For example, an empty page at index 3 sets
                // success and sends nothing more.
                if (panels.size() <= 0 && FapApplication.panels_index != 2) {
                    taskResult = ListenableWorker.Result.success();
                } else {
                    try {
                        // The page count is panels_count divided by NB_PANEL_LIMIT_DATA_SYNC and
                        // passed through FapTools.roundUp. Another page is requested while
                        // panels_index is at most that count plus one.
                        int nb_requests = FapTools.roundUp(FapApplication.panels_count / Constant.NB_PANEL_LIMIT_DATA_SYNC);
                        if (FapApplication.panels_index <= nb_requests + 1)
                            getPanels();
                    } catch (Exception e) {
                        // A failed request is only logged; progress is still published below.
                        e.printStackTrace();
                    }

                    // Progress is published for every non-empty page, including the last one,
                    // after which no further request is made.
                    Data data = new Data.Builder()
                            .putBoolean("PANEL_UPDATED", true)
                            .build();
                    setProgressAsync(data);

                }
            }

            @Override
            public void forgotPasswordResponse(com.app.fap.models.Result result) {

            }

            @Override
            public void updatePasswordResponse(com.app.fap.models.Result result) {

            }

            @Override
            public void loginResponse(com.app.fap.models.Result result, long idUser, String rgpd, String rgpdText) {

            }

            @Override
            public void getCampagnesResponse(com.app.fap.models.Result result, Campagnes campagnes, boolean noCampagne) {

            }

            @Override
            public void getOpenCampagnesResponse(com.app.fap.models.Result result, OpenCampagnes campagnes, boolean isOpenCampagne) {

            }

            @Override
            public void updateUserPosition(com.app.fap.models.Result result) {

            }

            @Override
            public void registerDeviceForUserResponse(com.app.fap.models.Result result, IPBXInfo ipbxInfo) {

            }

            @Override
            public void requestError(String error) {

            }

            @Override
            public void getProximityPanelResponse(com.app.fap.models.Result result) {

            }

            @Override
            public void updateRgpdResponse(com.app.fap.models.Result result) {

            }

            @Override
            public void OnRgpdTextResponse(com.app.fap.models.Result result, String rgpdText) {

            }

            @Override
            public void getLastAppVersionResponse(com.app.fap.models.Result result, String version, String url, boolean isForceUpdate) {

            }

            @Override
            public void jsonKitException(Exception e) {

            }

            @Override
            public void emptyResponseServer() {

            }
        });


        // Requests the first page; later pages are requested from getPanelsResponse.
        getPanels();

        return taskResult;
    }

    void getPanels() {
        Log.e("test", "getPanels: " + FapApplication.panels_index);
        // Sends the API key, user id, current page index, the user's stored coordinates and the
        // saved panel timestamp, all read through UtilsUser for the stored user.
        appData.getPanelsWithIndex(UtilsUser.getUser(mContext).getApi_key(), UtilsUser.getUser(mContext).getIdUser(), FapApplication.panels_index
                , UtilsUser.getUser(mContext).getLatitude(), UtilsUser.getUser(mContext).getLongitude(), UtilsUser.getPanelTimeStamp(mContext));
    }
}
