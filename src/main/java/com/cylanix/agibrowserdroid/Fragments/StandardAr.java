/*
 * Shows the points of interest that one navigation node's database query returns as a translucent
 * OpenGL overlay on top of a live camera preview. Accelerometer and magnetometer readings become a
 * rotation matrix, and the device's tilt picks a screen orientation and an axis remapping. Azimuth
 * samples go through a circular moving average, and declination at the current location turns that
 * average into a bearing toward true north. updateBearing throttles bearing changes to the
 * renderer and switches the helper views depending on whether sensors and a location are
 * available. Location callbacks are registered with CityLocationListener in onAttach and removed
 * in onDetach, and the camera opens when its surface is created and is released on surface
 * destruction, pause or stop.
 */
package com.cylanix.agibrowserdroid.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylanix.agibrowserdroid.CityLocationListener;
import com.cylanix.agibrowserdroid.GLHelpers.ArGLRenderer;
import com.cylanix.agibrowserdroid.Helpers.AsyncCallback;
import com.cylanix.agibrowserdroid.Helpers.SqliteHelper;
import com.cylanix.agibrowserdroid.Poi;
import com.cylanix.agibrowserdroid.R;
import com.cylanix.agibrowserdroid.navigation.Node;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives sensor events through SensorEventListener and location changes through AsyncCallback,
 * and both paths end in updateBearing.
 */
public class StandardAr extends CityFragment implements SensorEventListener, AsyncCallback
{
    /**
     * The id given here replaces the "[ID]" token in the node's query when onCreateView loads the
     * points of interest.
     */
    public static StandardAr newInstance(Node navigationNode, Integer id)
    {
        StandardAr fragment = new StandardAr();
        fragment.navigationNode = navigationNode;
        fragment.id = id;
        return fragment;
    }

    private SensorManager mSensorManager;
    private Sensor mSensorAccelerometer;
    private Sensor mSensorMagneticField;
    private ArSurfaceView mGLView;
    private CameraSurfaceView cameraSurfaceView;
    private List<Poi> pois = new ArrayList<Poi>();

    /**
     * Circular average of the last 10 azimuth readings in radians, created at the end of
     * onCreateView.
     */
    private AverageAngle mAzimuthRadians;
    /**
     * Smallest bearing change in degrees (0.5) that is sent to the renderer.
     */
    private double mMinDiffForEvent;
    /**
     * Minimum time in milliseconds (50) between two bearing dispatches.
     */
    private double mThrottleTime;

    private float[] mValuesAccelerometer;
    private float[] mValuesMagneticField;

    /**
     * Holds the remapped rotation matrix that getOrientation reads; the raw matrix is rebuilt in a
     * local array on each event.
     */
    private float[] mMatrixR;
    /**
     * Inclination matrix that getRotationMatrix fills; nothing here reads it afterwards.
     */
    private float[] mMatrixI;
    /**
     * Azimuth, pitch and roll in radians as written by getOrientation; only index 0 is used.
     */
    private float[] mMatrixValues;

    /**
     * Preview size that is requested again every time the camera parameters change.
     */
    private int WIDTH = 320;
    private int HEIGHT = 240;

    /**
     * Bearing in degrees; stays NaN until the first averaged azimuth exists.
     */
    private double mBearing = Double.NaN;

    float[] gravity = new float[3];
    float[] geomag = new float[3];
    double azimuth = 0;
    double pitch = 0;
    float roll = 0;
    /**
     * Averaged azimuth in degrees, in the range -180 to 180; while it is NaN, updateBearing
     * computes no bearing.
     */
    private double mAzimuth = Double.NaN;

    // Whether the accelerometer and compass currently report reliable data
    boolean accelValid = false;
    boolean compassValid = false;
    /**
     * True only when both sensors last reported an accuracy other than unreliable; onSensorChanged
     * ignores every event until then.
     */
    boolean sensorValid = false;
    ArrayList<Float> rValues = new ArrayList<Float>();

    /**
     * Tilt state: 0 flat, 1 upright portrait, 2 landscape, 3 reverse landscape. It starts at 0, so
     * the camera first opens in portrait and the first flat reading sends no orientation request.
     */
    private int lastTilt = 0;

    /**
     * -1 makes the first throttle check in updateBearing pass.
     */
    private long mLastChangeDispatchedAt = -1;
    /**
     * NaN forces the first computed bearing to be dispatched whatever its value.
     */
    private double mLastBearing = Double.NaN;

    /**
     * Set by CameraSurfaceView's constructor.
     */
    private SurfaceHolder surfaceHolder;

    /**
     * Shared by the surface callbacks, the lifecycle methods and onSensorChanged; null whenever no
     * camera is open.
     */
    private Camera camera;

    /**
     * Owns the camera lifetime: surfaceCreated opens the camera and starts the preview, and
     * surfaceDestroyed stops and releases it.
     */
    private class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback
    {
        public CameraSurfaceView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            // Registering this view as its own holder callback is what makes surfaceCreated open
            // the camera.
            surfaceHolder = getHolder();
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder)
        {
            Log.d("CITYDEBUG", "Surface created");
            synchronized (this)
            {
                setWillNotDraw(false);
                try
                {
                    Log.d("CITYDEBUG", "Opening camera");
                    // If no camera was obtained, the null check below ends setup without a
                    // preview.
                    camera = Camera.open();
                }
                catch (Exception e)
                {
                    Log.e("CITYDEBUG", "Failed to open camera");
                }
                if (camera == null)
                    return;
                Log.d("CITYDEBUG", "Camera OK");
                Camera.Parameters p = camera.getParameters();

                p.setPreviewSize(WIDTH, HEIGHT);

                // Portrait for tilt states 0 and 1, so the display is rotated 90 degrees;
                // landscape states 2 and 3 keep 0 degrees.
                if (lastTilt == 0 || lastTilt == 1)
                {
                    p.set("orientation", "portrait");
                    Log.d("CITYDEBUG", "Camera Is Portrait");
                }
                else
                {
                    p.set("orientation", "landscape");
                    Log.d("CITYDEBUG", "Camera Is Landscape");
                }
                camera.setParameters(p);

                camera.setDisplayOrientation(lastTilt == 0 || lastTilt == 1 ? 90 : 0);

                try
                {
                    // If setPreviewDisplay throws, the camera stays open but shows no preview
                    // until the surface is destroyed.
                    camera.setPreviewDisplay(holder);
                    camera.startPreview();
                }
                catch (IOException e)
                {
                    Log.e("CITYDEBYG", "mCamera.setPreviewDisplay(holder);");
                }
            }
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera)
        {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
        {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder)
        {
            Log.d("CITYDEBUG", "SURFACE DESTROYED");
            // Locks the same view object as surfaceCreated, so opening and releasing the camera do
            // not interleave between these two callbacks.
            synchronized (this)
            {
                try
                {
                    if (camera != null)
                    {
                        camera.stopPreview();
                        camera.release();
                        // Clearing the field lets onPause, onStop and onSensorChanged skip the
                        // camera.
                        camera = null;
                    }
                }
                catch (Exception ex)
                {
                    Log.e("CITYDEBUG", ex.getMessage());
                }
            }
        }
    }

    public StandardAr()
    {
    }

    /**
     * Builds the view only once. A later call returns the cached root, so the point list and the
     * GL view are not built a second time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // If we're already created, probably just navigating afterwards
        if (rootView != null)
            return rootView;

        rootView = inflater.inflate(R.layout.fragment_standard_ar, container, false);

        // Create layout
        RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.ar_main_layout);

        // Get POIS
        Cursor cursor = SqliteHelper.getInstance().query(
            navigationNode.getQuery().replace("[ID]", Integer.toString(this.id)));

        // Each row becomes a Poi built from the id, nome, latitudine, longitudine and anteprima
        // columns; the helpers below return null for a column that is missing.
        while (cursor.moveToNext())
        {
            int id = getDbInt(cursor, "id");
            String name = getDbString(cursor, "nome");
            double latitude = getDbDouble(cursor, "latitudine");
            double longitute = getDbDouble(cursor, "longitudine");
            String preview = getDbString(cursor, "anteprima");

            Poi poi = new Poi(id, name, latitude, longitute, false, 0);
            poi.setImage(preview);

            pois.add(poi);
        }

        cursor.close();

        // Create ar surface
        mGLView = new ArSurfaceView(rootView.getContext());
        // Puts the translucent GL surface above the camera surface even though the camera view is
        // added after it.
        mGLView.setZOrderOnTop(true);
        rl.addView(mGLView);

        // Create camera
        cameraSurfaceView = new CameraSurfaceView(rootView.getContext(), null);
        rl.addView(cameraSurfaceView);

        // Compass init
        mValuesAccelerometer = new float[3];
        mValuesMagneticField = new float[3];

        mMatrixR = new float[9];
        mMatrixI = new float[9];
        mMatrixValues = new float[3];

        mSensorManager = (SensorManager) this.getActivity().getSystemService(Context.SENSOR_SERVICE);
        mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorMagneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // SENSOR_DELAY_UI gives update rates suited to the interface; onResume registers the same
        // listener again after each pause.
        mSensorManager.registerListener(this, mSensorAccelerometer, SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this, mSensorMagneticField, SensorManager.SENSOR_DELAY_UI);

        mValuesAccelerometer = new float[3];
        mValuesMagneticField = new float[3];

        mMatrixR = new float[9];
        mMatrixI = new float[9];
        mMatrixValues = new float[3];

        // Throttle settings: 0.5 degrees and 50 milliseconds.
        mMinDiffForEvent = 0.5;
        mThrottleTime = 50.0;

        // Averages the last 10 azimuth samples.
        mAzimuthRadians = new AverageAngle(10);
        return rootView;
    }

    /**
     * Requests every GPS and network update (zero minimum time and distance), seeds the listener
     * with the last known GPS fix, which may be null, and subscribes this fragment so
     * OnAsyncCallback runs on each change. Both calls need location permission.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        // Listen for location updates and start from the last known GPS location
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, CityLocationListener.getInstance());
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F,
            CityLocationListener.getInstance());
        Location lastKnown = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        CityLocationListener.getInstance().setCurrentLocation(lastKnown);
        CityLocationListener.getInstance().addCallback(this);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Undoes onAttach; the updates stop once no page is called any more.
        CityLocationListener.getInstance().removeCallback(this,
                (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE));
    }

    @Override
    public void onResume()
    {
        Log.d("CITYDEBUG", "Resuming");
        super.onResume();

        // Registers again because onPause removed both sensors.
        mSensorManager.registerListener(this, mSensorAccelerometer, SensorManager.SENSOR_DELAY_UI);
        mSensorManager.registerListener(this, mSensorMagneticField, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onPause()
    {
        Log.d("CITYDEBUG", "Pausing");
        super.onPause();
        // Removes this listener from both sensors at once.
        mSensorManager.unregisterListener(this);

        // Frees the camera while the fragment is paused, and ignores any exception.
        if (camera != null)
        {
            try
            {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            catch (Exception e)
            {
            }
        }
    }

    @Override
    public void onStop()
    {
        Log.d("CITYDEBUG", "Stopping");
        super.onStop();
        // Does the same release as onPause; once onPause has cleared the camera, the null check
        // makes this a no-op.
        if (camera != null)
        {
            try
            {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Tracks the reliability of each sensor separately. Because both flags start false, no sensor
     * event is processed until both sensors have reported a usable accuracy at least once. While
     * data is unreliable, view_compass is shown and the camera and GL views are hidden.
     */
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        // which sensor are we listening to?
        switch (sensor.getType())
        {
            case Sensor.TYPE_ACCELEROMETER:
                accelValid = accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                compassValid = accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE;
                break;
            default:
                // do nothing
        }

        // Both sensors are needed, because the rotation matrix combines gravity and magnetic
        // field.
        sensorValid = accelValid && compassValid;

        if (!sensorValid)
        {
            Log.d("CITYDEBUG", "SENSOR NOT VALID :(");
            if (rootView != null)
                rootView.findViewById(R.id.view_compass).setVisibility(View.VISIBLE);

            if (cameraSurfaceView != null)
                cameraSurfaceView.setVisibility(View.GONE);

            if (mGLView != null)
                mGLView.setVisibility(View.GONE);

        }
        else
        {
            Log.d("CITYDEBUG", "SENSOR VALID :)");
            if (rootView != null)
                rootView.findViewById(R.id.view_compass).setVisibility(View.GONE);

            if (cameraSurfaceView != null)
                cameraSurfaceView.setVisibility(View.VISIBLE);

            if (mGLView != null)
                mGLView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onSensorChanged(SensorEvent event)
    {
        // only process events while both sensors are reliable
        if (sensorValid)
        {
            switch (event.sensor.getType())
            {
                case Sensor.TYPE_ACCELEROMETER:
                    // Each event carries only one sensor's values, so the latest reading of each
                    // is kept and combined with the other one.
                    System.arraycopy(event.values, 0, mValuesAccelerometer, 0, 3);
                    break;
                case Sensor.TYPE_MAGNETIC_FIELD:
                    System.arraycopy(event.values, 0, mValuesMagneticField, 0, 3);
                    break;
                default:
                    // do nothing
            }

            // first, get the rotation matrix from the acceleration and
            // magnetic field values
            float[] temp = new float[9];
            // getRotationMatrix returns false when the readings cannot give a matrix, for example
            // in free fall; updateBearing still runs afterwards.
            boolean success = SensorManager.getRotationMatrix(temp, mMatrixI, mValuesAccelerometer,
                mValuesMagneticField);

            // success==true if the rotation matrix has been
            // successfully computed
            if (success)
            {
                float[] g = new float[3];
                System.arraycopy(mValuesAccelerometer, 0, g, 0, 3);
                // The magnitude of gravity, used to get a unit vector so that acos below receives
                // a cosine.
                double norm_Of_g = Math.sqrt(g[0] * g[0] + g[1] * g[1] + g[2] * g[2]);

                // Normalize the accelerometer vector
                g[0] = g[0] / (float) norm_Of_g;
                g[1] = g[1] / (float) norm_Of_g;
                g[2] = g[2] / (float) norm_Of_g;

                // The angle between the device's z axis and gravity. Flat, screen up: g is about
                // (0,0,9.81), g[2] becomes 1 and the angle is 0°. Upright: g is about (0,9.81,0),
                // g[2] becomes 0 and the angle is 90°.
                int inclination = (int) Math.round(Math.toDegrees(Math.acos(g[2])));
                // Within 25° of flat, either face up or face down, the plain X/Y axes are kept, so
                // the azimuth is that of the device's top edge.
                if (inclination < 25 || inclination > 155)
                {
                    if (lastTilt != 0)
                    {
                        Log.d("CITYDEBUG", "DEVICE IS FLAT");
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        if (camera != null)
                        {
                            Camera.Parameters p = camera.getParameters();
                            p.setPreviewSize(WIDTH, HEIGHT);
                            p.set("orientation", "portrait");
                            camera.setParameters(p);
                            camera.setDisplayOrientation(90);
                        }
                        lastTilt = 0;
                    }
                    SensorManager.remapCoordinateSystem(temp, SensorManager.AXIS_X, SensorManager.AXIS_Y, mMatrixR);
                    SensorManager.getOrientation(mMatrixR, mMatrixValues);

                    mAzimuthRadians.putValue(mMatrixValues[0]);
                }
                else
                {
                    // The roll around the screen normal in degrees, from -180 to 180. Upright
                    // portrait: gx≈0 and gy≈9.81 give 0. Turned so that gx≈9.81 and gy≈0 gives 90.
                    // gx≈-9.81 gives -90.
                    int rotation = (int) Math.round(Math.toDegrees(Math.atan2(g[0], g[1])));

                    // Within 60° of upright counts as portrait; an upside-down device is near ±180
                    // and falls into the landscape branches.
                    if (Math.abs(rotation) < 60)
                    {
                        if (lastTilt != 1)
                        {
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            if (camera != null)
                            {
                                Camera.Parameters p = camera.getParameters();
                                p.setPreviewSize(WIDTH, HEIGHT);
                                p.set("orientation", "portrait");
                                camera.setParameters(p);
                                camera.setDisplayOrientation(90);
                            }
                            Log.d("CITYDEBUG", "DEVICE IS PORTRAIT");
                            lastTilt = 1;
                        }
                        // Remapping Y to Z makes the azimuth follow the direction the back camera
                        // faces while the device stands upright.
                        SensorManager.remapCoordinateSystem(temp, SensorManager.AXIS_X, SensorManager.AXIS_Z,
                            mMatrixR);
                        SensorManager.getOrientation(mMatrixR, mMatrixValues);

                        mAzimuthRadians.putValue(mMatrixValues[0]);
                    }
                    else
                    {
                        // A positive rotation means landscape and a negative one reverse
                        // landscape; zero cannot reach here, because |rotation| is at least 60.
                        if (Math.signum(rotation) == 1)
                        {
                            if (lastTilt != 2)
                            {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                if (camera != null)
                                {
                                    Camera.Parameters p = camera.getParameters();
                                    p.setPreviewSize(WIDTH, HEIGHT);
                                    p.set("orientation", "landscape");
                                    camera.setParameters(p);
                                    camera.setDisplayOrientation(0);
                                }
                                Log.d("CITYDEBUG", "DEVICE IS LANDSCAPE");
                                lastTilt = 2;
                            }
                        }
                        else
                        {
                            if (lastTilt != 3)
                            {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                                if (camera != null)
                                {
                                    Camera.Parameters p = camera.getParameters();
                                    p.setPreviewSize(WIDTH, HEIGHT);
                                    p.set("orientation", "landscape");
                                    camera.setParameters(p);
                                    camera.setDisplayOrientation(0);
                                }
                                Log.d("CITYDEBUG", "DEVICE IS R LANDSCAPE");
                                lastTilt = 3;
                            }
                        }
                        // Landscape keeps the unremapped X/Y axes, the same as the flat case.
                        SensorManager.remapCoordinateSystem(temp, SensorManager.AXIS_X, SensorManager.AXIS_Y, mMatrixR);
                        SensorManager.getOrientation(mMatrixR, mMatrixValues);

                        mAzimuthRadians.putValue(mMatrixValues[0]);
                    }
                }
                // The averaged angle is converted to degrees only after the branch, so every tilt
                // state feeds the same average.
                mAzimuth = Math.toDegrees(mAzimuthRadians.getAverage());

            }
            updateBearing();
        }
    }

    /**
     * Turns the magnetic azimuth into a true bearing by adding the local declination. For example,
     * azimuth 10° with declination 3° gives 13°. The sum is not wrapped, so it can go beyond 180.
     */
    private double getBearingForLocation(Location location)
    {
        return mAzimuth + getGeomagneticField(location).getDeclination();
    }

    /**
     * Uses the location's latitude, longitude and altitude in meters at the current time.
     */
    private GeomagneticField getGeomagneticField(Location location)
    {
        return new GeomagneticField((float) location.getLatitude(),
            (float) location.getLongitude(), (float) location.getAltitude(), System.currentTimeMillis());
    }

    /**
     * Averages angles through the sums of their sines and cosines, so values around the ±π seam
     * average correctly. For example, 179° and -179° give 180°, not 0°.
     */
    private class AverageAngle
    {
        private double[] mValues;
        private int mCurrentIndex;
        private int mNumberOfFrames;
        private double mAverageValue = Double.NaN;
        private boolean mIsFull;

        public AverageAngle(int frames)
        {
            mNumberOfFrames = frames;
            mCurrentIndex = 0;
            mValues = new double[frames];
        }

        /**
         * Writes into a ring buffer. Once the index wraps back to 0, mIsFull stays true and the
         * whole window is averaged from then on.
         */
        public void putValue(double value)
        {
            mValues[mCurrentIndex] = value;
            if (mCurrentIndex == mNumberOfFrames - 1)
            {
                mCurrentIndex = 0;
                mIsFull = true;
            }
            else
            {
                mCurrentIndex++;
            }
            updateAverageValue();
        }

        public double getAverage()
        {
            return mAverageValue;
        }

        private void updateAverageValue()
        {
            // Until the buffer has wrapped, only the mCurrentIndex values written so far count.
            // putValue advances the index before calling this, so the count is never 0.
            int numberOfElementsToConsider = mNumberOfFrames;
            if (!mIsFull)
            {
                numberOfElementsToConsider = mCurrentIndex;
            }
            if (numberOfElementsToConsider == 1)
            {
                mAverageValue = mValues[0];
            }
            else
            {
                double sumSin = 0;
                double sumCos = 0;
                for (int i = 0; i < numberOfElementsToConsider; i++)
                {
                    double v = mValues[i];
                    sumSin += Math.sin(v);
                    sumCos += Math.cos(v);
                }
                // atan2 gives the mean direction in radians between -π and π.
                mAverageValue = Math.atan2(sumSin, sumCos);
            }
        }
    }

    /**
     * First updates the helper views. Without a location, view_position is shown and the AR views
     * are hidden, but only while the sensors are valid. With a location, view_position is hidden
     * and the AR views come back if the sensors are valid. Then it dispatches the bearing, subject
     * to the throttle.
     */
    private void updateBearing()
    {
        if (CityLocationListener.getInstance().getCurrentLocation() == null)
        {
            if (sensorValid)
            {
                if (rootView != null)
                    rootView.findViewById(R.id.view_position).setVisibility(View.VISIBLE);

                if (cameraSurfaceView != null)
                    cameraSurfaceView.setVisibility(View.GONE);
                if (mGLView != null)
                    mGLView.setVisibility(View.GONE);
            }
        }
        else
        {
            if (rootView != null)
                rootView.findViewById(R.id.view_position).setVisibility(View.GONE);

            if (sensorValid)
            {
                if (cameraSurfaceView != null)
                    cameraSurfaceView.setVisibility(View.VISIBLE);
                if (mGLView != null)
                    mGLView.setVisibility(View.VISIBLE);
            }
        }

        // Without a location the magnetic azimuth is used as it is, since declination needs a
        // position.
        if (!Double.isNaN(mAzimuth))
        {
            if (CityLocationListener.getInstance().getCurrentLocation() == null)
            {
                Log.w("CITYDEBUG", "Location is NULL bearing is not true north!");
                mBearing = mAzimuth;
            }
            else
            {
                mBearing = getBearingForLocation(CityLocationListener.getInstance().getCurrentLocation());
            }
            // A bearing is sent only after 50 ms and a change of at least 0.5°. With the last
            // value at 100.0, a new 100.3 is skipped and 100.6 is sent.
            if (System.currentTimeMillis() - mLastChangeDispatchedAt > mThrottleTime)
            {
                if (Double.isNaN(mLastBearing) || Math.abs(mLastBearing - mBearing) >= mMinDiffForEvent)
                {
                    mLastBearing = mBearing;
                    mGLView.rotateCamera(mBearing);
                    mLastChangeDispatchedAt = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * CityLocationListener calls this on each location change. It hands the position to the
     * renderer, shows the coordinates, and reruns updateBearing so declination and view visibility
     * follow the new fix. It does nothing until onCreateView has built the GL view.
     */
    @Override
    public void OnAsyncCallback(Object caller, Object asyncResult)
    {
        if (mGLView != null)
        {
            mGLView.userPositionChanged(CityLocationListener.getInstance().getCurrentLocation());
            TextView txtLat = (TextView) rootView.findViewById(R.id.txt_lat);
            txtLat.setText(Double.toString(CityLocationListener.getInstance().getCurrentLocation().getLatitude()));
            TextView txtLon = (TextView) rootView.findViewById(R.id.txt_lon);
            txtLon.setText(Double.toString(CityLocationListener.getInstance().getCurrentLocation().getLongitude()));

            updateBearing();
        }
    }

    /**
     * The four column helpers return null when getColumnIndex reports -1 for a missing column, and
     * the typed value otherwise.
     */
    private String getDbString(Cursor cursor, String columnName)
    {
        int index = cursor.getColumnIndex(columnName);
        return index == -1 ? null : cursor.getString(index);
    }

    private Integer getDbInt(Cursor cursor, String columnName)
    {
        int index = cursor.getColumnIndex(columnName);
        return index == -1 ? null : Integer.valueOf(cursor.getInt(index));
    }

    private Double getDbDouble(Cursor cursor, String columnName)
    {
        int index = cursor.getColumnIndex(columnName);
        return index == -1 ? null : Double.valueOf(cursor.getDouble(index));
    }

    private Float getDbFloat(Cursor cursor, String columnName)
    {
        int index = cursor.getColumnIndex(columnName);
        return index == -1 ? null : Float.valueOf(cursor.getFloat(index));
    }

    /**
     * OpenGL ES 2.0 view with an alpha channel. Transparent pixels let the camera preview below
     * show through, and frames are drawn only on request.
     */
    class ArSurfaceView extends GLSurfaceView
    {
        private final ArGLRenderer mRenderer;
        /**
         * Degrees of rotation per pixel of drag: 180 / 640 = 0.28125.
         */
        private final float TOUCH_SCALE_FACTOR = 180.0f / 640;
        private float mPreviousX;
        private float mPreviousY;

        public ArSurfaceView(Context context)
        {
            super(context);

            // Create an OpenGL ES 2.0 context
            setEGLContextClientVersion(2);
            getHolder().setFormat(PixelFormat.TRANSLUCENT);

            // this is the magic line, create transparent surface
            setEGLConfigChooser(8, 8, 8, 8, 16, 0);

            // Set the Renderer for drawing on the GLSurfaceView
            mRenderer = new ArGLRenderer(context, pois);
            setRenderer(mRenderer);

            // Render the view only when there is a change in the drawing data
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        }

        public void setLandscape()
        {
            mRenderer.setLandscape();
        }

        public void setRLandscape()
        {
            mRenderer.setRLandscape();
        }

        public void setPortrait()
        {
            mRenderer.setPortrait();
        }

        /**
         * Ignored while the view is hidden; visibility is switched in onAccuracyChanged and
         * updateBearing.
         */
        public void rotateCamera(double degs)
        {
            if (mGLView.getVisibility() == View.VISIBLE)
            {
                mRenderer.setAngle(degs);
                requestRender();
            }
        }

        /**
         * Like rotateCamera, this has no effect while the overlay is hidden.
         */
        public void userPositionChanged(Location userPosition)
        {
            if (mGLView.getVisibility() == View.VISIBLE)
            {
                mRenderer.setUserPosition(userPosition);
                requestRender();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent e)
        {
            // MotionEvent reports input details from the touch screen
            // and other input controls. In this case, you are only
            // interested in events where the touch position changed.

            float x = e.getX();
            float y = e.getY();

            // A drag changes the renderer angle directly. dx is negated on the lower half and dy
            // on the left half, so a circular drag around the centre turns one way throughout. For
            // example, moving 64 px right on the upper half adds 18°, and on the lower half
            // subtracts 18°. The next bearing dispatch replaces the angle.
            switch (e.getAction())
            {
                case MotionEvent.ACTION_MOVE:

                    float dx = x - mPreviousX;
                    float dy = y - mPreviousY;

                    if (y > getHeight() / 2)
                        dx = dx * -1;

                    if (x < getWidth() / 2)
                        dy = dy * -1;

                    mRenderer.setAngle(mRenderer.getAngle() + ((dx + dy) * TOUCH_SCALE_FACTOR));

                    requestRender();
            }

            // The position is stored for every action, including the initial touch, so the first
            // move is measured from where the finger went down.
            mPreviousX = x;
            mPreviousY = y;
            // Consuming every event keeps move events coming to this view.
            return true;
        }
    }
}
