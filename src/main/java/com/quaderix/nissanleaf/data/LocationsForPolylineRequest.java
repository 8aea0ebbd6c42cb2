package com.quaderix.nissanleaf.data;

/**
 * JSON body of the polyline search: the route as a Google encoded polyline.
 */
public class LocationsForPolylineRequest {

    String polyline;

    public LocationsForPolylineRequest(String polyline) {
        this.polyline = polyline;
    }
}
