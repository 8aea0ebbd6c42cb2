/*
 * Stand-in for the Google Maps SDK (needs Google Play services): a marker, shown as an ImageView
 * child of the map view whose tag is this Marker (mapView.findViewWithTag(marker) finds it).
 */
package com.google.android.gms.maps.model;

import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap map;
    private final ImageView view;
    private final LatLng position;

    /** Called by GoogleMap.addMarker: adds the marker's view to mapView. */
    public Marker(GoogleMap map, ViewGroup mapView, MarkerOptions options) {
        this.map = map;
        position = options.getPosition();
        view = new ImageView(mapView.getContext());
        if (options.getIcon() != null) {
            view.setImageResource(options.getIcon().resourceId);
        }
        view.setTag(this);
        mapView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public LatLng getPosition() {
        return position;
    }

    /** Public for ObjectAnimator's "alpha" property. */
    public float getAlpha() {
        return view.getAlpha();
    }

    public void setAlpha(float alpha) {
        view.setAlpha(alpha);
    }

    /** Removing the view also closes the marker's info window (see GoogleMap). */
    public void remove() {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public void showInfoWindow() {
        if (view.getParent() != null) {
            map.showInfoWindow(this);
        }
    }

    public boolean isInfoWindowShown() {
        return map.isInfoWindowShown(this);
    }
}
