// Stand-in for the Maps SDK's Polygon: kept values only (the stand-in map does not draw polygons; the
// app adds none). Its state is the map's own copy of its PolygonOptions.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final String id;
    private final PolygonOptions state;
    private final Runnable removed;
    private Object tag;

    /** Made by GoogleMap.addPolygon: state is the map's copy, removed takes it off. */
    public Polygon(String id, PolygonOptions state, Runnable removed) {
        this.id = id;
        this.state = state;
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
        state.getPoints().clear();
        state.getPoints().addAll(points);
    }

    public List<List<LatLng>> getHoles() {
        List<List<LatLng>> copy = new ArrayList<>();
        for (List<LatLng> hole : state.getHoles()) {
            copy.add(new ArrayList<>(hole));
        }
        return copy;
    }

    public void setHoles(List<? extends List<LatLng>> holes) {
        state.getHoles().clear();
        for (List<LatLng> hole : holes) {
            state.getHoles().add(new ArrayList<>(hole));
        }
    }

    public float getStrokeWidth() {
        return state.getStrokeWidth();
    }

    public void setStrokeWidth(float width) {
        state.strokeWidth(width);
    }

    public int getStrokeColor() {
        return state.getStrokeColor();
    }

    public void setStrokeColor(int color) {
        state.strokeColor(color);
    }

    public int getFillColor() {
        return state.getFillColor();
    }

    public void setFillColor(int color) {
        state.fillColor(color);
    }

    public float getZIndex() {
        return state.getZIndex();
    }

    public void setZIndex(float zIndex) {
        state.zIndex(zIndex);
    }

    public boolean isVisible() {
        return state.isVisible();
    }

    public void setVisible(boolean visible) {
        state.visible(visible);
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

    public int getStrokeJointType() {
        return state.getStrokeJointType();
    }

    public void setStrokeJointType(int jointType) {
        state.strokeJointType(jointType);
    }

    public List<PatternItem> getStrokePattern() {
        return state.getStrokePattern();
    }

    public void setStrokePattern(List<PatternItem> pattern) {
        state.strokePattern(pattern);
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
