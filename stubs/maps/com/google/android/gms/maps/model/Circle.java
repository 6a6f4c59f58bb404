// Stand-in for the Maps SDK's Circle: kept values only (the stand-in map does not draw circles; the app
// adds none). Its state is the map's own copy of its CircleOptions.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final String id;
    private final CircleOptions state;
    private final Runnable removed;
    private Object tag;

    /** Made by GoogleMap.addCircle: state is the map's copy, removed takes it off. */
    public Circle(String id, CircleOptions state, Runnable removed) {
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

    public LatLng getCenter() {
        return state.getCenter();
    }

    public void setCenter(LatLng center) {
        state.center(center);
    }

    public double getRadius() {
        return state.getRadius();
    }

    public void setRadius(double radius) {
        state.radius(radius);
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

    public boolean isClickable() {
        return state.isClickable();
    }

    public void setClickable(boolean clickable) {
        state.clickable(clickable);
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
