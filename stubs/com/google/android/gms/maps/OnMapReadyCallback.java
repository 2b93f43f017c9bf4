// Stand-in for Google Play services' OnMapReadyCallback (its client library talks only to the Google Play services app, which can't be had here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
