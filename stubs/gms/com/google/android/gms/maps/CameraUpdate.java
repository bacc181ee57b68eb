// Stand-in for Google Play services, written for this project from the app's own calls.
// No code of the maker is copied; only what the app uses is here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move: a new target and, when zoom is not null, a new zoom level.
 */
public class CameraUpdate {

    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
