/*
 * Defines how AppData reports each web-service answer back to its listener. Every answer comes
 * with a Result holding the server's state and message, plus whatever that request parsed or
 * stored. Answers about one panel or photo also carry its local id, so the listener can tell which
 * local record the answer concerns. Failures that happen before any Result exists arrive through
 * requestError, jsonKitException, timeOutServer or emptyResponseServer instead.
 */
package com.app.fap.webservices;

import com.app.fap.models.Campagnes;
import com.app.fap.models.IPBXInfo;
import com.app.fap.models.OpenCampagnes;
import com.app.fap.models.Panel;
import com.app.fap.models.Result;

import java.util.ArrayList;

/**
 * Answers of the web services (AppData), always delivered on the main thread. Each Result carries
 * the server's state and message.
 */
public interface IAppData {

    void resetSynch();

    /** Answer of AppData.uploadPhoto, with the photo's idPanelPhotoLocal. */
    void uploadPhotoResponse(Result result, int idPhotoLocal);

    /** Answer of AppData.validatePanel, with the panel's idPanelLocal. */
    void validatePanelResponse(Result result, int idPanelLocal);

    void updateUserResponse(Result result);

    /** Answer of AppData.addPanel, with the panel's idPanelLocal (its server id is stored then). */
    void addPanelResponse(Result result, int idPanelLocal);

    /** Answer of AppData.reportPanel, with the panel's idPanelLocal. */
    void reportPanelResponse(Result result, int idPanelLocal);

    void getTestResponse(Result result);

    /**
     * Carries only a Result, unlike getPanelsResponse, which also hands over the page it stored.
     */
    void refreshPanelsResponse(Result result);

    /** One page of AppData.getPanelsWithIndex, already stored; empty past the last page. */
    void getPanelsResponse(Result result, ArrayList<Panel> panels);

    void forgotPasswordResponse(Result result);

    void updatePasswordResponse(Result result);

    /**
     * Answer of login and biometricLogin: the stored user's id (0 on failure), its RGPD acceptance
     * ("1" accepted, "0" not yet) and the RGPD text to show.
     */
    void loginResponse(Result result, long idUser, String rgpd, String rgpdText);

    /** The user's campaigns; the flag is true when the user has no campaign at all. */
    void getCampagnesResponse(Result result, Campagnes campagnes, boolean noCampagne);

    void getOpenCampagnesResponse(Result result, OpenCampagnes campagnes, boolean isOpenCampagne);

    /**
     * Has no Response suffix, unlike its siblings, but it is the same kind of answer and carries
     * only a Result.
     */
    void updateUserPosition(Result result);

    void registerDeviceForUserResponse(Result result, IPBXInfo ipbxInfo);

    /** A request failed (no connection, server error, refusal of a panel page...). */
    void requestError(String error);

    void getProximityPanelResponse(Result result);

    void updateRgpdResponse(Result result);

    void OnRgpdTextResponse(Result result, String rgpdText);

    void getLastAppVersionResponse(Result result, String version, String url, boolean isForceUpdate);

    /** The answer was not valid JSON. */
    void jsonKitException(Exception e);

    /** The server did not answer in time. */
    void timeOutServer();

    /** The server answered with an empty body. */
    void emptyResponseServer();
}
