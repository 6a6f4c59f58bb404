/*
 * Callback that updates the waiting message shown with a progress bar.
 */
package com.app.fap.interfaces;

public interface IProgressBar {
    void updateWaitingMessage(String messageToDisplay);
}
