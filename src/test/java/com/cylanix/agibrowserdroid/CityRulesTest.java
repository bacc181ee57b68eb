/*
 * Checks the rules the city pages rest on, mostly below the UI: the tables set up from the assets,
 * an update batch that rolls back when one statement fails, the node tree with its back
 * navigation, the events table's filter and sort, and the three POI comparators. Every test starts
 * with the database forgotten, so the counts are those of the assets. Page-level checks reuse the
 * CityTesting helpers and CityPagesTest.texts.
 */
package com.cylanix.agibrowserdroid;

import android.app.Fragment;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.cylanix.agibrowserdroid.Comparators.DistanceComparator;
import com.cylanix.agibrowserdroid.Comparators.FavComparator;
import com.cylanix.agibrowserdroid.Comparators.StringComparator;
import com.cylanix.agibrowserdroid.Fragments.StandardDetail;
import com.cylanix.agibrowserdroid.Helpers.SqliteHelper;
import com.cylanix.agibrowserdroid.navigation.AppNavigationTree;
import com.cylanix.agibrowserdroid.navigation.Node;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.cylanix.agibrowserdroid.CityPagesTest.texts;
import static com.cylanix.agibrowserdroid.CityTesting.openFromDrawer;
import static com.cylanix.agibrowserdroid.CityTesting.page;
import static com.cylanix.agibrowserdroid.CityTesting.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules the city jobs rest on: the database, the node tree, the table's filter and sort, the POI orders. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CityRulesTest {

    @Before
    public void freshDatabase() throws ReflectiveOperationException {
        CityTesting.freshDatabase();
    }

    @Test
    public void databaseIsSetUpFromTheAssetsAndAFailedUpdateRollsBack() {
        // Initialized directly, without starting the activity, so the counts come from the asset
        // tables alone.
        SqliteHelper.initialize(RuntimeEnvironment.getApplication());
        SqliteHelper db = SqliteHelper.getInstance();
        assertEquals(31, count("sqlite_master WHERE type = 'table' AND name LIKE 'app_city_%'"));
        assertEquals(23, count("app_city_nodes"));
        assertEquals(6, count("app_city_poi"));

        // The last statement writes to a table that does not exist, so the batch returns false and
        // its earlier DELETE is undone: the POI count stays at 6.
        assertFalse(db.update(new String[]{"DELETE FROM app_city_poi", " ", "INSERT INTO app_city_missing VALUES (1)"}));
        assertEquals(6, count("app_city_poi"));
        // An empty statement does not make the batch fail, so the delete followed by one insert
        // leaves a single event.
        assertTrue(db.update(new String[]{"DELETE FROM app_city_eventi", "", "INSERT INTO app_city_eventi (id, nome) VALUES (9, 'Fair')"}));
        assertEquals(1, count("app_city_eventi"));

        // Columns a page's query lacks read as null, which hides their rows on the detail page
        Cursor c = db.query("SELECT id, nome FROM app_city_poi");
        c.moveToNext();
        assertNull(db.getDbString(c, "telefono"));
        assertNull(db.getDbInt(c, "preferito"));
        c.close();
    }

    @Test
    public void nodeTreeHangsEachNodeUnderItsParentAndBackReturnsToThePageBefore() throws Exception {
        MainActivity activity = CityTesting.start();
        AppNavigationTree tree = AppNavigationTree.getInstance();
        // Thirteen children, the same ones the drawer shows after the main node.
        assertEquals(13, tree.getMainNode().getChildren().size());
        Node itineraryAr = tree.findNodeById(21);
        assertEquals("StandardAr", itineraryAr.getPageType());
        // Node 21 sits four levels down: its parents are 19, 18 and 17, then 0, the main node.
        assertEquals(Arrays.asList(19, 18, 17, 0), Arrays.asList(itineraryAr.getParent().getId(),
                itineraryAr.getParent().getParent().getId(), itineraryAr.getParent().getParent().getParent().getId(),
                itineraryAr.getParent().getParent().getParent().getParent().getId()));
        // An id not in the tree gives null rather than an exception.
        assertNull(tree.findNodeById(99));

        Fragment events = openFromDrawer(activity, "Events");
        // A page opened from the drawer starts a fresh history, so there is no step to go back to.
        assertFalse(tree.canGoBack());
        tapRow((ListView) events.getView().findViewById(R.id.table_list), 0);
        assertTrue(page() instanceof StandardDetail);
        activity.onBackPressed();
        // Back shows the same fragment instance again, not a rebuilt one, and the history is then
        // empty again.
        assertSame(events, page());
        assertFalse(tree.canGoBack());
    }

    @Test
    public void tableFilterIsACaseInsensitiveNamePrefixAndSortFlipsTheOrder() throws Exception {
        Fragment events = openFromDrawer(CityTesting.start(), "Events");
        ListView rows = (ListView) events.getView().findViewById(R.id.table_list);
        EditText search = (EditText) events.getView().findViewById(R.id.search_box);

        search.setText("RO");
        // "RO" is a prefix of Rome marathon once case is ignored.
        assertEquals(Arrays.asList("Rome marathon"), texts(rows));
        search.setText("marathon");
        // "marathon" occurs inside a name but not at its start, so no row matches.
        assertEquals(0, rows.getCount());
        // The box's search label text counts as no filter, so all 3 rows come back.
        search.setText(events.getString(R.string.search));
        assertEquals(3, rows.getCount());

        // The first tap reverses the order and the second restores it.
        events.getView().findViewById(R.id.sort_button).performClick();
        assertEquals(Arrays.asList("Tiber Island film festival", "Summer concert at the Baths of Caracalla", "Rome marathon"), texts(rows));
        events.getView().findViewById(R.id.sort_button).performClick();
        assertEquals(Arrays.asList("Rome marathon", "Summer concert at the Baths of Caracalla", "Tiber Island film festival"), texts(rows));

        // Only Tiber Island film festival starts with "t", so position 0 is that event.
        search.setText("t");
        Fragment detail = tapRow(rows, 0);
        assertTrue(CityPagesTest.webPage(detail).contains("Open air cinema on the river"));
    }

    @Test
    public void poisSortByNameCaseFirstByFavouriteAndNearestFirst() {
        Poi zeta = poi("Zeta", false, 100f);
        Poi alpha = poi("alpha", true, 2500f);
        Poi beta = poi("beta", false, 100.4f);
        List<Poi> pois = new ArrayList<>(Arrays.asList(alpha, beta, zeta));

        // Names compare case-sensitively by character code, and 'Z' (90) is lower than 'a' (97),
        // so Zeta sorts before alpha.
        Collections.sort(pois, new StringComparator());
        assertEquals(Arrays.asList(zeta, alpha, beta), pois);
        // Favourites come first; two non-favourites compare equal.
        Collections.sort(pois, new FavComparator());
        assertEquals(alpha, pois.get(0));
        assertEquals(0, new FavComparator().compare(beta, zeta));
        Collections.sort(pois, new DistanceComparator());
        // At 2500 m, alpha ends up last however favourite it is.
        assertEquals(alpha, pois.get(2));
        // gaps under half a metre, in a chain, still sort nearest first
        Poi gamma = poi("gamma", false, 100.8f);
        pois = new ArrayList<>(Arrays.asList(gamma, beta, zeta));
        Collections.sort(pois, new DistanceComparator());
        // 100, 100.4 and 100.8 each differ from their neighbour by 0.4, yet the order is still
        // strict.
        assertEquals(Arrays.asList(zeta, beta, gamma), pois);
    }

    private static Poi poi(String name, boolean favourite, float distance) {
        // Same id and coordinates for all, so only name, favourite and the distance set below tell
        // the POIs apart.
        Poi poi = new Poi(1, name, 41.9, 12.5, favourite, 0);
        poi.setDistance(distance);
        return poi;
    }

    private static int count(String from) {
        // The argument is appended after FROM, so it may carry a WHERE clause, as the
        // sqlite_master count does.
        Cursor c = SqliteHelper.getInstance().query("SELECT COUNT(*) FROM " + from);
        c.moveToNext();
        int count = c.getInt(0);
        c.close();
        return count;
    }
}
