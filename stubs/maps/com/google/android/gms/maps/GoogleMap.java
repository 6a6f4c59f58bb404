// Stand-in for the Maps SDK's GoogleMap, whose renderer lives in the Play services app (absent here):
// a plain map with a camera (target, zoom), markers drawn as their bitmaps (or a dot), polylines, and
// the listeners. Camera moves, animated or not, apply at once and then tell the camera listeners.
// A tap on the map view hits the nearest visible marker within TAP_RADIUS pixels of its point (or
// inside its icon), else the map. Circles, polygons, ground and tile overlays are only kept.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GoogleMap {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    /** How far (in pixels) from a marker's point a tap still hits it. */
    static final float TAP_RADIUS = 24f;
    private static final int BACKGROUND_COLOR = 0xFFEAE6DC;
    private static final int DEFAULT_MARKER_COLOR = 0xFFE53935;
    private static final float DEFAULT_MARKER_RADIUS = 10f;

    /** The camera; starts on (0, 0) at the smallest zoom. */
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    /** The map view's size in pixels, 0 until it is laid out. */
    int width;
    int height;

    private MapView view;
    private boolean loaded;
    private final UiSettings uiSettings = new UiSettings();
    private int mapType = 1;
    private boolean myLocationEnabled;
    private boolean trafficEnabled;
    private boolean buildingsEnabled = true;
    private boolean indoorEnabled = true;
    private float minZoomPreference = MIN_ZOOM;
    private float maxZoomPreference = MAX_ZOOM;
    private LatLngBounds cameraTargetBounds;
    /** Kept only: the stand-in centres the camera target in the whole view. */
    private final int[] padding = new int[4];
    private LocationSource locationSource;

    private int nextId;
    private final Map<String, MarkerEntry> markers = new LinkedHashMap<>();
    private final Map<String, Polyline> polylines = new LinkedHashMap<>();
    /** Circles, polygons, ground and tile overlays: kept, not drawn. */
    private final Map<String, Object> overlays = new LinkedHashMap<>();

    private boolean dispatchingCamera;
    private boolean cameraMovedAgain;

    private OnCameraChangeListener onCameraChangeListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraMoveCanceledListener onCameraMoveCanceledListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMapLoadedCallback onMapLoadedCallback;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnInfoWindowCloseListener onInfoWindowCloseListener;
    private OnInfoWindowLongClickListener onInfoWindowLongClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;
    private OnPoiClickListener onPoiClickListener;
    private OnCircleClickListener onCircleClickListener;
    private OnGroundOverlayClickListener onGroundOverlayClickListener;
    private OnPolygonClickListener onPolygonClickListener;
    private OnPolylineClickListener onPolylineClickListener;

    /** A marker with the map's own copy of its options (its live state). */
    private static final class MarkerEntry {
        final Marker marker;
        final MarkerOptions state;

        MarkerEntry(Marker marker, MarkerOptions state) {
            this.marker = marker;
            this.state = state;
        }
    }

    GoogleMap() {
    }

    // ---------------------------------------------------------------- camera

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update);
    }

    public void animateCamera(CameraUpdate update) {
        applyCamera(update);
    }

    /** Applied at once; the callback is then told onFinish. */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        applyCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    /** Applied at once (the duration is ignored); the callback is then told onFinish. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        animateCamera(update, callback);
    }

    /** Nothing to stop: camera moves are applied at once. */
    public void stopAnimation() {
    }

    public Projection getProjection() {
        return new Projection(camera, width, height);
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public void setMinZoomPreference(float minZoomPreference) {
        this.minZoomPreference = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, minZoomPreference));
        if (maxZoomPreference < this.minZoomPreference) {
            maxZoomPreference = this.minZoomPreference;
        }
        reconstrainCamera();
    }

    public void setMaxZoomPreference(float maxZoomPreference) {
        this.maxZoomPreference = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, maxZoomPreference));
        if (minZoomPreference > this.maxZoomPreference) {
            minZoomPreference = this.maxZoomPreference;
        }
        reconstrainCamera();
    }

    public void resetMinMaxZoomPreference() {
        minZoomPreference = MIN_ZOOM;
        maxZoomPreference = MAX_ZOOM;
    }

    /** Keeps the camera target inside the bounds (null lifts the limit). */
    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        cameraTargetBounds = bounds;
        reconstrainCamera();
    }

    private void applyCamera(CameraUpdate update) {
        setCamera(update.move.from(this), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    private void reconstrainCamera() {
        CameraPosition constrained = constrain(camera);
        if (!constrained.equals(camera)) {
            setCamera(constrained, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
    }

    private void setCamera(CameraPosition next, int reason) {
        camera = constrain(next);
        redraw();
        cameraMoved(reason);
    }

    private CameraPosition constrain(CameraPosition position) {
        float zoom = Math.max(minZoomPreference, Math.min(maxZoomPreference, position.zoom));
        LatLng target = position.target;
        LatLngBounds limit = cameraTargetBounds;
        if (limit != null && !limit.contains(target)) {
            double lat = Math.max(limit.southwest.latitude, Math.min(limit.northeast.latitude, target.latitude));
            double lng = target.longitude;
            if (!limit.contains(new LatLng(lat, lng))) {
                double toWest = ((limit.southwest.longitude - lng) % 360.0 + 360.0) % 360.0;
                double toEast = ((lng - limit.northeast.longitude) % 360.0 + 360.0) % 360.0;
                lng = toWest < toEast ? limit.southwest.longitude : limit.northeast.longitude;
            }
            target = new LatLng(lat, lng);
        }
        if (zoom == position.zoom && target == position.target) {
            return position;
        }
        return new CameraPosition(target, zoom, position.tilt, position.bearing);
    }

    /**
     * Tells the camera listeners (move started, move, change, idle). A move made by a listener while
     * they are being told is told after them, not nested inside.
     */
    private void cameraMoved(int reason) {
        if (dispatchingCamera) {
            cameraMovedAgain = true;
            return;
        }
        dispatchingCamera = true;
        try {
            int why = reason;
            do {
                cameraMovedAgain = false;
                if (onCameraMoveStartedListener != null) {
                    onCameraMoveStartedListener.onCameraMoveStarted(why);
                }
                if (onCameraMoveListener != null) {
                    onCameraMoveListener.onCameraMove();
                }
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(camera);
                }
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
                why = OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION;
            } while (cameraMovedAgain);
        } finally {
            dispatchingCamera = false;
        }
    }

    // ---------------------------------------------------------------- shapes

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        MarkerOptions state = new MarkerOptions()
                .position(options.getPosition())
                .title(options.getTitle())
                .snippet(options.getSnippet())
                .icon(options.getIcon())
                .anchor(options.getAnchorU(), options.getAnchorV())
                .infoWindowAnchor(options.getInfoWindowAnchorU(), options.getInfoWindowAnchorV())
                .draggable(options.isDraggable())
                .visible(options.isVisible())
                .flat(options.isFlat())
                .rotation(options.getRotation())
                .alpha(options.getAlpha())
                .zIndex(options.getZIndex());
        final String id = "m" + nextId++;
        Marker marker = new Marker(id, state, this::redraw, () -> {
            markers.remove(id);
            redraw();
        });
        markers.put(id, new MarkerEntry(marker, state));
        redraw();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        PolylineOptions state = new PolylineOptions()
                .addAll(options.getPoints())
                .width(options.getWidth())
                .color(options.getColor())
                .zIndex(options.getZIndex())
                .visible(options.isVisible())
                .geodesic(options.isGeodesic())
                .clickable(options.isClickable())
                .startCap(options.getStartCap())
                .endCap(options.getEndCap())
                .jointType(options.getJointType())
                .pattern(options.getPattern());
        final String id = "pl" + nextId++;
        Polyline polyline = new Polyline(id, state, this::redraw, () -> {
            polylines.remove(id);
            redraw();
        });
        polylines.put(id, polyline);
        redraw();
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        CircleOptions state = new CircleOptions()
                .center(options.getCenter())
                .radius(options.getRadius())
                .strokeWidth(options.getStrokeWidth())
                .strokeColor(options.getStrokeColor())
                .fillColor(options.getFillColor())
                .zIndex(options.getZIndex())
                .visible(options.isVisible())
                .clickable(options.isClickable())
                .strokePattern(options.getStrokePattern());
        final String id = "ci" + nextId++;
        Circle circle = new Circle(id, state, () -> overlays.remove(id));
        overlays.put(id, circle);
        return circle;
    }

    public Polygon addPolygon(PolygonOptions options) {
        PolygonOptions state = new PolygonOptions()
                .addAll(options.getPoints())
                .strokeWidth(options.getStrokeWidth())
                .strokeColor(options.getStrokeColor())
                .fillColor(options.getFillColor())
                .zIndex(options.getZIndex())
                .visible(options.isVisible())
                .geodesic(options.isGeodesic())
                .clickable(options.isClickable())
                .strokeJointType(options.getStrokeJointType())
                .strokePattern(options.getStrokePattern());
        for (List<LatLng> hole : options.getHoles()) {
            state.addHole(hole);
        }
        final String id = "pg" + nextId++;
        Polygon polygon = new Polygon(id, state, () -> overlays.remove(id));
        overlays.put(id, polygon);
        return polygon;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlayOptions state = new GroundOverlayOptions()
                .image(options.getImage())
                .anchor(options.getAnchorU(), options.getAnchorV())
                .bearing(options.getBearing())
                .zIndex(options.getZIndex())
                .visible(options.isVisible())
                .transparency(options.getTransparency())
                .clickable(options.isClickable());
        if (options.getBounds() != null) {
            state.positionFromBounds(options.getBounds());
        } else {
            state.position(options.getLocation(), options.getWidth(), options.getHeight());
        }
        final String id = "go" + nextId++;
        GroundOverlay overlay = new GroundOverlay(id, state, () -> overlays.remove(id));
        overlays.put(id, overlay);
        return overlay;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlayOptions state = new TileOverlayOptions()
                .tileProvider(options.getTileProvider())
                .visible(options.isVisible())
                .zIndex(options.getZIndex())
                .fadeIn(options.getFadeIn())
                .transparency(options.getTransparency());
        final String id = "to" + nextId++;
        TileOverlay overlay = new TileOverlay(id, state, () -> overlays.remove(id));
        overlays.put(id, overlay);
        return overlay;
    }

    /** Removes every marker, polyline and overlay. */
    public void clear() {
        markers.clear();
        polylines.clear();
        overlays.clear();
        redraw();
    }

    // ---------------------------------------------------------------- settings

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    /** Kept only: every map type is drawn as the same plain background. */
    public void setMapType(int type) {
        mapType = type;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Kept only: the stand-in shows no my-location layer. */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** None: the stand-in has no my-location layer. */
    public Location getMyLocation() {
        return null;
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public boolean isIndoorEnabled() {
        return indoorEnabled;
    }

    public boolean setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
        return true;
    }

    /** Accepted and ignored: the stand-in draws no map style. */
    public boolean setMapStyle(MapStyleOptions style) {
        return true;
    }

    /** Kept only: the camera target stays at the centre of the whole view. */
    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    /** Draws the map as it is now into a bitmap (null before the view is laid out). */
    public void snapshot(SnapshotReadyCallback callback) {
        snapshot(callback, null);
    }

    public void snapshot(SnapshotReadyCallback callback, Bitmap bitmap) {
        Bitmap image = null;
        if (width > 0 && height > 0) {
            image = bitmap != null ? bitmap : Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            draw(new Canvas(image), view != null ? view.getContext() : null);
        }
        callback.onSnapshotReady(image);
    }

    // ---------------------------------------------------------------- listeners

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    /** Kept only: camera moves are never cancelled. */
    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        onCameraMoveCanceledListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /** Kept only: the stand-in map view has no long press. */
    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    /**
     * Called once, after the map view has been laid out (posted right away when it already is;
     * a re-created view that is not laid out yet calls it after its layout).
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
        if (loaded && callback != null && width > 0 && height > 0) {
            if (view != null) {
                view.post(this::tellMapLoaded);
            } else {
                tellMapLoaded();
            }
        }
    }

    /** Kept only: the stand-in draws no info windows. */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Kept only: the stand-in draws no info windows to click. */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    /** Told when a tap on the map closes a marker's (invisible) info window. */
    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        onInfoWindowCloseListener = listener;
    }

    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
        onInfoWindowLongClickListener = listener;
    }

    /** Kept only: markers are not dragged on the stand-in. */
    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    public void setOnPoiClickListener(OnPoiClickListener listener) {
        onPoiClickListener = listener;
    }

    public void setOnCircleClickListener(OnCircleClickListener listener) {
        onCircleClickListener = listener;
    }

    public void setOnGroundOverlayClickListener(OnGroundOverlayClickListener listener) {
        onGroundOverlayClickListener = listener;
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        onPolygonClickListener = listener;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        onPolylineClickListener = listener;
    }

    // ---------------------------------------------------------------- the map view's side

    void attach(MapView mapView) {
        view = mapView;
        width = mapView.getWidth();
        height = mapView.getHeight();
        redraw();
    }

    void detach(MapView mapView) {
        if (view == mapView) {
            view = null;
        }
    }

    /**
     * The view got a new size: the projection uses it at once; the camera listeners (the visible
     * region changed) and, the first time, the map-loaded callback are told from the main loop.
     */
    void sizeChanged(int newWidth, int newHeight) {
        width = newWidth;
        height = newHeight;
        if (newWidth > 0 && newHeight > 0 && view != null) {
            view.post(this::laidOut);
        }
    }

    private void laidOut() {
        if (width <= 0 || height <= 0) {
            return;
        }
        cameraMoved(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        loaded = true;
        tellMapLoaded();
    }

    private void tellMapLoaded() {
        OnMapLoadedCallback callback = onMapLoadedCallback;
        onMapLoadedCallback = null;
        if (callback != null) {
            callback.onMapLoaded();
        }
    }

    private void redraw() {
        View v = view;
        if (v != null) {
            v.postInvalidate();
        }
    }

    /** A tap at (x, y) in view pixels: the nearest visible marker there, else the map. */
    void tap(float x, float y) {
        Projection projection = getProjection();
        Context context = view != null ? view.getContext() : null;
        MarkerEntry hit = null;
        double nearest = Double.MAX_VALUE;
        for (MarkerEntry entry : new ArrayList<>(markers.values())) {
            if (!entry.state.isVisible()) {
                continue;
            }
            Point p = projection.toScreenLocation(entry.state.getPosition());
            double distance = Math.hypot(p.x - x, p.y - y);
            if ((distance <= TAP_RADIUS || insideIcon(entry.state, p, x, y, context)) && distance < nearest) {
                nearest = distance;
                hit = entry;
            }
        }
        if (hit != null) {
            Marker marker = hit.marker;
            boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
            if (!consumed && markers.containsKey(marker.getId())) {
                // The SDK's default: open the marker's info window and centre the camera on it.
                if (marker.getTitle() != null) {
                    closeInfoWindows();
                    marker.showInfoWindow();
                }
                setCamera(new CameraPosition(marker.getPosition(), camera.zoom, camera.tilt, camera.bearing),
                        OnCameraMoveStartedListener.REASON_API_ANIMATION);
            }
            return;
        }
        closeInfoWindows();
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    private void closeInfoWindows() {
        for (MarkerEntry entry : new ArrayList<>(markers.values())) {
            if (entry.marker.isInfoWindowShown()) {
                entry.marker.hideInfoWindow();
                if (onInfoWindowCloseListener != null) {
                    onInfoWindowCloseListener.onInfoWindowClose(entry.marker);
                }
            }
        }
    }

    private static boolean insideIcon(MarkerOptions state, Point p, float x, float y, Context context) {
        BitmapDescriptor icon = state.getIcon();
        Bitmap bitmap = icon == null ? null : icon.getBitmap(context);
        if (bitmap == null) {
            return false;
        }
        float left = p.x - state.getAnchorU() * bitmap.getWidth();
        float top = p.y - state.getAnchorV() * bitmap.getHeight();
        return x >= left && x <= left + bitmap.getWidth() && y >= top && y <= top + bitmap.getHeight();
    }

    /** Plain background, then polylines, then markers (each by zIndex). */
    void draw(Canvas canvas, Context context) {
        canvas.drawColor(BACKGROUND_COLOR);
        Projection projection = getProjection();

        List<Polyline> lines = new ArrayList<>(polylines.values());
        lines.sort(Comparator.comparingDouble(Polyline::getZIndex));
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        for (Polyline line : lines) {
            List<LatLng> points = line.getPoints();
            if (!line.isVisible() || points.size() < 2) {
                continue;
            }
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                Point p = projection.toScreenLocation(points.get(i));
                if (i == 0) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            linePaint.setColor(line.getColor());
            linePaint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, linePaint);
        }

        List<MarkerEntry> entries = new ArrayList<>(markers.values());
        entries.sort(Comparator.comparingDouble(e -> e.state.getZIndex()));
        Paint iconPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (MarkerEntry entry : entries) {
            MarkerOptions state = entry.state;
            if (!state.isVisible()) {
                continue;
            }
            Point p = projection.toScreenLocation(state.getPosition());
            int alpha = Math.round(Math.max(0f, Math.min(1f, state.getAlpha())) * 255);
            Bitmap bitmap = state.getIcon() == null ? null : state.getIcon().getBitmap(context);
            if (bitmap != null) {
                iconPaint.setAlpha(alpha);
                canvas.drawBitmap(bitmap, p.x - state.getAnchorU() * bitmap.getWidth(),
                        p.y - state.getAnchorV() * bitmap.getHeight(), iconPaint);
            } else {
                dotPaint.setColor(DEFAULT_MARKER_COLOR);
                dotPaint.setAlpha(alpha);
                canvas.drawCircle(p.x, p.y, DEFAULT_MARKER_RADIUS, dotPaint);
            }
        }
    }

    // ---------------------------------------------------------------- listener types

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCircleClickListener {
        void onCircleClick(Circle circle);
    }

    public interface OnGroundOverlayClickListener {
        void onGroundOverlayClick(GroundOverlay groundOverlay);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnPoiClickListener {
        void onPoiClick(PointOfInterest poi);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}
