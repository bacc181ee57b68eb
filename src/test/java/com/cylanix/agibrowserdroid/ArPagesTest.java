/*
 * Robolectric tests drive the AR pages ("Around me" and "Time machine") by opening them from the
 * drawer and feeding a location fix, accelerometer readings and magnetic-field readings through
 * AppSession. They then check the results in views, in the activity's requested orientation, and
 * in private fields of the GL renderer, camera and radar, which they read by reflection. The
 * arPage helper sets up a page with a fix and a device lying flat with its top to magnetic north.
 * Expected bearings come from GeomagneticField's declination at the fix for the current time, not
 * fixed numbers. The later helper sleeps on the wall clock so that the next reading is past the
 * pages' 50 ms wait.
 */
package com.cylanix.agibrowserdroid;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cylanix.agibrowserdroid.GLHelpers.ArGLRenderer;
import com.cylanix.agibrowserdroid.timeline.TimeLine;
import com.cylanix.agibrowserdroid.ui.ArDisplay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static com.cylanix.agibrowserdroid.CityPages.page;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 24 and 26: the AR pages, and the rules of bearing, tilt and placement they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ArPagesTest {

    /**
     * Returns the renderer of the first GLSurfaceView child of the AR layout by reading the
     * platform's private mRenderer field, and fails with an AssertionError when the layout holds
     * no GL view.
     */
    private static ArGLRenderer renderer(View page) throws ReflectiveOperationException {
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        ViewGroup layout = (ViewGroup) page.findViewById(R.id.ar_main_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof GLSurfaceView) return (ArGLRenderer) field.get(layout.getChildAt(i));
        }
        throw new AssertionError("no GL view");
    }

    @Test
    public void aroundMeHandsTheTrueBearingToTheRenderer() throws Exception {
        MainActivity activity = CityPages.start();
        CityTesting.openFromDrawer(activity, "Around me");
        View page = page(activity);

        AppSession.location(activity, 41.8990, 12.4800);
        // Idling the main looper runs whatever the fix posted, so the latitude label is filled
        // before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals("41.899", ((TextView) page.findViewById(R.id.txt_lat)).getText().toString());

        // held upright, the back camera towards magnetic north; readings count once both sensors are reliable
        AppSession.sensor(Sensor.TYPE_ACCELEROMETER, new float[]{0, 9.81f, 0});
        // The magnetic field has y = -20 while the device is upright with gravity along +y; the
        // test names this pose as the back camera towards magnetic north.
        AppSession.sensor(Sensor.TYPE_MAGNETIC_FIELD, new float[]{0, -20, -40});
        // The accelerometer is sent again so that a reading follows the magnetic one, and the test
        // expects a bearing only after it.
        AppSession.sensor(Sensor.TYPE_ACCELEROMETER, new float[]{0, 9.81f, 0});
        // Facing magnetic north, the true bearing is 0 plus the declination, so the declination
        // alone is the expected angle, within half a degree.
        float declination = new GeomagneticField(41.899f, 12.48f, 0, System.currentTimeMillis()).getDeclination();
        assertEquals(declination, renderer(page).getAngle(), 0.5);
        assertEquals(View.GONE, page.findViewById(R.id.view_position).getVisibility());

        // A magnetic accuracy of SENSOR_STATUS_UNRELIABLE must bring up the compass view.
        AppSession.accuracy(Sensor.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_STATUS_UNRELIABLE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.view_compass).getVisibility());
    }

    /**
     * Gravity along +z only, so the device lies face up.
     */
    private static final float[] FLAT = {0, 0, 9.81f};

    /** The magnetic field seen by a device lying flat with its top towards that heading (degrees from north). */
    private static float[] heading(double degrees) {
        // The horizontal field has magnitude 20 and is turned by the heading, with a vertical part
        // of -40; heading(0) gives {0, 20, -40} and heading(90) gives {-20, 0, -40}.
        double h = Math.toRadians(degrees);
        return new float[]{(float) (-20 * Math.sin(h)), (float) (20 * Math.cos(h)), -40};
    }

    private static double declination() {
        // Altitude 0 and the current time, so the expected angles follow the date the tests run
        // on.
        return new GeomagneticField(41.899f, 12.48f, 0, System.currentTimeMillis()).getDeclination();
    }

    /** More than the 50 ms (of the wall clock) that the AR pages wait between two bearings handed on. */
    private static void later() throws InterruptedException {
        // A real sleep, because the shadow looper's clock is not what the pages measure.
        Thread.sleep(60);
    }

    /** An AR page reached from the drawer, a fix at 41.899, 12.48, both sensors reliable and the device flat, top north. */
    private static View arPage(MainActivity activity, String title) throws Exception {
        // Steps run in this order: open the page, give the fix, idle the looper, then send
        // accelerometer, magnetic field and accelerometer, as in the first test.
        CityTesting.openFromDrawer(activity, title);
        AppSession.location(activity, 41.8990, 12.4800);
        ShadowLooper.idleMainLooper();
        AppSession.sensor(Sensor.TYPE_ACCELEROMETER, FLAT);
        AppSession.sensor(Sensor.TYPE_MAGNETIC_FIELD, heading(0));
        AppSession.sensor(Sensor.TYPE_ACCELEROMETER, FLAT);
        return page(activity);
    }

    @Test
    public void bearingIsAveragedAsAnAngleAndHandedOnOnlyWhenItMoves() throws Exception {
        ArGLRenderer renderer = renderer(arPage(CityPages.start(), "Around me"));
        double declination = declination();
        // Flat and facing magnetic north, the bearing is the declination, within 0.05 degrees.
        assertEquals(declination, renderer.getAngle(), 0.05);

        later();
        AppSession.sensor(Sensor.TYPE_MAGNETIC_FIELD, heading(0.9));
        // The averaged readings are 0 and 0.9, giving a mean of 0.45; the renderer keeps the
        // declination.
        assertEquals("a mean of 0.45 degrees is less than half a degree", declination, renderer.getAngle(), 0.05);
        later();
        AppSession.sensor(Sensor.TYPE_MAGNETIC_FIELD, heading(0.9));
        // The readings are now 0, 0.9 and 0.9, giving a mean of 0.6, so the new bearing is handed
        // on.
        assertEquals(declination + 0.6, renderer.getAngle(), 0.05);
        // Sent without calling later(), so the renderer must keep the last bearing.
        AppSession.sensor(Sensor.TYPE_MAGNETIC_FIELD, heading(90));
        assertEquals("within 50 ms of the last", declination + 0.6, renderer.getAngle(), 0.05);

        // the last ten readings, either side of south, average to south (a plain mean would give north)
        for (int i = 0; i < 10; i++) {
            later();
            // Alternating 179 and -179 gives sines that cancel and cosines that sum to about -10,
            // so the angle of the vector mean is 180.
            AppSession.sensor(Sensor.TYPE_MAGNETIC_FIELD, heading(i % 2 == 0 ? 179 : -179));
        }
        assertEquals(180, Math.abs(renderer.getAngle() - declination), 0.05);
    }

    @Test
    public void tiltChoosesTheScreenOrientation() throws Exception {
        MainActivity activity = CityPages.start();
        arPage(activity, "Around me");
        // Each row holds {turn, lean, expected orientation}, checked in order against the same
        // activity, so each expected value may depend on the rows before it.
        double[][] tilts = {
                {0, 20, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED}, // flat (under 25 degrees), as it starts
                {0, 30, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
                {65, 90, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE},  // upright, turned 65 degrees
                {55, 90, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},
                {-65, 90, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE},
                {0, 160, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT},   // face down counts as flat
        };
        for (double[] tilt : tilts) {
            // gravity turned by tilt[0] within the screen and leaning tilt[1] from the screen's normal
            double turn = Math.toRadians(tilt[0]), lean = Math.toRadians(tilt[1]);
            // Gravity of 9.81 split by the lean and the turn; for example, turn 0 and lean 30
            // gives about {0, 4.905, 8.496}.
            AppSession.sensor(Sensor.TYPE_ACCELEROMETER, new float[]{(float) (9.81 * Math.sin(lean) * Math.sin(turn)),
                    (float) (9.81 * Math.sin(lean) * Math.cos(turn)), (float) (9.81 * Math.cos(lean))});
            // The message carries the turn and lean so that a failure names its row.
            assertEquals("turn " + tilt[0] + " lean " + tilt[1], (int) tilt[2], activity.getRequestedOrientation());
        }
    }

    /** The surfaces of the AR pages, made and taken as the system does: the camera preview and the GL view's markers. */
    @Test
    public void surfacesMadeAgainFollowThePoseAndDropWhatTheyHeld() throws Exception {
        MainActivity activity = CityPages.start();
        for (String title : new String[]{"Around me", "Time machine"}) {
            View page = arPage(activity, title);
            ViewGroup layout = (ViewGroup) page.findViewById(R.id.ar_main_layout);
            SurfaceView preview = null;
            for (int i = 0; i < layout.getChildCount(); i++) {
                // The camera preview is taken as the SurfaceView child that is not the GL view; if
                // there are several, the last one wins.
                if (!(layout.getChildAt(i) instanceof GLSurfaceView) && layout.getChildAt(i) instanceof SurfaceView) preview = (SurfaceView) layout.getChildAt(i);
            }
            // the device turned on its side, then the surface made
            AppSession.sensor(Sensor.TYPE_ACCELEROMETER, new float[]{9.81f, 0, 0});
            ((SurfaceHolder.Callback) preview).surfaceCreated(preview.getHolder());
            // CityTesting.page() gives the object whose private camera field is read, not the page
            // View.
            Camera camera = (Camera) field(CityTesting.page(), "camera");
            // Gravity along +x puts the device on its side, and the preview made in that pose must
            // keep display orientation 0.
            assertEquals(title + ": a landscape preview is not turned", 0, shadowOf(camera).getDisplayOrientation());

            // the surface taken (the view hidden), then the device held upright
            ((SurfaceHolder.Callback) preview).surfaceDestroyed(preview.getHolder());
            // Destroying the surface must release the camera.
            assertTrue(shadowOf(camera).isReleased());
            AppSession.sensor(Sensor.TYPE_ACCELEROMETER, new float[]{0, 9.81f, 0});
            // The upright reading that follows still changes the requested orientation, but it
            // must not touch the released camera's display orientation.
            assertEquals(title + ": the released camera is left alone", 0, shadowOf(camera).getDisplayOrientation());
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

            if (title.equals("Around me")) {
                // the GL surface made again, after a pause and resume: one marker per place, not two
                ArGLRenderer renderer = renderer(page);
                // Called twice with null GL and config, as a pause and resume would; the marker
                // list must still match the pois list in size.
                renderer.onSurfaceCreated(null, null);
                renderer.onSurfaceCreated(null, null);
                int places = ((List<?>) field(renderer, "pois")).size();
                assertTrue(places > 0);
                assertEquals(places, ((List<?>) field(renderer, "markers")).size());
            }
        }
    }

    @Test
    public void leftArPagesAreNoLongerCalledAndTheLastStopsTheLocationUpdates() throws Exception {
        MainActivity activity = CityPages.start();
        // The Around me latitude label is kept so the test can see that it stops updating once the
        // page is left.
        TextView aroundMeLatitude = (TextView) arPage(activity, "Around me").findViewById(R.id.txt_lat);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        CityTesting.openFromDrawer(activity, "Time machine");
        AppSession.location(activity, 41.9000, 12.4700);
        ShadowLooper.idleMainLooper();
        // The new fix, 41.9000, must not reach the label of the page that was left.
        assertEquals("41.899", aroundMeLatitude.getText().toString());
        assertEquals("the time machine, attached before Around me was left, still listens",
                Arrays.asList(CityLocationListener.getInstance()), shadowOf(manager).getLocationUpdateListeners());

        CityTesting.openFromDrawer(activity, "Places");
        // Leaving the last AR page for Places must remove every location listener.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void rendererPlacesAPlaceByBearingAndDistance() throws Exception {
        // The renderer is built with an empty place list; only its private geometry methods are
        // called, looked up by their exact parameter types.
        ArGLRenderer renderer = new ArGLRenderer(RuntimeEnvironment.getApplication(), new ArrayList<Poi>());
        Method polar = ArGLRenderer.class.getDeclaredMethod("polarToCartesian", double.class, double.class, double.class);
        Method back = ArGLRenderer.class.getDeclaredMethod("cartesianToPolar", double.class, double.class);
        Method map = ArGLRenderer.class.getDeclaredMethod("map", float.class, float.class, float.class, float.class, float.class);
        polar.setAccessible(true);
        back.setAccessible(true);
        map.setAccessible(true);

        // a place at bearing 90 lies at -x, one straight ahead at +z
        assertArrayEquals(new double[]{-3, 0, 0}, (double[]) polar.invoke(renderer, 0.0, -90.0, 3.0), 1e-9);
        assertArrayEquals(new double[]{0, 0, 2}, (double[]) polar.invoke(renderer, 0.0, 0.0, 2.0), 1e-9);
        // cartesianToPolar of (0, 3) gives 0 and of (3, 0) gives 90.
        assertEquals(0, (double) back.invoke(renderer, 0.0, 3.0), 1e-9);
        assertEquals(90, (double) back.invoke(renderer, 3.0, 0.0), 1e-9);
        // metres to depth: 0 m at 2, 6371 m at 3, unclamped beyond 12742 m
        assertEquals(2f, (float) map.invoke(renderer, 0f, 0f, 12742f, 2f, 4f), 1e-5);
        assertEquals(3f, (float) map.invoke(renderer, 6371f, 0f, 12742f, 2f, 4f), 1e-5);
        assertEquals(6f, (float) map.invoke(renderer, 25484f, 0f, 12742f, 2f, 4f), 1e-5);
    }

    @Test
    public void timeMachinePlacesThePlacesByBearingAndAnEpochFiltersThem() throws Exception {
        MainActivity activity = CityPages.start();
        View page = arPage(activity, "Time machine");
        // Idling 100 ms of looper time lets posted placement work run before the markers are read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ArDisplay display = (ArDisplay) page.findViewById(R.id.ar_display);
        // Before any epoch is chosen, all six places are shown.
        assertEquals(new HashSet<>(Arrays.asList("Colosseum", "Roman Forum", "Pantheon", "Trevi Fountain",
                "St. Peter's Basilica", "Capitoline Museums")), names(display));

        // the overlay spans 90 degrees, centred on the device's bearing (north plus the declination)
        Location user = new Location("test");
        user.setLatitude(41.8990);
        user.setLongitude(12.4800);
        Location pantheon = new Location("test");
        pantheon.setLatitude(41.8986);
        pantheon.setLongitude(12.4769);
        float width = display.getWidth();
        assertTrue(width > 0);
        // Marker x is width / 2 + (relative bearing) / 90 * width; with width 1080, a place 45
        // degrees right of the bearing sits at 540 + 540 = 1080.
        assertEquals(width / 2 + (user.bearingTo(pantheon) - declination()) / 90 * width, marker(display, "Pantheon").getX(), 1);
        Map<?, ?> points = (Map<?, ?>) field(page.findViewById(R.id.radar), "points");
        // Radar points are keyed 1 to 6, and key 3 is checked against the Pantheon's distance.
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3, 4, 5, 6)), points.keySet());
        assertEquals(user.distanceTo(pantheon), (double) field(points.get(3), "distance"), 0.5);
        // the radar's background and every dot, those right of and behind the centre too, lie inside it
        View radar = page.findViewById(R.id.radar);
        // The area runs from (0, 0) to the radar's size, in the radar's own coordinates.
        Rect area = new Rect(0, 0, radar.getWidth(), radar.getHeight());
        assertTrue(area.contains(((Drawable) field(radar, "bg")).getBounds()));
        for (Object point : points.values()) {
            // getBounds is looked up on each point's own class and made accessible before it is
            // called.
            Method bounds = point.getClass().getDeclaredMethod("getBounds");
            bounds.setAccessible(true);
            assertTrue(area.contains((Rect) bounds.invoke(point)));
        }

        // facing a little west of south, the Capitoline Museums (south-south-east) lie 30 degrees to the left
        for (int i = 0; i < 10; i++) {
            later();
            // Ten readings at -175, each past the 50 ms wait, bring the averaged bearing to the
            // declination minus 175.
            AppSession.sensor(Sensor.TYPE_MAGNETIC_FIELD, heading(-175));
        }
        Location capitoline = new Location("test");
        capitoline.setLatitude(41.8933);
        capitoline.setLongitude(12.4828);
        // Subtracting 360 brings the bearing difference into the range about 0, giving about -30
        // degrees.
        double left = user.bearingTo(capitoline) - (declination() - 175) - 360;
        assertEquals(-30, left, 1);
        assertEquals(width / 2 + left / 90 * width, marker(display, "Capitoline Museums").getX(), 1);
        // Radar point 6 holds the same relative bearing as the marker.
        assertEquals(left, (double) field(points.get(6), "bearing"), 0.1);

        TimeLine timeline = (TimeLine) page.findViewById(R.id.timeline);
        for (View label : CityPages.withId(timeline, R.id.label)) {
            // Clicking the timeline label with the text "Middle Ages" chooses that epoch.
            if (((TextView) label).getText().toString().equals("Middle Ages")) label.performClick();
        }
        // placed again at the next reading that moves the bearing (by a degree)
        later();
        // Nine readings at -175 and one at -165 average to -174, so the bearing moves by a degree
        // and the places are placed again.
        AppSession.sensor(Sensor.TYPE_MAGNETIC_FIELD, heading(-165));
        assertEquals(new HashSet<>(Arrays.asList("Pantheon", "Colosseum")), names(display));
        // The radar keeps only keys 1 and 3, matching the two names left in the overlay.
        assertEquals(new HashSet<>(Arrays.asList(1, 3)), points.keySet());
    }

    /**
     * Collects the marker_name text of each overlay child; as a set, repeated names count once.
     */
    private static Set<String> names(ArDisplay display) {
        Set<String> names = new HashSet<>();
        for (int i = 0; i < display.getChildCount(); i++) {
            names.add(((TextView) display.getChildAt(i).findViewById(R.id.marker_name)).getText().toString());
        }
        return names;
    }

    /**
     * Returns the first overlay child whose marker_name text equals the given name.
     */
    private static View marker(ArDisplay display, String name) {
        for (int i = 0; i < display.getChildCount(); i++) {
            View marker = display.getChildAt(i);
            if (((TextView) marker.findViewById(R.id.marker_name)).getText().toString().equals(name)) return marker;
        }
        throw new AssertionError("no marker " + name);
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the owner's runtime class, so a field declared in a
        // superclass is not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
