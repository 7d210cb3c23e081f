/*
 * Wraps the Google Maps fragment's view in a MapContainer and returns that container to the
 * fragment system, while getView hands back the inner map view kept from onCreateView.
 */
package nu.welnovel.measurement.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

import nu.welnovel.measurement.MapContainer;

public class MySupportMapFragment extends SupportMapFragment {
    private View mapView;

    @Override
    public View getView() {
        // Holds the map view, not the MapContainer that onCreateView returned, and is null until
        // onCreateView has run.
        return mapView;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        mapView = super.onCreateView(layoutInflater,viewGroup,bundle);
        MapContainer mapContainer = new MapContainer(getActivity());
        mapContainer.addView(mapView);
        return mapContainer;
    }
}
