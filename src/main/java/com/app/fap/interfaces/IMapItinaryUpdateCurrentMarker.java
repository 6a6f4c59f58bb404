/*
 * Callback that tells the map which marker is now the current one.
 */
package com.app.fap.interfaces;

import com.androidmapsextensions.Marker;

public interface IMapItinaryUpdateCurrentMarker {
    void updateCurrentMarker(Marker marker);
}
