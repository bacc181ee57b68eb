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
 * Rows of POIs: the name in the text view. The list is used as it is, so the caller changes it in
 * place and calls notifyDataSetChanged.
 */
public class PoiArrayAdapter<T extends Poi> extends ArrayAdapter<T> {

    private LayoutInflater inflater;
    private int resource;
    private int textViewResourceId;

    /**
     * The listener is the owner of the list; the rows have no control of their own that reports
     * to it, so row taps stay with the list's item click. The row shows no distance: its caller
     * names the text view for it too.
     */
    public PoiArrayAdapter(Context context, int resource, int textViewResourceId, int distanceViewResourceId,
                           List<T> objects, View.OnClickListener listener) {
        super(context, resource, textViewResourceId, objects);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resource = resource;
        this.textViewResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(resource, parent, false);
        }

        TextView textView = (TextView) rowView.findViewById(textViewResourceId);
        textView.setText(getItem(position).getName());

        return rowView;
    }
}
