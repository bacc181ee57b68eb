package com.cylanix.agibrowserdroid.news;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class is model data object for the AGI JSON server application
 */
public class Agency {

	/**
	 * Agency id
	 */
	public int id;
	
	/**
	 * Agency name
	 */
	public String name;

	/**
	 * Agency logo image url
	 */
	public String image;

	/**
	 * A list of Agency streams
	 * 
	 * @see Stream
	 */
	public List<Stream> streams;
	
	/**
	 * A list of Agency channels
	 * 
	 * @see Channel
	 */
	public List<Channel> channels;
	
	/**
	 * Static, so it is shared by the whole process and keyed by agency id. Every Agency instance
	 * sees the same map.
	 */
	public static HashMap<Integer, Agency> agencies = new HashMap<Integer, Agency>();
	/**
	 * Agency constructor
	 */
	public Agency() {
		// Lists start empty rather than null, so callers can iterate without checks.
		this.streams = new ArrayList<Stream>();
		this.channels = new ArrayList<Channel>();
	}
}
