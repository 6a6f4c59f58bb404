// Stand-in for the Maps SDK's Marker: a marker on the stand-in map. Its state is the map's own copy of
// the MarkerOptions it was added with; every setter redraws the map.
package com.google.android.gms.maps.model;

/**
 * Only id, position, visibility and remove here; the Maps SDK Marker also has title, icon, tag and
 * info-window methods.
 */
public final class Marker {
    private final String id;
    private final MarkerOptions state;
    private final Runnable changed;
    private final Runnable removed;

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

    public boolean isVisible() {
        return state.isVisible();
    }

    public void setVisible(boolean visible) {
        state.visible(visible);
        changed.run();
    }
}
