/* Stand-in for Google Play services (a device service; the maps renderer is not rebuilt): only the members the app calls. */
package com.google.android.gms.location;

/** How often (ms) and after how many metres a fix is wanted. */
public class LocationRequest {

    long interval;
    float smallestDisplacement;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float metres) {
        smallestDisplacement = metres;
        return this;
    }
}
