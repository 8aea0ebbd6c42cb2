/*
 * Holds a directions response as a status string plus routes, where each route carries bounds,
 * legs and an overview polyline. The fields have no setters and are read back through getters that
 * use only the first route and that route's first leg.
 */
package com.quaderix.nissanleaf.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class GoogleDirection {

    /**
     * Compare these against getStatus().
     */
    public static final String
        STATUS_OK = "OK",
        STATUS_ZERO_RESULTS = "ZERO_RESULTS";

    Route[] routes;
    String status;

    /**
     * An empty array gives null, but routes itself must be non-null or the length check throws.
     */
    public Route getRoute() {
        if (routes.length == 0) {
            return null;
        }

        return routes[0];
    }

    public String getStatus() {
        return status;
    }

    public static class Route {
        Bounds bounds;
        Leg[] legs;
        OverviewPolyline overviewPolyline;

        /**
         * Rebuilds map bounds from the stored corners. LatLngBounds takes southwest first and
         * northeast second, so swapping the arguments would describe the wrong box.
         */
        public LatLngBounds getBounds() {
            LatLng northeast = new LatLng(bounds.northeast.lat, bounds.northeast.lng),
                    southwest = new LatLng(bounds.southwest.lat, bounds.southwest.lng);

            return new LatLngBounds(southwest, northeast);
        }

        public OverviewPolyline getOverviewPolyline() {
            return overviewPolyline;
        }

        /**
         * Returns null when legs is missing or empty. Otherwise it returns the first leg's text,
         * so any later legs are ignored.
         */
        public String getReadableDistance() {
            if (legs == null || legs.length == 0) {
                return null;
            }

            return legs[0].distance.text;
        }

        /**
         * Follows the same rule as getReadableDistance: null without legs, otherwise the first
         * leg's duration text.
         */
        public String getReadableDuration() {
            if (legs == null || legs.length == 0) {
                return null;
            }

            return legs[0].duration.text;
        }
    }

    public static class Leg {
        Distance distance;

        public static class Distance {
            String text;
        }

        Duration duration;

        public static class Duration {
            String text;
        }
    }

    public static class Coord {
        double lat;
        double lng;
    }

    public static class Bounds {
        Coord northeast, southwest;
    }

    /**
     * Keeps the points string exactly as received and does not decode it.
     */
    public static class OverviewPolyline {
        String points;

        public String getPoints() {
            return points;
        }
    }
}
