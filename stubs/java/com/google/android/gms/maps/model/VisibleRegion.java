/*
 * Stand-in for the Google Maps SDK (needs Google Play services): the part of the world the map view
 * shows, as a bounding box (made by Projection.getVisibleRegion).
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
