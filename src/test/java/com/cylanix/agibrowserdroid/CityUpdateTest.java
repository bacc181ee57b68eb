package com.cylanix.agibrowserdroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.ListView;

import com.cylanix.agibrowserdroid.Fragments.TcpLogin;
import com.cylanix.agibrowserdroid.Helpers.SqliteHelper;
import com.cylanix.agibrowserdroid.stubs.http.HttpStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static com.cylanix.agibrowserdroid.CityTesting.openFromDrawer;
import static com.cylanix.agibrowserdroid.CityTesting.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 14: the database update from the back office (the HTTP stand-in). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CityUpdateTest {

    private HttpStandIn standIn;

    @Before
    public void freshDatabase() throws ReflectiveOperationException {
        // Resets the database so the version and place counts asserted below start from the same
        // data in every test.
        CityTesting.freshDatabase();
    }

    @After
    public void stopStandIn() {
        // Clears the flag set by the second test so a later test sees a reachable host.
        CityTesting.unreachable(false);
        if (standIn != null) standIn.stop();
    }

    @Test
    public void yesDownloadsTheNewDataAndReloadsTheNavigation() throws Exception {
        standIn = CityTesting.startStandIn();
        MainActivity activity = CityTesting.launch();
        // Keeps the page shown at launch so the test can prove the answer moved on from it.
        Object login = page();

        AlertDialog question = CityTesting.updateQuestion();
        assertEquals(activity.getString(R.string.update_available), Shadows.shadowOf(question).getTitle().toString());
        CityTesting.answer(DialogInterface.BUTTON_POSITIVE);

        // Yes replaces the login page with another, raises the highest stored version to 2 and
        // adds Castel Sant'Angelo to the places.
        assertNotSame(login, page());
        assertEquals(2, version());
        assertTrue(places(activity).contains("Castel Sant'Angelo"));
    }

    @Test
    public void noKeepsTheDataAndAnUnreachableHostStillLetsTheAppStart() throws Exception {
        standIn = CityTesting.startStandIn();
        MainActivity activity = CityTesting.launch();
        Object login = page();
        CityTesting.answer(DialogInterface.BUTTON_NEGATIVE);
        assertNotSame(login, page());
        assertEquals(1, version());
        assertEquals(6, places(activity).size());

        // With the host unreachable, a relaunch still reaches TcpLogin, shows no update question
        // and keeps the six places already stored.
        CityTesting.unreachable(true);
        MainActivity again = CityTesting.launch();
        assertTrue(page() instanceof TcpLogin);
        assertNull(CityTesting.updateQuestion());
        assertEquals(6, places(again).size());
    }

    private static int version() {
        // MAX gives a single row, which moveToNext must reach before column 0 is read.
        Cursor c = SqliteHelper.getInstance().query("SELECT MAX(versione) FROM app_city_updatemanager");
        c.moveToNext();
        int version = c.getInt(0);
        c.close();
        return version;
    }

    private static List<String> places(MainActivity activity) throws InterruptedException {
        // Opens Places from the drawer and reads the Poi items behind the list, so every adapter
        // row is counted, not only the ones on screen.
        ListView rows = (ListView) openFromDrawer(activity, "Places").getView().findViewById(R.id.tbl_data);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) names.add(((Poi) rows.getItemAtPosition(i)).getName());
        return names;
    }
}
