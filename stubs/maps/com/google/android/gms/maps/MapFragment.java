// Stand-in for the Maps SDK's MapFragment (a platform android.app.Fragment): android-maps-extensions'
// MapFragment extends it (the app uses the support one). Like SupportMapFragment: its view is the
// stand-in's plain MapView, and getMapAsync calls back once that view exists.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    private GoogleMap map;
    private MapView mapView;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    public MapFragment() {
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
        List<OnMapReadyCallback> callbacks = new ArrayList<>(waiting);
        waiting.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(map);
        }
    }

    @Override
    public void onDestroyView() {
        if (mapView != null) {
            mapView.release();
            mapView = null;
        }
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapView != null) {
            callback.onMapReady(map);
        } else {
            waiting.add(callback);
        }
    }
}
