// Stand-in for the Maps SDK's Polyline: a line drawn through its points on the stand-in map. Its state
// is the map's own copy of its PolylineOptions; setters redraw the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final String id;
    private final PolylineOptions state;
    private final Runnable changed;
    private final Runnable removed;
    private Object tag;

    /** Made by GoogleMap.addPolyline: state is the map's copy, changed redraws, removed takes it off. */
    public Polyline(String id, PolylineOptions state, Runnable changed, Runnable removed) {
        this.id = id;
        this.state = state;
        this.changed = changed;
        this.removed = removed;
    }

    public String getId() {
        return id;
    }

    public void remove() {
        removed.run();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(state.getPoints());
    }

    public void setPoints(List<LatLng> points) {
        List<LatLng> live = state.getPoints();
        live.clear();
        live.addAll(points);
        changed.run();
    }

    public int getColor() {
        return state.getColor();
    }

    public void setColor(int color) {
        state.color(color);
        changed.run();
    }

    public float getWidth() {
        return state.getWidth();
    }

    public void setWidth(float width) {
        state.width(width);
        changed.run();
    }

    public float getZIndex() {
        return state.getZIndex();
    }

    public void setZIndex(float zIndex) {
        state.zIndex(zIndex);
        changed.run();
    }

    public boolean isVisible() {
        return state.isVisible();
    }

    public void setVisible(boolean visible) {
        state.visible(visible);
        changed.run();
    }

    public boolean isGeodesic() {
        return state.isGeodesic();
    }

    public void setGeodesic(boolean geodesic) {
        state.geodesic(geodesic);
    }

    public boolean isClickable() {
        return state.isClickable();
    }

    public void setClickable(boolean clickable) {
        state.clickable(clickable);
    }

    public Cap getStartCap() {
        return state.getStartCap();
    }

    public void setStartCap(Cap cap) {
        state.startCap(cap);
    }

    public Cap getEndCap() {
        return state.getEndCap();
    }

    public void setEndCap(Cap cap) {
        state.endCap(cap);
    }

    public int getJointType() {
        return state.getJointType();
    }

    public void setJointType(int jointType) {
        state.jointType(jointType);
    }

    public List<PatternItem> getPattern() {
        return state.getPattern();
    }

    public void setPattern(List<PatternItem> pattern) {
        state.pattern(pattern);
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
