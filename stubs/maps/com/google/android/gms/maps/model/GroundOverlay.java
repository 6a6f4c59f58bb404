// Stand-in for the Maps SDK's GroundOverlay: kept values only (the stand-in map does not draw ground
// overlays; the app adds none). Its state is the map's own copy of its GroundOverlayOptions.
package com.google.android.gms.maps.model;

public final class GroundOverlay {
    private final String id;
    private final GroundOverlayOptions state;
    private final Runnable removed;
    private Object tag;

    /** Made by GoogleMap.addGroundOverlay: state is the map's copy, removed takes it off. */
    public GroundOverlay(String id, GroundOverlayOptions state, Runnable removed) {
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

    public LatLng getPosition() {
        return state.getLocation();
    }

    public void setPosition(LatLng position) {
        state.position(position, state.getWidth(), state.getHeight());
    }

    public LatLngBounds getBounds() {
        return state.getBounds();
    }

    public void setPositionFromBounds(LatLngBounds bounds) {
        state.positionFromBounds(bounds);
    }

    public float getWidth() {
        return state.getWidth();
    }

    public float getHeight() {
        return state.getHeight();
    }

    public void setDimensions(float width) {
        state.position(state.getLocation(), width, width);
    }

    public void setDimensions(float width, float height) {
        state.position(state.getLocation(), width, height);
    }

    public void setImage(BitmapDescriptor image) {
        state.image(image);
    }

    public float getBearing() {
        return state.getBearing();
    }

    public void setBearing(float bearing) {
        state.bearing(bearing);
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

    public float getTransparency() {
        return state.getTransparency();
    }

    public void setTransparency(float transparency) {
        state.transparency(transparency);
    }

    public boolean isClickable() {
        return state.isClickable();
    }

    public void setClickable(boolean clickable) {
        state.clickable(clickable);
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
