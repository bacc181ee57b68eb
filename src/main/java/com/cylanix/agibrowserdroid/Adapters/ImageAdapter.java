/*
 * Adapts a list of bitmaps for a grid: each cell is the given layout, and the bitmap at that
 * position goes into the given image view. The list is held by reference, so changes the caller
 * makes to it show after notifyDataSetChanged.
 */
package com.cylanix.agibrowserdroid.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * Grid cells of bitmaps: each cell is the given layout with its bitmap in the given image view.
 */
public class ImageAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private int resource;
    private int imageViewResourceId;
    private List<Bitmap> bitmaps;

    public ImageAdapter(Context context, int resource, int imageViewResourceId, List<Bitmap> bitmaps) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resource = resource;
        this.imageViewResourceId = imageViewResourceId;
        this.bitmaps = bitmaps;
    }

    @Override
    public int getCount() {
        return bitmaps.size();
    }

    @Override
    public Bitmap getItem(int position) {
        return bitmaps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not stay with a bitmap when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cellView = convertView;
        // A recycled cell is reused as it is. Only its bitmap is replaced below.
        if (cellView == null) {
            cellView = inflater.inflate(resource, parent, false);
        }

        ImageView imageView = (ImageView) cellView.findViewById(imageViewResourceId);
        imageView.setImageBitmap(bitmaps.get(position));

        return cellView;
    }
}
