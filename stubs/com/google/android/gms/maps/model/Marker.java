// Stand-in for Google Play services' Marker (its client library talks only to the Google Play services app, which can't be had here).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    final BitmapDescriptor icon;
    private final List<Marker> owner;
    private Object tag;

    /** Made by GoogleMap.addMarker: keeps the options' values and the map's marker list. */
    public Marker(MarkerOptions options, List<Marker> owner) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        this.owner = owner;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        owner.remove(this);
    }
}
