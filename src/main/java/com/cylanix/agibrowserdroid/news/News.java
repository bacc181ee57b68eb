package com.cylanix.agibrowserdroid.news;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is model data object for the AGI JSON server application
 */
public class News {

	/**
	 * News id
	 */
	public int id;
	
	/**
	 * News title
	 */
	public String title;
	
	/**
	 * News content
	 */
	public String content;
	
	/**
	 * News channel code 
	 */
	public String channel;
	
	/**
	 * News agency id
	 */
	public int agency;
	
	/**
	 * News category id
	 */
	public int category;
	
	/**
	 * News date
	 */
	public Date date;
		
	/**
	 * News ids which are relationated to current news id
	 */
	public List<Integer> automations;
		
	public boolean checked;
	
	public News() {
		this.automations = new ArrayList<Integer>();
	}
	
	/**
	 * @param title
	 */
	public News(String title) {
		this();
		this.title = title;
	}
	
	/**
	 * @param json_news
	 * @throws JSONException
	 */
	public News(JSONObject json_news) throws JSONException {
		
		this();
		
		if(json_news.has("id")) 
			this.id = json_news.getInt("id");
		
		if(json_news.has("title")) 
			this.title = json_news.getString("title");
		
		if(json_news.has("channel")) 
			this.channel = json_news.getString("channel");
		
		if(json_news.has("agency"))  
			this.agency = json_news.getInt("agency");
		
		if(json_news.has("category")) 
			this.category = json_news.getInt("category");
		
		if(json_news.has("content")) 
			this.content = json_news.getString("content");
		
		// Accepts either an ISO string with milliseconds and 'Z' or an offset, or epoch milliseconds. Empty
		// or "null" falls back to the current time, and any other non-numeric text makes
		// Long.parseLong throw.
		if(json_news.has("date")) {
			
			String inputNewsDate = json_news.getString("date");
			
			Calendar cal = Calendar.getInstance();
			// 'Z' reads an offset as +0200, so a final 'Z' becomes +0000 and +02:00 loses its colon.
			SimpleDateFormat _dateInputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			_dateInputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			try {
				
				this.date = _dateInputFormat.parse(inputNewsDate.replaceFirst("Z$", "+0000").replaceFirst(":(\\d\\d)$", "$1"));
				cal.setTime(this.date);
				
			} catch (ParseException e) {
				
				// if the date is not ISO8601 but is a timestamp
				if(inputNewsDate == null || inputNewsDate.isEmpty() || inputNewsDate.equalsIgnoreCase("null"))
					inputNewsDate = String.valueOf(new Date().getTime());
				
				long ts = Long.parseLong(inputNewsDate);
				SimpleDateFormat _dateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000'Z");
				_dateFormat2.setTimeZone(TimeZone.getTimeZone("UTC"));
				// Formatting with the literal '.000' drops milliseconds: a timestamp of 1500 is
				// stored as 1000.
				String ISO_inputNewsDate = _dateFormat2.format(ts);
				
				// ok try again parsing 
				try {
					this.date = _dateInputFormat.parse(ISO_inputNewsDate);
				} catch (ParseException afterE) {
					afterE.printStackTrace();
				}
				
				cal.setTime(this.date);
			}
						
			this.date = cal.getTime();
			
		}
		
		// Comma-separated ids where the literal "null" means none. Empty pieces are skipped, so
		// "3,,7" gives [3, 7], and a non-numeric piece throws NumberFormatException.
		if(json_news.has("automations") && !json_news.getString("automations").equals("null")) {
			
			String[] arr_news_automations = json_news.getString("automations").split(",");
			
			for (String news_automation : arr_news_automations) {
				if(!news_automation.equals(""))
					this.automations.add(Integer.parseInt(news_automation));
			}
		}
	} 
}
