// Stand-in for the Maps SDK's Cap: only its type is needed (android-maps-extensions passes it through).
package com.google.android.gms.maps.model;

public class Cap {
}
