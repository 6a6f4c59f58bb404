// Stand-in for the Maps SDK's TileOverlay: kept values only (the stand-in map does not draw tile
// overlays; the app adds none). Its state is the map's own copy of its TileOverlayOptions.
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final String id;
    private final TileOverlayOptions state;
    private final Runnable removed;

    /** Made by GoogleMap.addTileOverlay: state is the map's copy, removed takes it off. */
    public TileOverlay(String id, TileOverlayOptions state, Runnable removed) {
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

    /** Nothing cached: the stand-in draws no tiles. */
    public void clearTileCache() {
    }

    public boolean isVisible() {
        return state.isVisible();
    }

    public void setVisible(boolean visible) {
        state.visible(visible);
    }

    public float getZIndex() {
        return state.getZIndex();
    }

    public void setZIndex(float zIndex) {
        state.zIndex(zIndex);
    }

    public boolean getFadeIn() {
        return state.getFadeIn();
    }

    public void setFadeIn(boolean fadeIn) {
        state.fadeIn(fadeIn);
    }

    public float getTransparency() {
        return state.getTransparency();
    }

    public void setTransparency(float transparency) {
        state.transparency(transparency);
    }
}
