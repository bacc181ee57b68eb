/*
 * Shows the rows returned by the navigation node's query as markers on a map, zooms to fit them,
 * and opens the node's first child for a tapped marker's row id. newInstance hands out one shared
 * instance and updates its node and id on each call. onCreateView reuses the inflated view,
 * forwards the map view's creation and requests the map asynchronously. onMapReady creates the
 * markers and fills markerIds, which onMarkerClick then uses to turn a tapped marker back into a
 * row id.
 */
package com.cylanix.agibrowserdroid.Fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cylanix.agibrowserdroid.Helpers.SqliteHelper;
import com.cylanix.agibrowserdroid.MainActivity;
import com.cylanix.agibrowserdroid.R;
import com.cylanix.agibrowserdroid.navigation.NavigationCallbacks;
import com.cylanix.agibrowserdroid.navigation.Node;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

public class StandardMap extends CityFragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    private Node navigationNode;
    private MapView mapView;
    private GoogleMap map;
    /**
     * Set by the first newInstance call and returned by every later one, so all callers share a
     * single fragment and its view.
     */
    private static StandardMap staticInstance = null;
    /**
     * Maps a marker's id string, as reported by the map, to the row id from the query's "id"
     * column.
     */
    private HashMap<String,Integer> markerIds = new HashMap<String, Integer>();


    public static StandardMap newInstance(Node navigationNode, Integer id)
    {
        if (staticInstance == null)
            staticInstance = new StandardMap();

        staticInstance.navigationNode = navigationNode;
        staticInstance.id = id;
        return staticInstance;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                                    Bundle savedInstanceState)
    {
        // Row ids and marker ids are rebuilt on every view creation.
        ids = new ArrayList<>();
        markerIds = new HashMap<String, Integer>();

        // Because the instance is shared, the view inflated the first time is kept and reused.
        if (rootView == null){
            rootView = inflater.inflate(R.layout.fragment_standard_map, container, false);
        }


        Log.d("CITYDEBUG","Creating Map");

        mapView = (MapView)rootView.findViewById(R.id.map);
        // The MapView needs its lifecycle calls forwarded, which is why onCreate and onResume are
        // called here and onResume, onPause, onDestroy and onLowMemory below pass their events on.
        mapView.onCreate(savedInstanceState);

        mapView.onResume();
        // Markers are not added here; the query runs only once the map is delivered to onMapReady.
        mapView.getMapAsync(this);

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity) activity).onSectionAttached(navigationNode);
        try {
            mCallbacks = (NavigationCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * Reads every row of the node's query, with "[ID]" replaced by this fragment's id, adding one
     * titled marker per row and extending the bounds with each position.
     */
    @Override
    public void onMapReady(GoogleMap map) {

        Log.d("CITYDEBUG","Map Ready");

        this.map = map;


        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        map.setOnMarkerClickListener(this);


        LatLngBounds.Builder findBounds = LatLngBounds.builder();
        boolean hasPoints = false;
        String markerTitle = "";

        String query = navigationNode.getQuery().replace("[ID]",Integer.toString(this.id));
        Cursor cursor =  SqliteHelper.getInstance().query(query);

        while (cursor.moveToNext()) {

            // getDbInt returns -1 when the query has no "id" column.
            int id = getDbInt(cursor,"id");

            String name = getDbString(cursor,"nome");

            double latitude = getDbDouble(cursor,"latitudine");
            double longitude = getDbDouble(cursor,"longitudine");

            LatLng markerPos = new LatLng(latitude,longitude);
            findBounds.include(markerPos);
            hasPoints = true;

            ids.add(id);

            Marker marker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(latitude,longitude))
                    .title(name));


            markerIds.put(marker.getId(),id);
            // Holds the name of the last row read, which is used only when exactly one marker
            // exists.
            markerTitle = name;

        }
        cursor.close();


        // Bounds can only be built when at least one point was included
        if (hasPoints) {
            // The padding of 60 pixels keeps markers on the edge of the bounds away from the map
            // border.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(findBounds.build(),60));
        }

        // With exactly one marker its name becomes the action bar title, while the page is attached.
        if (markerIds.size() == 1 && getActionBar() != null)
            getActionBar().setTitle(markerTitle);
    }

    /**
     * Returns null when the fragment is not attached to an activity.
     */
    private ActionBar getActionBar()
    {

        if (getActivity() == null)
            return null;

        MainActivity ma = (MainActivity)getActivity();

        return ma.getSupportActionBar();
    }

    /**
     * Opens the node's first child with the tapped marker's row id. Nothing happens when the node
     * has no children or the fragment is detached, since onDetach clears mCallbacks.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {

        Log.d("CITYDEBUG", "Marker Tapped " + String.valueOf(markerIds.get(marker.getId())));

        if (navigationNode.getChildren().size() > 0 && mCallbacks != null) {
            mCallbacks.onNavigationItemSelected(navigationNode.getChildren().get(0), markerIds.get(marker.getId()));
        }

        // Returning false lets the map also apply its default marker behaviour, showing the info
        // window and centring on the marker.
        return false;
    }

    /**
     * The helpers below return null (or -1 for getDbInt) when the named column is not in the
     * cursor, instead of reading index -1.
     */
    private String getDbString(Cursor cursor,String columnName)
    {
        int columnIndex = cursor.getColumnIndex(columnName);
        return (columnIndex == -1) ? null : cursor.getString(columnIndex);
    }

    private Integer getDbInt(Cursor cursor,String columnName)
    {
        int columnIndex = cursor.getColumnIndex(columnName);
        return (columnIndex == -1) ? -1 : cursor.getInt(columnIndex);
    }

    private Float getDbFloat(Cursor cursor,String columnName)
    {
        int columnIndex = cursor.getColumnIndex(columnName);
        return (columnIndex == -1) ? null : cursor.getFloat(columnIndex);
    }

    private Double getDbDouble(Cursor cursor,String columnName)
    {
        int columnIndex = cursor.getColumnIndex(columnName);
        return (columnIndex == -1) ? null : cursor.getDouble(columnIndex);
    }
}
