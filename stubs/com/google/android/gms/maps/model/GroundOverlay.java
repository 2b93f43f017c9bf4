// Stand-in for Google Play services' GroundOverlay (its client library talks only to the Google Play services app, which can't be had here).
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    final BitmapDescriptor image;
    final LatLngBounds bounds;
    final float transparency;
    private final List<GroundOverlay> owner;

    /** Made by GoogleMap.addGroundOverlay: keeps the options' values and the map's overlay list. */
    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> owner) {
        image = options.image;
        bounds = options.bounds;
        transparency = options.transparency;
        this.owner = owner;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public void remove() {
        owner.remove(this);
    }
}
