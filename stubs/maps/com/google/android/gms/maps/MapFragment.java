// Stand-in for the Maps SDK's MapFragment (a platform android.app.Fragment): only the type is needed,
// as android-maps-extensions' MapFragment extends it (the app uses the support one).
package com.google.android.gms.maps;

import android.app.Fragment;

public class MapFragment extends Fragment {
}
