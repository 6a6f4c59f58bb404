// Stand-in for the Maps SDK's Polyline: a line on the stand-in map (the map keeps and draws its own copy
// of the PolylineOptions); android-maps-extensions only removes it.
package com.google.android.gms.maps.model;

/**
 * Only remove() here; the Maps SDK Polyline also has getters and setters such as setPoints.
 */
public final class Polyline {
    private final Runnable removed;

    /** Made by GoogleMap.addPolyline: removed takes it off the map. */
    public Polyline(Runnable removed) {
        this.removed = removed;
    }

    public void remove() {
        removed.run();
    }
}
