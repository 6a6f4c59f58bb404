/*
 * Stand-in part: the directions service the app calls for its itinerary screen, answering in the
 * shape of the Google Directions JSON. The route is computed from the two points it is given: it
 * runs along the origin's latitude to a corner point (origin latitude, destination longitude),
 * then along the destination's longitude; distances are haversine metres, durations at 40 km/h.
 */
package fapserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Directions {

    /**
     * Points farther apart than this (metres) have no driving route between them, as across an
     * ocean: the answer is ZERO_RESULTS.
     */
    public static final double MAX_ROUTE_METRES = 3_000_000;

    /** Speed used for every duration, in km/h. */
    public static final double SPEED_KMH = 40.0;

    private Directions() {
    }

    /**
     * The whole answer for origin and destination given as "lat,lng" texts; status ZERO_RESULTS
     * with no route when either is missing or not a valid coordinate, or when they are farther
     * apart than MAX_ROUTE_METRES.
     */
    public static Map<String, Object> answer(String origin, String destination) {
        // Only "lat,lng" texts are read here; the Google Directions service also takes addresses
        // and place IDs, which this stub cannot parse, so they fall to the ZERO_RESULTS answer
        // below.
        double[] o = parse(origin);
        double[] d = parse(destination);
        Map<String, Object> out = new LinkedHashMap<>();
        // Missing or unreadable points give ZERO_RESULTS in this stub, unlike the Google
        // Directions service, which answers INVALID_REQUEST when origin or destination is missing
        // and NOT_FOUND when one cannot be geocoded; the fixed distance limit also stands in for
        // the real road network.
        if (o == null || d == null || haversine(o[0], o[1], d[0], d[1]) > MAX_ROUTE_METRES) {
            out.put("geocoded_waypoints", new ArrayList<>());
            out.put("routes", new ArrayList<>());
            out.put("status", "ZERO_RESULTS");
            return out;
        }
        double[] corner = {o[0], d[1]};

        List<Object> steps = new ArrayList<>();
        double d1 = haversine(o[0], o[1], corner[0], corner[1]);
        double d2 = haversine(corner[0], corner[1], d[0], d[1]);
        String firstHeading = null;
        if (d1 >= 0.5) {
            firstHeading = d[1] >= o[1] ? "east" : "west";
            steps.add(step(o, corner, d1, "Head <b>" + firstHeading + "</b>"));
        }
        if (d2 >= 0.5 || steps.isEmpty()) {
            String heading = d[0] >= o[0] ? "north" : "south";
            String text;
            if (firstHeading == null) {
                text = "Head <b>" + heading + "</b>";
            } else {
                boolean left = (firstHeading.equals("east") && heading.equals("north"))
                        || (firstHeading.equals("west") && heading.equals("south"));
                text = "Turn <b>" + (left ? "left" : "right") + "</b> and head <b>" + heading + "</b>";
            }
            steps.add(step(steps.isEmpty() ? o : corner, d, d2 + (steps.isEmpty() ? d1 : 0), text));
        }
        double total = d1 + d2;

        Map<String, Object> leg = new LinkedHashMap<>();
        leg.put("distance", distance(total));
        leg.put("duration", duration(total));
        leg.put("end_address", fmt(d[0]) + "," + fmt(d[1]));
        leg.put("end_location", latLng(d));
        leg.put("start_address", fmt(o[0]) + "," + fmt(o[1]));
        leg.put("start_location", latLng(o));
        leg.put("steps", steps);
        leg.put("traffic_speed_entry", new ArrayList<>());
        leg.put("via_waypoint", new ArrayList<>());

        Map<String, Object> bounds = new LinkedHashMap<>();
        bounds.put("northeast", latLng(new double[]{Math.max(o[0], d[0]), Math.max(o[1], d[1])}));
        bounds.put("southwest", latLng(new double[]{Math.min(o[0], d[0]), Math.min(o[1], d[1])}));

        Map<String, Object> overview = new LinkedHashMap<>();
        overview.put("points", encodePolyline(new double[][]{o, corner, d}));

        List<Object> legs = new ArrayList<>();
        legs.add(leg);
        Map<String, Object> route = new LinkedHashMap<>();
        route.put("bounds", bounds);
        route.put("copyrights", "Map data: server stand-in");
        route.put("legs", legs);
        route.put("overview_polyline", overview);
        route.put("summary", "Via " + fmt(corner[0]) + "," + fmt(corner[1]));
        route.put("warnings", new ArrayList<>());
        route.put("waypoint_order", new ArrayList<>());

        List<Object> routes = new ArrayList<>();
        routes.add(route);
        List<Object> waypoints = new ArrayList<>();
        for (int k = 0; k < 2; k++) {
            Map<String, Object> w = new LinkedHashMap<>();
            w.put("geocoder_status", "OK");
            w.put("types", new ArrayList<>());
            waypoints.add(w);
        }
        out.put("geocoded_waypoints", waypoints);
        out.put("routes", routes);
        out.put("status", "OK");
        return out;
    }

    private static Map<String, Object> step(double[] from, double[] to, double metres, String html) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("distance", distance(metres));
        s.put("duration", duration(metres));
        s.put("end_location", latLng(to));
        s.put("html_instructions", html);
        Map<String, Object> poly = new LinkedHashMap<>();
        poly.put("points", encodePolyline(new double[][]{from, to}));
        s.put("polyline", poly);
        s.put("start_location", latLng(from));
        s.put("travel_mode", "DRIVING");
        return s;
    }

    /** "lat,lng" to {lat, lng}, or null when missing or outside the valid ranges. */
    static double[] parse(String text) {
        if (text == null) return null;
        String[] parts = text.trim().split(",");
        if (parts.length != 2) return null;
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            if (Double.isNaN(lat) || Double.isNaN(lng) || lat < -90 || lat > 90 || lng < -180 || lng > 180)
                return null;
            return new double[]{lat, lng};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, Object> latLng(double[] p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("lat", p[0]);
        m.put("lng", p[1]);
        return m;
    }

    private static Map<String, Object> distance(double metres) {
        long value = Math.round(metres);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("text", value < 1000 ? value + " m" : String.format(Locale.US, "%.1f km", metres / 1000.0));
        m.put("value", value);
        return m;
    }

    private static Map<String, Object> duration(double metres) {
        long seconds = Math.round(metres / (SPEED_KMH * 1000.0 / 3600.0));
        long mins = Math.max(1, Math.round(seconds / 60.0));
        String text;
        if (mins < 60) {
            text = mins + (mins == 1 ? " min" : " mins");
        } else {
            long h = mins / 60;
            long m = mins % 60;
            text = h + (h == 1 ? " hour" : " hours") + (m > 0 ? " " + m + (m == 1 ? " min" : " mins") : "");
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("text", text);
        d.put("value", seconds);
        return d;
    }

    private static String fmt(double v) {
        return String.format(Locale.US, "%.6f", v);
    }

    /** Great-circle distance in metres. */
    public static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000.0;
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    /** The standard encoded polyline algorithm (1e5 precision). */
    public static String encodePolyline(double[][] points) {
        StringBuilder b = new StringBuilder();
        long prevLat = 0;
        long prevLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(b, lat - prevLat);
            encodeValue(b, lng - prevLng);
            prevLat = lat;
            prevLng = lng;
        }
        return b.toString();
    }

    private static void encodeValue(StringBuilder b, long v) {
        v = v < 0 ? ~(v << 1) : (v << 1);
        while (v >= 0x20) {
            b.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        b.append((char) (v + 63));
    }
}
