// Stand-in for Google Play services, written for this project from the app's own calls.
// No code of the maker is copied; only what the app uses is here.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

/**
 * A view holding one GoogleMap. It shows a plain background (darker for satellite) and the
 * titles of the visible markers, one a line.
 */
public class MapView extends FrameLayout {

    private GoogleMap map = new GoogleMap();
    private final TextView markerList;
    private boolean destroyed;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerList = new TextView(context);
        markerList.setPadding(16, 16, 16, 16);
        addView(markerList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        watch();
    }

    /**
     * Created again after onDestroy (a page that keeps its view), the view holds a new, empty map.
     */
    public void onCreate(android.os.Bundle savedInstanceState) {
        if (destroyed) {
            map = new GoogleMap();
            watch();
        }
        destroyed = false;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    public void onLowMemory() {
    }

    /**
     * Hands this view's map to the callback on the main thread, after the current call returns.
     * Nothing is handed over once the view is destroyed.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onMapReady(map);
                }
            }
        });
    }

    /**
     * For a run or a test: this view's map (the one getMapAsync hands over).
     */
    public GoogleMap getGoogleMap() {
        return map;
    }

    private void watch() {
        map.onChange = new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        };
        refresh();
    }

    private void refresh() {
        boolean satellite = map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE;
        setBackgroundColor(satellite ? Color.rgb(60, 75, 60) : Color.rgb(229, 227, 223));
        markerList.setTextColor(satellite ? Color.WHITE : Color.DKGRAY);
        StringBuilder text = new StringBuilder();
        for (Marker marker : map.getMarkers()) {
            if (marker.isVisible()) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(marker.getTitle());
            }
        }
        markerList.setText(text);
    }
}
