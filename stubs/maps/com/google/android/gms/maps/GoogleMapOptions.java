// Stand-in for the Maps SDK's GoogleMapOptions: only its type is needed (android-maps-extensions names
// it in its factory methods; the app passes none).
package com.google.android.gms.maps;

public final class GoogleMapOptions {
}
