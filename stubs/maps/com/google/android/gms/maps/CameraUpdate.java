// Stand-in for the Maps SDK's CameraUpdate: a camera move, worked out against the map it is applied to
// (see CameraUpdateFactory).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    /** Gives the new camera for a map; may throw IllegalStateException (bounds before layout). */
    interface Move {
        CameraPosition from(GoogleMap map);
    }

    final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }
}
