package com.cylanix.agibrowserdroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cylanix.agibrowserdroid.Fragments.TcpNews;
import com.cylanix.agibrowserdroid.Helpers.TcpHelper;
import com.cylanix.agibrowserdroid.navigation.AppNavigationTree;
import com.cylanix.agibrowserdroid.news.News;
import com.cylanix.agibrowserdroid.stubs.news.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;

/**
 * What the news tests share: the news server stand-in on R.integer.SERVER_PORT (8001, no newswire unless a test
 * starts it again with one), MainActivity started as the app starts, and a user's steps on its pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public abstract class NewsCase {

    NewsServer server;
    MainActivity activity;
    /** Sounds opened: each ring of the bell opens one. */
    AtomicInteger sounds;

    @Before
    public void startApp() throws Exception {
        sounds = AppSession.deviceSounds();
        server = startServer(0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        TcpHelper.getInstance().disconnect();
        server.stop();
    }

    /** Port 8001 may be held for a moment by another run's stand-in: wait for it. */
    static NewsServer startServer(int pushSeconds) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return NewsServer.start(8001, new File("stubs/news/news-data.json"), pushSeconds);
            } catch (BindException e) {
                if (i == 200) throw e;
                Thread.sleep(300);
            }
        }
    }

    void login() throws Exception {
        type(R.id.txt_username, "demo");
        type(R.id.txt_password, "demo");
        type(R.id.txt_server, "localhost");
        click(R.id.btn_login);
        until("live news", () -> page() instanceof TcpNews && rows().size() > 5);
    }

    static Object page() {
        return AppNavigationTree.getInstance().getCurrentStep();
    }

    /** Lets the app run until the condition holds; fails after 20 seconds. */
    static void until(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            try {
                if (condition.getAsBoolean()) return;
            } catch (AssertionError notYet) {
                // a view the condition reads is not on screen yet
            }
            AppSession.settle(0.05);
        }
        fail("waited in vain for " + what + "; screen: " + screen());
    }

    /** The shown view with this id, topmost window first. */
    static View view(int id) {
        List<View> roots = AppSession.roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = roots.get(i).findViewById(id);
            if (v != null && v.isShown()) return v;
        }
        throw new AssertionError("no view " + id + " on " + screen());
    }

    static boolean shows(int id) {
        for (View root : AppSession.roots()) {
            View v = root.findViewById(id);
            if (v != null && v.isShown()) return true;
        }
        return false;
    }

    static void click(int id) throws InterruptedException {
        view(id).performClick();
        AppSession.settle(0.1);
    }

    static void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Every text on screen, all windows. */
    static String screen() {
        List<String> texts = new ArrayList<>();
        for (View root : AppSession.roots()) AppSession.collect(root, texts);
        return String.join(" | ", texts);
    }

    /** The news of the shown list (lst_news), placeholders (loading, no results...) included. */
    static List<News> rows() {
        ListView list = (ListView) view(R.id.lst_news);
        List<News> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add((News) list.getAdapter().getItem(i));
        return rows;
    }

    /** The row on screen showing this news title. */
    static View row(String title) {
        return row(R.id.lst_news, R.id.txt_news_title, title);
    }

    /** The row on screen of this list whose view with this id shows this text. */
    static View row(int list, int id, String text) {
        ListView rows = (ListView) view(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(id)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + text + " on " + screen());
    }

    static String firstTitle() {
        for (News news : rows()) if (news.id != 0) return news.title;
        throw new AssertionError("no news on " + screen());
    }

    /** The intent of the activity last started, the one offered when it went through a chooser. */
    Intent started() {
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        if (intent == null) return null;
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return inner != null ? inner : intent;
    }

    /** The alert on screen with this message (another may show too: the database update's question). */
    static AlertDialog alert(int message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && dialog.getContext().getString(message).equals(Shadows.shadowOf((AlertDialog) dialog).getMessage().toString()))
                return (AlertDialog) dialog;
        }
        throw new AssertionError("no alert " + message + " on " + screen());
    }

    static void touch(int id) throws InterruptedException {
        AppSession.touch(view(id));
        AppSession.settle(0.1);
    }

    static void tap(View view) throws InterruptedException {
        view.performClick();
        AppSession.settle(0.1);
    }
}
