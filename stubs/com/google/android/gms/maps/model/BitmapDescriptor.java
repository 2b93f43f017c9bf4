// Stand-in for Google Play services' BitmapDescriptor (its client library talks only to the Google Play services app, which can't be had here).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Keeps what it is made from: a drawable resource id, a bitmap, or a default marker's hue. */
public final class BitmapDescriptor {
    final int resourceId;
    final Bitmap bitmap;
    final float hue;

    BitmapDescriptor(int resourceId, Bitmap bitmap, float hue) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
        this.hue = hue;
    }
}
