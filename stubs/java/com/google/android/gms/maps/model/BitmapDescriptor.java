/*
 * Stand-in for the Google Maps SDK (needs Google Play services): a marker image, here a drawable
 * resource id.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
