// Stand-in for Google Play services' CameraPosition (its client library talks only to the Google Play services app, which can't be had here).
package com.google.android.gms.maps.model;

/** Where the camera looks: its target and zoom. */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
