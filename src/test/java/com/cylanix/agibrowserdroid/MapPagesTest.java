package com.cylanix.agibrowserdroid;

import android.content.ContentValues;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;

import com.cylanix.agibrowserdroid.Fragments.StandardAr;
import com.cylanix.agibrowserdroid.Fragments.StandardDetail;
import com.cylanix.agibrowserdroid.Helpers.SqliteHelper;
import com.cylanix.agibrowserdroid.navigation.AppNavigationTree;
import com.cylanix.agibrowserdroid.stubs.http.HttpStandIn;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import static com.cylanix.agibrowserdroid.CityPages.map;
import static com.cylanix.agibrowserdroid.CityPages.marker;
import static com.cylanix.agibrowserdroid.CityPages.page;
import static com.cylanix.agibrowserdroid.CityPages.texts;
import static com.cylanix.agibrowserdroid.CityPages.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 21 to 23: the map of places, an itinerary's stops and the itinerary map. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MapPagesTest {

    @Test
    public void mapShowsThePlacesAndATappedMarkerOpensItsPlace() throws Exception {
        MainActivity activity = CityPages.start();
        CityTesting.openFromDrawer(activity, "Map");

        GoogleMap map = map(activity);
        assertEquals(Arrays.asList("Colosseum", "Roman Forum", "Pantheon", "Trevi Fountain", "St. Peter's Basilica",
                "Capitoline Museums"), titles(map));
        // centred on the bounds of the six places
        assertEquals((41.8902 + 41.9022) / 2, map.getCameraTarget().latitude, 1e-6);
        // Longitude midpoint (12.4539 + 12.4922) / 2 = 12.47305; the latitude above works out to
        // (41.8902 + 41.9022) / 2 = 41.8962.
        assertEquals((12.4539 + 12.4922) / 2, map.getCameraTarget().longitude, 1e-6);

        // A marker tap should move the navigation to a StandardDetail page that shows the place's
        // address.
        map.clickMarker(marker(map, "Pantheon"));
        // Runs the queued main-thread work so the tap's effects are in place before the current
        // step is read.
        ShadowLooper.idleMainLooper();
        assertTrue(AppNavigationTree.getInstance().getCurrentStep() instanceof StandardDetail);
        assertTrue(texts(page(activity)).contains("Piazza della Rotonda, Roma"));

        // the place's own map, made by the same page as the map of all places, titled by its one marker
        page(activity).findViewById(R.id.btn_map).performClick();
        ShadowLooper.idleMainLooper();
        // Read again from the activity: the place's map holds only its own marker, and the action
        // bar takes that marker's title.
        assertEquals(Arrays.asList("Pantheon"), titles(map(activity)));
        assertEquals("Pantheon", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void itineraryListsItsStopsWithItsPreviewAndSlidingStartsIt() throws Exception {
        // Started before the app so the itinerary page can reach it; finally stops it even when an
        // assertion fails.
        HttpStandIn images = CityTesting.startStandIn();
        try {
            MainActivity activity = CityPages.start();
            CityTesting.openFromDrawer(activity, "Itineraries");
            CityPages.tapRow((ListView) page(activity).findViewById(R.id.table_list), "Ancient Rome");
            // Lets pending tasks finish before the stop list and the preview image are read.
            CityPages.idleTasks();

            // Stops are numbered in itinerary order, and only three of the six places belong to
            // this itinerary.
            assertEquals(Arrays.asList("1. Colosseum", "2. Roman Forum", "3. Capitoline Museums"),
                    texts(page(activity).findViewById(R.id.drill_list)));
            assertNotNull(((ImageView) page(activity).findViewById(R.id.main_image)).getDrawable());

            // the button follows the finger: a drag of 150 px to the left brings it into the left third
            AppSession.drag(page(activity).findViewById(R.id.btn_start), -150);
            ShadowLooper.idleMainLooper();
            // The itinerary map lists the stops in order, plus a My Position marker for the user.
            assertEquals(Arrays.asList("Colosseum", "Roman Forum", "Capitoline Museums", "My Position"), titles(map(activity)));
        } finally {
            if (images != null) images.stop();
        }
    }

    @Test
    public void itineraryMapStepsThroughTheStopsWithTheUserPositionAndItsMenu() throws Exception {
        MainActivity activity = CityPages.start();
        CityTesting.openFromDrawer(activity, "Itineraries");
        CityPages.tapRow((ListView) page(activity).findViewById(R.id.table_list), "Ancient Rome");
        CityPages.tapRow((ListView) page(activity).findViewById(R.id.drill_list), "2. Roman Forum");
        GoogleMap map = map(activity);
        // My Position stays hidden while no location fix has arrived.
        assertFalse(marker(map, "My Position").isVisible());
        // the position shown again before any fix: the overview keeps to the stops
        activity.getTopMenu().performIdentifierAction(102, 0);
        activity.getTopMenu().performIdentifierAction(102, 0);
        // Item 102 pressed twice leaves the camera on the stops alone: (41.8902 + 41.8933) / 2 =
        // 41.89175.
        assertEquals((41.8902 + 41.8933) / 2, map.getCameraTarget().latitude, 1e-6);

        // A simulated fix north and west of the stops; once it is delivered, the marker shows and
        // the camera widens to take it in.
        AppSession.location(activity, 41.8990, 12.4800);
        ShadowLooper.idleMainLooper();
        assertTrue(marker(map, "My Position").isVisible());
        // bounds of the stops and the user: latitudes 41.8902..41.8990, longitudes 12.4800..12.4922
        assertEquals((41.8902 + 41.8990) / 2, map.getCameraTarget().latitude, 1e-6);

        // One more press of item 102 takes the camera back to the stops alone, at 41.89175.
        activity.getTopMenu().performIdentifierAction(102, 0);
        assertEquals((41.8902 + 41.8933) / 2, map.getCameraTarget().latitude, 1e-6);

        ViewPager steps = (ViewPager) page(activity).findViewById(R.id.bottom_controls);
        // Without smooth scrolling the page changes at once. Page 2 centres on the Roman Forum at
        // 41.8925, zoom 19, and switches its marker to marker_on, as page 1 does for the Colosseum
        // below.
        steps.setCurrentItem(2, false);
        assertEquals(41.8925, map.getCameraTarget().latitude, 1e-6);
        assertEquals(19, map.getCameraZoom(), 0);
        assertEquals(R.drawable.marker_on, marker(map, "Roman Forum").getIcon().getResourceId());

        // to a stop's page and back: the steps mark the markers of the map shown again
        map.clickMarker(marker(map, "Capitoline Museums"));
        ShadowLooper.idleMainLooper();
        assertTrue(texts(page(activity)).contains("Piazza del Campidoglio 1, Roma"));
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Read again after going back, so the assertions below look at the map now shown rather
        // than the one captured earlier.
        map = map(activity);
        ((ViewPager) page(activity).findViewById(R.id.bottom_controls)).setCurrentItem(1, false);
        assertEquals(R.drawable.marker_on, marker(map, "Colosseum").getIcon().getResourceId());

        // Item 101 should move the navigation to a StandardAr page.
        activity.getTopMenu().performIdentifierAction(101, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(AppNavigationTree.getInstance().getCurrentStep() instanceof StandardAr);
    }

    @Test
    public void anItineraryWithoutStopsShowsItsMapBeforeAnyFix() throws Exception {
        MainActivity activity = CityPages.start();
        // Inserts an itinerary with id 3 and no stops straight into app_city_itinerari, so the
        // Itineraries list shows a Baths row.
        ContentValues itinerary = new ContentValues();
        itinerary.put("id", 3);
        itinerary.put("nome", "Baths");
        SqliteHelper.getInstance().getWritableDatabase().insert("app_city_itinerari", null, itinerary);
        CityTesting.openFromDrawer(activity, "Itineraries");
        CityPages.tapRow((ListView) page(activity).findViewById(R.id.table_list), "Baths");
        AppSession.drag(page(activity).findViewById(R.id.btn_start), -150);
        ShadowLooper.idleMainLooper();
        GoogleMap map = map(activity);
        // With no stops, the map holds only the My Position marker.
        assertEquals(Arrays.asList("My Position"), titles(map));

        // Two presses of item 102, with no stops and no fix, must leave My Position hidden.
        activity.getTopMenu().performIdentifierAction(102, 0);
        activity.getTopMenu().performIdentifierAction(102, 0);
        assertFalse(marker(map, "My Position").isVisible());
    }
}
