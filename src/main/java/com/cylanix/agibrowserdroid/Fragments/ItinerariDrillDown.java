/*
 * Lists the stops of one itinerary read from SQLite and opens the node's first child when the user
 * taps any row or drags a start button left past a third of the screen width. onCreateView runs
 * the node's query with this fragment's id substituted, sets the action bar title from the rows,
 * numbers the building names, and starts an image download whose result comes back through
 * OnAsyncCallback into the main image. The root view is built once and returned as is on later
 * calls. Both navigation paths call mCallbacks, which onAttach sets from a MainActivity that must
 * implement NavigationCallbacks.
 */
package com.cylanix.agibrowserdroid.Fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.cylanix.agibrowserdroid.Helpers.AsyncCallback;
import com.cylanix.agibrowserdroid.Helpers.AsyncImageDownloader;
import com.cylanix.agibrowserdroid.Helpers.SqliteHelper;
import com.cylanix.agibrowserdroid.MainActivity;
import com.cylanix.agibrowserdroid.R;
import com.cylanix.agibrowserdroid.navigation.NavigationCallbacks;
import com.cylanix.agibrowserdroid.navigation.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ItinerariDrillDown extends CityFragment implements View.OnTouchListener,AsyncCallback {
	
	private float mPreviousX;
	private float mPreviousY;
	private int initialRight;
	private String localeString="_it";
	private boolean mIsDown;
	private Button btnStart=null;
	
	public ItinerariDrillDown()
	{
		
	}
	
	public static ItinerariDrillDown newInstance(Node navigationNode, Integer id) {
    	ItinerariDrillDown fragment = new ItinerariDrillDown();
		fragment.navigationNode=navigationNode;
		fragment.id=id;
    	fragment.ids=new ArrayList<Integer>();
    	return fragment;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
				
		// Returning the kept view skips the query and rebinding, and keeps the start button
		// wherever it was left.
		if(this.rootView!=null)
			return rootView;

        // English gives an empty suffix and any other language gives an underscore plus its code,
        // for example "_de" on a German device.
        localeString=Locale.getDefault().getLanguage();
        if(localeString.equals("en")) localeString="";
        else localeString="_"+localeString;

        rootView = inflater.inflate(R.layout.fragment_itinerari_drilldown, container, false);
		
		if((navigationNode.getBackground()!=null) && (!navigationNode.getBackground().trim().equals("")))
        {
        	ImageView img = (ImageView)rootView.findViewById(R.id.fragment_background);
        	Resources res = getResources();
        	try 
        	{
        		// getIdentifier returns 0 when no drawable has that name, and getDrawable(0) then
        		// throws the NotFoundException caught below. This local id hides the field only
        		// inside this block.
        		int id = res.getIdentifier(navigationNode.getBackground(), "drawable", getActivity().getPackageName());
        		img.setImageDrawable(res.getDrawable(id));
        	} 
        	catch (Resources.NotFoundException e) 
	        {
        		Log.e(getClass().getName(), "Not Found: " + navigationNode.getBackground());
	        }	
        }
        
        
        List<String> values = new ArrayList<String>();
        // The "[ID]" placeholder becomes this fragment's id, so an id of 7 puts 7 into the query
        // text.
        Cursor c = SqliteHelper.getInstance().query(navigationNode.getQuery().replace("[ID]", Integer.toString(id)));
	    String img_url=null;
		int i=1;
        while(c.moveToNext())
        {
        	((MainActivity) getActivity()).getSupportActionBar().setTitle(SqliteHelper.getInstance().getDbString(c, "nome_itinerario"));

        	String descr=SqliteHelper.getInstance().getDbString(c, "nome_edificio");
        	String img=SqliteHelper.getInstance().getDbString(c, "anteprima");
        	if(img!=null)
        		img_url=img;

        	// Numbering starts at 1, for example "1. Duomo", "2. Castello".
        	values.add(i+". "+descr);
        	i++;
        }
	    c.close();
        
        ListView listView = (ListView)rootView.findViewById(R.id.drill_list);
        listView.setAdapter(new ArrayAdapter<String>(rootView.getContext(), R.layout.simple_row, R.id.row_text_view, values));
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            selectItem(position);
			}
		});
        
        btnStart=(Button)rootView.findViewById(R.id.btn_start);
        initialRight=btnStart.getRight();
        btnStart.setOnTouchListener(this);        
        // The download starts only when some row had a preview; its result arrives in
        // OnAsyncCallback.
        if(img_url!=null)
        	new AsyncImageDownloader(this, rootView.getContext()).execute(Uri.parse(img_url));
        
		return rootView;
	}
	
	@Override
	public void OnAsyncCallback(Object caller, Object r) {
		
		ImageView mainImage=(ImageView)rootView.findViewById(R.id.main_image);
		// The downloader's result is cast straight to Bitmap; rootView is still set here because
		// nothing clears it.
		Bitmap bitmap=(Bitmap)r;
		mainImage.setImageBitmap(bitmap);
		
	}
	
	private void selectItem(int position) 
	{ 
		// The position is ignored, so every row opens the node's first child with this fragment's
		// id.
		mCallbacks.onNavigationItemSelected(navigationNode.getChildren().get(0), id);
	}

	
	// Slide-to-start: dragging the button far enough to the left opens the first child node
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Screen coordinates: the button moves while dragged, so coordinates relative to it would
		// take back each step it moved.
		float x = event.getRawX();
		float y = event.getRawY();
		
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			// Touch-down only sets the flag; the coordinates are recorded at the end, so the first
			// move measures from the touch-down point.
			mIsDown = true;
			break;
			
		case MotionEvent.ACTION_UP:
			// The listener is attached only to btnStart; the else branch returns early without
			// updating the previous coordinates.
			if(v.getId()==btnStart.getId())
			{
				
				mIsDown = false;
				// The trigger is the left edge inside the leftmost third; with a root width of
				// 900, a left edge below 300 navigates.
				if(btnStart.getLeft()< rootView.getWidth()/3)
				{
					Log.d("CITYDEBUG", "OK GO");
					mCallbacks.onNavigationItemSelected(navigationNode.getChildren().get(0), id);
				}
				else
				{
					Log.d("CITYDEBUG", "RESET");
					// Snaps the button back flush against the right edge of the root view.
					btnStart.setLeft(rootView.getWidth()-btnStart.getWidth());
					btnStart.setRight(rootView.getWidth());
				}
			}
			else
				return true;
			break;
			
		case MotionEvent.ACTION_MOVE:
			float dx = x - mPreviousX;
			float dy = y - mPreviousY;
			
			// Since && binds tighter than ||, rightward steps need room on the right and leftward
			// steps need the left edge above 0.
			if 	(dx>0 && btnStart.getRight()<rootView.getWidth() || dx<0 && btnStart.getLeft()>0 )
			{
				btnStart.setLeft(btnStart.getLeft()+(int)dx);
				btnStart.setRight(btnStart.getRight()+(int)dx);
			}
			
			break;
		}
		
		mPreviousX = x;
		mPreviousY = y;
		// Every event is consumed, so the button gets no ordinary click handling.
		return true;
	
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

}
