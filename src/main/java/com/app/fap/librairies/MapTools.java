/*
 * Map helpers: they build a driving directions URL, choose how many zoom levels a cluster tap
 * adds, and rescale clustering to the screen and the camera zoom. The two zoom-based methods read
 * the camera as it is at the moment of the call, so each result reflects only the current
 * position.
 */
package com.app.fap.librairies;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.app.fap.R;
import com.google.android.gms.maps.model.LatLng;

public class MapTools {

    /**
     * Map width, in dp, of one zoom-0 tile: the whole world, 360 degrees of longitude.
     */
    private static final double WORLD_WIDTH_DP = 256;

    /**
     * The directions request from -> to, driving, on the directions service named by
     * R.string.directions_url, e.g. ...directions/json?origin=48.85,2.35&destination=48.86,2.29&mode=driving.
     */
    public static String getGoogleDirectionUrl(LatLng from, LatLng to, Context context) {
        // from, to and context must be non-null; the coordinates go in as Java prints doubles,
        // without URL encoding.
        return context.getString(R.string.directions_url)
                + "?origin=" + from.latitude + "," + from.longitude
                + "&destination=" + to.latitude + "," + to.longitude
                + "&mode=driving";
    }

    /**
     * Zoom levels to add on a cluster tap: big steps when far out, one level when close in.
     * For example, a tap at zoom 6 goes to 9, at 10 to 12, at 15 to 16.
     */
    public static float dynamicZoomLevel(GoogleMap map) {
        // The result is a step to add to the current zoom, not a target level, and the thresholds
        // are tested lowest first.
        float zoom = map.getCameraPosition().zoom;
        if (zoom < 8)
            return 3;
        if (zoom < 12)
            return 2;
        return 1;
    }

    /**
     * Resizes the clusters for the map's zoom, so the panels of a street come apart as the user
     * zooms in: a cluster is a square of about a quarter of the screen's width (at most the
     * library's default), narrowed to a half from zoom 14 and to a quarter from zoom 16. The map
     * gets a copy of the settings with that size (it ignores settings equal to the ones it holds,
     * and those are the caller's object); the caller's settings are left as they are. Nothing
     * happens without settings (maps without clustering).
     */
    public static void updateClusteringRadius(Activity activity, ClusteringSettings clusteringSettings, GoogleMap map) {
        if (activity == null || clusteringSettings == null || map == null)
            return;
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The shorter side in dp, so turning the device changes nothing; for example, 1080x2340 px
        // at density 2.75 gives about 392.7 dp, whose quarter of 98.2 times 360/256 is about
        // 138.1, before the cap at the default size.
        double screenWidthDp = Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density;
        // The library's cluster size is in zoom-0 degrees: 360 degrees span WORLD_WIDTH_DP.
        double clusterSize = Math.min(screenWidthDp / 4 * 360 / WORLD_WIDTH_DP, ClusteringSettings.DEFAULT_CLUSTER_SIZE);
        // Written as !(x > 0) so that a NaN size, from zero pixels at zero density, falls back to
        // the default along with a zero one.
        if (!(clusterSize > 0))
            clusterSize = ClusteringSettings.DEFAULT_CLUSTER_SIZE;
        float zoom = map.getCameraPosition().zoom;
        // In the example, about 138.1 becomes about 34.5 from zoom 16 and about 69 from zoom 14.
        if (zoom >= 16)
            clusterSize /= 4;
        else if (zoom >= 14)
            clusterSize /= 2;
        map.setClustering(new ClusteringSettings()
                .enabled(clusteringSettings.isEnabled())
                .clusterOptionsProvider(clusteringSettings.getClusterOptionsProvider())
                .addMarkersDynamically(clusteringSettings.isAddMarkersDynamically())
                .minMarkersCount(clusteringSettings.getMinMarkersCount())
                .clusterSize(clusterSize));
    }
}
