package com.cylanix.agibrowserdroid;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cylanix.agibrowserdroid.GLHelpers.ArGLRenderer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start of the app on this machine: Robolectric is its host, and this launcher does the user's part.
 * It builds MainActivity, then reads steps from standard input, one a line, until end of input:
 *   type ID TEXT        type TEXT into the view with id name ID
 *   tap ID|TEXT         tap the view with that id name, else the shown view or list row showing that text
 *                       (in the open drawer first, scrolling its list to that row)
 *   touch ID|TEXT       touch the view (down and up), for views that act on touch rather than on click
 *   row TEXT ID         tap the view with id name ID in the list row showing TEXT (e.g. its checkbox)
 *   scroll ID [ROW]     scroll the list with that id name to that row (from 0), or to its last row
 *   pick VALUE          set the date (YYYY-MM-DD) or time (HH:MM) of the picker dialog on top, then press its OK
 *   back                press back
 *   drawer              press the action bar's Home button, which opens or closes the navigation drawer
 *   menu ID|NUMBER      pick the options menu item with that id name, or with that numeric id (e.g. 101)
 *   wait SECONDS        let the app run for that long
 *   texts               print the texts on screen (windows, dialogs and the last toast), the maps (type,
 *                       camera, markers), the AR renderers' bearing, the web pages, seek bars, the apps
 *                       started since the last texts and the last speech
 *   shot FILE.png       save a screenshot
 *   location LAT LNG    set a fix for the GPS and network providers (ShadowLocationManager.simulateLocation)
 *   sensor TYPE V1 V2 V3  feed a reading of that sensor type to the listeners registered for it
 *   accuracy TYPE N     set the accuracy that the readings of TYPE carry (3 high by default, 0 unreliable)
 *   marker TITLE        tap the marker with that title on the shown map (GoogleMap.clickMarker)
 *   page ID N           turn the pager with that id name to page N (from 0)
 *   tappage ID          tap the page shown by the pager with that id name
 *   seek ID N           drag the seek bar with that id name to N
 *   drag ID DX          drag the view with that id name by DX pixels (down, moves, up)
 *   nth ID N            tap the N-th (from 1) shown view with that id name (a grid or list cell as tap does)
 * The environment variable QUALIFIERS (e.g. sw600dp) sets Robolectric's device qualifiers for the run.
 * Not a test: it lies outside the default test run and is started by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSession {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppSession.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private ActivityController<MainActivity> controller;

    @Test
    public void run() throws Exception {
        String qualifiers = System.getenv("QUALIFIERS");
        if (qualifiers != null && !qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);
        addSensors();
        deviceSounds();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle(1);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                step(line);
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            settle(0.3);
        }
    }

    private void step(String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        MainActivity activity = controller.get();
        switch (parts[0]) {
            case "type": {
                String[] a = arg.split("\\s+", 2);
                editText(find(a[0])).setText(a.length > 1 ? a[1] : "");
                break;
            }
            case "tap":
                tap(arg);
                break;
            case "touch":
                touch(find(arg));
                break;
            case "row": {
                int at = arg.lastIndexOf(' ');
                View row = find(arg.substring(0, at));
                while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
                row.findViewById(id(arg.substring(at + 1))).performClick();
                break;
            }
            case "scroll": {
                String[] a = arg.split("\\s+");
                AdapterView<?> list = (AdapterView<?>) find(a[0]);
                list.setSelection(a.length > 1 ? Integer.parseInt(a[1]) : list.getCount() - 1);
                break;
            }
            case "pick":
                pick(arg);
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "drawer":
                if (!pressHome(activity))
                    System.out.println("! the page shows no action bar with a Home button (on the news pages: tap drawer_button)");
                break;
            case "menu":
                if (arg.matches("\\d+")) activity.getTopMenu().performIdentifierAction(Integer.parseInt(arg), 0);
                else activity.onOptionsItemSelected(activity.getTopMenu().findItem(id(arg)));
                break;
            case "wait":
                settle(Double.parseDouble(arg));
                break;
            case "texts":
                printTexts();
                break;
            case "shot":
                shot(arg);
                break;
            case "location": {
                String[] a = arg.split("\\s+");
                location(activity, Double.parseDouble(a[0]), Double.parseDouble(a[1]));
                break;
            }
            case "sensor": {
                String[] a = arg.split("\\s+");
                float[] values = new float[a.length - 1];
                for (int i = 1; i < a.length; i++) values[i - 1] = Float.parseFloat(a[i]);
                sensor(sensorType(a[0]), values);
                break;
            }
            case "accuracy": {
                String[] a = arg.split("\\s+");
                accuracy(sensorType(a[0]), Integer.parseInt(a[1]));
                break;
            }
            case "marker":
                marker(arg);
                break;
            case "page": {
                String[] a = arg.split("\\s+");
                ((ViewPager) find(a[0])).setCurrentItem(Integer.parseInt(a[1]), false);
                break;
            }
            case "tappage": {
                ViewPager pager = (ViewPager) find(arg);
                for (int i = 0; i < pager.getChildCount(); i++) {
                    View page = pager.getChildAt(i);
                    if (page.getLeft() == pager.getScrollX()) page.performClick();
                }
                break;
            }
            case "seek": {
                String[] a = arg.split("\\s+");
                seek((SeekBar) find(a[0]), Integer.parseInt(a[1]));
                break;
            }
            case "drag": {
                String[] a = arg.split("\\s+");
                drag(find(a[0]), Float.parseFloat(a[1]));
                break;
            }
            case "nth": {
                String[] a = arg.split("\\s+");
                List<View> views = new ArrayList<>();
                for (View root : roots()) collectById(root, id(a[0]), views);
                click(views.get(Integer.parseInt(a[1]) - 1));
                break;
            }
            default:
                System.out.println("! unknown step " + parts[0]);
        }
    }

    /**
     * A device has a default notification sound; Robolectric's media player plays only sources it is told of.
     * Returns the count of sounds opened (each ring opens one).
     */
    static AtomicInteger deviceSounds() {
        AtomicInteger sounds = new AtomicInteger();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.incrementAndGet();
            return new ShadowMediaPlayer.MediaInfo();
        });
        return sounds;
    }

    /** Runs the main looper for the given seconds of real and app time, so background work lands too. */
    static void settle(double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            runStartedServices();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }

    /** The device's part for services: each intent service that the app started handles its intent. */
    @SuppressWarnings("unchecked")
    static void runStartedServices() {
        Intent intent;
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<?> service = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(service))
                    Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                System.out.println("! " + e);
            }
        }
    }

    /** The sensors of the device (Robolectric's sensor manager starts with none), all reliable. */
    static void addSensors() {
        accuracies.clear();
        told.clear();
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION, Sensor.TYPE_ROTATION_VECTOR}) {
            if (manager.getDefaultSensor(type) == null) shadowOf(manager).addSensor(ShadowSensor.newInstance(type));
        }
    }

    /** A fix of both providers, as a device delivers it to the listeners of the activity's location manager. */
    static void location(Context context, double latitude, double longitude) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(5);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** Accuracy that readings carry, by sensor type; listeners last told of each, as the device tracks them. */
    private static final Map<Integer, Integer> accuracies = new HashMap<>();
    private static final Map<List<Object>, Integer> told = new HashMap<>();

    private static int sensorType(String name) {
        switch (name) {
            case "accelerometer": return Sensor.TYPE_ACCELEROMETER;
            case "magnetic": case "magnetic_field": return Sensor.TYPE_MAGNETIC_FIELD;
            case "orientation": return Sensor.TYPE_ORIENTATION;
            case "rotation": case "rotation_vector": return Sensor.TYPE_ROTATION_VECTOR;
            default: return Integer.parseInt(name);
        }
    }

    /**
     * A reading of that sensor type for its registered listeners. As on a device, a listener first gets
     * onAccuracyChanged when the reading's accuracy differs from the last one it was told (none: 0).
     */
    static void sensor(int type, float[] values) {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = manager.getDefaultSensor(type);
        int accuracy = accuracies.getOrDefault(type, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        for (SensorEventListener listener : new LinkedHashSet<>(shadowOf(manager).getListeners())) {
            if (!shadowOf(manager).hasListener(listener, sensor)) continue;
            List<Object> key = Arrays.asList(listener, type);
            if (told.getOrDefault(key, 0) != accuracy) {
                told.put(key, accuracy);
                listener.onAccuracyChanged(sensor, accuracy);
            }
            listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
                    .setAccuracy(accuracy).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        }
    }

    /** Sets the accuracy of further readings of that type and tells the registered listeners at once. */
    static void accuracy(int type, int accuracy) {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = manager.getDefaultSensor(type);
        accuracies.put(type, accuracy);
        for (SensorEventListener listener : new LinkedHashSet<>(shadowOf(manager).getListeners())) {
            if (!shadowOf(manager).hasListener(listener, sensor)) continue;
            told.put(Arrays.asList(listener, type), accuracy);
            listener.onAccuracyChanged(sensor, accuracy);
        }
    }

    private void marker(String title) {
        for (View root : roots()) {
            List<View> maps = new ArrayList<>();
            collectByClass(root, MapView.class, maps);
            for (View map : maps) {
                GoogleMap googleMap = ((MapView) map).getGoogleMap();
                for (Marker marker : googleMap.getMarkers()) {
                    if (marker.isVisible() && title.equalsIgnoreCase(marker.getTitle())) {
                        googleMap.clickMarker(marker);
                        return;
                    }
                }
            }
        }
        throw new IllegalArgumentException("no marker " + title);
    }

    /**
     * A finger put on the middle of the view, moved by dx in ten steps, then lifted. As on a device, event
     * positions are relative to the view, which may move while dragged, and raw positions are the screen's.
     */
    static void drag(View v, float dx) {
        long down = SystemClock.uptimeMillis();
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + i * 10, action, x + dx * Math.min(i, 10) / 10, y, 0);
            v.getLocationOnScreen(at);
            event.offsetLocation(-at[0], -at[1]);
            v.dispatchTouchEvent(event);
        }
    }

    private static void collectById(View v, int id, List<View> found) {
        if (!v.isShown()) return;
        if (v.getId() == id) found.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectById(g.getChildAt(i), id, found);
        }
    }

    private static void collectByClass(View v, Class<?> type, List<View> found) {
        if (!v.isShown()) return;
        if (type.isInstance(v)) found.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectByClass(g.getChildAt(i), type, found);
        }
    }

    private int id(String name) {
        Activity activity = controller.get();
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        if (id == 0) id = activity.getResources().getIdentifier(name, "id", "android");
        return id;
    }

    /** The root views of all windows (activity, dialogs, popups), topmost last. */
    @SuppressWarnings("unchecked")
    static List<View> roots() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> list = new ArrayList<>((List<View>) views.get(instance));
            list.removeIf(v -> !v.isShown());
            return list;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Presses the action bar's Home button, as a user does; false when the page shows no action bar or
     * the bar no Home button.
     */
    static boolean pressHome(Activity activity) {
        View bar = activity.findViewById(R.id.action_bar);
        if (!(bar instanceof Toolbar) || !bar.isShown()) return false;
        Toolbar toolbar = (Toolbar) bar;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View button = toolbar.getChildAt(i);
            if (button instanceof ImageButton && button.isShown()
                    && String.valueOf(toolbar.getNavigationContentDescription()).equals(String.valueOf(button.getContentDescription()))) {
                button.performClick();
                return true;
            }
        }
        return false;
    }

    /** The open drawer of the activity, null when it is closed. */
    private View openDrawer() {
        NavigationDrawerFragment drawer = controller.get().getDrawer();
        return drawer != null && drawer.isDrawerOpen() ? drawer.getView() : null;
    }

    /** The topmost window's view with that id name, else showing that text; in the open drawer first. */
    private View find(String idOrText) {
        int id = id(idOrText);
        List<View> roots = roots();
        View drawer = openDrawer();
        if (drawer != null) scrollToRow((ListView) drawer.findViewById(R.id.lst_drawer_nodes), idOrText);
        for (int i = roots.size() - 1; i >= 0; i--) {
            List<View> places = new ArrayList<>();
            if (drawer != null && drawer.getRootView() == roots.get(i)) places.add(drawer);
            places.add(roots.get(i));
            for (View place : places) {
                View v = id != 0 ? place.findViewById(id) : null;
                if (v != null && v.isShown()) return v;
                v = byText(place, idOrText, true);
                if (v == null) v = byText(place, idOrText, false);
                if (v != null) return v;
            }
        }
        throw new IllegalArgumentException("no view " + idOrText);
    }

    /** Scrolls the list to its row with that text when the row is not laid out, as a user scrolls to it. */
    private static void scrollToRow(ListView list, String text) {
        for (int row = 0; row < list.getCount(); row++) {
            boolean laidOut = row >= list.getFirstVisiblePosition() && row <= list.getLastVisiblePosition();
            if (!laidOut && text.equalsIgnoreCase(String.valueOf(list.getItemAtPosition(row)))) {
                list.setSelection(row);
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                return;
            }
        }
    }

    /**
     * The shown view with that text or content description, only one that a tap reaches (clickable itself or
     * inside a clickable view or a list) when tappable is set; views of no width or height are not shown.
     */
    private static View byText(View v, String text, boolean tappable) {
        if (!v.isShown() || v.getWidth() == 0 || v.getHeight() == 0) return null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View found = byText(g.getChildAt(i), text, tappable);
                if (found != null) return found;
            }
        }
        boolean named = v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString().trim())
                || text.equals(v.getContentDescription());
        return named && (!tappable || tappable(v)) ? v : null;
    }

    private static boolean tappable(View v) {
        for (View t = v; t != null; t = t.getParent() instanceof View ? (View) t.getParent() : null) {
            if (t.isClickable() || t.getParent() instanceof AdapterView) return true;
        }
        return false;
    }

    private void tap(String idOrText) {
        click(find(idOrText));
    }

    /** Clicks the view, or the nearest clickable view holding it; a row or cell of a list or grid by its item click. */
    private static void click(View v) {
        View target = v;
        while (target != null && !target.isClickable() && !(target.getParent() instanceof AdapterView)) {
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        }
        if (target != null && target.getParent() instanceof AdapterView && !target.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) target.getParent();
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        } else if (target != null) {
            target.performClick();
        } else {
            v.performClick();
        }
    }

    /** The view itself when it is a text field, else the first text field inside it (e.g. a SearchView's). */
    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A touch (down, up), for views that act on touch rather than on click. */
    static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private void pick(String value) {
        List<View> roots = roots();
        View dialog = roots.get(roots.size() - 1);
        String[] p = value.split("[-:]");
        if (p.length == 3) {
            ((DatePicker) first(dialog, DatePicker.class)).updateDate(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
        } else {
            TimePicker picker = (TimePicker) first(dialog, TimePicker.class);
            picker.setHour(Integer.parseInt(p[0]));
            picker.setMinute(Integer.parseInt(p[1]));
        }
        dialog.findViewById(android.R.id.button1).performClick();
    }

    private static View first(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = first(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Touches the seek bar where progress N lies, as a finger would. */
    static void seek(SeekBar bar, int progress) {
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x = bar.getPaddingLeft() + width * progress / (float) bar.getMax();
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private void printTexts() {
        for (View root : roots()) {
            List<String> texts = new ArrayList<>();
            collect(root, texts);
            System.out.println("[window] " + String.join(" | ", texts));
            List<View> views = new ArrayList<>();
            collectByClass(root, MapView.class, views);
            for (View map : views) System.out.println("[map] " + describe(((MapView) map).getGoogleMap()));
            views.clear();
            collectByClass(root, GLSurfaceView.class, views);
            for (View gl : views) System.out.println("[gl] " + describe((GLSurfaceView) gl));
            views.clear();
            collectByClass(root, WebView.class, views);
            for (View web : views) System.out.println("[web] " + describe((WebView) web));
        }
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (speech != null && shadowOf(speech).getLastSpokenText() != null) {
            System.out.println("[speech] " + shadowOf(speech).getLastSpokenText());
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("[toast] " + toast);
        List<String> started = new ArrayList<>();
        for (Intent i; (i = Shadows.shadowOf(controller.get()).getNextStartedActivity()) != null; )
            started.add(0, "[started] " + describe(i));
        started.forEach(System.out::println);
    }

    /** An intent the app started: action, data, type, mail addressees, and the intent a chooser offers. */
    private static String describe(Intent intent) {
        String text = intent.getAction();
        if (intent.getDataString() != null) text += " " + intent.getDataString();
        if (intent.getType() != null) text += " " + intent.getType();
        if (intent.getStringArrayExtra(Intent.EXTRA_EMAIL) != null) text += " to " + String.join(",", intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        if (intent.getStringExtra(Intent.EXTRA_SUBJECT) != null) text += " subject " + intent.getStringExtra(Intent.EXTRA_SUBJECT);
        if (intent.getCharSequenceExtra(Intent.EXTRA_TEXT) != null) text += " text " + intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        Intent offered = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return offered != null ? text + " (" + describe(offered) + ")" : text;
    }

    /** What the map stand-in keeps: map type, camera, and each marker with its icon, hidden or with its info window. */
    private String describe(GoogleMap map) {
        StringBuilder b = new StringBuilder(map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE ? "satellite" : "normal");
        b.append(String.format(" camera %.5f,%.5f zoom %.0f", map.getCameraTarget().latitude, map.getCameraTarget().longitude, map.getCameraZoom()));
        for (Marker marker : map.getMarkers()) {
            b.append(" | ").append(marker.getTitle());
            if (marker.getIcon() != null) b.append(" [").append(controller.get().getResources().getResourceEntryName(marker.getIcon().getResourceId())).append("]");
            if (!marker.isVisible()) b.append(" hidden");
            if (marker.isInfoWindowShown()) b.append(" info");
        }
        return b.toString();
    }

    /** A GL view draws nothing here (no GL thread): shows what its AR renderer was handed. */
    private static String describe(GLSurfaceView view) {
        try {
            Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
            field.setAccessible(true);
            Object renderer = field.get(view);
            if (!(renderer instanceof ArGLRenderer)) return String.valueOf(renderer);
            ArGLRenderer ar = (ArGLRenderer) renderer;
            return String.format("AR renderer bearing %.1f, user position %s", ar.getAngle(),
                    ar.userPosition == null ? "none" : String.format("%.5f,%.5f", ar.userPosition.getLatitude(), ar.userPosition.getLongitude()));
        } catch (ReflectiveOperationException e) {
            return e.toString();
        }
    }

    /** A web view renders nothing here: shows the text of the page it was given (tags and style left out), or its url. */
    private static String describe(WebView view) {
        ShadowWebView web = shadowOf(view);
        String page = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data
                : web.getLastLoadData() != null ? web.getLastLoadData().data : null;
        if (page != null) return page.replaceAll("(?s)<style>.*?</style>", "").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        return String.valueOf(web.getLastLoadedUrl());
    }

    static void collect(View v, List<String> texts) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim();
            if (v instanceof CompoundButton) t = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + t;
            else if (v instanceof EditText) t = "[" + t + "]";
            if (!t.isEmpty()) texts.add(t.replace('\n', ' '));
        }
        if (v instanceof SeekBar) texts.add("<seek " + ((SeekBar) v).getProgress() + "/" + ((SeekBar) v).getMax() + ">");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), texts);
        }
    }

    private void shot(String file) throws Exception {
        List<View> roots = roots();
        View root = roots.get(roots.size() - 1);
        if (root.getWidth() == 0) root = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
