package com.cylanix.agibrowserdroid.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylanix.agibrowserdroid.Helpers.AsyncCallback;
import com.cylanix.agibrowserdroid.Helpers.AsyncImageDownloader;
import com.cylanix.agibrowserdroid.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rows of String[]{text, image url}. Each url is downloaded once in the background; the row shows
 * the placeholder until its image arrives, then the list is redrawn. A null or blank url keeps
 * the placeholder. The list is used as it is, so the caller changes it in place and calls
 * notifyDataSetChanged.
 */
public class DownloadImageArrayAdapter<T> extends ArrayAdapter<T> implements AsyncCallback {

    private LayoutInflater inflater;
    private int resource;
    private int textViewResourceId;
    private int imageViewResourceId;
    private Map<String, Bitmap> images = new HashMap<String, Bitmap>();
    private Set<String> requested = new HashSet<String>();

    public DownloadImageArrayAdapter(Context context, int resource, int textViewResourceId, int imageViewResourceId,
                                     List<T> objects) {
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

        // Items are String[]{text, image url}.
        String[] item = (String[]) getItem(position);

        TextView textView = (TextView) rowView.findViewById(textViewResourceId);
        textView.setText(item[0]);

        ImageView imageView = (ImageView) rowView.findViewById(imageViewResourceId);
        String url = item[1];
        if (url != null && images.containsKey(url)) {
            imageView.setImageBitmap(images.get(url));
        } else {
            imageView.setImageResource(R.drawable.placeholder_big);
            if (url != null && !url.trim().equals("") && !requested.contains(url)) {
                requested.add(url);
                new AsyncImageDownloader(this, getContext()).execute(Uri.parse(url));
            }
        }

        return rowView;
    }

    /**
     * A finished download: the bitmap is kept under its url and the rows are redrawn.
     */
    @Override
    public void OnAsyncCallback(Object sender, Object response) {
        images.put(((AsyncImageDownloader) sender).getImageUri(), (Bitmap) response);
        notifyDataSetChanged();
    }
}
