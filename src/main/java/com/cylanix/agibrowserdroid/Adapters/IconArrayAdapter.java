package com.cylanix.agibrowserdroid.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of String[]{text, drawable name}: the icon is the app drawable of that name, none when no
 * drawable has it. The list is used as it is, so the caller changes it in place and calls
 * notifyDataSetChanged.
 */
public class IconArrayAdapter extends ArrayAdapter<String[]> {

    private LayoutInflater inflater;
    private int resource;
    private int textViewResourceId;
    private int imageViewResourceId;

    public IconArrayAdapter(Context context, int resource, int textViewResourceId, int imageViewResourceId,
                            List<String[]> objects) {
        super(context, resource, textViewResourceId, objects);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resource = resource;
        this.textViewResourceId = textViewResourceId;
        this.imageViewResourceId = imageViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            rowView = inflater.inflate(resource, parent, false);
        }

        String[] item = getItem(position);

        TextView textView = (TextView) rowView.findViewById(textViewResourceId);
        textView.setText(item[0]);

        // getIdentifier gives 0 for an unknown name, and resource 0 clears the image.
        ImageView imageView = (ImageView) rowView.findViewById(imageViewResourceId);
        int drawableId = getContext().getResources().getIdentifier(item[1], "drawable", getContext().getPackageName());
        imageView.setImageResource(drawableId);

        return rowView;
    }
}
