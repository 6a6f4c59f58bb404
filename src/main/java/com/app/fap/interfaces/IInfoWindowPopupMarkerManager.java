/*
 * Callback that prepares an info-window popup for a clicked map marker.
 */
package com.app.fap.interfaces;

import com.androidmapsextensions.Marker;

public interface IInfoWindowPopupMarkerManager {

    void preparePopup(Marker marker);

}
