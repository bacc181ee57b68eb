/*
 * Builds the category names from string resources and publishes them through the static categories
 * array, which stays null until intizialize runs with some Activity.
 */
package com.cylanix.agibrowserdroid.news;

import android.app.Activity;
import android.content.res.Resources;

import com.cylanix.agibrowserdroid.R;

/**
 * This class is model data object for the AGI JSON server application
 */
public class Category {

	
	
	private static Category instance;

	public static Category getInstace() {
		if (instance == null) {
			instance = new Category();
		}
		return instance;
	}
	
	public static String[] categories = null;
	
	/**
	 * Loads the category names from the resources
	 */
	public void intizialize(Activity activity) {
		
		Resources res = activity.getResources();
		
		// Index 0 holds an empty placeholder, so the ten names sit at indexes 1 to 10.
		String[] categories = {
		        "",
		        res.getString(R.string.CAT_ART),
		        res.getString(R.string.CAT_ECO),
		        res.getString(R.string.CAT_CRO),
		        res.getString(R.string.CAT_SPE),
		        res.getString(R.string.CAT_POL),
		        res.getString(R.string.CAT_EST),
		        res.getString(R.string.CAT_SPO),
		        res.getString(R.string.CAT_TEC),
		        res.getString(R.string.CAT_SOC),
		        res.getString(R.string.CAT_RSS),
		};

		
		Category.categories = categories;
	}

	private Category() { }
}
