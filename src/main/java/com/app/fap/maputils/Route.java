/*
 * Built from a directions JSON answer by buildWithJSON, which sums every leg of the first route
 * and decodes its overview polyline. drawOnMap then draws those points, or a straight start-to-end
 * line when there are none, and boundsMap frames them in the camera. The fields are public and
 * filled only by buildWithJSON.
 */
package com.app.fap.maputils;

import android.content.Context;
import android.graphics.Color;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Polyline;
import com.androidmapsextensions.PolylineOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The first route of a directions answer: its distance (metres), duration (seconds), start, end
 * and the points of its overview polyline.
 */
public class Route {

    public int distance;
    public int duration;
    public LatLng startLocation;
    public LatLng endLocation;
    /**
     * Starts empty, which drawOnMap takes as the sign to draw a straight line instead.
     */
    public List<LatLng> points = new ArrayList<>();

    /**
     * An answer without a route gives a Route whose start and end are null.
     */
    public static Route buildWithJSON(JSONObject json) {
        Route route = new Route();
        // The opt* calls return null or defaults for missing keys instead of throwing, so an
        // answer without routes gives distance 0 and duration 0.
        JSONArray routes = json.optJSONArray("routes");
        if (routes == null || routes.length() == 0)
            return route;
        JSONObject first = routes.optJSONObject(0);
        JSONArray legs = first.optJSONArray("legs");
        if (legs == null || legs.length() == 0)
            return route;
        // Totals are summed over all legs: legs of 1200 m and 800 m give a distance of 2000.
        for (int i = 0; i < legs.length(); i++) {
            JSONObject leg = legs.optJSONObject(i);
            route.distance += leg.optJSONObject("distance").optInt("value");
            route.duration += leg.optJSONObject("duration").optInt("value");
        }
        // The route starts at the first leg's start and ends at the last leg's end; with a single
        // leg both come from index 0.
        route.startLocation = toLatLng(legs.optJSONObject(0).optJSONObject("start_location"));
        route.endLocation = toLatLng(legs.optJSONObject(legs.length() - 1).optJSONObject("end_location"));
        JSONObject overview = first.optJSONObject("overview_polyline");
        // Without an overview_polyline the points stay empty; an empty points string also decodes
        // to an empty list.
        if (overview != null)
            route.points = decodePolyline(overview.optString("points"));
        return route;
    }

    private static LatLng toLatLng(JSONObject location) {
        return location == null ? null : new LatLng(location.optDouble("lat"), location.optDouble("lng"));
    }

    /**
     * The encoded polyline format of the directions answers: each coordinate is a zig-zag
     * delta in 1e-5 degrees, written in 5-bit chunks offset by 63.
     */
    static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0, lat = 0, lng = 0;
        // Values alternate latitude then longitude; each pair is a delta from the previous point,
        // accumulated in lat and lng.
        while (index < encoded.length()) {
            int[] value = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0, result = 0, b;
                do {
                    // Each character minus 63 is a 6-bit chunk: bit 0x20 says another chunk
                    // follows, and the low five bits are placed at increasing shifts. A string
                    // that ends inside a value makes charAt throw StringIndexOutOfBoundsException.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Zig-zag decoding: an even result is the positive delta result/2, an odd one a
                // negative delta. For example '@' (64) gives chunk 1, odd, so ~(1 >> 1) = -1, and
                // 'A' (65) gives chunk 2, so +1.
                value[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += value[0];
            lng += value[1];
            // The integers count 1e-5 degrees: an accumulated lat of 150000 gives 1.5 degrees.
            points.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return points;
    }

    public Polyline drawOnMap(Context context, GoogleMap map, String colorCode) {
        // Color.parseColor throws IllegalArgumentException for a code it cannot parse.
        PolylineOptions options = new PolylineOptions().width(8).color(Color.parseColor(colorCode));
        if (points.isEmpty()) {
            options.add(startLocation, endLocation);
        } else {
            options.addAll(points);
        }
        return map.addPolyline(options);
    }

    /**
     * Fits the camera to the start, the end and the route's points.
     */
    public void boundsMap(GoogleMap map, LatLng start, LatLng end) {
        // Start and end are included even when the points already cover them, so the camera frames
        // the requested places too; 100 is the padding in pixels around the bounds.
        LatLngBounds.Builder builder = new LatLngBounds.Builder().include(start).include(end);
        for (LatLng point : points)
            builder.include(point);
        try {
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
        } catch (IllegalStateException e) {
            // The map has no size yet: the camera moves to the route's middle instead.
            map.moveCamera(CameraUpdateFactory.newLatLng(builder.build().getCenter()));
        }
    }
}
