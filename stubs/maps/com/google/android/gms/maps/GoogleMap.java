// Stand-in for the Maps SDK's GoogleMap, whose renderer lives in the Play services app (absent here):
// a plain map with a camera (target, zoom), markers drawn as their bitmaps (or a dot), polylines, and
// the listeners the app and android-maps-extensions set. Camera moves, animated or not, apply at once
// and then tell the camera listener. A tap on the map view hits the nearest visible marker within
// TAP_RADIUS pixels of its point (or inside its icon), else the map. The other listener types are here
// because android-maps-extensions implements or extends them; only those it implements have methods.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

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
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    /** The map view's size in pixels, 0 until it is laid out. */
    int width;
    int height;

    private MapView view;
    private boolean loaded;
    private final UiSettings uiSettings = new UiSettings();

    private int nextId;
    private final Map<String, MarkerEntry> markers = new LinkedHashMap<>();
    private final Map<String, PolylineOptions> polylines = new LinkedHashMap<>();

    private boolean dispatchingCamera;
    private boolean cameraMovedAgain;

    private OnCameraChangeListener onCameraChangeListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapClickListener onMapClickListener;
    private OnMapLoadedCallback onMapLoadedCallback;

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

    /**
     * Unlike the SDK, which leaves the camera in place until a map click or a marker's own default
     * runs, only taps here ever change the camera besides these calls; the listener is told at
     * once, on the caller's thread.
     */
    public void moveCamera(CameraUpdate update) {
        setCamera(update.move.from(this));
    }

    public void animateCamera(CameraUpdate update) {
        // The SDK animates the move over time and reports intermediate positions; here the camera
        // jumps straight to the result, exactly as moveCamera does, so the camera listener sees
        // only the final position.
        setCamera(update.move.from(this));
    }

    public Projection getProjection() {
        return new Projection(camera, width, height);
    }

    /** The zoom is kept within [MIN_ZOOM, MAX_ZOOM]. */
    private void setCamera(CameraPosition next) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        camera = zoom == next.zoom ? next : new CameraPosition(next.target, zoom);
        redraw();
        cameraMoved();
    }

    /**
     * Tells the camera listener. A move made by the listener while it is being told is told after it,
     * not nested inside.
     */
    private void cameraMoved() {
        if (dispatchingCamera) {
            cameraMovedAgain = true;
            return;
        }
        dispatchingCamera = true;
        try {
            do {
                cameraMovedAgain = false;
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(camera);
                }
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
        // Only points, width and colour are kept, so a polyline here is always visible, straight
        // and unordered by zIndex, unlike the SDK, which honours the geodesic, visible and zIndex
        // options too.
        PolylineOptions state = new PolylineOptions()
                .addAll(options.getPoints())
                .width(options.getWidth())
                .color(options.getColor());
        final String id = "pl" + nextId++;
        polylines.put(id, state);
        redraw();
        return new Polyline(() -> {
            polylines.remove(id);
            redraw();
        });
    }

    /** Removes every marker and polyline. */
    public void clear() {
        markers.clear();
        polylines.clear();
        redraw();
    }

    // ---------------------------------------------------------------- settings

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Ignored: every map type is drawn as the same plain background. */
    public void setMapType(int type) {
    }

    // ---------------------------------------------------------------- listeners

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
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

    /** Ignored: the stand-in draws no info windows. */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    }

    /** Ignored: markers are not dragged on the stand-in. */
    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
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
     * The view got a new size: the projection uses it at once; the camera listener (the visible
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
        cameraMoved();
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
                // The SDK's default: centre the camera on the marker.
                setCamera(new CameraPosition(marker.getPosition(), camera.zoom));
            }
            return;
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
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

    /** Plain background, then polylines (in the order added), then markers (by zIndex). */
    void draw(Canvas canvas, Context context) {
        canvas.drawColor(BACKGROUND_COLOR);
        Projection projection = getProjection();

        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        for (PolylineOptions line : new ArrayList<>(polylines.values())) {
            List<LatLng> points = line.getPoints();
            if (points.size() < 2) {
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
            // The marker's rotation and flat options are kept but never drawn, unlike the SDK,
            // which turns the icon by its rotation.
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

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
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

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    // Types only: android-maps-extensions' listener types of the same names extend them.

    public interface CancelableCallback {
    }

    public interface OnCameraIdleListener {
    }

    public interface OnCameraMoveCanceledListener {
    }

    public interface OnCameraMoveListener {
    }

    public interface OnCameraMoveStartedListener {
    }

    public interface OnMapLongClickListener {
    }

    public interface OnMyLocationButtonClickListener {
    }

    public interface OnMyLocationChangeListener {
    }

    public interface OnPoiClickListener {
    }

    public interface SnapshotReadyCallback {
    }
}
