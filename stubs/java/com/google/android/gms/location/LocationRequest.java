/*
 * Stand-in for Google Play services location (not available here): how often updates are wanted.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    long interval;

    private LocationRequest() {}

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }
}
