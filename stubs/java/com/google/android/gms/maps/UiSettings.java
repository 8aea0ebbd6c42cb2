/*
 * Stand-in for the Google Maps SDK (needs Google Play services): the map's built-in controls. The
 * stand-in draws no built-in controls, so these settings have nothing to change.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {}

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
