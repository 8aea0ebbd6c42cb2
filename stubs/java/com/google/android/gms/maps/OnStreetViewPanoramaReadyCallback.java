/*
 * Stand-in for the Google Maps SDK's Street View (needs Google Play services): called with the
 * panorama once its view exists.
 */
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
