/*
 * Stand-in for the Google Maps SDK (needs Google Play services): a camera move, as a new target and
 * zoom (NaN keeps the current zoom). Made by CameraUpdateFactory.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
