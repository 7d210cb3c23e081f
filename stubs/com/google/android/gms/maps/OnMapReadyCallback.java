// Stand-in for the Google Maps SDK's OnMapReadyCallback (no Play services here): told when a
// SupportMapFragment's map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
