/*
 * Callback that resets the synchronization menu text according to the sync flag.
 */
package com.app.fap.interfaces;

public interface IMenuUpdateText {
    void resetSynchroText(boolean isSync);
}
