/*
 * Maps a news search between the server's JSON and Java objects, in both directions. The JSON
 * constructor copies the top-level fields, then the required "params" object, into a nested
 * Params, including the agency list with each agency's channel codes, the category list and the
 * optional archive list. toJSON writes the same shape back out and delegates the "params" member
 * to Params.toJSON. Before serializing, callers may use a Params setFor method to preset the
 * output mode or turn the message into a delete command. Search.Agency and Params.NewsOutputMode
 * are inner classes, so each instance belongs to an enclosing Search or Params.
 */
package com.cylanix.agibrowserdroid.news;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is model data object for the AGI JSON server application
 */
public class Search {
	
	/**
	 * Search id
	 */
	public Integer id;
	
	/**
	 * Search name
	 */
	public String name;
	
	/**
	 * Search command
	 */
	public String command;
	
	/**
	 * Search parameters
	 */
	public Params params;

	/**
	 * Search app_socket
	 */
	public String app_socket;

	/**
	 * Search flag_automatism
	 */
	public Integer flag_automatism;

	/**
	 * Shared, process-wide search slots; nothing in this class reads or writes them.
	 */
	public static Search bufferSearch;
	
	public static Search notifySearch = null;
	
	public static Search currentSearch = null;
	
	/**
	 * Search constructor
	 */
	public Search() {
		// Every search starts with a Params holding the paging defaults, and app_socket is the
		// string "true", which toJSON sends as is.
		this.params = new Params();
		this.app_socket = "true";
	}
	
	/**
	 * Init agency params
	 * @param agency_id
	 * @return
	 */
	public Agency initAgency(int agency_id) {
		// Agency here resolves to the inner Search.Agency rather than the package's Agency class,
		// so the result fits Params.agency; its channel array starts empty, which matters when
		// toJSON walks the channels.
		return new Agency(agency_id);
	}
	
	
	/**
	 * @param json_search
	 * @throws JSONException
	 */
	public Search(JSONObject json_search) throws JSONException {
		
		// Runs the plain constructor first, so params and its defaults exist before any field is
		// filled.
		this();
		
		if(json_search.has("id")) 
			this.id = json_search.getInt("id");

		// Copies the id into the params too; it stays null when the JSON has no "id", and a later
		// change to this.id does not reach it.
		this.params.id = id;
		
		if(json_search.has("name")) 
			this.name = json_search.getString("name");
		
		if(json_search.has("flag_automatism")) 
			this.flag_automatism = json_search.getInt("flag_automatism");
		
		// PARSE PARAMS //
		JSONObject params = json_search.getJSONObject("params");
		
		// "params" is required, because getJSONObject throws JSONException when it is absent. The
		// flag may arrive as a boolean or a number and is stored as an int either way, so true
		// becomes 1 and false 0.
		if(params.has("flag_automatism")) 
			if(params.get("flag_automatism") instanceof Boolean)
			this.params.flag_automatism = (params.getBoolean("flag_automatism") ? 1 : 0);
			else 
			this.params.flag_automatism = params.getInt("flag_automatism");

		// A missing marker_color defaults to "black"; the other optional keys below just stay
		// null.
		if(params.has("marker_color")) 
			this.params.marker_color = params.getString("marker_color");
		else
			this.params.marker_color = "black";
		
		if(params.has("keyword")) 
			this.params.keyword = params.getString("keyword");
		
		if(params.has("keyword_logic")) 
			this.params.keyword_logic = params.getInt("keyword_logic");
		
		if(params.has("into_text")) 
			this.params.into_text = params.getInt("into_text");
		
		if(params.has("news_output_mode")) 
			this.params.news_output_mode = params.getString("news_output_mode");
		
		if(params.has("from"))
			this.params.from = params.getString("from");
		
		if(params.has("from_time"))
			this.params.from_time = params.getString("from_time");
		
		if(params.has("to"))
			this.params.to = params.getString("to");
		
		if(params.has("to_time"))
			this.params.to_time = params.getString("to_time");
		
		if(params.has("agency_category"))
			this.params.agency_category = params.getInt("agency_category");
		
		// AGENCY //
		
		if(params.has("agency")) {
		
			// "agency" is optional, but each entry needs an int "agency" and a "channel" array, or
			// getInt or getJSONArray throws. Example: [{"agency":3,"channel":["a","b"]}] yields
			// one Agency with agency 3 and channel ["a","b"].
			JSONArray json_agencies = params.getJSONArray("agency");
			
			if (json_agencies != null) { 
				
				this.params.agency = new Agency[json_agencies.length()];
				
				for (int i=0;i<json_agencies.length();i++){ 
					
					JSONObject json_agency = json_agencies.getJSONObject(i);
					
					this.params.agency[i] = new Agency();
					this.params.agency[i].agency = json_agency.getInt("agency");
					
					JSONArray json_channels = json_agency.getJSONArray("channel");
					
					if (json_channels != null) {
						
						this.params.agency[i].channel = new String[json_channels.length()];
						
						for (int j=0;j<json_channels.length();j++)
							this.params.agency[i].channel[j] = json_channels.getString(j);
					}
				}
			}
		}
		
		// CATEGORIES //
		JSONArray json_categories = params.getJSONArray("category");
		
		// "category" is read without a has() check, so every incoming params object needs it; an
		// empty array yields a zero-length category array.
		if (json_categories != null) { 
			this.params.category = new Integer[json_categories.length()];
			
			for (int i=0;i<json_categories.length();i++)
			 this.params.category[i] = json_categories.getInt(i);
		}
		
		// ARCHIVES //
		
		if(params.has("archive")) {
		
			// When "archive" is absent the field stays null, and toJSON then sends an empty array.
			JSONArray json_archives = params.getJSONArray("archive");
			
			if (json_archives != null) { 
				this.params.archive = new int[json_archives.length()];
				
				for (int i=0;i<json_archives.length();i++)
				 this.params.archive[i] = json_archives.getInt(i);
			}
			
		}
		
	}
	
	/**
	 * Serializes the search as the message for the server
	 * @return
	 * @throws JSONException
	 */
	public JSONObject toJSON() throws JSONException {

		// JSONObject.put drops a key whose value is null, so an unset name, command or flag is
		// missing from the message rather than written as null.
		JSONObject search = new JSONObject();

		search.put("id", this.id);
		search.put("name", this.name);
		search.put("flag_automatism", this.flag_automatism);
		search.put("command", this.command);
		// Params.toJSON builds the nested object first, and any JSONException it raises propagates
		// from here.
		search.put("params", this.params.toJSON());
		search.put("app_socket", this.app_socket);

		return search;
	}

	/**
	 * Search parameters
	 */
	public class Params {
		
		/**
		 * Search id
		 */
		public Integer id;
		
		/**
		 * Search name
		 */
		public String name;
		
		/**
		 * Search version
		 */
		public String version;
		
		/**
		 * Search from_modal
		 */
		public String from_modal;
		
		/**
		 * Search type
		 */
		public Integer type;

		/**
		 * Search start_from
		 */
		public Integer start_from;

		/**
		 * Search subquery
		 */
		public String subquery;

		/**
		 * Search results_for_page
		 */
		public Integer results_for_page;
		
		/**
		 * Search news_id
		 */
		public Integer news_id;
		
		/**
		 * Search send_results_to
		 */
		public String send_results_to;
		
		/**
		 * Search filtered
		 */
		public Integer flag_filtered;
		
		/**
		 * Search automatism
		 */
		public Integer flag_automatism;
		
		/**
		 * Search flag_search
		 */
		public Integer flag_search;
		
		/**
		 * Search automation
		 */
		public String automation;

		/**
		 * Does this search has an automation
		 */
		public Integer automation_on;
		
		/**
		 * Search title_color
		 */
		public String title_color;
		
		/**
		 * Search marker_color
		 */
		public String marker_color;
		
		/**
		 * Search push
		 */
		public Integer push;
		
		/**
		 * Search popup
		 */
		public Integer popup;
		
		/**
		 * Search sound
		 */
		public Integer sound;
		
		/**
		 * Search send_mail
		 */
		public Integer send_mail;
		
		/**
		 * Search from
		 */
		public String from;
		
		/**
		 * Search from_time
		 */
		public String from_time;
		
		/**
		 * Search to
		 */
		public String to;
		
		/**
		 * Search to_time
		 */
		public String to_time;

		/**
		 * Search agency_category
		 */
		public Integer agency_category;
		
		/**
		 * Search search ID
		 */
		public Integer search_id;
		
		/**
		 * Search agencies
		 */
		public Agency[] agency;
		
		/**
		 * Search categories
		 */
		public Integer[] category;
		
		/**
		 * Search archives
		 */
		public int[] archive;

		/**
		 * Search keyword
		 */
		public String keyword;
		
		/**
		 * Search keyword_logic
		 */
		public Integer keyword_logic;
		
		/**
		 * Search into_text
		 */
		public Integer into_text;

		/**
		 * Search inner_mode
		 */
		public String inner_mode;
		
		/**
		 * Search order_mode
		 */
		public String order_mode;
		
		/**
		 * Search output mode (string or NewsOutputMode object)
		 */
		public Object news_output_mode;
		
		/**
		 * Params constructor
		 */
		public Params() {
			// The defaults ask for the first page, at offset 0, of ten results sent back to the
			// client; the JSON constructor never reads these four keys, so it leaves them as set
			// here.
			this.version = "2015";
			this.start_from = 0;
			this.results_for_page = 10;
			this.send_results_to = "client";
		}
		
		/**
		 * Serializes the parameters
		 * @return
		 * @throws JSONException 
		 */
		public JSONObject toJSON() throws JSONException {

			// As in Search.toJSON, put drops null values, so only the fields that were set appear.
			JSONObject params = new JSONObject();
			
			params.put("id", this.id);
			params.put("name", this.name);
			params.put("version", this.version);
			params.put("from_modal", this.from_modal);
			params.put("type", this.type);
			params.put("start_from", this.start_from);
			params.put("subquery", this.subquery);
			params.put("results_for_page", this.results_for_page);
			params.put("news_id", this.news_id);
			params.put("send_results_to", this.send_results_to);
			params.put("flag_filtered", this.flag_filtered);
			params.put("flag_automatism", this.flag_automatism);
			params.put("flag_search", this.flag_search);
			params.put("automation", this.automation);
			// The raw array put here is overwritten further down by an archive JSONArray or an
			// empty one, so the final key always holds a JSONArray.
			params.put("archive", this.archive);
			params.put("title_color", this.title_color);
			params.put("marker_color", this.marker_color);
			params.put("push", this.push);
			params.put("popup", this.popup);
			params.put("sound", this.sound);
			params.put("send_mail", this.send_mail);
			params.put("automation_on", this.automation_on);
			params.put("from", this.from);
			params.put("from_time", this.from_time);
			params.put("to", this.to);
			params.put("to_time", this.to_time);
			params.put("agency_category", this.agency_category);
			params.put("search_id", this.search_id);
				
			// The agency, category and archive keys are always present: a null field becomes an
			// empty JSONArray instead of being left out.
			if(this.agency != null) {
				
				JSONArray json_agencies = new JSONArray();		
				
				for (Agency _agency : this.agency) {
					
					JSONObject json_agency = new JSONObject();
					
					json_agency.put("agency", _agency.agency);
					
					JSONArray json_channels = new JSONArray();
					
					// Each agency's channel array is walked directly, so it must be non-null;
					// initAgency starts it empty, and the JSON constructor fills it from the
					// required "channel" array.
					for (String _channel : _agency.channel)
						json_channels.put(_channel);
					
					json_agency.put("channel", json_channels);
					json_agencies.put(json_agency);
				}
				
				params.put("agency", json_agencies);

			} else {
				params.put("agency", new JSONArray());
			}
			
			if(this.category != null) {
			
				JSONArray json_categories = new JSONArray();
				
				for (int _category : this.category)
					json_categories.put(_category);
				
				params.put("category", json_categories);
			
			} else {
				params.put("category", new JSONArray());
			}
			
			if(this.archive != null) {
			
				JSONArray json_archives = new JSONArray();
				
				for (int _archive : this.archive)
					json_archives.put(_archive);
			
				params.put("archive", json_archives);
				
			} else {
				params.put("archive", new JSONArray());
			}
			
			params.put("keyword", this.keyword);
			params.put("keyword_logic", this.keyword_logic);
			params.put("into_text", this.into_text);
			params.put("inner_mode", this.inner_mode);
			params.put("order_mode", this.order_mode);

			// Only an exact NewsOutputMode instance is expanded into a nested object through its
			// own toJSON; the setFor methods store such an instance, while the JSON constructor
			// stores the raw string.
			if(this.news_output_mode != null && this.news_output_mode.getClass().equals(NewsOutputMode.class))
				params.put("news_output_mode", ((NewsOutputMode)this.news_output_mode).toJSON() );
			else 	// any other value (e.g. a string) is passed on unchanged
				params.put("news_output_mode", this.news_output_mode);
			
			return params;
		}
		
		/**
		 * Set the search for simple search
		 * @param keyword
		 */
		public void setForSimpleSearch(String keyword) {
			
			// params here is the enclosing Search's field, since Params has no field of that name,
			// so the mode and keyword land on the Params owned by that Search. The quick-search
			// mode fixes keyword_logic at 2 and into_text at 0, and sets from_modal to "search".
			NewsOutputMode nom = new NewsOutputMode();
			nom.type = "quick_search";
			nom.keyword = keyword;
			nom.keyword_logic = 2;
			nom.into_text = 0;
			nom.from_modal = "search";
			
			params.news_output_mode = nom;
			params.keyword = keyword;
		}

		/**
		 * Set the search for advanced search
		 * @param type
		 */
		public void setForAdvancedSearch(String type) {
			
			// Only the type is set; keyword and the other mode fields stay null and are dropped
			// when serialized.
			NewsOutputMode nom = new NewsOutputMode();
			nom.type = type;
			
			params.news_output_mode = nom;
		}

		/**
		 * Set the search for notification retrieve 
		 */
		public void setForNotifications() {
			
			// Uses the fixed type "notifies" and replaces any mode set earlier.
			NewsOutputMode nom = new NewsOutputMode();
			nom.type = "notifies";
			
			params.news_output_mode = nom;
		}
		
		/**
		 * Set the search for deleting a saved search
		 * @param _search_id
		 */
		public void setForSearchDelete(int _search_id) {
			
			// command lives on the enclosing Search, hence Search.this; the next toJSON emits it
			// at the top level with search_id inside params.
			Search.this.command = "removeUserSearch";
			params.search_id = _search_id;
		}
		
		/**
		 * As an inner class of Params it can only be created through a Params instance, as the
		 * setFor methods do, and Params.toJSON calls its toJSON.
		 */
		public class NewsOutputMode {
			public String type;
			public String keyword;
			public Integer keyword_logic;
			public Integer into_text;
			public String from_modal;

			public JSONObject toJSON() throws JSONException {

				JSONObject news_output_mode = new JSONObject();
				
				news_output_mode.put("type", this.type);
				news_output_mode.put("keyword", this.keyword);
				news_output_mode.put("keyword_logic", this.keyword_logic);
				news_output_mode.put("into_text", this.into_text);
				news_output_mode.put("from_modal", this.from_modal);
				
				return news_output_mode;
			}
		}
	}
	
	/**
	 * As an inner class of Search each instance needs an enclosing Search, as in initAgency and
	 * the JSON constructor; Params.agency holds these.
	 */
	public class Agency {

		public Integer agency;
		public String[] channel;
		
		public Agency() { }
		
		public Agency(Integer agency_id) {
			this.agency = agency_id;
			this.channel = new String[0];
		}
	}
}
