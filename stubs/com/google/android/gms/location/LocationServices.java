// Stand-in for Play services fused location (stubs/): hands out a FusedLocationProviderClient
// that reads Android's LocationManager (NewCourseActivity, CodeOtpActivity).
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
