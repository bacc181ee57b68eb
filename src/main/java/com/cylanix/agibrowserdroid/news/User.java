package com.cylanix.agibrowserdroid.news;

import com.cylanix.agibrowserdroid.Helpers.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is model data object for the AGI JSON server application
 */
public class User {
	
	/**
	 * Created lazily by getCurrentUser(), and all its lists start empty, never null.
	 */
	private static User currentUser;
	
	/**
	 * username
	 */
	public String username;
	
	public List<Search> savedSearches;
	
	public List<Search> savedAutomations;
	
	/**
	 * An array of active user automations
	 */
	public int[] currentAutomations;
	
	/**
	 * The last user notifies
	 */
	public List<News> notifies;
	
	/**
	 * Total number of the last user notifies
	 */
	public int notifiesTotal;
	
	
	private AsyncCallback onSearchDeleted;
		
	/**
	 * User contructor
	 *
	 */
	public User() {
		
		// saved searches
		this.savedSearches = new ArrayList<Search>();
		this.savedAutomations = new ArrayList<Search>();
		this.currentAutomations = new int[0];
		
		// notifies
		this.notifies = new ArrayList<News>();
		
	}
	
	public static User getCurrentUser() {
		
		if(currentUser == null)
			currentUser = new User();
				
		return currentUser;
	}
	
	/**
	 * Returns the first saved search with this id, or null. The Integer id is unboxed for the
	 * comparison, so a saved search with a null id throws.
	 */
	public Search getUserSearchById(int id) {
		
		Search us_res = null;
		
		for (Search _us : this.savedSearches)
			if(_us.id == id) {
				us_res = _us;
				break;
			}
		
		return us_res;
	}
	
	public Search getUserAutomationById(int id) {
		
		Search ua_res = null;
		
		for (Search _ua : this.savedAutomations)
			if(_ua.id == id) {
				ua_res = _ua;
				break;
			}
				
		return ua_res;
	}
	
	public void setOnSearchDeleted(AsyncCallback callback) {
		onSearchDeleted = callback;
	}
	
	/**
	 * Removes the search from the saved searches and automations and notifies the callback
	 * @param id
	 */
	public void deleteSearch(int id) {
		
		// Looks up only savedSearches, then removes the same object from savedAutomations too. The
		// callback fires even when no search matched.
		Search deleteSearch = getUserSearchById(id);
		this.savedSearches.remove(deleteSearch);
		this.savedAutomations.remove(deleteSearch);
		
	
		if(onSearchDeleted != null)
			onSearchDeleted.OnAsyncCallback(this, null);
	}
}
