/*
 * Holds one time entry's id, name, description, begin and end dates, image list, preview and
 * speech, with no accessors.
 */
package com.cylanix.agibrowserdroid.timeline;

import java.util.ArrayList;
import java.util.Date;

public class Toi {
    private int id;
    private String name;
    private String description;
    private Date dateBegin;
    private Date dateEnd;
    private ArrayList<String> images;
    private String preview;
    private String speech;
}
