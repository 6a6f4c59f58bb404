// Stand-in for the Maps SDK's MapView: the plain map view of the stand-in renderer. It draws its
// GoogleMap (background, polylines, markers) and turns a tap (touch down then up without moving, or
// performClick) into GoogleMap's marker or map click. SupportMapFragment shows one of these.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class MapView extends View {
    private GoogleMap map;
    private float downX;
    private float downY;
    private boolean tapping;
    private boolean haveTap;
    private float tapX;
    private float tapY;

    /**
     * The SDK's MapView must be handed the host's onCreate, onResume and other lifecycle calls
     * before it shows a map; this one draws once it has a map and a size.
     */
    public MapView(Context context) {
        super(context);
        setClickable(true);
        setWillNotDraw(false);
    }

    /** Calls back at once with this view's map. */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map());
    }

    GoogleMap map() {
        if (map == null) {
            setMap(new GoogleMap());
        }
        return map;
    }

    /** Shows the given map (a fragment keeps its map across view re-creation). */
    void setMap(GoogleMap googleMap) {
        if (map != null && map != googleMap) {
            map.detach(this);
        }
        map = googleMap;
        googleMap.attach(this);
    }

    /** The view is going away: its map stops drawing into it. */
    void release() {
        if (map != null) {
            map.detach(this);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (map != null) {
            map.sizeChanged(w, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map != null) {
            map.draw(canvas, getContext());
        }
    }

    /**
     * Unlike the SDK's view, drags, flings and pinches never move the camera here; only a tap
     * (down then up within the touch slop) reaches the map.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tapping = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                    tapping = false;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (tapping) {
                    tapping = false;
                    haveTap = true;
                    tapX = event.getX();
                    tapY = event.getY();
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                tapping = false;
                return true;
            default:
                return true;
        }
    }

    /**
     * A tap on the map at the last touch's coordinates (from onTouchEvent), or at the view's centre
     * when performClick is called without a touch.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        float x = haveTap ? tapX : getWidth() / 2f;
        float y = haveTap ? tapY : getHeight() / 2f;
        haveTap = false;
        if (map != null) {
            map.tap(x, y);
        }
        return true;
    }
}
