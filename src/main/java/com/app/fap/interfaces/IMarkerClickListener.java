/*
 * Handles clicks on map markers. A cluster marker either zooms the camera toward itself and
 * refreshes the clustering radius through MapTools, or, once the zoom reaches 18, is spread out by
 * the OverlappingMarkerSpiderfier. A plain marker first has the camera shifted so that it sits
 * off-centre for its info window, and then the click is handed to IInfoWindowPopupMarkerManager.
 * Every click is reported as consumed.
 */
package com.app.fap.interfaces;

import android.app.Activity;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.app.fap.librairies.MapTools;
import com.app.fap.maputils.OverlappingMarkerSpiderfier;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

public class IMarkerClickListener implements GoogleMap.OnMarkerClickListener {
    // Variables

    private Activity activity;
    OverlappingMarkerSpiderfier oms;

    // Interact with the InfoWindow popup
    private IInfoWindowPopupMarkerManager iInfoWindowPopupMarkerManager;

    // Cluster Settings (Bean)
    private ClusteringSettings clusterSettings;

    // GoogleMap Shortcut
    GoogleMap mMap;

    /**
     * Sets up only what the plain-marker path needs; oms and clusterSettings stay null.
     */
    public IMarkerClickListener(Activity activity, GoogleMap mMap, IInfoWindowPopupMarkerManager iInfoWindowPopupMarkerManager) {
        super();

        // Init
        this.mMap = mMap;
        this.activity = activity;
        this.iInfoWindowPopupMarkerManager = iInfoWindowPopupMarkerManager;
    }

    /**
     * Full setup, adding the spiderfier and the clustering settings that the cluster path hands to
     * MapTools.
     */
    public IMarkerClickListener(Activity activity, GoogleMap mMap, IInfoWindowPopupMarkerManager iInfoWindowPopupMarkerManager, OverlappingMarkerSpiderfier oms, ClusteringSettings clusterSettings) {
        super();

        // Init
        this.mMap = mMap;
        this.activity = activity;
        this.iInfoWindowPopupMarkerManager = iInfoWindowPopupMarkerManager;
        this.clusterSettings = clusterSettings;

        this.oms = oms;

    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // Cluster Marker ?
        if (marker != null && marker.isCluster()) {

            // Below zoom 18 the camera zooms in on the cluster by the step from
            // MapTools.dynamicZoomLevel and the clustering radius is recomputed; at 18 or more the
            // cluster's markers are spidered out instead. For example, at zoom 15 with a step of 2
            // the camera moves to zoom 17, centred on the cluster.
            if (mMap.getCameraPosition().zoom < 18) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(),
                        mMap.getCameraPosition().zoom + MapTools.dynamicZoomLevel(mMap)));
                MapTools.updateClusteringRadius(activity, clusterSettings, mMap);
            } else {
                oms.spiderListener(marker);
            }

            // Show simple Marker
        } else {

            // reCenter the GoogleMap based on InfoWindow Anchor
            centerMapToMarker(marker);

            // Delegate to InfoWindow Marker Manager
            if( iInfoWindowPopupMarkerManager != null) {
                iInfoWindowPopupMarkerManager.preparePopup(marker);
            }

        }

        // Returning true consumes the click, so the map's default marker handling (its own info
        // window and camera move) does not run.
        return true;
    }

    /**
     * Makes the point a fixed pixel offset to the right of and above the marker the new camera
     * centre, so the marker ends up left of and below the centre, which leaves room above it.
     */
    private void centerMapToMarker(Marker marker) {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Different screen densities need different offsets
        float defaultYOffset = 200f;
        float defaultXOffset = 40f;

        // Offsets are in pixels and chosen by screen density. XHIGH keeps the 200/40 defaults,
        // XXHIGH changes only X to 50, and any density not listed also keeps 200/40.
        switch (displaymetrics.densityDpi) {
            case DisplayMetrics.DENSITY_MEDIUM:
                defaultYOffset = 100f;
                defaultXOffset = 25f;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                defaultYOffset = 150f;
                defaultXOffset = 30f;
                break;
            case DisplayMetrics.DENSITY_LOW:
                defaultYOffset = 80f;
                defaultXOffset = 20f;
                break;
            case DisplayMetrics.DENSITY_XHIGH:

                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                defaultXOffset = 50f;
                break;
        }

        // Project position
        Projection proj = mMap.getProjection();
        Point markerPoint = proj.toScreenLocation(marker.getPosition());
        // Screen y grows downward, so subtracting moves the target up. For example, at
        // DENSITY_HIGH a marker at (500, 800) gives a target of (530, 650).
        Point targetPoint = new Point(markerPoint.x + (int) defaultXOffset, markerPoint.y - (int) defaultYOffset);
        // Converts the shifted pixel back to a LatLng with the same projection so the camera can
        // animate to it.
        LatLng targetPosition = proj.fromScreenLocation(targetPoint);

        // Unproject and animate camera
        CameraUpdate center = CameraUpdateFactory.newLatLng(targetPosition);
        mMap.animateCamera(center);

    }

}
