/*
 * Lists the POIs returned by the node's query in a searchable list that can be sorted by name or
 * by distance from the current location. totalPois holds every row loaded in onCreateView, and
 * pois is the visible subset the adapter draws. The text search and the category selector each
 * refill pois from totalPois. Each sort is applied to both lists, so a later filter keeps the
 * chosen order. Tapping a row passes its POI id, together with one of the node's children, to the
 * navigation callbacks.
 */
package com.cylanix.agibrowserdroid.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import com.cylanix.agibrowserdroid.Adapters.PoiArrayAdapter;
import com.cylanix.agibrowserdroid.CityLocationListener;
import com.cylanix.agibrowserdroid.Comparators.DistanceComparator;
import com.cylanix.agibrowserdroid.Comparators.FavComparator;
import com.cylanix.agibrowserdroid.Comparators.StringComparator;
import com.cylanix.agibrowserdroid.Helpers.SqliteHelper;
import com.cylanix.agibrowserdroid.MainActivity;
import com.cylanix.agibrowserdroid.Poi;
import com.cylanix.agibrowserdroid.R;
import com.cylanix.agibrowserdroid.navigation.NavigationCallbacks;
import com.cylanix.agibrowserdroid.navigation.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class PlacesView extends CityFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, SearchView.OnQueryTextListener {

    private PoiArrayAdapter<Poi> listAdapter;
    /**
     * The list the adapter shows; filters clear and refill it in place so the adapter keeps the
     * same list object.
     */
    private List<Poi> pois = new ArrayList<Poi>();
    /**
     * Every loaded POI, the source that each filter copies from.
     */
    private List<Poi> totalPois = new ArrayList<Poi>();
    /**
     * onItemSelected reads the category for selector position n at index n-1.
     */
    private List<Integer> categoryIds = new ArrayList<Integer>();
    private boolean sortASC = true;
    /**
     * 0 means by name, 1 by distance and 2 by favourite, as set in onClick.
     */
    private int sortingType = 0;
    private String localeString = "_it";

    /**
     * Unlike ItineraryMap, each call builds a new fragment with its own empty ids list.
     */
    public static PlacesView newInstance(Node navigationNode, Integer categoryId) {
        PlacesView f = new PlacesView();

        f.navigationNode = navigationNode;
        f.id = categoryId;
        f.ids = new ArrayList<Integer>();

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view that already exists is returned as it is, so the query does not run again and the
        // lists keep their contents.
        if (this.rootView != null) {
            return this.rootView;
        }

        this.localeString = Locale.getDefault().getLanguage();
        if(this.localeString.equals("en")){
            this.localeString = "";
        }else{
            this.localeString = "_" + this.localeString;
        }

        this.rootView = inflater.inflate(R.layout.fragment_standard_places, container, false);


        if(navigationNode.getBackground() != null && ! navigationNode.getBackground().trim().equals(""))
        {
            ImageView backgroundImageView = (ImageView)this.rootView.findViewById(R.id.img_background);
            Resources resources = this.getResources();
            try{
                final int resourceId = resources.getIdentifier(navigationNode.getBackground(), "drawable",
                        getActivity().getPackageName());
                backgroundImageView.setImageDrawable(resources.getDrawable(resourceId));
            }catch (Resources.NotFoundException e){
                Log.e(this.getClass().getName(), "Not Found: "+navigationNode.getBackground());
            }

        }


        // Rows are read by column name through SqliteHelper, after every "[ID]" in the node's
        // query is replaced with the category id.
        Cursor c = SqliteHelper.getInstance().query(this.navigationNode.getQuery().replace("[ID]", Integer.toString(this.id)));
        while (c.moveToNext()) {

            int poiId = SqliteHelper.getInstance().getDbInt(c, "id");

            String poiName = SqliteHelper.getInstance().getDbString(c, "nome");

            float lat = SqliteHelper.getInstance().getDbFloat(c,"latitudine");
            float lng = SqliteHelper.getInstance().getDbFloat(c,"longitudine");

            // No POI is marked as a favourite when it is loaded here.
            boolean isFav = false;


            this.ids.add(poiId);

            Poi poi = new Poi(poiId, poiName, lat, lng, isFav, 0);
            

            // Distance is computed once at load from the listener's current location; the distance
            // sort refreshes it.
            poi.updateDistance(CityLocationListener.getInstance().getCurrentLocation());
            this.pois.add(poi);
            this.totalPois.add(poi);


        }
        c.close();

        SearchView searchView = (SearchView) this.rootView.findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(this);

        ListView placesTable = (ListView)this.rootView.findViewById(R.id.tbl_data);
        // The adapter holds this.pois itself, so changes to that list appear after
        // notifyDataSetChanged.
        this.listAdapter = new PoiArrayAdapter<Poi>(this.rootView.getContext(), R.layout.row_places, R.id.row_text_view, R.id.row_text_view, this.pois, this);
        placesTable.setAdapter(this.listAdapter);

        placesTable.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });


        
        // Buttons
        ImageButton sortAzButton = ((ImageButton) rootView.findViewById(R.id.btn_sort_az));
        ImageButton sortDistanceButton = ((ImageButton) rootView.findViewById(R.id.btn_sort_ds));
        sortAzButton.setOnClickListener(this);
        sortDistanceButton.setOnClickListener(this);




        // Order List
        Collections.sort(this.pois, new StringComparator());
        Collections.sort(this.totalPois, new StringComparator());

        return rootView;
    }

    /**
     * position indexes the visible list pois. Example: ids [4, 9, 2] with three children, and a
     * tap on the row for POI 9 opens child 1.
     */
    private void selectItem(int position) {
        // With more than one child node, the child is picked by the POI's row in the query result
        // (ids keeps that order), not by its position in the filtered and sorted list.
        if (this.navigationNode.getChildren().size() > 1) {
            // One child node per row
            if (this.mCallbacks != null) {
                int poiId = this.pois.get(position).getId();
                this.mCallbacks.onNavigationItemSelected(this.navigationNode.getChildren().get(this.ids.indexOf(poiId)), poiId);
            }
        } else {
            // Just select POI
            if (this.mCallbacks != null) {
                int poiId = this.pois.get(position).getId();
                this.mCallbacks.onNavigationItemSelected(this.navigationNode.getChildren().get(0), poiId);

            }

        }

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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
        mCallbacks = null;
    }


    /**********************************************************************************************
     * LISTENERS
     *********************************************************************************************/

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.d("CITYDEBUG", "SELECTED: " + position);

        this.pois.clear();

        for (Poi p : this.totalPois) {
            // Position 0 keeps every POI; position n keeps only POIs of category categoryIds[n-1].
            if (position == 0 || ( position > 0 && p.getCategoryId() == this.categoryIds.get(position - 1))){
                this.pois.add(p);
            }
        }

        this.listAdapter.notifyDataSetChanged();

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Log.d("CITYDEBUG", "NOTHING SELECTED");

    }


    @Override
    public void onClick(final View v) {
        // Both buttons are looked up so that the pressed one shows its "on" icon and the other its
        // "off" icon.
        ImageButton buttonSortAz = ((ImageButton) rootView.findViewById(R.id.btn_sort_az));
        ImageButton buttonSortDs = ((ImageButton) rootView.findViewById(R.id.btn_sort_ds));

        switch (v.getId()) {
            case R.id.btn_sort_ds:
                buttonSortAz.setImageResource(R.drawable.btn_az_off);
                buttonSortDs.setImageResource(R.drawable.btn_distance_on);
                // Distances are recomputed from the latest location before sorting, hidden POIs
                // included, since totalPois is sorted too.
                for(Poi p : this.totalPois){
                    p.updateDistance(CityLocationListener.getInstance().getCurrentLocation());
                }

                Collections.sort(this.pois, new DistanceComparator());
                Collections.sort(this.totalPois, new DistanceComparator());
                this.listAdapter.notifyDataSetChanged();
                this.sortingType = 1;
                break;
            // The favourite sort changes the order only; neither sort button icon is touched.
            case R.id.button_sort_fav:
                Collections.sort(this.pois, new FavComparator());
                Collections.sort(this.totalPois, new FavComparator());
                this.listAdapter.notifyDataSetChanged();
                this.sortingType = 2;
                break;
            case R.id.btn_sort_az:
                buttonSortAz.setImageResource(R.drawable.btn_az_on);
                buttonSortDs.setImageResource(R.drawable.btn_distance_off);
                Collections.sort(this.pois, new StringComparator());
                Collections.sort(this.totalPois, new StringComparator());
                this.listAdapter.notifyDataSetChanged();
                this.sortingType = 0;
                break;
            default:
                break;
        }
    }


    /****************************************************************
     * SEARCH EVENT LIST
     ***************************************************************/

    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d("CITYDEBUG", "Query Submit");

        // Submitting only hides the keyboard, since filtering already happens on every change;
        // returning true marks the submit as handled.
        InputMethodManager imm = (InputMethodManager) rootView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        SearchView searchView = (SearchView) rootView.findViewById(R.id.search_view);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Log.d("CITYDEBUG", "Query change");
        this.pois.clear();

        for (Poi p : this.totalPois) {
            // Matches a case-insensitive substring of the name; empty text matches every name and
            // restores the full list in totalPois' current order.
            if (p.getName().toLowerCase().indexOf(newText.toLowerCase()) != -1) {
                this.pois.add(p);
            }
        }

        this.listAdapter.notifyDataSetChanged();


        return true;

    }


}
