// Stand-in for the Maps SDK's SupportMapFragment: an androidx Fragment whose view is the stand-in's
// plain MapView. The fragment keeps one GoogleMap (camera, markers) across view re-creation.
// getMapAsync calls back at once when the view exists, else once it has been created.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private MapView mapView;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(inflater.getContext());
        if (map == null) {
            map = new GoogleMap();
        }
        mapView.setMap(map);
        return mapView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tellWaiting();
    }

    @Override
    public void onStart() {
        super.onStart();
        tellWaiting();
    }

    @Override
    public void onDestroyView() {
        if (mapView != null) {
            mapView.release();
            mapView = null;
        }
        super.onDestroyView();
    }

    /** Calls back on the calling (main) thread: now if the map view exists, else once it does. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapView != null) {
            callback.onMapReady(map);
        } else {
            waiting.add(callback);
        }
    }

    private void tellWaiting() {
        if (mapView == null || waiting.isEmpty()) {
            return;
        }
        List<OnMapReadyCallback> callbacks = new ArrayList<>(waiting);
        waiting.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(map);
        }
    }
}
