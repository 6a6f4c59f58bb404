/*
 * Keeps, for one spread at a time, parallel lists of the moved markers, their former positions and
 * cluster groups, and the legs drawn for them. spiderListener first undoes any previous spread. It
 * then places each marker of the tapped cluster at an equal angle on a circle measured in screen
 * pixels, converted back to map coordinates through the map's projection. unspiderfy walks the
 * same lists to put every marker back before they are emptied.
 */
package com.app.fap.maputils;

import android.graphics.Color;
import android.graphics.Point;

import com.androidmapsextensions.ClusterGroup;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.Polyline;
import com.androidmapsextensions.PolylineOptions;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Spreads the markers of a cluster on a circle around it, each joined to the centre by a leg, so
 * that panels standing at the same place can be tapped one by one. The markers are taken out of
 * clustering while spread; the next spread, or initMarkerArrays, puts them back.
 */
public class OverlappingMarkerSpiderfier {

    /**
     * The radius is LEG_PIXELS plus LEG_PIXELS_PER_MARKER per marker: 5 markers give 60 + 6 × 5 =
     * 90 screen pixels, so larger clusters get a wider circle.
     */
    private static final int LEG_PIXELS = 60;
    private static final int LEG_PIXELS_PER_MARKER = 6;

    private final GoogleMap map;
    /**
     * The three lists below are indexed alike with this one: entry i of each belongs to the same
     * marker, which unspiderfy relies on to restore it.
     */
    private final List<Marker> spreadMarkers = new ArrayList<>();
    private final List<LatLng> originalPositions = new ArrayList<>();
    private final List<Integer> originalGroups = new ArrayList<>();
    private final List<Polyline> legs = new ArrayList<>();

    public OverlappingMarkerSpiderfier(GoogleMap map) {
        this.map = map;
    }

    /**
     * Forgets the spread markers and their legs, e.g. before the map is cleared.
     */
    public void initMarkerArrays() {
        // Only the bookkeeping is cleared: markers keep their spread positions and legs stay drawn
        // unless the map itself is cleared.
        spreadMarkers.clear();
        originalPositions.clear();
        originalGroups.clear();
        legs.clear();
    }

    public void spiderListener(Marker cluster) {
        // Undone first, so that tapping a second cluster restores the markers of the first before
        // new ones are recorded.
        unspiderfy();
        List<Marker> markers = cluster.getMarkers();
        if (markers == null || markers.isEmpty())
            return;
        Projection projection = map.getProjection();
        // Working in screen pixels gives a circle of the same look at every zoom level; the
        // projection turns each point back into a LatLng.
        Point centre = projection.toScreenLocation(cluster.getPosition());
        int radius = LEG_PIXELS + LEG_PIXELS_PER_MARKER * markers.size();
        for (int i = 0; i < markers.size(); i++) {
            Marker marker = markers.get(i);
            // Equal steps around the full turn: with 4 markers, i = 1 is at π/2, which on screen
            // (y growing downward) is directly below the centre, so markers follow each other
            // clockwise.
            double angle = 2 * Math.PI * i / markers.size();
            Point point = new Point(centre.x + (int) (radius * Math.cos(angle)), centre.y + (int) (radius * Math.sin(angle)));
            LatLng spread = projection.fromScreenLocation(point);
            spreadMarkers.add(marker);
            originalPositions.add(marker.getPosition());
            originalGroups.add(marker.getClusterGroup());
            // Taken out of clustering so the clusterer does not gather the moved marker back into
            // the cluster; the former group is restored by unspiderfy.
            marker.setClusterGroup(ClusterGroup.NOT_CLUSTERED);
            marker.setPosition(spread);
            legs.add(map.addPolyline(new PolylineOptions().add(cluster.getPosition(), spread).width(3).color(Color.DKGRAY)));
        }
    }

    private void unspiderfy() {
        for (Polyline leg : legs)
            leg.remove();
        for (int i = 0; i < spreadMarkers.size(); i++) {
            spreadMarkers.get(i).setPosition(originalPositions.get(i));
            spreadMarkers.get(i).setClusterGroup(originalGroups.get(i));
        }
        // The lists are emptied after restoring, so a second call does nothing.
        initMarkerArrays();
    }
}
