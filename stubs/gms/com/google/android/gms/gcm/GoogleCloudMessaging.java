// Stand-in for Google Play services, written for this project from the app's own calls.
// No code of the maker is copied; only what the app uses is here.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
