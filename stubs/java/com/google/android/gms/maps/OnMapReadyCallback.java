/*
 * Stand-in for the Google Maps SDK (needs Google Play services): called with the map once its view
 * exists.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
