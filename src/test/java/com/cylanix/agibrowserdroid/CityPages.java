package com.cylanix.agibrowserdroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cylanix.agibrowserdroid.Fragments.ItineraryMap;
import com.cylanix.agibrowserdroid.Fragments.StandardMap;
import com.cylanix.agibrowserdroid.Helpers.SqliteHelper;
import com.cylanix.agibrowserdroid.navigation.AppNavigationTree;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The city pages as a user reaches them in the tests: the app started, its update question answered,
 * pages opened from the drawer and list rows, markers tapped, with a stand-in for the image host.
 */
final class CityPages {

    private CityPages() {
    }

    /**
     * The app's singletons outlive a test (Robolectric keeps app classes loaded in its sandbox), so they are
     * dropped first; then the device gets its sensors and MainActivity starts. The update check that it
     * starts is waited for and its question, if a stand-in offers an update, answered with "no".
     */
    static MainActivity start() throws Exception {
        for (Class<?> type : new Class<?>[]{SqliteHelper.class, AppNavigationTree.class, CityLocationListener.class}) {
            clearStatic(type, "instance");
        }
        clearStatic(StandardMap.class, "staticInstance");
        clearStatic(ItineraryMap.class, "staticInstance");
        AppSession.addSensors();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleTasks();
        AlertDialog question = CityTesting.updateQuestion();
        if (question != null) {
            question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        return activity;
    }

    private static void clearStatic(Class<?> type, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Lets background tasks (update check, image downloads) finish and their results land. */
    static void idleTasks() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 500 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Taps the row of the list showing that text, then lets the page it opens come up. */
    static void tapRow(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (!texts(row).contains(text)) continue;
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
            ShadowLooper.idleMainLooper();
            return;
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** The page shown in the activity's container. */
    static View page(MainActivity activity) {
        return activity.findViewById(R.id.container);
    }

    /** The texts shown under a view. */
    static List<String> texts(View v) {
        List<String> texts = new ArrayList<>();
        collect(v, texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    /** The shown views with that id under a view, in order. */
    static List<View> withId(View v, int id) {
        List<View> found = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return found;
        if (v.getId() == id) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(withId(((ViewGroup) v).getChildAt(i), id));
        }
        return found;
    }

    /** The map of the page's MapView. */
    static GoogleMap map(MainActivity activity) {
        return ((MapView) page(activity).findViewById(R.id.map)).getGoogleMap();
    }

    static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals(title)) return marker;
        }
        throw new AssertionError("no marker " + title);
    }

    static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) titles.add(marker.getTitle());
        return titles;
    }
}
