// Stand-in for the Maps SDK's CameraUpdateFactory: the camera moves the app makes.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(map -> new CameraPosition(latLng, map.camera.zoom));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(map -> new CameraPosition(latLng, zoom));
    }

    /**
     * Fits the bounds, with padding pixels on each side, into the map view. Applying it before the
     * map view has been laid out throws IllegalStateException, as the SDK does.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(map -> {
            if (map.width <= 0 || map.height <= 0) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                        + "Most likely, layout has not yet occured for the map view. Either wait until layout has "
                        + "occurred or use newLatLngBounds(LatLngBounds, int, int, int) which allows you to specify "
                        + "the map's dimensions.");
            }
            return fit(bounds, map.width, map.height, padding);
        });
    }

    /** Centre of the bounds (in Mercator space) at the largest zoom at which they fit. */
    static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        if (east < west) {
            east += 1.0;
        }
        double north = Projection.worldY(bounds.northeast.latitude);
        double south = Projection.worldY(bounds.southwest.latitude);
        double spanX = (east - west) * Projection.TILE_SIZE;
        double spanY = (south - north) * Projection.TILE_SIZE;
        double freeX = width - 2.0 * padding;
        double freeY = height - 2.0 * padding;
        double zoom = GoogleMap.MAX_ZOOM;
        if (freeX <= 0 || freeY <= 0) {
            zoom = GoogleMap.MIN_ZOOM;
        } else {
            if (spanX > 0) {
                zoom = Math.min(zoom, Math.log(freeX / spanX) / Math.log(2));
            }
            if (spanY > 0) {
                zoom = Math.min(zoom, Math.log(freeY / spanY) / Math.log(2));
            }
        }
        float z = (float) zoom;
        if (z > zoom) {
            z = Math.nextDown(z);
        }
        LatLng centre = new LatLng(Projection.latitudeAt((north + south) / 2.0), Projection.longitudeAt((west + east) / 2.0));
        return new CameraPosition(centre, z);
    }
}
