// Stand-in for Google Play services, written for this project from the app's own calls.
// No code of the maker is copied; only what the app uses is here.
package com.google.android.gms.common;

/**
 * Result codes of the Play services availability check.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
}
