// Stand-in for Google Play services, written for this project from the app's own calls.
// No code of the maker is copied; only what the app uses is here.
package com.google.android.gms.maps.model;

/**
 * A marker on a GoogleMap, made by GoogleMap.addMarker with an id unique on its map.
 */
public class Marker {

    private final String id;
    private final String title;
    private final Runnable onChange;
    private LatLng position;
    private BitmapDescriptor icon;
    private boolean visible = true;
    private boolean infoWindowShown;

    /**
     * @param onChange run after a change that the map view shows
     */
    public Marker(String id, MarkerOptions options, Runnable onChange) {
        this.id = id;
        this.title = options.getTitle();
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.onChange = onChange;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        onChange.run();
    }

    public boolean isVisible() {
        return visible;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    /**
     * For a run or a test.
     */
    public String getTitle() {
        return title;
    }

    /**
     * For a run or a test: the current icon, null when none was set.
     */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /**
     * For a run or a test.
     */
    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
