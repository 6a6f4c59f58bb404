// Stand-in for the Maps SDK's LocationSource: only its type is needed (android-maps-extensions passes it
// through; the stand-in map shows no my-location layer).
package com.google.android.gms.maps;

public interface LocationSource {
}
