// Stand-in for the Maps SDK's VisibleRegion: the bounds of what the map view shows.
package com.google.android.gms.maps.model;

/**
 * Only latLngBounds here; the Maps SDK class also has the corner points nearLeft, nearRight,
 * farLeft and farRight.
 */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
