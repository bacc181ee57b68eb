// Stand-in for Google Play services, written for this project from the app's own calls.
// No code of the maker is copied; only what the app uses is here.
package com.google.android.gms.maps.model;

/**
 * A marker image, kept as the drawable resource it was made from.
 */
public class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * For a run or a test: the drawable resource of this image.
     */
    public int getResourceId() {
        return resourceId;
    }
}
