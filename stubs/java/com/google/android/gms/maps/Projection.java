/*
 * Stand-in for the Google Maps SDK (needs Google Play services): Web-Mercator projection of the
 * camera onto the map view (a world is TILE * 2^zoom pixels wide). Coordinates here are fractions
 * of the world: x from 0 (180 W) to 1, y from 0 (north edge) to 1.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    static final double TILE = 256;
    private static final double MAX_LATITUDE = 85.05112878;

    private final LatLng target;
    private final float zoom;
    final int width;
    final int height;

    Projection(LatLng target, float zoom, int width, int height) {
        this.target = target;
        this.zoom = zoom;
        this.width = width;
        this.height = height;
    }

    public VisibleRegion getVisibleRegion() {
        double world = worldSize(zoom);
        double dx = width / world / 2, dy = height / world / 2;
        double x = x(target.longitude), y = y(target.latitude);
        double west = x - dx, east = x + dx;
        if (dx >= 0.5) {
            west = 0;
            east = Math.nextDown(1.0);
        }
        return new VisibleRegion(new LatLngBounds(latLng(west, Math.min(1, y + dy)),
                latLng(east, Math.max(0, y - dy))));
    }

    static double worldSize(float zoom) {
        return TILE * Math.pow(2, zoom);
    }

    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng latLng(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }
}
