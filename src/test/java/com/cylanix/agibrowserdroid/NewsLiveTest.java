package com.cylanix.agibrowserdroid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.cylanix.agibrowserdroid.Fragments.TcpDetail;
import com.cylanix.agibrowserdroid.Fragments.TcpNews;
import com.cylanix.agibrowserdroid.Fragments.TcpNotifications;
import com.cylanix.agibrowserdroid.news.News;
import com.cylanix.agibrowserdroid.news.User;

import org.junit.Test;
import org.robolectric.Shadows;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 2 to 7: log in, live news, pushed news, detail, notifications, mail from the drawer. */
public class NewsLiveTest extends NewsCase {

    @Test
    public void loginRefusesAWrongLoginAndAnUnreachableServerThenOpensTheLiveNews() throws Exception {
        click(R.id.btn_call_ass);
        // The support buttons work before login: the call button dials the tel: number from
        // resources, and the mail button addresses the support mail.
        assertEquals("tel:" + activity.getString(R.string.asstec_number), started().getDataString());
        click(R.id.btn_mail_ass);
        assertEquals(activity.getString(R.string.asstec_mail), started().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        type(R.id.txt_username, "demo");
        type(R.id.txt_password, "wrong");
        type(R.id.txt_server, "localhost");
        click(R.id.btn_login);
        // A wrong password keeps the login page and shows the error Login Errata.
        until("the wrong login", () -> text(R.id.txt_error).equals("Login Errata"));

        type(R.id.txt_password, "demo");
        // A host that cannot be resolved gives the cannot_connect message instead.
        type(R.id.txt_server, "nowhere.example");
        click(R.id.btn_login);
        until("the unreachable server", () -> text(R.id.txt_error).equals(activity.getString(R.string.cannot_connect)));

        login();
        assertEquals(activity.getString(R.string.Live), text(R.id.txt_page_title));
        // A successful login stores the password and server in the activity's preferences. It also
        // loads the demo user's four saved searches, two automations and notifications, and the
        // bell shows their total.
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        assertEquals("demo", prefs.getString("password", null));
        assertEquals("localhost", prefs.getString("server", null));
        assertEquals(4, User.getCurrentUser().savedSearches.size());
        assertEquals(2, User.getCurrentUser().savedAutomations.size());
        assertFalse(User.getCurrentUser().notifies.isEmpty());
        assertEquals(String.valueOf(User.getCurrentUser().notifiesTotal), text(R.id.txt_notifies_count));
    }

    @Test
    public void liveNewsShowsTodayPagesOnScrollAndGoesBackToTop() throws Exception {
        login();
        // The date header uses the device's full date format for today.
        assertEquals(DateFormat.getDateInstance(DateFormat.FULL).format(new Date()), text(R.id.display_date));
        String loading = activity.getString(R.string.loading);
        // The first page holds ten news, and the loading row sits at index 10.
        assertEquals(11, rows().size());
        assertEquals(loading, rows().get(10).title);

        ListView list = (ListView) view(R.id.lst_news);
        list.setSelection(list.getCount() - 1);
        until("the second page", () -> rows().size() == 21);
        // The next page goes on from the last news shown: older news, none twice, one loading row at the end.
        List<News> rows = rows();
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            assertTrue(ids.add(rows.get(i).id));
            // Ids must not repeat and dates must strictly decrease, so the second page continues
            // with older news.
            if (i > 0) assertTrue(rows.get(i).date.before(rows.get(i - 1).date));
        }
        assertEquals(loading, rows.get(20).title);

        // The back-to-top button is waited for after the scroll; pressing it brings the list back
        // to position 0.
        until("the back-to-top button", () -> view(R.id.btn_up).getVisibility() == View.VISIBLE);
        click(R.id.btn_up);
        until("the top", () -> list.getFirstVisiblePosition() == 0);
    }

    @Test
    public void aPushedNewsArrivesOnTopAndOneMatchingAnAutomationRingsTheBell() throws Exception {
        server.stop();
        // Started again with a push interval of 1 second, so news arrive while the test waits.
        server = startServer(1);
        login();
        // Bell count and row count are taken before any push, so their growth can be measured.
        int bell = Integer.parseInt(text(R.id.txt_notifies_count));
        int size = rows().size();

        until("a pushed news that rings the bell", () -> Integer.parseInt(text(R.id.txt_notifies_count)) > bell);
        assertTrue(sounds.get() > 0);
        assertTrue(rows().size() > size);
        // The top row is the pushed news, dated within the last 60000 ms.
        assertTrue(System.currentTimeMillis() - rows().get(0).date.getTime() < 60000);
    }

    @Test
    public void aTappedNewsShowsItsDetailWhichGoesByMailAndBack() throws Exception {
        login();
        tap(row("Parliament sets the date of the regional election"));
        // Waits until the web view has received its content, not only until the page is shown.
        until("the detail", () -> page() instanceof TcpDetail && Shadows.shadowOf((WebView) view(R.id.web_detail_text)).getLastLoadDataWithBaseURL() != null);
        WebView content = (WebView) view(R.id.web_detail_text);
        assertTrue(Shadows.shadowOf(content).getLastLoadDataWithBaseURL().data.endsWith("parties have six weeks to file their lists."));
        // The info line has four parts split by " | ": source, yyyy-mm-dd date, hh:mm:ss time and
        // category.
        assertTrue(text(R.id.txt_detail_info).matches("Northwire\\(NAZ\\) \\| \\d{4}-\\d\\d-\\d\\d \\| \\d\\d:\\d\\d:\\d\\d \\| Politics"));

        click(R.id.btn_sendmail);
        // The mail body starts with the title and carries the article text.
        String mail = started().getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(mail.startsWith("Parliament sets the date of the regional election"));
        assertTrue(mail.contains("The vote will take place in the spring"));

        click(R.id.btn_detail_back);
        // Going back restores the live first page of 11 rows.
        until("the live news", () -> page() instanceof TcpNews && rows().size() == 11);
    }

    @Test
    public void theBellOpensNotificationsWithPagesDetailAndMailOfTheCheckedOnes() throws Exception {
        // More notifications than a page: another session of demo widens its automation 3 to every news.
        try (Socket other = new Socket("localhost", 8001)) {
            // Autoflush sends each println at once, and each readLine waits for the server's
            // reply, so the change is in place before the app logs in.
            PrintWriter out = new PrintWriter(other.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(other.getInputStream()));
            out.println("{\"command\":\"login\",\"params\":{\"username\":\"demo\",\"password\":\"demo\"}}");
            in.readLine();
            out.println("{\"command\":\"updateUserSearch\",\"id\":3,\"flag_automatism\":1,\"params\":{\"category\":[]}}");
            in.readLine();
        }
        login();
        click(R.id.btn_bell);
        until("the notifications", () -> page() instanceof TcpNotifications && rows().size() == 11);

        click(R.id.btn_sendmail);
        // Mailing with nothing checked raises the select_news alert, which is dismissed before a
        // row is checked.
        alert(R.string.select_news).dismiss();
        String title = firstTitle();
        tap(row(title).findViewById(R.id.chk_news));
        click(R.id.btn_sendmail);
        // One checked news mails its title followed by CRLF.
        assertEquals(title + "\r\n", started().getStringExtra(Intent.EXTRA_TEXT));

        tap(row(title));
        until("its detail", () -> page() instanceof TcpDetail && text(R.id.txt_detail_title).equals(title));
        click(R.id.btn_detail_back);
        until("the notifications again", () -> page() instanceof TcpNotifications);

        int size = rows().size();
        ListView list = (ListView) view(R.id.lst_news);
        list.setSelection(list.getCount() - 1);
        // Loading more notifications must not play a sound: the counter stays at 0.
        until("the next page", () -> rows().size() > size);
        assertEquals("no new notification, no sound", 0, sounds.get());

        click(R.id.btn_back);
        until("the live news", () -> page() instanceof TcpNews);
    }

    @Test
    public void theDrawerMailsTheCheckedNews() throws Exception {
        login();
        click(R.id.drawer_button);
        // The drawer's mail button is disabled while nothing is checked; back closes the drawer.
        assertFalse(view(R.id.btn_drawer_send_mail).isEnabled());
        activity.onBackPressed();

        List<News> rows = rows();
        // Checks the first and third rows; rows is read once, so the titles used below stay fixed.
        tap(row(rows.get(0).title).findViewById(R.id.chk_news));
        tap(row(rows.get(2).title).findViewById(R.id.chk_news));
        click(R.id.drawer_button);
        assertTrue(view(R.id.btn_drawer_send_mail).isEnabled());
        click(R.id.btn_drawer_send_mail);

        Intent mail = started();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // Checked titles are mailed in list order, each followed by two CRLFs.
        assertEquals(rows.get(0).title + "\r\n\r\n" + rows.get(2).title + "\r\n\r\n", mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
