package com.cylanix.agibrowserdroid.news;

/**
 * This class is model data object for the AGI JSON server application
 */
public class Stream {

	/**
	 * Stream id
	 */
	public int id;
	
	/**
	 * Stream name
	 */
	public String name;
}
