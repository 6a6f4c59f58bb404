/*
 * Handles marker clicks. Clusters are treated as in IMarkerClickListener: below zoom 18 the camera
 * zooms toward them and the clustering radius is refreshed, and at 18 or more the
 * OverlappingMarkerSpiderfier spreads them out. Every plain marker has the camera recentred with a
 * density-based pixel offset. Only when the marker's data is a Panel is the info-window popup
 * prepared and the marker then reported as current through IMapItinaryUpdateCurrentMarker. Every
 * click is consumed.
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
import com.app.fap.models.Panel;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

public class IMarkerItinaryClickListener implements GoogleMap.OnMarkerClickListener {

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
     * Told about each clicked Panel marker after its popup is prepared; set only by the
     * six-argument constructor.
     */
    IMapItinaryUpdateCurrentMarker iMapItinaryUpdateCurrentMarker;

    /**
     * Sets only the activity, the map and the popup manager; oms, clusterSettings and
     * iMapItinaryUpdateCurrentMarker stay null.
     */
    public IMarkerItinaryClickListener(Activity activity, GoogleMap mMap, IInfoWindowPopupMarkerManager iInfoWindowPopupMarkerManager) {
        super();

        // Init
        this.mMap = mMap;
        this.activity = activity;
        this.iInfoWindowPopupMarkerManager = iInfoWindowPopupMarkerManager;
    }

    /**
     * Full setup with everything the cluster path and the Panel path use.
     */
    public IMarkerItinaryClickListener(Activity activity, GoogleMap mMap, IInfoWindowPopupMarkerManager iInfoWindowPopupMarkerManager, OverlappingMarkerSpiderfier oms, ClusteringSettings clusterSettings, IMapItinaryUpdateCurrentMarker iMapItinaryUpdateCurrentMarker) {
        super();

        // Init
        this.mMap = mMap;
        this.activity = activity;
        this.iInfoWindowPopupMarkerManager = iInfoWindowPopupMarkerManager;
        this.clusterSettings = clusterSettings;

        this.oms = oms;

        this.iMapItinaryUpdateCurrentMarker = iMapItinaryUpdateCurrentMarker;

    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        // Cluster Marker ?
        if (marker.isCluster()) {

            // Zoom threshold as in the plain listener: zoom in by the MapTools step and refresh
            // the clustering radius below 18, and spider the markers out at 18 or more.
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
            if (marker.getData() instanceof Panel) {
                // A plain marker without Panel data is only recentred. For a Panel marker the
                // popup is prepared first and the marker is reported as current afterwards.
                iInfoWindowPopupMarkerManager.preparePopup(marker);

                iMapItinaryUpdateCurrentMarker.updateCurrentMarker(marker);

            }

        }

        // True consumes the click, so the map's default info window and camera move are skipped.
        return true;
    }


    /**
     * Recentres the camera on a point offset to the right of and above the marker, so the marker
     * sits left of and below the centre.
     */
    private void centerMapToMarker(Marker marker) {

        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Different screen densities need different offsets
        float defaultYOffset = 200f;
        float defaultXOffset = 40f;

        // Pixel offsets by density. Densities not listed, and XHIGH, keep 200/40; XXHIGH changes
        // only X to 50.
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
        // For example, at DENSITY_XXHIGH a marker at (300, 1000) gives a target of (350, 800),
        // since screen y grows downward.
        Point targetPoint = new Point(markerPoint.x + (int) defaultXOffset, markerPoint.y - (int) defaultYOffset);
        LatLng targetPosition = proj.fromScreenLocation(targetPoint);

        // Unproject and animate camera
        CameraUpdate center = CameraUpdateFactory.newLatLng(targetPosition);
        // The animation targets the unprojected offset point, not the marker's own position.
        mMap.animateCamera(center);

    }


}
