// Stand-in for the Maps SDK's GroundOverlay: only its type is needed (android-maps-extensions names it;
// the app adds none).
package com.google.android.gms.maps.model;

public final class GroundOverlay {
}
