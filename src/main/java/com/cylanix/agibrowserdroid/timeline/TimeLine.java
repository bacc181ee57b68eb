/*
 * A horizontally scrolling timeline that builds one header column for each run of consecutive rows
 * with the same epoch name, read from the local database, and puts one dot marker in each header
 * per toi id. Call setup before touches matter. It clears the grid and the three view lists,
 * queries tois for one poi (or all tois when poiId is -1), adds the headers and a closing column,
 * and shortly afterwards selects the last dot. Touches on labels, epoch markers and dots go
 * through onClick. It recolors the views held in the lists, moves the shared hand image under the
 * chosen view and passes that view's tag to the registered callback.
 */
package com.cylanix.agibrowserdroid.timeline;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylanix.agibrowserdroid.Helpers.AsyncCallback;
import com.cylanix.agibrowserdroid.Helpers.SqliteHelper;
import com.cylanix.agibrowserdroid.R;

import java.util.ArrayList;
import java.util.Locale;

public class TimeLine extends HorizontalScrollView implements View.OnClickListener {
    private RelativeLayout relativeLayout;
    private GridLayout gridLayout;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Views kept from addEpochMarker so that selection can recolor them. Each label and epoch
     * marker is tagged with its epoch id, and each dot with its toi id.
     */
    private ArrayList<ImageView> epochMarkers = new ArrayList<ImageView>();
    private ArrayList<TextView> epochLabels = new ArrayList<TextView>();
    private ArrayList<ImageView> markers = new ArrayList<ImageView>();
    private ImageView hand;
    private float density = 0;
    /**
     * Next free grid column. setup advances it once per header, so the end line lands after the
     * last header.
     */
    private int epochCounter = 0;
    /**
     * -1 selects tois of every poi, uses the full header layout and makes epoch markers clickable.
     * Any other value filters the tois by that poi.
     */
    private int poiId = 0;

    private AsyncCallback onMarkerTouch = null;
    private AsyncCallback onEpochTouch = null;

    public TimeLine(Context context) {
        super(context);
    }

    public TimeLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The dp multiplier for the hand offsets, e.g. 1.5; the offsets are rounded down to pixels.
        density = this.getResources().getDisplayMetrics().density;
        inflater = LayoutInflater.from(context);
        // Inflated with this as parent only to get layout params, then added as the scroll view's
        // single child, which holds both the hand and the grid.
        relativeLayout = (RelativeLayout) inflater.inflate(R.layout.timeline_container, this, false);
        hand = (ImageView) relativeLayout.findViewById(R.id.hand);
        addView(relativeLayout);

        gridLayout = (GridLayout) relativeLayout.findViewById(R.id.grid_layout);

        // Only the layout editor fills content here. At runtime the owner must call setup.
        if(isInEditMode()) {
            setup(0);
        }
    }

    // When a marker is touched or selected
    public void setOnMarkerTouch(AsyncCallback ac) {
        this.onMarkerTouch = ac;
    }

    // When an epoch (label or marker) is touched or selected
    public void setOnEpochTouch(AsyncCallback ac) {
        this.onEpochTouch = ac;
    }

    public void setup(int poiId) {
        this.poiId = poiId;
        gridLayout.removeAllViews();
        // A timeline set up again, e.g. for another poi, starts from the first column with none
        // of the views removed above.
        epochCounter = 0;
        epochLabels.clear();
        epochMarkers.clear();
        markers.clear();
        // Non-English languages read suffixed tables: language "it" gives app_city_toi_it and
        // app_city_epoche_it. English reads the unsuffixed tables.
        String ls = Locale.getDefault().getLanguage();
        if(ls.equals("en")) {
            ls = "";
        }
        else {
            ls = "_"+ls;
        }

        // In edit mode the epoch markers are fake
        if(isInEditMode()) {
            addEpochMarker("Epoch One", epochCounter++, 0, new Integer[] {1, 2, 3});
            addEpochMarker("Epoch Two", epochCounter++, 0, new Integer[] {4});
            addEpochMarker("Epoch Three", epochCounter++, 0, new Integer[] {5, 6});
        }
        else {
            // Rows come ordered by timestamp. Each time the epoch name changes, the ids gathered
            // so far are flushed as one header. Epochs A, A, B, A therefore give three headers: A
            // with two dots, B with one and A with one.
            ArrayList<Integer> ids = new ArrayList<>();
            String lastEpochName = "";
            int lastEpochId = 0;
            Cursor toi;

            // Retrieve tois filtered by poi if defined, and add epochs
            if (poiId != -1) {
                toi = SqliteHelper.getInstance().query("SELECT t.id, e.id as epoch_id, e.nome as epoch_name FROM app_city_toi" + ls + " t, app_city_epoche" + ls + " e WHERE t.epoca = e.id AND t.poi = " + poiId + " ORDER BY t.timestampi ASC");
            }
            else {
                toi = SqliteHelper.getInstance().query("SELECT t.id, e.id as epoch_id, e.nome as epoch_name FROM app_city_toi" + ls + " t, app_city_epoche" + ls + " e WHERE t.epoca = e.id ORDER BY t.timestampi ASC");
            }

            while (toi.moveToNext()) {
                int toiId = SqliteHelper.getInstance().getDbInt(toi, "id");
                int epochId = SqliteHelper.getInstance().getDbInt(toi, "epoch_id");
                String epochName = SqliteHelper.getInstance().getDbString(toi, "epoch_name");
                if (!epochName.equals(lastEpochName)) {
                    // The first row has no previous group to flush, because lastEpochName is still
                    // empty.
                    if (!lastEpochName.equals("")) {
                        Log.d("CITYDEBUG", "LN: '" + lastEpochName + "' EN: '" + epochName + "'");
                        addEpochMarker(lastEpochName, epochCounter++, lastEpochId, ids.toArray(new Integer[ids.size()]));
                        ids.clear();
                    }
                    lastEpochName = epochName;
                    lastEpochId = epochId;
                }
                ids.add(toiId);
            }
            toi.close();
            // Flushes the last group. With no rows this still adds one header with an empty name
            // and no dots.
            addEpochMarker(lastEpochName, epochCounter++, lastEpochId, ids.toArray(new Integer[ids.size()]));
        }

        // Add end of line and select last marker if exists
        addEndLine();
        // Delayed by 100 ms so the new views can be laid out before selectMarker reads their
        // window positions. No callback fires for this automatic selection.
        postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    if (markers.size() > 0) {
                        selectMarker(markers.get(markers.size()-1), false);
                        fullScroll(View.FOCUS_RIGHT);
                    }
                }
            }
        , 100);
    }

    /**
     * Highlights every label and epoch marker whose tag, parsed as an int, equals the view's tag,
     * and resets the rest; null clears them all. The same epoch can head several columns, so the
     * callback may fire once per matching marker, and the hand ends under the last one.
     */
    private void selectEpoch(View view){
        Log.d("CITYDEBUG", "Epoch Selected");
        for(TextView label : epochLabels) {
            if(view != null && Integer.parseInt(label.getTag().toString())==Integer.parseInt(view.getTag().toString())) {
                label.setTextColor(Color.rgb(198, 0, 82));
            }
            else {
                label.setTextColor(Color.BLACK);
            }
        }
        for(ImageView epochMarker : epochMarkers) {
            if(view != null && Integer.parseInt(epochMarker.getTag().toString())==Integer.parseInt(view.getTag().toString())) {
                epochMarker.setImageResource(R.drawable.timeline_epoch_l_on);
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                int[] coord = new int[2];
                epochMarker.getLocationInWindow(coord);
                // getLocationInWindow gives the on-screen x, and adding the scroll offset turns it
                // into a margin inside the scrolled content. For example, x 300, density 2 and
                // scroll 400 give 400 + 300 - 50 = 650 px.
                int left = coord[0] - (int) (density*25);
                rlp.setMargins(getScrollX() + left, (int) (density*60), 0, 0);
                hand.setLayoutParams(rlp);
                if(onEpochTouch != null) {
                    onEpochTouch.OnAsyncCallback(this, epochMarker.getTag());
                }
            }
            else {
                epochMarker.setImageResource(R.drawable.timeline_epoch_l_off);
            }
        }
    }

    /**
     * Turns every dot off before lighting the given one, so at most one dot is on. With callBack
     * false, as from setup and from epoch clicks, the listener is not told.
     */
    private void selectMarker(ImageView marker, boolean callBack) {
        for(ImageView m : markers) {
            m.setImageResource(R.drawable.timeline_dot_off);
        }
        if(marker != null) {
            marker.setImageResource(R.drawable.timeline_dot_on);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            int[] coord = new int[2];
            marker.getLocationInWindow(coord);
            // Same placement as in selectEpoch, with a 22 dp offset instead of 25.
            int left = coord[0] - (int) (density * 22);
            rlp.setMargins(getScrollX() + left, (int) (density * 60), 0, 0);
            hand.setLayoutParams(rlp);
        }
        if(onMarkerTouch != null && callBack == true) {
            onMarkerTouch.OnAsyncCallback(this, marker.getTag());
        }
    }

    private void addEndLine() {
        LinearLayout header = (LinearLayout)inflater.inflate(R.layout.timeline_end, gridLayout, false);
        // epochCounter here is the field, already one past the last header column, so the end
        // piece fills the next column of row 0.
        GridLayout.LayoutParams gridLayoutParams = new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(epochCounter));
        gridLayout.addView(header, gridLayoutParams);
    }

    /**
     * The epochCounter parameter shadows the field and gives the grid column for this header.
     */
    private void addEpochMarker(String epochName, int epochCounter, int epochId, Integer[] toiIds) {
        RelativeLayout header;

        // A single-poi timeline uses the simple header and leaves its epoch marker unclickable.
        // Labels are clickable in both modes.
        if(poiId != -1) {
            header = (RelativeLayout) inflater.inflate(R.layout.timeline_header_simple, gridLayout, false);
        }
        else {
            header = (RelativeLayout) inflater.inflate(R.layout.timeline_header, gridLayout, false);
        }
        TextView label = (TextView)header.findViewById(R.id.label);
        label.setText(epochName);
        label.setTag(epochId);
        label.setOnClickListener(this);
        epochLabels.add(label);
        ImageView epochMarker = (ImageView)header.findViewById(R.id.epoch_marker);
        epochMarker.setTag(epochId);
        if(poiId == -1) {
            epochMarker.setOnClickListener(this);
        }
        epochMarkers.add(epochMarker);
        GridLayout.LayoutParams gridLayoutParams = new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(epochCounter));
        gridLayout.addView(header, gridLayoutParams);

        for (Integer toiId : toiIds) {
            // Each dot is inflated against this view only for layout params, then attached to the
            // header's markers_container, so the dots sit inside their epoch column.
            LinearLayout markerContainer = (LinearLayout) inflater.inflate(R.layout.timeline_marker, this, false);
            LinearLayout markersContainer = (LinearLayout)header.findViewById(R.id.markers_container);
            markersContainer.addView(markerContainer);
            ImageView marker = (ImageView)markerContainer.findViewById(R.id.dot_marker);
            markers.add(marker);
            marker.setTag(toiId);
            marker.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        Log.d("CITYDEBUG", "Marker Click");
        // Epoch labels and markers are told apart from dots by view id. An epoch click does
        // nothing unless an epoch callback is set. When one is set, the click highlights the epoch
        // and clears the dots.
        if(v.getId()==R.id.epoch_marker || v.getId()==R.id.label) {
            if(this.onEpochTouch != null) {
                selectEpoch(v);
                selectMarker(null, false);
            }
        }
        else if(this.onMarkerTouch != null) {
            selectMarker((ImageView) v, true);
            if(poiId==-1) {
                selectEpoch(null);
            }
        }
    }
}
