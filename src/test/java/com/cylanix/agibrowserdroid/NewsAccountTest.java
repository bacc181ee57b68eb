package com.cylanix.agibrowserdroid;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.cylanix.agibrowserdroid.Fragments.TcpLogin;

import org.junit.Test;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Jobs 11 to 13: log out, reconnect, share. */
public class NewsAccountTest extends NewsCase {

    @Test
    public void logoutGoesBackToTheLoginPagePrefilledWithoutThePassword() throws Exception {
        login();
        click(R.id.drawer_button);
        click(R.id.btn_drawer_logout);
        until("the login page", () -> page() instanceof TcpLogin && text(R.id.txt_username).equals("demo"));
        assertEquals("", text(R.id.txt_password));
        assertEquals("localhost", text(R.id.txt_server));
        assertNull(activity.getPreferences(Context.MODE_PRIVATE).getString("password", null));
        activity.getDrawer().openDrawer();
        assertEquals(View.GONE, activity.findViewById(R.id.ll_drawer_news).getVisibility());
    }

    @Test
    public void aLostConnectionWaitsThenReconnectsAndLogsInAgain() throws Exception {
        login();
        server.stop();
        until("the wait", () -> rows().size() == 1 && rows().get(0).title.equals("Waiting for connection"));
        server = startServer(0);
        until("the live news again", () -> rows().size() == 11);
    }

    @Test
    public void theMenuSharesTheApp() {
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.share_string), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
