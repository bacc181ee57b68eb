// Stand-in for Google Play services, written for this project from the app's own calls.
// No code of the maker is copied; only what the app uses is here.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * The registration token of this install: made once from a random UUID, kept in the app's
 * SharedPreferences and returned again afterwards.
 */
public class InstanceID {

    private static final String PREFERENCES = "gms_instance_id";
    private static final String TOKEN = "token";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    /**
     * The same token for every sender and scope of this install.
     */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(TOKEN, null);
        if (token == null) {
            token = "standin-" + UUID.randomUUID().toString();
            preferences.edit().putString(TOKEN, token).commit();
        }
        return token;
    }
}
