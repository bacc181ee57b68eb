package com.cylanix.agibrowserdroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.cylanix.agibrowserdroid.Fragments.PlacesView;
import com.cylanix.agibrowserdroid.Fragments.StandardWeather;
import com.cylanix.agibrowserdroid.Fragments.TcpLogin;
import com.cylanix.agibrowserdroid.stubs.http.HttpStandIn;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 11 to 13: log out, reconnect, share; and job 16 as a logged-in user reaches the city pages. */
public class NewsAccountTest extends NewsCase {

    @Test
    public void logoutGoesBackToTheLoginPagePrefilledWithoutThePassword() throws Exception {
        login();
        click(R.id.drawer_button);
        click(R.id.btn_drawer_logout);
        // Logout must land on TcpLogin with the username kept and the password field empty, and
        // the saved password must be removed from the preferences.
        until("the login page", () -> page() instanceof TcpLogin && text(R.id.txt_username).equals("demo"));
        assertEquals("", text(R.id.txt_password));
        assertEquals("localhost", text(R.id.txt_server));
        assertNull(activity.getPreferences(Context.MODE_PRIVATE).getString("password", null));
        activity.getDrawer().openDrawer();
        // With nobody logged in, the drawer hides its news section.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_drawer_news).getVisibility());
    }

    @Test
    public void theDrawerOpensACityPageWhoseHomeButtonOpensItAgainWhileTheNewsStayConnected() throws Exception {
        HttpStandIn standIn = CityTesting.startStandIn();
        try {
            login();
            assertFalse("the live news show no action bar", AppSession.pressHome(activity));
            click(R.id.drawer_button);
            // Tapping Places in the drawer opens a PlacesView and closes the drawer.
            assertTrue(CityTesting.tapDrawerRow(activity, "Places") instanceof PlacesView);
            assertFalse(activity.getDrawer().isDrawerOpen());

            // a quick search from the city page's drawer: its reply reaches the news page, detached meanwhile
            assertTrue(AppSession.pressHome(activity));
            type(R.id.edt_drawer_search, "election");
            click(R.id.btn_drawer_search);
            // Captures the progress dialog the search opens; its closing is how the test knows the
            // reply arrived.
            ProgressDialog searching = (ProgressDialog) ShadowDialog.getLatestDialog();
            until("the quick search", () -> !searching.isShowing());

            assertTrue(AppSession.pressHome(activity));
            // On a city page the home button reopens the drawer.
            assertTrue(activity.getDrawer().isDrawerOpen());
            assertTrue(CityTesting.tapDrawerRow(activity, "Weather") instanceof StandardWeather);
            // the news connection, waiting for a line that this quiet server never sends, holds up no download
            until("the forecast", () -> ((ListView) view(R.id.weather_days)).getCount() > 0);
        } finally {
            if (standIn != null) standIn.stop();
        }
    }

    @Test
    public void aLostConnectionWaitsThenReconnectsAndLogsInAgain() throws Exception {
        login();
        // With the server stopped, the list collapses to one Waiting for connection row; a new
        // server on the same port brings back ten news plus the loading row.
        server.stop();
        until("the wait", () -> rows().size() == 1 && rows().get(0).title.equals("Waiting for connection"));
        server = startServer(0);
        until("the live news again", () -> rows().size() == 11);

        // A reset connection (the read fails) reconnects too: the second page gives way to the live news
        ListView list = (ListView) view(R.id.lst_news);
        // Scrolling to the last row asks for the next page, which makes 21 rows; after the reset
        // the list drops back to the first page of 11.
        list.setSelection(list.getCount() - 1);
        until("the second page", () -> rows().size() == 21);
        server.resetConnections();
        until("the live news after the reset", () -> rows().size() == 11);
    }

    @Test
    public void theMenuSharesTheApp() {
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_share);
        // started unwraps a chooser, so this is the share intent itself.
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.share_string), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
