// Stand-in for Google Play services' Marker (its client library talks only to the Google Play services app, which can't be had here).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    final BitmapDescriptor icon;
    private final List<Marker> owner;
    private final GoogleMap.InfoWindowAdapter infoWindows;
    private Object tag;

    /** Made by GoogleMap.addMarker: keeps the options' values, the map's marker list and its info windows. */
    public Marker(MarkerOptions options, List<Marker> owner, GoogleMap.InfoWindowAdapter infoWindows) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        this.owner = owner;
        this.infoWindows = infoWindows;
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

    /** Asks the map's info window adapter for the window, and for its contents when it gives none. */
    public void showInfoWindow() {
        if (owner.contains(this) && infoWindows.getInfoWindow(this) == null) {
            infoWindows.getInfoContents(this);
        }
    }

    public void remove() {
        owner.remove(this);
    }
}
