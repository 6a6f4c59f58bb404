// Stand-in for the Maps SDK's Marker: a marker on the stand-in map. Its state is the map's own copy of
// the MarkerOptions it was added with; every setter redraws the map.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String id;
    private final MarkerOptions state;
    private final Runnable changed;
    private final Runnable removed;
    private Object tag;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker: state is the map's copy, changed redraws, removed takes it off. */
    public Marker(String id, MarkerOptions state, Runnable changed, Runnable removed) {
        this.id = id;
        this.state = state;
        this.changed = changed;
        this.removed = removed;
    }

    public String getId() {
        return id;
    }

    public void remove() {
        infoWindowShown = false;
        removed.run();
    }

    public LatLng getPosition() {
        return state.getPosition();
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        state.position(position);
        changed.run();
    }

    public String getTitle() {
        return state.getTitle();
    }

    public void setTitle(String title) {
        state.title(title);
        changed.run();
    }

    public String getSnippet() {
        return state.getSnippet();
    }

    public void setSnippet(String snippet) {
        state.snippet(snippet);
        changed.run();
    }

    public void setIcon(BitmapDescriptor icon) {
        state.icon(icon);
        changed.run();
    }

    public void setAnchor(float u, float v) {
        state.anchor(u, v);
        changed.run();
    }

    public void setInfoWindowAnchor(float u, float v) {
        state.infoWindowAnchor(u, v);
        changed.run();
    }

    public boolean isDraggable() {
        return state.isDraggable();
    }

    public void setDraggable(boolean draggable) {
        state.draggable(draggable);
    }

    public boolean isVisible() {
        return state.isVisible();
    }

    public void setVisible(boolean visible) {
        state.visible(visible);
        if (!visible) {
            infoWindowShown = false;
        }
        changed.run();
    }

    public boolean isFlat() {
        return state.isFlat();
    }

    public void setFlat(boolean flat) {
        state.flat(flat);
        changed.run();
    }

    public float getRotation() {
        return state.getRotation();
    }

    public void setRotation(float rotation) {
        state.rotation(rotation);
        changed.run();
    }

    public float getAlpha() {
        return state.getAlpha();
    }

    public void setAlpha(float alpha) {
        state.alpha(alpha);
        changed.run();
    }

    public float getZIndex() {
        return state.getZIndex();
    }

    public void setZIndex(float zIndex) {
        state.zIndex(zIndex);
        changed.run();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** The stand-in draws no info window; it only remembers whether one is open. */
    public void showInfoWindow() {
        if (state.isVisible()) {
            infoWindowShown = true;
        }
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    @Override
    public String toString() {
        return "Marker{id=" + id + ", position=" + state.getPosition() + ", title=" + state.getTitle() + "}";
    }
}
