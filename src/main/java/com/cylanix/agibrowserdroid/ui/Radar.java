/*
 * A radar view that draws a background and one dot per id. Each dot's distance from the centre is
 * scaled against the farthest point, and its direction comes from the bearing. setPoint stores or
 * updates a point and recomputes the shared maximum distance. onDraw then asks each Position for
 * its rectangle, using that maximum and the background's intrinsic width.
 */
package com.cylanix.agibrowserdroid.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.cylanix.agibrowserdroid.R;

import java.util.HashMap;

public class Radar extends View
{
    private HashMap<Integer, Position> points = new HashMap<Integer, Position>();
	private Drawable           bg     = null;
	private Drawable           dot    = null;
	private int                dpm    = 0;
	private double             maxDist= 0;

    public Radar(Context context, AttributeSet attributes)
	{
		super(context, attributes);

        // Density truncated to whole pixels per dp, so 1.5 becomes 1. It sets the inset from the
        // rim.
        dpm = (int)getResources().getDisplayMetrics().density;

        Resources res = context.getResources();
		bg = res.getDrawable(R.drawable.radar_bg);
		// The background is drawn at its intrinsic size from the top-left corner, and dot
		// positions are measured from half its width.
		bg.setBounds(0, 0, bg.getIntrinsicWidth(), bg.getIntrinsicHeight());
        dot = res.getDrawable(R.drawable.radar_dot1);
	}

    public void clear() {
        points.clear();
    }

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		bg.draw(canvas);

        for(Position p : points.values()) {
            p.draw(canvas);
        }
	}

    public void setPoint(int id, double distance, double bearing) {
        Integer iid = id;
        Position point;
        if(points.containsKey(iid)) {
            point = points.get(iid);
        }
        else {
            point = new Position();
            points.put(iid, point);
        }
        point.distance = distance;
        point.bearing = bearing;

        // Recalculate
        maxDist = 1;
        for(Position _point : points.values()) {
            maxDist = Math.max(maxDist, _point.distance);
        }
    }
	
	private class Position {
        public double distance;
		public double bearing;
		private int x=0;
		private int y=0;

		/**
		 * Shifts a centre-relative coordinate to the background's centre. Both axes use half the
		 * width.
		 */
		private int relative(int val) {
			return val + bg.getIntrinsicWidth() / 2;
		}

		private Rect getBounds() {
            // The radius is the point's share of the farthest distance times half the background
            // width, less 3 dp. Width 200, dpm 2 and distance 50 of 100 give 0.5 * 100 - 6 = 44.
            double radius = distance / maxDist;
            radius = radius * (bg.getIntrinsicWidth() / 2);
            radius = radius - dpm * 3;
			// With lat 0 the point lies in the x-z plane at angle 180 - bearing. Bearing 0 gives z
			// = -r, above the centre, and bearing 90 gives x = r, to the right; z is used as
			// screen y.
			double [] coords = polarToCartesian(0.0, 180.0 - bearing, radius);
			x = (int)coords[0];
            y = (int)coords[2];
            int width = dot.getIntrinsicWidth();
			int height = dot.getIntrinsicHeight();

            // The dot's top-left corner, not its centre, sits at the computed point.
            int left = relative(x);
            int top = relative(y);
            int right = left + width;
            int bottom = top + height;

			return new Rect(left, top, right, bottom);
		}

		public void draw(Canvas canvas) {
			Radar.this.dot.setBounds(getBounds());
			Radar.this.dot.draw(canvas);
		}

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
	}
}
