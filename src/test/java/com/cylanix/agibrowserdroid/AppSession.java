package com.cylanix.agibrowserdroid;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start of the app on this machine: Robolectric is its host, and this launcher does the user's part.
 * It builds MainActivity, then reads steps from standard input, one a line, until end of input:
 *   type ID TEXT        type TEXT into the view with id name ID
 *   tap ID|TEXT         tap the view with that id name, else the view or list row showing that text
 *   touch ID|TEXT       touch the view (down and up), for views that act on touch rather than on click
 *   row TEXT ID         tap the view with id name ID in the list row showing TEXT (e.g. its checkbox)
 *   scroll ID           scroll the list with that id name to its last row
 *   pick VALUE          set the date (YYYY-MM-DD) or time (HH:MM) of the picker dialog on top, then press its OK
 *   back                press back
 *   drawer              open the navigation drawer
 *   menu ID             pick the options menu item with that id name
 *   wait SECONDS        let the app run for that long
 *   texts               print the texts on screen (windows, dialogs, web pages, the last toast) and the activities started
 *   shot FILE.png       save a screenshot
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
                ((EditText) find(a[0])).setText(a.length > 1 ? a[1] : "");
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
                AdapterView<?> list = (AdapterView<?>) find(arg);
                list.setSelection(list.getCount() - 1);
                break;
            }
            case "pick":
                pick(arg);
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
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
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

    private void printTexts() {
        for (View root : roots()) {
            List<String> texts = new ArrayList<>();
            collect(root, texts);
            System.out.println("[window] " + String.join(" | ", texts));
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("[toast] " + toast);
        List<String> started = new ArrayList<>();
        for (Intent i; (i = Shadows.shadowOf(controller.get()).getNextStartedActivity()) != null; ) {
            Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
            started.add(0, "[started] " + (inner != null ? "chooser of " + inner + " " + inner.getExtras() : i));
        }
        started.forEach(System.out::println);
    }

    static void collect(View v, List<String> texts) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim();
            if (v instanceof CompoundButton) t = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + t;
            else if (v instanceof EditText) t = "[" + t + "]";
            if (!t.isEmpty()) texts.add(t.replace('\n', ' '));
        }
        if (v instanceof WebView && Shadows.shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null) {
            String html = Shadows.shadowOf((WebView) v).getLastLoadDataWithBaseURL().data;
            texts.add(html.replaceAll("(?s)<style>.*?</style>", "").replaceAll("<[^>]*>", " ").trim());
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
