// Stand-in for the Maps SDK's CameraPosition: where the camera looks (target) and how close (zoom).
// The stand-in renderer draws straight down and north up, so it has no tilt or bearing.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    /**
     * The SDK has no public two-argument constructor; it takes tilt and bearing too, or uses
     * CameraPosition.fromLatLngZoom.
     */
    public CameraPosition(LatLng target, float zoom) {
        if (target == null) {
            throw new NullPointerException("camera target must not be null.");
        }
        this.target = target;
        this.zoom = zoom;
    }
}
