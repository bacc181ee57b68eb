package com.cylanix.agibrowserdroid;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.cylanix.agibrowserdroid.Helpers.SqliteHelper;
import com.cylanix.agibrowserdroid.navigation.AppNavigationTree;
import com.cylanix.agibrowserdroid.stubs.http.HttpStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;

/** What the city tests share: the HTTP stand-in, waiting for the app, the drawer and the shown page. */
final class CityTesting {

    private CityTesting() {
    }

    /** Lets the app run until the condition holds; fails after 20 seconds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("the app did not get there");
            AppSession.settle(0.05);
        }
    }

    /**
     * The HTTP stand-in on port 80, which another test run may hold for a moment; null when another
     * run's stand-in (the same data) answers there.
     */
    static HttpStandIn startStandIn() throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                return HttpStandIn.start(80);
            } catch (BindException busy) {
                if (standInAnswers()) return null;
                if (System.currentTimeMillis() > end) throw busy;
                Thread.sleep(200);
            }
        }
    }

    private static boolean standInAnswers() {
        try (InputStream in = new URL("http://backoffice.example/app_backend/index.php?task=getLastVersionNumber").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("version");
        } catch (IOException e) {
            return false;
        }
    }

    /** While on, every connection of the app is refused, as when its hosts cannot be reached. */
    static void unreachable(boolean on) {
        ProxySelector.setDefault(on ? new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Port 9 (discard) has no listener here, so connecting through it is refused
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        } : DEFAULT_PROXIES);
    }

    private static final ProxySelector DEFAULT_PROXIES = ProxySelector.getDefault();

    /** Forgets the open database, so that the next start sets it up from the assets as on a first install. */
    static void freshDatabase() throws ReflectiveOperationException {
        if (SqliteHelper.getInstance() != null) SqliteHelper.getInstance().close();
        Field instance = SqliteHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        RuntimeEnvironment.getApplication().deleteDatabase("city_data.db");
    }

    private static AtomicInteger working = new AtomicInteger();

    /** Lets the app run until its background tasks have ended and handed over their results. */
    static void settleWork() throws InterruptedException {
        do {
            until(() -> working.get() == 0);
            AppSession.settle(0);
        } while (working.get() > 0);
    }

    /** Starts the app, counting its background tasks, and lets it run its version check. */
    static MainActivity launch() throws InterruptedException {
        AtomicInteger count = new AtomicInteger();
        working = count;
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            count.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    count.decrementAndGet();
                }
            });
        });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settleWork();
        return activity;
    }

    /** The update question, if the version check asked it and it is still open. */
    static AlertDialog updateQuestion() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Taps a button of the update question and lets the app do what it then does. */
    static void answer(int button) throws InterruptedException {
        updateQuestion().getButton(button).performClick();
        settleWork();
    }

    /** Starts the app; a server's update question is answered "no", which keeps the data. */
    static MainActivity start() throws InterruptedException {
        MainActivity activity = launch();
        if (updateQuestion() != null) answer(DialogInterface.BUTTON_NEGATIVE);
        return activity;
    }

    /** Opens the drawer and taps the row with that title. */
    static Fragment openFromDrawer(MainActivity activity, String title) throws InterruptedException {
        activity.getDrawer().openDrawer();
        return tapDrawerRow(activity, title);
    }

    /** Taps the row with that title in the open drawer and returns the page then shown. */
    static Fragment tapDrawerRow(MainActivity activity, String title) throws InterruptedException {
        ListView list = (ListView) activity.findViewById(R.id.lst_drawer_nodes);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) return tapRow(list, i);
        }
        throw new AssertionError("no " + title + " in the drawer");
    }

    /** Taps a row of a list and returns the page then shown. */
    static Fragment tapRow(AdapterView<?> list, int position) throws InterruptedException {
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        AppSession.settle(0.1);
        return page();
    }

    /** The file an image view shows a decoded bitmap of, "" when it shows none (e.g. a placeholder). */
    static String shownFile(ImageView view) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) return "";
        String path = Shadows.shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromPath();
        return path == null ? "" : path;
    }

    /** Builds the page's view again on the same fragment, as going back to a page kept in the history does. */
    static void buildAgain(Fragment page) {
        page.getFragmentManager().beginTransaction().detach(page).commitNow();
        page.getFragmentManager().beginTransaction().attach(page).commitNow();
    }

    static Fragment page() {
        return (Fragment) AppNavigationTree.getInstance().getCurrentStep();
    }
}
