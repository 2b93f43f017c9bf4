// Stand-in for Google Play services' UiSettings (its client library talks only to the Google Play services app, which can't be had here).
package com.google.android.gms.maps;

/** Nothing is drawn, so the map's own controls have nothing to show or hide. */
public final class UiSettings {
    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setIndoorLevelPickerEnabled(boolean enabled) {
    }
}
