package com.app.fap.interfaces;

/**
 * Receives the result of downloading a new version of the app.
 */
public interface IUpdateAppTaskListener {

    /**
     * Success reports where the downloaded file was saved; failure reports a reason.
     */
    void downloadAppNewVersionDone(String pathFile);

    void downloadAppNewVersionFailed(String reason);


}
