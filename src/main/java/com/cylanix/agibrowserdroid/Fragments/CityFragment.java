/*
 * Base fragment holding state shared by its subclasses: navigation callbacks, the navigation node,
 * an id, a list of ids and the inflated root view, which a subclass can keep and return again.
 * Saving instance state only logs and then defers to the default behaviour.
 */
package com.cylanix.agibrowserdroid.Fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.cylanix.agibrowserdroid.navigation.NavigationCallbacks;
import com.cylanix.agibrowserdroid.navigation.Node;

import java.util.List;

public class CityFragment extends Fragment {
	

	protected NavigationCallbacks mCallbacks;
	protected List<Integer> ids;
	protected Node navigationNode;
	protected int id;
	protected View rootView=null;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d("CITYDEBUG", "Save Instance State");
		super.onSaveInstanceState(outState);
	}

}
