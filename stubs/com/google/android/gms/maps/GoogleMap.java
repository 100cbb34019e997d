// Stand-in for the Google Maps SDK (stubs/): draws nothing; keeps the markers, polylines and
// camera moves it is given in public lists, so tests can read them.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public final List<MarkerOptions> markers = new ArrayList<>();
    public final List<PolylineOptions> polylines = new ArrayList<>();
    /** moveCamera and animateCamera, in call order. */
    public final List<CameraUpdate> cameraUpdates = new ArrayList<>();

    private final UiSettings uiSettings = new UiSettings();

    GoogleMap() {}

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        cameraUpdates.add(update);
    }

    public void animateCamera(CameraUpdate update) {
        cameraUpdates.add(update);
    }
}
