// Stand-in for the Google Maps SDK's SupportMapFragment (no Play services here): a fragment whose
// view is the plain map view, and which hands out its GoogleMap once that view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    /**
     * The map outlives a recreated view: a new view takes over the same camera and overlays.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap();
        }
        View view = new PlainMapView(inflater.getContext(), map);
        for (OnMapReadyCallback callback : waiting) {
            postMapReady(callback);
        }
        waiting.clear();
        return view;
    }

    /**
     * onMapReady is posted on the main looper; before the view exists it waits for it.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null) {
            postMapReady(callback);
        } else {
            waiting.add(callback);
        }
    }

    private void postMapReady(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
