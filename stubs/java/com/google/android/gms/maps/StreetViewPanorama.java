/*
 * Stand-in for the Google Maps SDK's Street View (needs Google Play services): there is no imagery,
 * so the panorama's view is a TextView naming the position shown.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

public class StreetViewPanorama {

    private final TextView view;

    StreetViewPanorama(TextView view) {
        this.view = view;
    }

    public void setPosition(LatLng position) {
        view.setText("Street View at " + position.latitude + ", " + position.longitude);
    }
}
