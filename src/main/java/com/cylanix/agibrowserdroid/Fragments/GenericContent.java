/*
 * Shows a navigation node's description, loaded as a URL, in a WebView with JavaScript enabled,
 * cache and history cleared, and drag scrolling blocked. newInstance stores the node and id in
 * plain fields, and both onAttach and onCreateView read the node. The host activity must be a
 * MainActivity that implements NavigationCallbacks. An optional back button forwards to the
 * activity's back handling.
 */
package com.cylanix.agibrowserdroid.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.cylanix.agibrowserdroid.MainActivity;
import com.cylanix.agibrowserdroid.R;
import com.cylanix.agibrowserdroid.navigation.NavigationCallbacks;
import com.cylanix.agibrowserdroid.navigation.Node;

public class GenericContent extends CityFragment{
	
	
	
	public GenericContent()
	{
		
	}
	
	public static GenericContent newInstance(Node navigationNode, Integer id) {
    	GenericContent fragment = new GenericContent();
		// Stored in fields rather than fragment arguments; navigationNode must be non-null before
		// the fragment attaches, because onAttach reads its title.
		fragment.navigationNode=navigationNode;
		fragment.id=id;
    	return fragment;
    }
	
    
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.fragment_generic_content, container, false);
        
		// The back button is optional in the layout; this check lets layouts without it inflate
		// and load normally.
		if(rootView.findViewById(R.id.btn_detail_back)!=null)
        {
        	Button backButton=(Button) rootView.findViewById(R.id.btn_detail_back);
        	backButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((MainActivity)getActivity()).onBackPressed();
				}
			});
        }
		
        String content = navigationNode.getDescription();

		WebView webView = (WebView)rootView.findViewById(R.id.web_view);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        webView.clearCache(true);
        webView.clearHistory();
        
        // Swallow move events so the page cannot be scrolled by dragging
        webView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) 
					return true;
				// Other actions are passed on, so the WebView still handles touch-down, taps and
				// link clicks.
				return false;
			}
		});
        
		// The description text is handed to loadUrl directly, so it must hold a loadable URL
		// rather than markup.
		webView.loadUrl(content);

		
		return rootView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Runs before onCreateView; it requires MainActivity's action bar to already have a custom
		// view containing ab_title.
		View layout = ((MainActivity) activity).getSupportActionBar().getCustomView();
	    TextView actionBarTitleView = (TextView)layout.findViewById(R.id.ab_title);
		actionBarTitleView.setText(navigationNode.getTitle());
		
		try {
			mCallbacks = (NavigationCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}	 
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Dropped so the fragment keeps no reference to an activity it is no longer attached to.
		mCallbacks = null;
	}
	

}
