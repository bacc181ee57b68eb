package com.cylanix.agibrowserdroid;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start of the app on this machine: Robolectric is its host, and this launcher does the user's part.
 * It builds MainActivity, then reads steps from standard input, one a line, until end of input:
 *   type ID TEXT        type TEXT into the view with id name ID
 *   tap ID|TEXT         tap the view with that id name, else the view or list row showing that text
 *   back                press back
 *   drawer              open the navigation drawer
 *   menu ID             pick the options menu item with that id name
 *   wait SECONDS        let the app run for that long
 *   texts               print the texts on screen (windows, dialogs and the last toast), the pages of
 *                       web views, seek bars, the apps started since the last texts and the last speech
 *   shot FILE.png       save a screenshot
 *   location LAT LNG    give the device a GPS (and network) fix at that place
 *   scroll ID ROW       scroll the list with that id name to that row
 *   page ID N           turn the pager with that id name to page N (from 0)
 *   tappage ID          tap the page shown by the pager with that id name
 *   seek ID N           drag the seek bar with that id name to N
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
            case "back":
                activity.onBackPressed();
                break;
            case "drawer":
                activity.getDrawer().openDrawer();
                break;
            case "menu":
                activity.onOptionsItemSelected(activity.getTopMenu().findItem(id(arg)));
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
                ShadowLocationManager locations = Shadows.shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
                for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    Location fix = new Location(provider);
                    fix.setLatitude(Double.parseDouble(a[0]));
                    fix.setLongitude(Double.parseDouble(a[1]));
                    fix.setTime(System.currentTimeMillis());
                    locations.simulateLocation(fix);
                }
                break;
            }
            case "scroll": {
                String[] a = arg.split("\\s+");
                ((AdapterView<?>) find(a[0])).setSelection(Integer.parseInt(a[1]));
                break;
            }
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
            default:
                System.out.println("! unknown step " + parts[0]);
        }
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

    private View find(String idOrText) {
        int id = id(idOrText);
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = id != 0 ? roots.get(i).findViewById(id) : null;
            if (v != null && v.isShown()) return v;
            v = byText(roots.get(i), idOrText);
            if (v != null) return v;
        }
        throw new IllegalArgumentException("no view " + idOrText);
    }

    private static View byText(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View found = byText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString().trim())) return v;
        if (text.equals(v.getContentDescription())) return v;
        return null;
    }

    private void tap(String idOrText) {
        View v = find(idOrText);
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
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("[toast] " + toast);
        List<String> started = new ArrayList<>();
        for (Intent i; (i = Shadows.shadowOf(controller.get()).getNextStartedActivity()) != null; )
            started.add(0, "[started] " + describe(i));
        started.forEach(System.out::println);
        TextToSpeech speech = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (speech != null && Shadows.shadowOf(speech).getLastSpokenText() != null)
            System.out.println("[speech] " + Shadows.shadowOf(speech).getLastSpokenText());
    }

    /** An intent the app started: action, data, type, mail addressees, and the intent a chooser offers. */
    private static String describe(Intent intent) {
        String text = intent.getAction();
        if (intent.getDataString() != null) text += " " + intent.getDataString();
        if (intent.getType() != null) text += " " + intent.getType();
        if (intent.getStringArrayExtra(Intent.EXTRA_EMAIL) != null) text += " to " + String.join(",", intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Intent offered = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return offered != null ? text + " (" + describe(offered) + ")" : text;
    }

    private static void collect(View v, List<String> texts) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim();
            if (v instanceof CompoundButton) t = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + t;
            else if (v instanceof EditText) t = "[" + t + "]";
            if (!t.isEmpty()) texts.add(t.replace('\n', ' '));
        }
        if (v instanceof SeekBar) texts.add("<seek " + ((SeekBar) v).getProgress() + "/" + ((SeekBar) v).getMax() + ">");
        if (v instanceof WebView) {
            ShadowWebView web = Shadows.shadowOf((WebView) v);
            String page = web.getLastLoadData() != null ? web.getLastLoadData().data : web.getLastLoadedUrl();
            if (page != null) texts.add("<web " + page.replaceAll("<style>.*?</style>", "").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim() + ">");
        }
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
