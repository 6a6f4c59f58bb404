// Stand-in for the Maps SDK's OnMapReadyCallback: told the map once its view exists.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
