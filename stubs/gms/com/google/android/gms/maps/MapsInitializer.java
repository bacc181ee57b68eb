// Stand-in for Google Play services, written for this project from the app's own calls.
// No code of the maker is copied; only what the app uses is here.
package com.google.android.gms.maps;

import android.content.Context;

/**
 * Nothing needs initialising in the stand-in.
 */
public class MapsInitializer {

    public static void initialize(Context context) {
    }
}
