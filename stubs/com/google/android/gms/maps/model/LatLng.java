// Stand-in for the Google Maps SDK (stubs/): a point in degrees. Plain fields, so Gson can
// store a path of them (CourseInfosLocalisation caches paths as JSON).
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
