/*
 * Callback that receives each updated Android Location.
 */
package com.app.fap.interfaces;

import android.location.Location;

public interface ILocationReceiver {
    void locationUpdated(Location location);
}
