package com.cylanix.agibrowserdroid;

import android.location.Location;

/**
 * A point of interest: id, name, position, favourite flag and category, plus its distance in
 * metres from the user (0 until first computed) and its image (a url, or null).
 */
public class Poi {

    private int id;
    private String name;
    private Location location;
    private boolean favourite;
    private int categoryId;
    private float distance = 0;
    private String image = null;

    public Poi(int id, String name, double lat, double lng, boolean favourite, int categoryId) {
        this.id = id;
        this.name = name;
        this.location = new Location("poi");
        this.location.setLatitude(lat);
        this.location.setLongitude(lng);
        this.favourite = favourite;
        this.categoryId = categoryId;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public int getCategoryId() {
        return categoryId;
    }

    /**
     * Distance in metres from the last position given to updateDistance or setDistance.
     */
    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    /**
     * Recomputes the distance from the given position. The user position is null until the first
     * fix; the distance then stays as it was.
     */
    public void updateDistance(Location from) {
        if (from != null) {
            this.distance = from.distanceTo(location);
        }
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
