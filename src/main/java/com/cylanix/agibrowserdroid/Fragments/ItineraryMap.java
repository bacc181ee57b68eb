/*
 * Shows an itinerary's stops on a Google map, with a swipeable strip of step controls below it.
 * onCreateView builds the page-0 start control, asks the MapView for its map asynchronously and
 * adds two top-menu items. When the map arrives, onMapReady runs the node's query, adds one marker
 * and one control page per row plus a user-position marker, and fits the camera to them. Pages and
 * markers share index order: page n (n ≥ 1) focuses markers[n-1], while page 0 returns to
 * globalBounds. Location changes arrive through OnAsyncCallback and rebuild those bounds, and a
 * menu toggle decides whether the user marker counts toward them.
 */
package com.cylanix.agibrowserdroid.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.cylanix.agibrowserdroid.CityLocationListener;
import com.cylanix.agibrowserdroid.Helpers.AsyncCallback;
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
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ItineraryMap extends CityFragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, MenuItem.OnMenuItemClickListener, ViewPager.OnPageChangeListener, AsyncCallback {

    /**
     * One instance is shared by every newInstance call; each call overwrites its node and id.
     */
    private static ItineraryMap staticInstance = null;
    private MapView mapView;
    private GoogleMap map;
    /**
     * Maps a map marker id to the POI id it shows; the user-position marker maps to -1.
     */
    private HashMap<String, Integer> markerIds = new HashMap<String, Integer>();
    /**
     * Markers in query order with the user marker last, so index k belongs to control page k+1.
     */
    private ArrayList<Marker> markers = new ArrayList<Marker>();
    /**
     * Camera target for page 0; it stays null until at least one stop or a location fix has been
     * included.
     */
    private LatLngBounds globalBounds;
    /**
     * Set at the end of onMapReady; page-scroll and location callbacks do nothing before it, since
     * map and markers are not filled yet.
     */
    private boolean isMapReady;
    /**
     * Flipped by menu item 102.
     */
    private boolean includeUserPosition = true;
    private LayoutInflater inflater;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private List<View> bottomControlViews;
    /**
     * Replaced in onCreateView by a suffix built from the device language: empty for English, "_"
     * plus the code otherwise, e.g. "_de".
     */
    private String localeString = "_it";
    /**
     * Last page the camera moved for; onPageScrolled reacts only when the page number differs from
     * it.
     */
    private int currentPage = 0;

    /**
     * Creates the shared instance on the first call, then sets the node and the id that onMapReady
     * puts into the query.
     */
    public static ItineraryMap newInstance(Node node, Integer poi) {
        if (ItineraryMap.staticInstance == null) {
            ItineraryMap.staticInstance = new ItineraryMap();
        }

        staticInstance.navigationNode = node;
        staticInstance.id = poi;

        return staticInstance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so that onMapReady can inflate one control per stop later.
        this.inflater = inflater;
        this.localeString = Locale.getDefault().getLanguage();
        if(this.localeString.equals("en")){
            this.localeString = "";
        }else{
            this.localeString = "_" + this.localeString;
        }

        // Lists and maps are reset because the instance and its rootView are reused; without this,
        // stops from the previously shown itinerary would stay in the pager and on the map.
        ids = new ArrayList<Integer>();
        bottomControlViews = new ArrayList<View>();
        markers = new ArrayList<Marker>();
        markerIds = new HashMap<String, Integer>();

        // The layout is inflated only once and then reused each time the view is created again.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_itinerary_map, container, false);

        }


        if(navigationNode.getBackground() != null && ! navigationNode.getBackground().trim().equals(""))
        {
            ImageView backgroundImageView = (ImageView)this.rootView.findViewById(R.id.fragment_background);
            Resources resources = this.getResources();
            try{
                // getIdentifier returns 0 for an unknown name, and getDrawable(0) then throws
                // NotFoundException, which is caught and only logged.
                final int resourceId = resources.getIdentifier(navigationNode.getBackground(), "drawable",
                        getActivity().getPackageName());
                backgroundImageView.setImageDrawable(resources.getDrawable(resourceId));
            }catch (Resources.NotFoundException e){
                Log.e(this.getClass().getName(), "Not Found: "+navigationNode.getBackground());
            }

        }

        Log.d("CITYDEBUG", "Creating Map");
        // Gets the MapView from the XML layout and creates it
        this.mapView = (MapView) this.rootView.findViewById(R.id.map);
        // MapView needs the fragment lifecycle forwarded by hand; onCreate has to run before
        // getMapAsync.
        this.mapView.onCreate(savedInstanceState);

        // Gets to GoogleMap from the MapView and does initialization stuff
        this.mapView.onResume();
        // onMapReady runs later, so the stop pages are added only after this method has returned.
        this.mapView.getMapAsync(this);



        // Gets Controls
        this.viewPager = (ViewPager)this.rootView.findViewById(R.id.bottom_controls);
        this.viewPager.setOnPageChangeListener(this);




        // Page 0 is the start (overview) control: it has no previous button, and its next button
        // reads "1".
        View v = inflater.inflate(R.layout.itinerary_step_control, this.viewPager, false);
        ((Button) v.findViewById(R.id.marker_prev)).setVisibility(View.INVISIBLE);
        ((Button) v.findViewById(R.id.marker_name)).setText(R.string.itinerary_map_start);
        ((Button) v.findViewById(R.id.marker_next)).setText("1");


        bottomControlViews.add(v);

        this.pagerAdapter = new ViewPagerAdapter();
        this.viewPager.setAdapter(pagerAdapter);



        // Adjusts top menu
        MainActivity ma = ((MainActivity) this.getActivity());
        // The share action moves to the overflow to make room for two icons; onDetach puts it
        // back.
        ma.getTopMenu().findItem(R.id.action_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        // Use on click for top level buttons
        
        MenuItem goArMenuItem = ma.getTopMenu().add(0,101,1,"");
        // Ids 101 and 102 are how onMenuItemClick tells these items apart and how onDetach removes
        // them.
        goArMenuItem.setIcon(R.drawable.icon_map_ar);
        goArMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        goArMenuItem.setOnMenuItemClickListener(this);

        MenuItem showUserLocationItem = ma.getTopMenu().add(0, 102, 2, "");
        showUserLocationItem.setIcon(R.drawable.icon_map_position);
        showUserLocationItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        showUserLocationItem.setOnMenuItemClickListener(this);
        



        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.mapView.onPause();
    }

   @Override
   public void onDestroy() {
       super.onDestroy();
       this.mapView.onDestroy();
   }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        this.mapView.onLowMemory();
    }

    @Override
     public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Register listener
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // A minimum time and distance of 0 ask both the GPS and the network provider for every
        // update.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, CityLocationListener.getInstance());
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,0, CityLocationListener.getInstance());
        // The last GPS fix seeds the listener so that onMapReady can include the user's position
        // straight away.
        CityLocationListener.getInstance().setCurrentLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        // Registers this fragment to receive location changes through OnAsyncCallback.
        CityLocationListener.getInstance().addCallback(this);

        ((MainActivity) activity).onSectionAttached(this.navigationNode);
        activity.setTitle(this.navigationNode.getTitle());
        ((MainActivity) activity).getSupportActionBar().setTitle(this.navigationNode.getTitle());

        try {
          mCallbacks = (NavigationCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        final Activity activity = this.getActivity();

        // Unregister listener
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Stops the updates requested from both providers in onAttach.
        locationManager.removeUpdates(CityLocationListener.getInstance());


        //Removes menu icons
        MainActivity ma = ((MainActivity) this.getActivity());
        if(ma != null && ma.getTopMenu() != null){
            if (ma.getTopMenu().findItem(R.id.action_share) != null) {
                ma.getTopMenu().findItem(R.id.action_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            // Removes the two icons added in onCreateView.
            ma.getTopMenu().removeItem(101);
            ma.getTopMenu().removeItem(102);
        }

        mCallbacks = null;
        
    }

    @Override
    public void onMapReady(GoogleMap m) {
        Log.d("CITYDEBUG", "Map Ready");

        this.map = m;

        try {
            // Initialises the Maps API so that BitmapDescriptorFactory and CameraUpdateFactory can
            // be used; a failure is only printed.
            MapsInitializer.initialize(this.getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Marker clicks
        this.map.setOnMarkerClickListener(this);



        // Gets locations
        LatLngBounds.Builder builder = LatLngBounds.builder();

        // Every "[ID]" in the node's SQL text is replaced with the itinerary id; for id 7 it
        // becomes "7".
        final String queryStr = this.navigationNode.getQuery().replace("[ID]", Integer.toString(this.id));
        Cursor c = SqliteHelper.getInstance().query(queryStr);
        int currentNumber = 0;
        // Columns are read by position: 0 is the POI id, 1 the name, 3 the latitude and 4 the
        // longitude; column 2 is read and ignored.
        while (c.moveToNext()) {
            // Updates title too
            ((MainActivity) this.getActivity()).getSupportActionBar().setTitle(SqliteHelper.getInstance().getDbString(c, "nome_itinerario"));

            int poiId = c.getInt(0);
            String poiName = c.getString(1);
            c.getInt(2);
            double lat = c.getDouble(3);
            double lng = c.getDouble(4);

            LatLng poiPosition = new LatLng(lat, lng);
            builder.include(poiPosition);

            // ids keeps query order, in step with markers and with the control pages.
            this.ids.add(poiId);

            Marker poiMarker = this.map.addMarker(new MarkerOptions()
                    .position(new LatLng(lat,lng))
                    .title(poiName)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_off)));


            // Lets onMarkerClick turn a tapped marker back into its POI id.
            this.markerIds.put(poiMarker.getId(), poiId);
            this.markers.add(poiMarker);

            // Adds Bottom control
            View v = inflater.inflate(R.layout.itinerary_step_control, this.viewPager, false);
            Button prevButton = (Button) v.findViewById(R.id.marker_prev);
            // Labels for the k-th row, counting from 0. For the third stop (k = 2), the buttons
            // read "2", "TAPPA 3" and "4".
            prevButton.setText(Integer.toString(currentNumber));
            Button markerNameButton = (Button) v.findViewById(R.id.marker_name);
            markerNameButton.setText(Html.fromHtml("TAPPA " + (currentNumber + 1) + "<br>" +  poiName));
            Button nextButton = (Button) v.findViewById(R.id.marker_next);
            nextButton.setText(Integer.toString(currentNumber+2));
            bottomControlViews.add(v);
            currentNumber++;

        }

        c.close();

        // The last page (the last stop, or page 0 when the query returned no rows) gets its next
        // button hidden.
        View v = bottomControlViews.get(bottomControlViews.size() - 1);
        ((Button) v.findViewById(R.id.marker_next)).setVisibility(View.INVISIBLE);
        // Pages were added after the adapter was attached, so the pager has to be told to count
        // them again.
        pagerAdapter.notifyDataSetChanged();

        // Without a fix the user marker is still created, at (0,0), and then hidden, so markers
        // always ends with it and OnAsyncCallback can move it later.
        LatLng myPos = new LatLng(0,0);
        if(CityLocationListener.getInstance().getCurrentLocation() != null){
            myPos = new LatLng(CityLocationListener.getInstance().getCurrentLocation().getLatitude(), CityLocationListener.getInstance().getCurrentLocation().getLongitude());
            builder.include(myPos);

        }

        Marker myPosMarker = this.map.addMarker(new MarkerOptions()
                .position(myPos)
                .title("My Position")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_user)));
        // The value -1 is how the other methods recognise the user marker.
        this.markerIds.put(myPosMarker.getId(), -1);
        this.markers.add(myPosMarker);

        if(CityLocationListener.getInstance().getCurrentLocation() == null){
            myPosMarker.setVisible(false);
        }

        // LatLngBounds.Builder.build() needs at least one included point: with no stop and no fix
        // the camera stays where it is.
        if (currentNumber > 0 || CityLocationListener.getInstance().getCurrentLocation() != null) {
            this.globalBounds = builder.build();
            // Fits all included points with 200 px of padding.
            this.map.animateCamera(CameraUpdateFactory.newLatLngBounds(globalBounds, 200));
        }

        this.isMapReady = true;

    }

    // Marker Click
    @Override
    public boolean onMarkerClick(final Marker marker) {

        Log.d("CITYDEBUG", "Marker Tapped " + this.markerIds.get(marker.getId()));

        // Tapping a stop opens the node's first child with that POI id; the user marker (-1) opens
        // nothing. Returning false keeps the map's default behaviour of showing the info window
        // and centring on the marker.
        if(this.markerIds.get(marker.getId()) != -1 && this.navigationNode.getChildren().size() > 0 && this.mCallbacks != null){
            this.mCallbacks.onNavigationItemSelected(this.navigationNode.getChildren().get(0), this.markerIds.get(marker.getId()));
        }

        return false;
    }

    // When bottom viewpager slides; page 0 shows all markers, page n focuses marker n-1
    @Override
    public void onPageScrolled(int pageNumber, float positionOffset, int positionOffsetPixels) {
         // This callback fires repeatedly during a swipe, so the currentPage check moves the
         // camera once per page change. Example: reaching page 3 highlights markers[2], the third
         // stop, and zooms to level 19.
         if(this.isMapReady && pageNumber != this.currentPage){
             Log.d("CITYDEBUG", "PAN TO " + pageNumber);
             this.currentPage = pageNumber;

             // All markers go back to their normal icons first, so only one stop is highlighted at
             // a time.
             for(Marker marker: this.markers){
                 marker.hideInfoWindow();
                 if(this.markerIds.get(marker.getId()) == -1){
                     marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_user));
                 }else {
                     marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_off));
                 }

             }


             if(pageNumber == 0){
                 this.map.animateCamera(CameraUpdateFactory.newLatLngBounds(this.globalBounds, 200));
                
             }else{
                 Marker currentMarker = this.markers.get(pageNumber - 1);
                 currentMarker.showInfoWindow();
                 currentMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.marker_on));
                 this.map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentMarker.getPosition(), 19));

             }

         }
    }

    // Not used
    @Override
    public void onPageScrollStateChanged(int state) {

    }


    @Override
    public void onPageSelected(int position) {
        Log.d("CITYDEBUG", "PAGE SELECTED " + position);
    }


    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Log.d("CITYDEBUG", "ITEM CLICK " + item.getItemId());

        // Handle item selection
        if (item.getItemId() == 102) {
            // Toggling the user position rebuilds the overview bounds. When the toggle is off, the
            // marker with id -1 is left out, and so is it while hidden (no fix yet).
            this.includeUserPosition = !this.includeUserPosition;

            // Updates icon
            item.setIcon(this.includeUserPosition ? R.drawable.icon_map_position : R.drawable.icon_map_position_off);
            // Gets new bounds
            LatLngBounds.Builder builder = LatLngBounds.builder();
            // Set once any marker is included, because build() needs at least one point.
            boolean hasPoints = false;
            for (Marker marker : this.markers) {

                if(marker.isVisible() && (this.includeUserPosition || this.markerIds.get(marker.getId()) != -1)){
                    builder.include(marker.getPosition());
                    hasPoints = true;
                }

            }

            Log.d("CITYDEBUG", "REBOUND " + this.currentPage);
            // With no stop and no user position to include there is nothing to fit: bounds and
            // camera stay.
            if (!hasPoints) {
                return false;
            }
            this.globalBounds = builder.build();
            // Bounds are updated on any page, but the camera only moves while the overview page is
            // shown.
            if (this.currentPage == 0) {
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(this.globalBounds, 200));
               

            }


        }else if(item.getItemId() == 101 && this.navigationNode.getChildren().size() > 1 && this.mCallbacks != null){
            // The AR item opens the node's second child and passes the itinerary id, not a POI id.
            this.mCallbacks.onNavigationItemSelected(this.navigationNode.getChildren().get(1), this.id);
        }


        // Returning false lets the menu's normal handling of the click continue.
        return false;

    }

    @Override
    public void OnAsyncCallback(Object caller, Object data) {

        // Runs on each location change from CityLocationListener. It only shows and moves the user
        // marker and refits the bounds when the map is ready, the user position is included and
        // page 0 is shown; on other pages the marker keeps its old position.
        if(this.isMapReady && this.includeUserPosition){
            if(this.currentPage == 0){
                LatLngBounds.Builder builder = LatLngBounds.builder();
                LatLng myPos = new LatLng(CityLocationListener.getInstance().getCurrentLocation().getLatitude(), CityLocationListener.getInstance().getCurrentLocation().getLongitude());
                for (Marker marker : this.markers) {

                    if(this.markerIds.get(marker.getId()) == -1){
                        marker.setVisible(true);
                        marker.setPosition(myPos);
                    }

                    // Every marker is included here, whether it is visible or not.
                    builder.include(marker.getPosition());
                }

                this.globalBounds = builder.build();
                if (this.currentPage == 0) {
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(this.globalBounds, 200));
                      


                }

            }

        }


    }


    /****************************************************************
     * VIEW PAGER
     ***************************************************************/
    private class ViewPagerAdapter extends PagerAdapter {
        /**
         * Pages are the prebuilt views in bottomControlViews; the count follows that list, so
         * notifyDataSetChanged picks up the stops added in onMapReady.
         */
        @Override
        public int getCount() {
            return bottomControlViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so plain identity
            // identifies the page.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(bottomControlViews.get(position));
            return bottomControlViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
