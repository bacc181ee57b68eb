/*
 * Robolectric tests that drive the city pages the way a user reaches them: each test starts
 * MainActivity through CityTesting.start, opens a page from the drawer or by tapping list rows,
 * and checks what the fragment's views and adapters then show. The app's singletons carry state
 * between tests, so the database is forgotten before each test, and after each one the location
 * listener's fix is cleared and any HttpStandIn server the test started is stopped.
 * CityTesting.until, settleWork and AppSession.settle let background tasks and posted UI work
 * finish before each assertion. The static helpers webPage and texts are shared with
 * CityRulesTest.
 */
package com.cylanix.agibrowserdroid;

import android.app.Fragment;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cylanix.agibrowserdroid.Fragments.GenericContent;
import com.cylanix.agibrowserdroid.Fragments.PlacesView;
import com.cylanix.agibrowserdroid.Fragments.StandardCoachmark;
import com.cylanix.agibrowserdroid.Fragments.StandardDetail;
import com.cylanix.agibrowserdroid.Fragments.StandardGallery;
import com.cylanix.agibrowserdroid.Fragments.StandardMap;
import com.cylanix.agibrowserdroid.Fragments.StandardSettings;
import com.cylanix.agibrowserdroid.Fragments.StandardTable;
import com.cylanix.agibrowserdroid.Fragments.StandardWeather;
import com.cylanix.agibrowserdroid.Fragments.TcpLogin;
import com.cylanix.agibrowserdroid.Helpers.SqliteHelper;
import com.cylanix.agibrowserdroid.navigation.Node;
import com.cylanix.agibrowserdroid.stubs.http.HttpStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.cylanix.agibrowserdroid.CityTesting.buildAgain;
import static com.cylanix.agibrowserdroid.CityTesting.openFromDrawer;
import static com.cylanix.agibrowserdroid.CityTesting.page;
import static com.cylanix.agibrowserdroid.CityTesting.settleWork;
import static com.cylanix.agibrowserdroid.CityTesting.shownFile;
import static com.cylanix.agibrowserdroid.CityTesting.tapRow;
import static com.cylanix.agibrowserdroid.CityTesting.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 16 to 20 and 27 to 30: the city pages, reached from the drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CityPagesTest {

    /**
     * Set only by tests whose pages download images or forecasts. It stays null otherwise, and
     * also when startStandIn finds another run's server already answering on port 80, which is why
     * stopStandIn checks it.
     */
    private HttpStandIn standIn;

    /**
     * Runs before every test, so rows a test inserts, such as the Aqueducts category, never reach
     * the next one.
     */
    @Before
    public void freshDatabase() throws ReflectiveOperationException {
        CityTesting.freshDatabase();
    }

    @After
    public void stopStandIn() {
        // The listener is a singleton that outlives the test, so a fix set by the places test
        // would otherwise carry over into later distance sorts.
        CityLocationListener.getInstance().setCurrentLocation(null);
        if (standIn != null) standIn.stop();
    }

    @Test
    public void drawerListsTheMainNodeAndItsChildrenAndATapOpensThePage() throws Exception {
        MainActivity activity = CityTesting.start();
        activity.getDrawer().openDrawer();

        // Fourteen entries: the main node itself plus the 13 children that CityRulesTest counts,
        // in the tree's order.
        assertEquals(Arrays.asList("Login", "Places", "Categories", "Map", "Itineraries", "History", "Time machine",
                "Around me", "Events", "Photos", "Weather", "Settings", "Guide", "About"),
                texts((ListView) activity.findViewById(R.id.lst_drawer_nodes)));
        // openFromDrawer opens the drawer again before tapping, so this also checks that a tap
        // closes the drawer.
        Fragment events = openFromDrawer(activity, "Events");
        assertFalse(activity.getDrawer().isDrawerOpen());
        assertTrue(events instanceof StandardTable);
        // texts reads the adapter's items rather than the row views, so rows scrolled off screen
        // are counted too.
        assertEquals(Arrays.asList("Rome marathon", "Summer concert at the Baths of Caracalla", "Tiber Island film festival"),
                texts(list(events, R.id.table_list)));
    }

    @Test
    public void tableShowsThumbnailsFiltersSortsAndOpensTheTappedRow() throws Exception {
        // Needed here because the row thumbnails are fetched over HTTP.
        standIn = CityTesting.startStandIn();
        Fragment table = openFromDrawer(CityTesting.start(), "Categories");
        ListView rows = list(table, R.id.table_list);

        assertEquals(Arrays.asList("Churches", "Monuments", "Museums"), texts(rows));
        // Thumbnails arrive in the background. shownFile returns "" while a placeholder is shown,
        // so until keeps polling, for at most 20 seconds, until the first row shows a bitmap
        // decoded from a file ending in churches.png.
        until(() -> rows.getChildCount() > 0 && shownFile((ImageView) rows.getChildAt(0).findViewById(R.id.row_image)).endsWith("churches.png"));
        EditText search = (EditText) table.getView().findViewById(R.id.search_box);
        // The filter is a case-insensitive prefix of the name: "mu" keeps Museums and drops
        // Monuments, whose name starts "Mo".
        search.setText("mu");
        assertEquals(Arrays.asList("Museums"), texts(rows));
        // Cleared first, so the sort is applied to all three rows.
        search.setText("");
        // One tap reverses the default ascending order.
        table.getView().findViewById(R.id.sort_button).performClick();
        assertEquals(Arrays.asList("Museums", "Monuments", "Churches"), texts(rows));

        // After the reverse, position 0 is Museums. Its child page is a PlacesView that lists the
        // POIs of that category.
        Fragment museums = tapRow(rows, 0);
        assertTrue(museums instanceof PlacesView);
        assertEquals(Arrays.asList("Capitoline Museums"), texts(list(museums, R.id.tbl_data)));
    }

    @Test
    public void tableKeepsRowsBeforeTheFirstImageAndOpensEachRowsOwnRecord() throws Exception {
        MainActivity activity = CityTesting.start();
        SQLiteDatabase db = SqliteHelper.getInstance().getWritableDatabase();
        // Inserted after start, so the table picks these rows up only when it is opened. Aqueducts
        // has no image and sorts first, which tests that rows ahead of the first thumbnail are
        // kept.
        db.execSQL("INSERT INTO app_city_categoriepoi (id, nome) VALUES (?, ?)", new Object[]{9, "Aqueducts"});
        // Adds a second event named Rome marathon under its own id, with a different description
        // from the one in the assets.
        db.execSQL("INSERT INTO app_city_eventi (id, nome, descrizione, galleria) VALUES (?, ?, ?, ?)",
                new Object[]{9, "Rome marathon", "The autumn run.", ""});
        ListView rows = list(openFromDrawer(activity, "Categories"), R.id.table_list);
        assertEquals(Arrays.asList("Aqueducts", "Churches", "Monuments", "Museums"), texts(rows));
        // Aqueducts pushes Museums to position 3, so this checks that the tap opens the record of
        // the row tapped, not of a row at an older index.
        assertEquals(Arrays.asList("Capitoline Museums"), texts(list(tapRow(rows, 3), R.id.tbl_data)));

        // two events of one name
        ListView events = list(openFromDrawer(activity, "Events"), R.id.table_list);
        // Both rows carry the same name, so different pages here prove that each row opens its
        // record by id rather than by name.
        String first = webPage(tapRow(events, 0));
        activity.onBackPressed();
        // Lets the back step finish before the next tap on the same list.
        AppSession.settle(0.1);
        assertNotEquals(first, webPage(tapRow(events, 1)));
    }

    @Test
    public void placesSearchSortByNameAndDistanceAndOpenOne() throws Exception {
        Fragment places = openFromDrawer(CityTesting.start(), "Places");
        ListView rows = list(places, R.id.tbl_data);
        List<String> byName = Arrays.asList("Capitoline Museums", "Colosseum", "Pantheon", "Roman Forum",
                "St. Peter's Basilica", "Trevi Fountain");
        // A–Z is the order the page opens with.
        assertEquals(byName, texts(rows));

        // A fix at Piazza del Popolo, as the location manager hands it to the city pages' listener
        Location popolo = new Location("gps");
        popolo.setLatitude(41.9107);
        popolo.setLongitude(12.4764);
        // The fix is handed straight to the listener, so no location provider needs to be
        // shadowed.
        CityLocationListener.getInstance().onLocationChanged(popolo);
        // The nearest POI to that point comes first, as the expected list shows.
        places.getView().findViewById(R.id.btn_sort_ds).performClick();
        assertEquals(Arrays.asList("Trevi Fountain", "Pantheon", "Capitoline Museums", "St. Peter's Basilica",
                "Roman Forum", "Colosseum"), texts(rows));
        // A–Z again restores the original order.
        places.getView().findViewById(R.id.btn_sort_az).performClick();
        assertEquals(byName, texts(rows));

        ((SearchView) places.getView().findViewById(R.id.search_view)).setQuery("FORUM", false);
        assertEquals(Arrays.asList("Roman Forum"), texts(rows));
        // The only row left is at position 0.
        Fragment detail = tapRow(rows, 0);
        assertTrue(detail instanceof StandardDetail);
        assertTrue(webPage(detail).contains("centre of public life"));
    }

    @Test
    public void placesWithAChildPerRowOpenTheTappedRowsChildAfterFiltering() throws Exception {
        MainActivity activity = CityTesting.start();
        // [ID] is left in the query text as it stands; the detail pages read from it.
        String detail = "SELECT id, nome, descrizione, galleria, latitudine, longitudine FROM app_city_poi WHERE id = [ID]";
        // A node built here and not read from the database. Its query limits the list to POIs 1
        // and 2, and its children come in row order: a detail page, then a map page.
        Node places = new Node(90, "Two places", "", "", "PlacesView", "SELECT id, nome, latitudine, longitudine FROM app_city_poi WHERE id IN (1, 2)", 0);
        places.addChild(new Node(91, "Colosseum", "", "", "StandardDetail", detail, 90));
        places.addChild(new Node(92, "Roman Forum", "", "", "StandardMap", detail, 90));
        // Passed -1 as its position because the node is not a row in the drawer.
        activity.onNavigationItemSelected(places, -1);
        AppSession.settle(0.1);

        ((SearchView) page().getView().findViewById(R.id.search_view)).setQuery("forum", false);
        assertTrue(tapRow(list(page(), R.id.tbl_data), 0) instanceof StandardMap);
    }

    @Test
    public void detailShowsDescriptionGallerySpeechContactsMapAndGalleryPage() throws Exception {
        standIn = CityTesting.startStandIn();
        MainActivity activity = CityTesting.start();
        // Position 1 of the A–Z list is Colosseum.
        Fragment detail = tapRow(list(openFromDrawer(activity, "Places"), R.id.tbl_data), 1);
        View view = detail.getView();

        assertTrue(webPage(detail).contains("The largest amphitheatre of the Roman world"));
        // One radio button for each of the three gallery images.
        assertEquals(3, ((RadioGroup) view.findViewById(R.id.gallery_radio_group)).getChildCount());
        ViewPager gallery = (ViewPager) view.findViewById(R.id.gallery_scroll_view);
        // Waits for the first gallery image to download and be decoded.
        until(() -> gallery.getChildCount() > 0 && shownFile((ImageView) gallery.getChildAt(0)).endsWith("colosseum_1.jpg"));
        assertEquals("Piazza del Colosseo, Roma", text(view, R.id.txt_address));
        assertEquals("info@colosseum.example", text(view, R.id.txt_email));
        assertEquals("http://www.colosseum.example", text(view, R.id.txt_website));

        // The speech button reads out the description text.
        view.findViewById(R.id.btn_synth).performClick();
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("The Colosseum is the largest amphitheatre of the Roman world.", Shadows.shadowOf(speech).getLastSpokenText());
        // Tapping the phone number starts a call intent with that number as its tel: URI.
        view.findViewById(R.id.txt_phone).performClick();
        Intent call = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+39 06 3996 7700", call.getDataString());

        // Opens the map page; back then returns to the detail page, whose gallery view is reused
        // below.
        view.findViewById(R.id.btn_map).performClick();
        AppSession.settle(0.1);
        assertTrue(page() instanceof StandardMap);
        activity.onBackPressed();
        AppSession.settle(0.1);
        // Tapping a gallery image opens the full gallery page.
        gallery.getChildAt(0).performClick();
        AppSession.settle(0.1);
        assertTrue(page() instanceof StandardGallery);
    }

    @Test
    public void galleryDownloadsTheImagesShowsAGridAndAFullScreenPager() throws Exception {
        standIn = CityTesting.startStandIn();
        MainActivity activity = CityTesting.start();
        Fragment photos = openFromDrawer(activity, "Photos");
        GridView grid = (GridView) photos.getView().findViewById(R.id.gallery_grid);
        ViewPager pager = (ViewPager) photos.getView().findViewById(R.id.gallery_carousel);

        // The grid gets its adapter only after the image list has been downloaded.
        until(() -> grid.getAdapter() != null);
        assertEquals(5, grid.getAdapter().getCount());
        // Tapping item 2 shows the pager at the same index full screen, hiding the grid and the
        // action bar.
        tapRow(grid, 2);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.INVISIBLE, grid.getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());

        // Tapping the shown image goes back to the grid and brings back the action bar.
        pager.getChildAt(0).performClick();
        settleWork();
        assertEquals(View.INVISIBLE, pager.getVisibility());
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());

        // Rebuilding the view leaves both adapters at 5, so returning to the page does not add the
        // photos a second time.
        buildAgain(photos);
        settleWork();
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, grid.getAdapter().getCount());
    }

    @Test
    public void weatherShowsCurrentHourlyAndDailyForecasts() throws Exception {
        standIn = CityTesting.startStandIn();
        Fragment weather = openFromDrawer(CityTesting.start(), "Weather");
        assertTrue(weather instanceof StandardWeather);
        ListView days = list(weather, R.id.weather_days);

        // Waits for the forecast download to fill the day list.
        until(() -> days.getCount() > 0);
        assertEquals(6, days.getCount());
        // The current temperature is a whole number, with an optional minus sign, followed by a
        // degree sign.
        assertTrue(text(weather.getView(), R.id.weather_temperature).matches("-?\\d+°"));
        assertFalse(text(weather.getView(), R.id.weather_day).isEmpty());
        // The hourly strip keeps its nine entries in the first child of the weather_hours
        // container.
        ViewGroup hours = (ViewGroup) ((ViewGroup) weather.getView().findViewById(R.id.weather_hours)).getChildAt(0);
        assertEquals(9, hours.getChildCount());

        // shown again, it fetches again and shows the same rows
        buildAgain(weather);
        // settleWork waits until the counted background tasks have ended and their results are
        // posted.
        settleWork();
        assertEquals(6, days.getCount());
    }

    @Test
    public void settingsSaveTheSpeechRate() throws Exception {
        MainActivity activity = CityTesting.start();
        Fragment settings = openFromDrawer(activity, "Settings");
        assertTrue(settings instanceof StandardSettings);
        SeekBar rate = (SeekBar) settings.getView().findViewById(R.id.skb_speed);
        // The bar starts at 5.
        assertEquals(5, rate.getProgress());

        // Progress 8 is saved as 1.6, a fifth of the progress, under the speech_speed key.
        AppSession.seek(rate, 8);
        assertEquals(1.6f, PreferenceManager.getDefaultSharedPreferences(activity).getFloat("speech_speed", 0), 0.001f);
        // A freshly opened settings page reads the saved value back into the bar.
        Fragment again = openFromDrawer(activity, "Settings");
        assertEquals(8, ((SeekBar) again.getView().findViewById(R.id.skb_speed)).getProgress());
    }

    @Test
    public void coachmarkHasFivePagesWithAnIndicator() throws Exception {
        Fragment guide = openFromDrawer(CityTesting.start(), "Guide");
        assertTrue(guide instanceof StandardCoachmark);
        ViewPager pager = (ViewPager) guide.getView().findViewById(R.id.coachmarks_scroll_view);
        RadioGroup marks = (RadioGroup) guide.getView().findViewById(R.id.rdg_marks);

        assertEquals(5, pager.getAdapter().getCount());
        // The indicator starts on the first mark.
        assertEquals(marks.getChildAt(0).getId(), marks.getCheckedRadioButtonId());
        // Moving the pager moves the checked mark with it, here to mark 3.
        pager.setCurrentItem(3);
        assertEquals(marks.getChildAt(3).getId(), marks.getCheckedRadioButtonId());
    }

    @Test
    public void genericContentLoadsTheNodesDescriptionAsAWebPage() throws Exception {
        MainActivity activity = CityTesting.start();
        Fragment about = openFromDrawer(activity, "About");
        assertTrue(about instanceof GenericContent);
        WebView web = (WebView) about.getView().findViewById(R.id.web_view);
        // The page loads the URL held in the node's description rather than inline HTML.
        assertEquals("http://backoffice.example/app_content/about_en.html", Shadows.shadowOf(web).getLastLoadedUrl());

        // recreated, as when the system language changes, the app starts again at the login page
        activity.recreate();
        AppSession.settle(0.1);
        assertTrue(page() instanceof TcpLogin);
    }

    private static ListView list(Fragment page, int id) {
        return (ListView) page.getView().findViewById(id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The HTML a page's web view shows: loadData's data is read as a URL, which ends at its first '#'. */
    static String webPage(Fragment page) {
        ShadowWebView web = Shadows.shadowOf((WebView) page.getView().findViewById(R.id.web_view));
        // Checks loadDataWithBaseURL first because a page may use either call.
        return web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data : web.getLastLoadData().data.split("#")[0];
    }

    /** The rows' texts: strings, String[]{text, image} rows and POIs. */
    static List<String> texts(AdapterView<?> list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            // String[] rows give their first element, the text. POIs give their name, and any
            // other item gives its toString.
            texts.add(row instanceof String[] ? ((String[]) row)[0] : row instanceof Poi ? ((Poi) row).getName() : row.toString());
        }
        return texts;
    }
}
