/*
 * Holds a label and a list of Toi entries, with no accessors.
 */
package com.cylanix.agibrowserdroid.timeline;

import java.util.ArrayList;

public class Period {
    private String label;
    private ArrayList<Toi> tois;
}
