// Stand-in for the Maps SDK's UiSettings: the settings the app touches. The stand-in map has no controls
// or gestures besides taps, so setting them changes nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    /** True, the SDK's default (the app never changes it). */
    public boolean isMyLocationButtonEnabled() {
        return true;
    }
}
