package com.cylanix.agibrowserdroid.news;

/**
 * Plain data holder; id is 0 and code and name are null until assigned.
 */
public class Channel 
{
	/**
	 * Channel id
	 */
	public int id;

	/**
	 * Channel code 
	 */
	public String code;
	
	/**
	 * Channel name
	 */
	public String name;
}
