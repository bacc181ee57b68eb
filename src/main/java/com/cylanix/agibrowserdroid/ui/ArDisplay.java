/*
 * An overlay that keeps one inflated marker view per poi id, shows each poi's name and formatted
 * distance, and places the marker horizontally from its bearing. A marker's image is fetched in
 * the background when the marker is first created. The finished bitmap comes back to this view
 * through OnAsyncCallback and is matched to markers by the URI string stored as their tag. Touch
 * moves accumulate into tx, and onDraw clears its canvas to transparent after the default drawing.
 */
package com.cylanix.agibrowserdroid.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylanix.agibrowserdroid.Helpers.AsyncCallback;
import com.cylanix.agibrowserdroid.Helpers.AsyncImageDownloader;
import com.cylanix.agibrowserdroid.R;

import java.text.DecimalFormat;
import java.util.HashMap;

public class ArDisplay extends RelativeLayout implements AsyncCallback 
{
    /**
     * Marker views by poi id. setPoi reuses an entry instead of inflating a second view, and clear
     * empties the map along with the children.
     */
    private HashMap<Integer, RelativeLayout> pois = new HashMap<Integer, RelativeLayout>();
    private LayoutInflater inflater;
    private Context context;
    private float tx = 30;
    private float mPreviousX;
    private float mPreviousY;
    /**
     * Scales drag distance into tx, so 320 px of movement adds 90.
     */
    private final float TOUCH_SCALE_FACTOR = 90.0f / 320;

    public ArDisplay(Context context, AttributeSet attributes)
    {
        super(context, attributes);

        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void clear() {
        pois.clear();
        removeAllViews();
    }
    
    /**
     * Only the first call for an id creates the view and starts an image download, so a later
     * image argument for the same id is ignored. Name, distance and position are refreshed on
     * every call.
     */
    public void setPoi(int id, String name, String image, double distance, double bearing)
    {
        RelativeLayout poi;
        if (pois.containsKey(id)) {
            poi = pois.get(id);
        } else {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            poi = (RelativeLayout) inflater.inflate(R.layout.ar_marker, this, false);
            pois.put(id, poi);

            if (image != null && !image.trim().equals(""))
            {
                Uri imageUri = Uri.parse(image);
                poi.setTag(imageUri.toString());
                AsyncImageDownloader imageDownloader = new AsyncImageDownloader(this, context);
                imageDownloader.execute(Uri.parse(image));
            }

            addView(poi);
        }

        ((TextView)poi.findViewById(R.id.marker_name)).setText(name);

        // Distances under 100 show in metres, others in kilometres, each with up to two decimals:
        // 42.567 gives 42.57m and 1500 gives 1.5Km.
        DecimalFormat df = new DecimalFormat("#.##");
        ((TextView)poi.findViewById(R.id.marker_distance)).setText(distance < 100 ? df.format(distance)+"m" : df.format(distance/1000d)+"Km");

	    // Each 90 degrees of bearing moves the marker one full view width from the centre: width
	    // 1080 and bearing 45 give x = 540 + 540 = 1080. Before layout the width is 0, so every
	    // marker sits at x 0.
	    float relBearing = (float)bearing / 90 * getWidth();
        relBearing = getWidth()/2 + relBearing;
        poi.setX(relBearing);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

    /**
     * Implement this method to handle touch screen motion events.
     *
     * @param e The motion event.
     * @return True if the event was handled, false otherwise.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        // MotionEvent reports input details from the touch screen
        // and other input controls. In this case, you are only
        // interested in events where the touch position changed.

        float x = e.getX();
        float y = e.getY();

        switch (e.getAction())
        {
            // Each move adds the change since the last event to tx. The horizontal part is flipped
            // when the touch is in the lower half, and the vertical part when it is in the left
            // half.
            case MotionEvent.ACTION_MOVE:

                float dx = x - mPreviousX;
                float dy = y - mPreviousY;

                // reverse direction of rotation above the mid-line
                if (y > getHeight() / 2)
                {
                    dx = dx * -1 ;
                }

                // reverse direction of rotation to left of the mid-line
                if (x < getWidth() / 2)
                {
                    dy = dy * -1 ;
                }

                tx += ((dx+dy) * TOUCH_SCALE_FACTOR);

                invalidate();
                break;
        }

        // Stored for every action, including the initial down, so the first move measures from
        // where the touch began. Returning true keeps the gesture coming to this view.
        mPreviousX = x;
        mPreviousY = y;
        return true;
    }

    /**
     * Takes degrees, with lon measured from the z axis: x = r sin(lon) cos(lat), y = r sin(lon)
     * sin(lat), z = r cos(lon). So lat 0, lon 90, r 10 gives (10, 0, about 0).
     */
    private double[] polarToCartesian(double lat, double lon, double ray)
    {
        double cartesian[] = {0.0d, 0.0d, 0.0d};

        double rLat = Math.toRadians(lat);
        double rLon = Math.toRadians(lon);

        cartesian[0] = ray * Math.sin(rLon) * Math.cos(rLat);
        cartesian[1] = ray * Math.sin(rLon) * Math.sin(rLat);
        cartesian[2] = ray * Math.cos(rLon);

        return cartesian;
    }

    @Override
    public void OnAsyncCallback(Object sender, Object result) {
        Bitmap bmp = (Bitmap)result;
        String url = ((AsyncImageDownloader)sender).getImageUri();
        // Every marker whose tag equals the downloader's URI string gets the bitmap, so markers
        // sharing one image URL are all updated.
        for(RelativeLayout poi : pois.values()) {
            // Markers without an image have no tag
            if(poi.getTag() != null && poi.getTag().toString().equals(url)) {
                ((ImageView)poi.findViewById(R.id.marker_image)).setImageBitmap(bmp);
            }
        }
    }
}
