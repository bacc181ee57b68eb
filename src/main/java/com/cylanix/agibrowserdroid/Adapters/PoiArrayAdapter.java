package com.cylanix.agibrowserdroid.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cylanix.agibrowserdroid.Poi;

import java.util.List;

/**
 * Rows of POIs: the distance, when known, goes in the distance view and the name in the text view.
 * When both ids name the same view, the name is written last and is what the row shows. The list
 * is used as it is, so the caller changes it in place and calls notifyDataSetChanged.
 */
public class PoiArrayAdapter<T extends Poi> extends ArrayAdapter<T> {

    private LayoutInflater inflater;
    private int resource;
    private int textViewResourceId;
    private int distanceViewResourceId;

    /**
     * The listener is the owner of the list; the rows have no control of their own that reports
     * to it, so row taps stay with the list's item click.
     */
    public PoiArrayAdapter(Context context, int resource, int textViewResourceId, int distanceViewResourceId,
                           List<T> objects, View.OnClickListener listener) {
        super(context, resource, textViewResourceId, objects);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resource = resource;
        this.textViewResourceId = textViewResourceId;
        this.distanceViewResourceId = distanceViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(resource, parent, false);
        }

        Poi poi = getItem(position);

        // From 1000 m upward the distance is shown in km to two decimals, below in whole metres.
        TextView distanceView = (TextView) rowView.findViewById(distanceViewResourceId);
        if (poi.getDistance() <= 0) {
            distanceView.setText("");
        } else if (poi.getDistance() >= 1000) {
            distanceView.setText(String.format("%.2fKm", poi.getDistance() / 1000));
        } else {
            distanceView.setText(Math.round(poi.getDistance()) + "m");
        }

        TextView textView = (TextView) rowView.findViewById(textViewResourceId);
        textView.setText(poi.getName());

        return rowView;
    }
}
