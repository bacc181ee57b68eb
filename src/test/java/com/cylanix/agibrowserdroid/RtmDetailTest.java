/*
 * Exercises the city history page under Robolectric. A place opened from the drawer shows its
 * epochs, text, gallery and contact actions, and the timeline's dots switch the shown TOI. The
 * tablet test, using the sw600dp qualifier, checks the map shown beside the history: its markers,
 * satellite mode, and switching between places, with an HttpStandIn started first for the images.
 * The last test builds a TimeLine on its own and inserts a row into app_city_toi to check how
 * consecutive TOIs of one epoch are grouped. CityPages and CityTesting supply start-up, navigation
 * and view lookups.
 */
package com.cylanix.agibrowserdroid;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cylanix.agibrowserdroid.Fragments.RtmAr;
import com.cylanix.agibrowserdroid.Fragments.StandardMap;
import com.cylanix.agibrowserdroid.Helpers.SqliteHelper;
import com.cylanix.agibrowserdroid.navigation.AppNavigationTree;
import com.cylanix.agibrowserdroid.stubs.http.HttpStandIn;
import com.cylanix.agibrowserdroid.timeline.TimeLine;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.cylanix.agibrowserdroid.CityPages.map;
import static com.cylanix.agibrowserdroid.CityPages.marker;
import static com.cylanix.agibrowserdroid.CityPages.page;
import static com.cylanix.agibrowserdroid.CityPages.texts;
import static com.cylanix.agibrowserdroid.CityPages.titles;
import static com.cylanix.agibrowserdroid.CityPages.withId;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 25: a place's history with the timeline of its TOIs, on a phone and on a tablet; the timeline's grouping. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class RtmDetailTest {

    /** The history page of a place, opened from the drawer's History list. */
    private static View history(MainActivity activity, String place) throws InterruptedException {
        // Opens the History list from the drawer and taps the row whose text is the place name.
        CityTesting.openFromDrawer(activity, "History");
        CityPages.tapRow((ListView) page(activity).findViewById(R.id.tbl_data), place);
        // The looper is idled before reading the page again, because until the posted navigation
        // runs, the page shown is still the list.
        ShadowLooper.idleMainLooper();
        return page(activity);
    }

    /**
     * Returns the HTML last given to the page's WebView through loadDataWithBaseURL, which is how
     * the text assertions see the shown TOI.
     */
    private static String web(View page) {
        return shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void aDotLoadsItsToiAndTheMapButtonOpensThePlaceOnAMap() throws Exception {
        // The Colosseum opens on its first TOI: three epochs, its description text and a
        // three-image gallery.
        MainActivity activity = CityPages.start();
        View page = history(activity, "Colosseum");
        assertEquals(Arrays.asList("Imperial age", "Middle Ages", "Renaissance"), texts(page.findViewById(R.id.grid_layout)));
        assertTrue(web(page).contains("The largest amphitheatre"));
        assertEquals(3, ((ViewPager) page.findViewById(R.id.gallery_scroll_view)).getAdapter().getCount());

        // The second dot loads another TOI, replacing both the text and the gallery, which drops
        // to one image.
        withId(page, R.id.dot_marker).get(1).performClick();
        assertTrue(web(page).contains("The Frangipane family turns the Colosseum into a fortress."));
        assertEquals(1, ((ViewPager) page.findViewById(R.id.gallery_scroll_view)).getAdapter().getCount());
        // The speech button speaks the text of the TOI now shown, not that of the first one.
        page.findViewById(R.id.btn_synth).performClick();
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("The Frangipane family turns the Colosseum into a fortress.", shadowOf(speech).getLastSpokenText());
        // Tapping the email field starts an activity whose EXTRA_EMAIL array holds the place's
        // single address.
        page.findViewById(R.id.txt_email).performClick();
        assertArrayEquals(new String[]{"info@colosseum.example"},
                shadowOf(activity).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The map button moves navigation to StandardMap with a single marker, for this place.
        page.findViewById(R.id.btn_map).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppNavigationTree.getInstance().getCurrentStep() instanceof StandardMap);
        assertEquals(Arrays.asList("Colosseum"), titles(map(activity)));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletTheMapShowsThePlaceAmongTheOthersWithSatelliteAndArButtons() throws Exception {
        // The image host is started before the activity so the gallery can fetch the images. It
        // can be null, hence the check before stopping it.
        HttpStandIn images = CityTesting.startStandIn();
        MainActivity activity = CityPages.start();
        View page = history(activity, "Pantheon");
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // On a tablet the map lists 6 markers, and the place being shown has the color1 marker
        // icon.
        GoogleMap map = map(activity);
        assertEquals(6, map.getMarkers().size());
        assertEquals(R.drawable.map_marker_color1, marker(map, "Pantheon").getIcon().getResourceId());
        // two images, repeated to four tiles
        LinearLayout tiles = (LinearLayout) page.findViewById(R.id.gallery_container);
        assertEquals(4, tiles.getChildCount());
        // Pending tasks are idled so the image loads finish before the host stops. Later pages
        // must then read the images from storage.
        CityPages.idleTasks();
        if (images != null) images.stop();

        page.findViewById(R.id.btn_map_sat).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

        // Clicking another marker switches the history to that place. Its marker takes the color1
        // marker icon and the previous place drops to a dot.
        map.clickMarker(marker(map, "Roman Forum"));
        assertTrue(web(page).contains("centre of public life"));
        assertEquals(R.drawable.map_marker_color1, marker(map, "Roman Forum").getIcon().getResourceId());
        assertEquals(R.drawable.map_dot_color1, marker(map, "Pantheon").getIcon().getResourceId());
        // The phone row is hidden for a place without a phone and shown again for the Pantheon.
        assertEquals(View.GONE, page.findViewById(R.id.tr_phone).getVisibility());

        // back to a place with speech and a phone, its images read from where they were stored, the host gone
        map.clickMarker(marker(map, "Pantheon"));
        // Returning to the Pantheon shows the speech button again. The speech engine made for the
        // first visit must be shut down by then, and the first tile is read from the stored file.
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_synth).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.tr_phone).getVisibility());
        assertTrue("the speech engine of the place shown first is released", shadowOf(speech).isShutdown());
        assertTrue(CityTesting.shownFile((ImageView) tiles.getChildAt(0)).endsWith("city_poi_pantheon_1.jpg"));
        // clickMarker hides every other info window before opening the tapped one, so Roman
        // Forum's window is closed.
        assertFalse("one info window at a time", marker(map, "Roman Forum").isInfoWindowShown());

        // The AR button moves navigation to RtmAr.
        page.findViewById(R.id.btn_ra).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppNavigationTree.getInstance().getCurrentStep() instanceof RtmAr);
    }

    /** The epochs shown by a timeline and, for each, its number of dots. */
    private static List<String> epochs(TimeLine timeline) {
        List<String> epochs = new ArrayList<>();
        // Each label's parent is taken as that epoch's header, and only the dots inside that
        // header are counted.
        for (View label : withId(timeline, R.id.label)) {
            View header = (View) label.getParent();
            epochs.add(texts(label).get(0) + " " + withId(header, R.id.dot_marker).size());
        }
        return epochs;
    }

    @Test
    public void timelineGroupsConsecutiveToisOfAnEpoch() throws Exception {
        MainActivity activity = CityPages.start();
        // The TimeLine is built without attributes and set up directly, without opening any page.
        TimeLine timeline = new TimeLine(activity, null);
        timeline.setup(-1);
        // Four epochs with 3, 2, 2 and 1 dots are expected, in that order.
        assertEquals(Arrays.asList("Imperial age 3", "Middle Ages 2", "Renaissance 2", "Baroque 1"), epochs(timeline));

        // a TOI of the imperial age dated between two of the Middle Ages splits them
        SQLiteDatabase db = SqliteHelper.getInstance().getWritableDatabase();
        ContentValues toi = new ContentValues();
        toi.put("id", 9);
        toi.put("nome", "Games again");
        toi.put("poi", 1);
        toi.put("epoca", 1);
        toi.put("timestampi", 1300);
        db.insert("app_city_toi", null, toi);
        // set up again, as the tablet's history does for a tapped place: its columns start from the first
        timeline.setup(1);
        // Ordered by timestamp, the inserted Imperial-age TOI falls between two Middle Ages TOIs,
        // so the Middle Ages group is split and Imperial age appears twice. The grid is pinned at
        // 5 columns.
        assertEquals(Arrays.asList("Imperial age 1", "Middle Ages 1", "Imperial age 1", "Renaissance 1"), epochs(timeline));
        assertEquals(5, ((GridLayout) timeline.findViewById(R.id.grid_layout)).getColumnCount());

        // a place without TOIs still gets one empty, nameless epoch
        timeline = new TimeLine(activity, null);
        // A fresh TimeLine is used for place 6, and the single epoch it gets has empty text and no
        // dots, read back as " 0".
        timeline.setup(6);
        assertEquals(Arrays.asList(" 0"), epochs(timeline));
    }
}
