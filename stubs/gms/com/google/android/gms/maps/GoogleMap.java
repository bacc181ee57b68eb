// Stand-in for Google Play services, written for this project from the app's own calls.
// No code of the maker is copied; only what the app uses is here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of one MapView: it keeps its markers, camera and map type, and draws nothing itself.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final ArrayList<Marker> markers = new ArrayList<Marker>();
    private int nextMarkerId = 0;
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2;
    private OnMarkerClickListener onMarkerClickListener;
    /**
     * Run after any change that the MapView shows (markers, map type).
     */
    Runnable onChange;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId++, options, new Runnable() {
            @Override
            public void run() {
                changed();
            }
        });
        markers.add(marker);
        changed();
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
        if (update.zoom != null) {
            cameraZoom = update.zoom;
        }
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        changed();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /**
     * For a run or a test: taps a marker of this map. The listener runs first; unless it returns
     * true, the camera centres on the marker and its info window opens in place of the one open
     * before (a map shows one at a time), as a tap does. A hidden
     * marker or one not on this map cannot be tapped. Returns what the listener returned.
     */
    public boolean clickMarker(Marker marker) {
        if (!markers.contains(marker) || !marker.isVisible()) {
            return false;
        }
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return true;
        }
        cameraTarget = marker.getPosition();
        for (Marker other : markers) {
            other.hideInfoWindow();
        }
        marker.showInfoWindow();
        return false;
    }

    /**
     * For a run or a test: the markers added so far, in order.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /**
     * For a run or a test: where the camera points.
     */
    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    /**
     * For a run or a test: the camera's zoom level.
     */
    public float getCameraZoom() {
        return cameraZoom;
    }

    private void changed() {
        if (onChange != null) {
            onChange.run();
        }
    }
}
