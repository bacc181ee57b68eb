/*
 * Shows nearby points of interest over a live camera preview, steered by the device's position and
 * heading. POI rows are read from SQLite into `pois` when the view is first built, and again when
 * a timeline epoch is picked. The accelerometer and magnetometer produce an azimuth that a
 * 10-sample circular mean smooths, and magnetic declination is added once a location is known.
 * Device tilt also picks the screen and camera orientation. `updateBearing` throttles the
 * resulting bearing, then pushes each POI's distance and relative direction to the radar and the
 * AR overlay.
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

import com.cylanix.agibrowserdroid.CityLocationListener;
import com.cylanix.agibrowserdroid.GLHelpers.ArGLRenderer;
import com.cylanix.agibrowserdroid.Helpers.AsyncCallback;
import com.cylanix.agibrowserdroid.Helpers.SqliteHelper;
import com.cylanix.agibrowserdroid.Poi;
import com.cylanix.agibrowserdroid.R;
import com.cylanix.agibrowserdroid.navigation.Node;
import com.cylanix.agibrowserdroid.timeline.TimeLine;
import com.cylanix.agibrowserdroid.ui.ArDisplay;
import com.cylanix.agibrowserdroid.ui.Radar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This fragment shows an AR view of nearby points of interest. It uses the
 * user's geolocation and orientation to choose the POIs to show
 */
public class RtmAr extends CityFragment implements SensorEventListener,
		AsyncCallback {

	/**
	 * Shared by the initial database load, the epoch reload in `OnAsyncCallback`, the per-POI loop
	 * in `updateBearing` and the `ArGLRenderer` built by `ArSurfaceView`, which gets this same
	 * list instance.
	 */
	private List<Poi> pois = new ArrayList<Poi>();

	private CameraSurfaceView cameraSurfaceView;
	private SurfaceHolder surfaceHolder;

	private ArSurfaceView mGLView;
	/**
	 * Opened only in `surfaceCreated`. It is released in `surfaceDestroyed`, `onPause` or
	 * `onStop`, and each release path sets it to null so the others skip a second release.
	 */
	private Camera camera;
	/**
	 * Preview size, applied again on every orientation change because each change rewrites the
	 * camera parameters.
	 */
	private int WIDTH = 320;
	private int HEIGHT = 240;


	private Radar radar;
	private ArDisplay arDisplay;

	/**
	 * Sets the inherited fields directly. The `id` is later swapped into the node's query in place
	 * of the `[ID]` token.
	 */
	public static RtmAr newInstance(Node navigationNode, Integer id) {
		RtmAr fragment = new RtmAr();
		fragment.navigationNode = navigationNode;
		fragment.id = id;
		return fragment;
	}

	public RtmAr() {
		// Required empty public constructor
	}

	/**
	 * Camera preview surface: creating the surface opens and configures the camera, and destroying
	 * it stops and releases the camera.
	 */
	private class CameraSurfaceView extends SurfaceView implements
			SurfaceHolder.Callback, Camera.PreviewCallback {

		public CameraSurfaceView(Context context, AttributeSet attrs) {
			super(context, attrs);
			// Stores the holder in the outer fragment's field, not in this view.
			surfaceHolder = getHolder();
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);

		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.d("CITYDEBUG", "Surface created");

			// Locks on this view, so opening the camera and releasing it from the same view cannot
			// interleave.
			synchronized (this) {

				setWillNotDraw(false);

				try {
					Log.d("CITYDEBUG", "Opening camera");
					camera = Camera.open();
				} catch (Exception e) {
					Log.e("CITYDEBUG", "Failed to open camera");
					return;
				}
				Log.d("CITYDEBUG", "Camera OK");
				Camera.Parameters parameters = camera.getParameters();
				parameters.setPreviewSize(WIDTH, HEIGHT);

				// A `lastTilt` of 0 (flat) or 1 (portrait) means portrait, and 2 or 3 (either
				// landscape) means landscape, the same mapping `onSensorChanged` uses.
				if (lastTilt == 0 || lastTilt == 1) {
					parameters.set("orientation", "portrait");
					Log.d("CITYDEBUG", "Camera Is Portrait");
				} else {
					parameters.set("orientation", "landscape");
					Log.d("CITYDEBUG", "Camera Is Landscape");
				}
				camera.setParameters(parameters);
				// Rotates the preview 90° to match the portrait screen; a landscape screen needs none.
				camera.setDisplayOrientation(lastTilt == 0 || lastTilt == 1 ? 90 : 0);

				try {
					camera.setPreviewDisplay(holder);
					camera.startPreview();

				} catch (IOException e) {
					Log.e("CITYDEBYG", "mCamera.setPreviewDisplay(holder);");
				}
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.d("CITYDEBUG", "SURFACE DESTROYED");

			synchronized (this) {
				try {
					// The camera may already be null, either because `onPause` or `onStop`
					// released it or because opening it failed.
					if (camera != null) {
						camera.stopPreview();
						camera.release();
						camera = null;
					}
				} catch (Exception ex) {
					Log.e("CITYDEBUG", ex.getMessage());
				}
			}

		}

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {

		}

	}

	/**
	 * OpenGL ES 2 view for drawing the POIs over the camera. It redraws only when `requestRender`
	 * is called, after a bearing, position, POI or touch change.
	 */
	class ArSurfaceView extends GLSurfaceView {

		private final ArGLRenderer mRenderer;
		/**
		 * Degrees of rotation per pixel of drag: 180/640 = 0.28125, so a 640-pixel drag turns the
		 * scene by 180°.
		 */
		private final float TOUCH_SCALE_FACTOR = 180.0f / 640;

		private float mPreviousX;
		private float mPreviousY;

		public ArSurfaceView(Context context) {
			super(context);

			// Seta el contexto de OpenGL ES 2
			setEGLContextClientVersion(2);

			// A translucent surface with an 8-bit alpha channel (and 16-bit depth) lets the camera
			// preview show through wherever the renderer leaves pixels transparent.
			getHolder().setFormat(PixelFormat.TRANSLUCENT);

			setEGLConfigChooser(8, 8, 8, 8, 16, 0);

			// Set the Renderer for drawing on the GLSurfaceView
			mRenderer = new ArGLRenderer(context, pois);
			setRenderer(mRenderer);

			// Render the view only when there is a change in the drawing data
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		}

		public void setLandscape() {
			mRenderer.setLandscape();
		}

		public void setRLandscape() {
			mRenderer.setRLandscape();
		}

		public void setPortrait() {
			mRenderer.setPortrait();
		}

		/**
		 * Checks the outer `mGLView`'s visibility rather than this view's. Hidden states skip both
		 * the angle update and the redraw.
		 */
		public void rotateCamera(double degs) {
			if (mGLView.getVisibility() == View.VISIBLE) {
				mRenderer.setAngle(degs);
				requestRender();
			}
		}

		public void userPositionChanged(Location userPosition) {
			if (mGLView.getVisibility() == View.VISIBLE) {
				mRenderer.setUserPosition(userPosition);
				requestRender();
			}
		}

		public void updatePois(List<Poi> pois) {
			mRenderer.updatePois(pois);
			requestRender();
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			// MotionEvent reports input details from the touch screen
			// and other input controls. In this case, you are only
			// interested in events where the touch position changed.

			float x = e.getX();
			float y = e.getY();

			// Only moves rotate the scene, but the previous point is saved for every action, so
			// the first move after a touch-down is measured from the down point.
			switch (e.getAction()) {
			case MotionEvent.ACTION_MOVE:

				float dx = x - mPreviousX;
				float dy = y - mPreviousY;

				// The flips make a circular drag turn the scene one way. Clockwise: moving right
				// on top gives +dx, moving down on the right gives +dy, moving left on the bottom
				// gives −dx flipped to +, and moving up on the left gives −dy flipped to +.
				if (y > getHeight() / 2) {
					dx = dx * -1;
				}

				if (x < getWidth() / 2) {
					dy = dy * -1;
				}

				mRenderer.setAngle(mRenderer.getAngle()
						+ ((dx + dy) * TOUCH_SCALE_FACTOR));

				requestRender();
			}

			mPreviousX = x;
			mPreviousY = y;
			return true;
		}
	}

	/**
	 * Heading in degrees. It is the smoothed azimuth plus magnetic declination when a location
	 * exists, otherwise the raw azimuth.
	 */
	private double mBearing = Double.NaN;
	private Sensor mSensorAccelerometer;
	private Sensor mSensorMagneticField;
	/**
	 * Set once in `onCreateView` and used by `onResume` to re-register only the sensors that
	 * exist.
	 */
	private boolean accelAvaiable = false;
	private boolean compassAvaiable = false;

	float[] gravity = new float[3];
	float[] geomag = new float[3];

	double azimuth = 0;
	double pitch = 0;
	float roll = 0;

	private float[] mValuesAccelerometer;
	private float[] mValuesMagneticField;

	private float[] mMatrixR;
	private float[] mMatrixI;
	private float[] mMatrixValues;

	private SensorManager mSensorManager;

	/**
	 * Circular mean of the last 10 azimuth readings, in radians.
	 */
	private AverageAngle mAzimuthRadians;
	private double mAzimuth = Double.NaN;

	/**
	 * Bearing changes smaller than this (0.5°) are not dispatched, and none are dispatched within
	 * `mThrottleTime` (50 ms) of the previous one. Both are set in `onCreateView`.
	 */
	private double mMinDiffForEvent;
	private double mThrottleTime;

	/**
	 * `sensorValid` changes only in `onAccuracyChanged`, and `onSensorChanged` ignores all
	 * readings while it is false.
	 */
	boolean accelValid = false;
	boolean compassValid = false;
	boolean sensorValid = false;

	ArrayList<Float> rValues = new ArrayList<Float>();

	/**
	 * 0 means flat, 1 portrait, 2 landscape, 3 reverse landscape. It is compared before each
	 * reorientation so the activity and camera are only reconfigured on a change.
	 */
	private int lastTilt = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Reusing the cached view skips reloading POIs, re-registering sensors and rebuilding the
		// camera view.
		if (rootView != null)
			return rootView;

		rootView = inflater.inflate(R.layout.fragment_rtm_ar, container, false);
		RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.ar_main_layout);

		/*
		 * Caricamento POI dal database
		 */
		Cursor cursor = SqliteHelper
				.getInstance()
				.query(navigationNode.getQuery()
						.replace("[ID]", Integer.toString(id)));

		while (cursor.moveToNext()) {
			// This local `id` shadows the fragment's `id` inside the loop only.
			int id = SqliteHelper.getInstance().getDbInt(cursor, "id");
			String name = SqliteHelper.getInstance().getDbString(cursor,
					"nome");
			double latitude = SqliteHelper.getInstance()
					.getDbFloat(cursor, "latitudine").doubleValue();
			double longitude = SqliteHelper.getInstance()
					.getDbFloat(cursor, "longitudine").doubleValue();

			String preview = SqliteHelper.getInstance().getDbString(
					cursor, "anteprima");

			Poi poi = new Poi(id, name, latitude, longitude, false, 0);
			poi.setImage(preview);
			pois.add(poi);
		}
		cursor.close();

		cameraSurfaceView = new CameraSurfaceView(rootView.getContext(), null);

        // Index 0 puts the camera preview behind the layout's other children, such as the radar
        // and overlay.
        rl.addView(cameraSurfaceView,0);

		/*
		 * Sensori per la gestione dell'orientamento
		 */
		mValuesAccelerometer = new float[3];
		mValuesMagneticField = new float[3];

		mMatrixR = new float[9];
		mMatrixI = new float[9];
		mMatrixValues = new float[3];
		
		mSensorManager = (SensorManager) getActivity().getSystemService(
				Activity.SENSOR_SERVICE);

		// The sensor is registered here and again by `onResume` while available. `compassValid` is
		// forced true when there is no magnetometer, so validity then rests on the accelerometer
		// alone.
		if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
			accelAvaiable = true;
			mSensorAccelerometer = mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mSensorManager.registerListener(this, mSensorAccelerometer,
					SensorManager.SENSOR_DELAY_UI);
			Log.d("CITYDEBUG", "Accel OK");
		}

		if (mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
			compassAvaiable = true;
			mSensorMagneticField = mSensorManager
					.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			mSensorManager.registerListener(this, mSensorMagneticField,
					SensorManager.SENSOR_DELAY_UI);
			Log.d("CITYDEBUG", "Compass OK");
		}
		else compassValid = true;

		mValuesAccelerometer = new float[3];
		mValuesMagneticField = new float[3];

		mMatrixR = new float[9];
		mMatrixI = new float[9];
		mMatrixValues = new float[3];

		mMinDiffForEvent = 0.5d;
		mThrottleTime = 50d;

		// Averages the 10 most recent azimuths, which damps magnetometer jitter.
		mAzimuthRadians = new AverageAngle(10);

		TimeLine timeline = (TimeLine) rootView.findViewById(R.id.timeline);
		// Epoch picks on the timeline come back through `OnAsyncCallback` with the `TimeLine` as
		// caller.
		timeline.setOnEpochTouch(this);
		timeline.setup(-1);

		radar = (Radar) rootView.findViewById(R.id.radar);
		arDisplay = (ArDisplay) rootView.findViewById(R.id.ar_display);

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Asks for GPS and network fixes with no minimum time or distance, both fed to the shared
		// listener singleton.
		LocationManager locationManager = (LocationManager) activity
				.getSystemService(Context.LOCATION_SERVICE);

		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
				CityLocationListener.getInstance());
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
				CityLocationListener.getInstance());

		// Seeds the listener with the last GPS fix, which may be null. `updateBearing` treats null
		// as having no position yet.
		CityLocationListener.getInstance().setCurrentLocation(
				locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
		// Callbacks whose caller is not the `TimeLine` fall into the else branch of
		// `OnAsyncCallback`, which just runs `updateBearing`.
		CityLocationListener.getInstance().addCallback(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Undoes onAttach; the updates stop once no page is called any more.
		CityLocationListener.getInstance().removeCallback(this,
				(LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE));
	}

	@Override
	public void onResume() {
		Log.d("CITYDEBUG", "Resuming");
		super.onResume();
		if (accelAvaiable)
			mSensorManager.registerListener(this, mSensorAccelerometer,
					SensorManager.SENSOR_DELAY_UI);

		if (compassAvaiable)
			mSensorManager.registerListener(this, mSensorMagneticField,
					SensorManager.SENSOR_DELAY_UI);

	}

	@Override
	public void onPause() {
		Log.d("CITYDEBUG", "Pausing");
		super.onPause();
		// Removes this listener from every sensor at once. `onResume` re-adds only the available
		// ones.
		mSensorManager.unregisterListener(this);
		// The camera is freed here as well as on surface destruction, and nulling it stops the
		// later paths from releasing it twice.
		if (camera != null)
			try {
				camera.stopPreview();
				camera.release();
				camera = null;
			} catch (Exception e) {
			}

	}

	@Override
	public void onStop() {
		Log.d("CITYDEBUG", "Stopping");
		super.onStop();
		if (camera != null)
			try {
				camera.stopPreview();
				camera.release();
				camera = null;
			} catch (Exception e) {
			}

	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
		
		// The accelerometer is valid unless reported `UNRELIABLE`. The compass is valid when
		// absent or when not `UNRELIABLE`.
		switch (sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			accelValid = accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE ? false
					: true;
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			compassValid = (compassAvaiable && accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE) || !compassAvaiable ? true
					: false;
					break;
		}
		sensorValid = accelValid && compassValid ? true : false;

		// While the sensors are invalid, `view_compass` is shown in place of the camera and GL
		// views. Once both are valid the views swap back.
		if (!sensorValid) {
			Log.d("CITYDEBUG", "SENSOR NOT VALID [ACCELL " + (accelValid ? ":)" : ":(")
					+ ", COMPASS " + (compassValid ? ":)" : ":(") );
			if (rootView != null) {
				rootView.findViewById(R.id.view_compass).setVisibility(
						View.VISIBLE);
			}
			if (cameraSurfaceView != null) {
				cameraSurfaceView.setVisibility(View.GONE);
			}
			if (mGLView != null) {
				mGLView.setVisibility(View.GONE);
			}
		} else {
			Log.d("CITYDEBUG", "SENSOR VALID :)");
			if (rootView != null) {
				rootView.findViewById(R.id.view_compass).setVisibility(
						View.GONE);
			}
			if (cameraSurfaceView != null) {
				cameraSurfaceView.setVisibility(View.VISIBLE);
			}
			if (mGLView != null) {
				mGLView.setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	public final void onSensorChanged(SensorEvent event) {

		// No azimuth is computed until accuracy has been reported acceptable, so `mAzimuth` stays
		// NaN until then.
		if (sensorValid) {

			// Data Acquisition
			switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				// Each event refreshes only its own sensor's array. The rotation matrix below is
				// built from the latest reading of each sensor.
				System.arraycopy(event.values, 0, mValuesAccelerometer, 0, 3);
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				System.arraycopy(event.values, 0, mValuesMagneticField, 0, 3);
				break;
			}

			// Compute Angle
			final float[] tempR = new float[9]; // Rotation Matrix
			// `getRotationMatrix` returns false when the readings cannot give an orientation, such
			// as in free fall. The azimuth is then left unchanged, but the bearing still
			// refreshes.
			boolean success = SensorManager.getRotationMatrix(tempR, mMatrixI,
					mValuesAccelerometer, mValuesMagneticField);

			if (success) {
				float[] projectedVector = new float[3];
				System.arraycopy(mValuesAccelerometer, 0, projectedVector, 0, 3);

				// Normalizing gravity makes the z component the cosine of the angle between the
				// screen's normal and the vertical.
				double norm_Of_g = Math.sqrt(projectedVector[0]
						* projectedVector[0] + projectedVector[1]
						* projectedVector[1] + projectedVector[2]
						* projectedVector[2]);

				// Normalize the accelerometer vector
				projectedVector[0] = projectedVector[0] / (float) norm_Of_g;
				projectedVector[1] = projectedVector[1] / (float) norm_Of_g;
				projectedVector[2] = projectedVector[2] / (float) norm_Of_g;

				// Flat face-up gives z ≈ 9.81, which normalizes to 1: acos(1) = 0°. Held upright
				// gives z ≈ 0, so acos(0) = 90°.
				int inclination = (int) Math.round(Math.toDegrees(Math
						.acos(projectedVector[2])));

				// Within 25° of face-up or face-down (above 155°) counts as flat, and flat uses
				// portrait.
				if (inclination < 25 || inclination > 155) {
					if (lastTilt != 0) {
						Log.d("CITYDEBUG", "DEVICE IS FLAT");
						getActivity().setRequestedOrientation(
								ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						if (camera != null) {
							Camera.Parameters parameters = camera
									.getParameters();
							parameters.setPreviewSize(WIDTH, HEIGHT);
							parameters.set("orientation", "portrait");
							camera.setParameters(parameters);
							camera.setDisplayOrientation(90);
						}

						lastTilt = 0;
					}
					// Every branch applies the same remap (X to X, Y to Y) and feeds azimuth,
					// element 0 of `getOrientation` in radians, into the average.
					SensorManager.remapCoordinateSystem(tempR,
							SensorManager.AXIS_X, SensorManager.AXIS_Y,
							mMatrixR);
					SensorManager.getOrientation(mMatrixR, mMatrixValues);

					mAzimuthRadians.putValue(mMatrixValues[0]);

				} else {
					// atan2(x, y) measures the roll around the screen normal. Upright portrait (x
					// ≈ 0, y ≈ g) gives 0°, and lying on the left side (x ≈ g) gives 90°.
					int rotation = (int) Math.round(Math.toDegrees(Math.atan2(
							projectedVector[0], projectedVector[1])));
					// Within ±60° of upright is portrait. Otherwise a positive angle means
					// landscape and a negative one reverse landscape.
					if (Math.abs(rotation) < 60) {

						if (lastTilt != 1) {
							getActivity().setRequestedOrientation(
									ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

							if (camera != null) {
								Camera.Parameters parameters = camera
										.getParameters();
								parameters.setPreviewSize(WIDTH, HEIGHT);
								parameters.set("orientation", "portrait");
								camera.setParameters(parameters);
								camera.setDisplayOrientation(90);
							}

							Log.d("CITYDEBUG", "DEVICE IS PORTRAIT");
							lastTilt = 1;
						}
						SensorManager.remapCoordinateSystem(tempR,
								SensorManager.AXIS_X, SensorManager.AXIS_Y,
								mMatrixR);
						SensorManager.getOrientation(mMatrixR, mMatrixValues);

						mAzimuthRadians.putValue(mMatrixValues[0]);
					} else {
						if (Math.signum(rotation) == 1) {
							if (lastTilt != 2) {
								getActivity().setRequestedOrientation(
										ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
								if (camera != null) {
									Camera.Parameters parameters = camera
											.getParameters();
									parameters.setPreviewSize(WIDTH, HEIGHT);
									parameters.set("orientation", "landscape");
									camera.setParameters(parameters);
									camera.setDisplayOrientation(0);
								}

								Log.d("CITYDEBUG", "DEVICE IS LANDSCAPE");
								lastTilt = 2;
							}
						} else {

							if (lastTilt != 3) {
								getActivity()
										.setRequestedOrientation(
												ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
								if (camera != null) {
									Camera.Parameters parameters = camera
											.getParameters();
									parameters.setPreviewSize(WIDTH, HEIGHT);
									parameters.set("orientation", "landscape");
									camera.setParameters(parameters);
									camera.setDisplayOrientation(0);
								}

								Log.d("CITYDEBUG", "DEVICE IS R LANDSCAPE");
								lastTilt = 3;
							}

						}
						SensorManager.remapCoordinateSystem(tempR,
								SensorManager.AXIS_X, SensorManager.AXIS_Y,
								mMatrixR);
						SensorManager.getOrientation(mMatrixR, mMatrixValues);
						mAzimuthRadians.putValue(mMatrixValues[0]);
					}
				}
				// Converts the circular mean from radians to degrees. The result lies within −180
				// to 180.
				mAzimuth = Math.toDegrees(mAzimuthRadians.getAverage());
			} // if.getRotation

			// Update Bearing
			updateBearing();

		} // if (sensorValid)

	}

	private double getBearingForLocation(Location location) {
		// Turns magnetic azimuth into a true-north bearing. For example, azimuth 10° with
		// declination 2° east gives 12°.
		return mAzimuth + getGeomagneticField(location).getDeclination();
	}

	private GeomagneticField getGeomagneticField(Location location) {
		// Declination depends on place and time, so it is computed from the current fix and the
		// current clock in milliseconds.
		return new GeomagneticField(
				(float) location.getLatitude(),
				(float) location.getLongitude(),
				(float) location.getAltitude(), System.currentTimeMillis());
	}

	private double mLastBearing = Double.NaN;

	private long mLastChangeDispatchedAt = -1;

	/**
	 * Ring buffer of angles in radians with a circular mean. 350° and 10° average to 0°, not to
	 * the arithmetic 180°.
	 */
	private class AverageAngle {

		private double mAverageValue = Double.NaN;
		private int mNumberOfFrames;
		private int mCurrentIndex;
		private boolean mIsFull;

		private double[] mValues;

		public AverageAngle(int numberOfFrames) {
			mNumberOfFrames = numberOfFrames;
			mCurrentIndex = 0;
			mValues = new double[numberOfFrames];
		}

		/**
		 * Writes at the current slot, then advances. Wrapping back to slot 0 marks the buffer
		 * full, and from then on the oldest value is overwritten.
		 */
		public void putValue(double value) {
			mValues[mCurrentIndex] = value;
			if (mCurrentIndex == mNumberOfFrames - 1) {
				mCurrentIndex = 0;
				mIsFull = true;
			} else {
				mCurrentIndex++;
			}
			updateAverageValue();
		}

		public double getAverage() {
			return mAverageValue;
		}

		private void updateAverageValue() {
			// Before the buffer is full, `mCurrentIndex` equals the number of values stored. Every
			// call follows a put, so the count is at least 1.
			int numberOfElementsToConsider = mNumberOfFrames;
			if (!mIsFull) {
				numberOfElementsToConsider = mCurrentIndex;
			}
			if (numberOfElementsToConsider == 1) {
				mAverageValue = mValues[0];
				return;
			}
			double sumOfSins = 0;
			double sumOfCos = 0;
			double value;
			for (int i = 0; i < numberOfElementsToConsider; i++) {
				value = mValues[i];
				sumOfSins += Math.sin(value);
				sumOfCos += Math.cos(value);
			}
			// Summing unit vectors and taking atan2 gives a mean in −π to π that does not break at
			// the ±π seam.
			mAverageValue = Math.atan2(sumOfSins, sumOfCos);
		}

	}

	private void updateBearing() {

		// With no location but valid sensors, `view_position` replaces the camera and GL views.
		// With a location, that notice is hidden and the views return if the sensors are valid.
		if (CityLocationListener.getInstance().getCurrentLocation() == null) {
			if (sensorValid) {
				if (rootView != null) {
					rootView.findViewById(R.id.view_position).setVisibility(
							View.VISIBLE);
				}

				if (cameraSurfaceView != null) {
					cameraSurfaceView.setVisibility(View.GONE);
				}
				if (mGLView != null) {
					mGLView.setVisibility(View.GONE);
				}
			}

		} else {

			if (rootView != null) {
				rootView.findViewById(R.id.view_position).setVisibility(
						View.GONE);
			}

			if (sensorValid) {

				if (cameraSurfaceView != null) {
					cameraSurfaceView.setVisibility(View.VISIBLE);
				}
				if (mGLView != null) {
					mGLView.setVisibility(View.VISIBLE);
				}
			}
		}

		// NaN until the first successful rotation matrix, so nothing is dispatched before then.
		if (Double.isNaN(mAzimuth) == false) {
			if (CityLocationListener.getInstance().getCurrentLocation() == null) {
				Log.w("CITYDEBUG",
						"Location is NULL bearing is not true north!");
				mBearing = mAzimuth;
			} else { // We have previous location
				mBearing = getBearingForLocation(CityLocationListener
						.getInstance().getCurrentLocation());
			}
			// `mLastChangeDispatchedAt` starts at −1, so the first check passes. Afterwards, with
			// the last bearing at 100.0°, a new 100.3° is skipped and 100.6° is dispatched. The
			// raw difference is used, so 359.8° against 0.1° counts as a large change.
			if ((System.currentTimeMillis() - mLastChangeDispatchedAt) > mThrottleTime) {
				if (Double.isNaN(mLastBearing)
						|| (Math.abs(mLastBearing - mBearing) >= mMinDiffForEvent)) {
					mLastBearing = mBearing;

					if (mGLView != null) {
						mGLView.rotateCamera(mBearing);
					}

					mLastChangeDispatchedAt = System.currentTimeMillis();
					if (CityLocationListener.getInstance().getCurrentLocation() != null) {

						for (Poi poi : pois) {

							// Distance in meters from the current fix to the POI, stored on the
							// POI so both views get the same value.
							poi.setDistance(CityLocationListener.getInstance()
									.getCurrentLocation()
									.distanceTo(poi.getLocation()));

							// POI direction relative to where the device points, wrapped to -180
							// to 180. A POI at 90° seen while facing 30° gives 60°, and one at
							// -170° seen while facing 170° gives 20°.
							double direction = CityLocationListener.getInstance()
									.getCurrentLocation()
									.bearingTo(poi.getLocation())
									- mBearing;
							direction = (direction % 360 + 540) % 360 - 180;
							radar.setPoint(
									poi.getId(),
									poi.getDistance(),
									direction);

							arDisplay.setPoi(
									poi.getId(),
									poi.getName(),
									poi.getImage(),
									poi.getDistance(),
									direction);

						}

						// Redrawn once after every POI is set, rather than once per POI.
						radar.invalidate();
						arDisplay.invalidate();

					}
				}
			}
		}

	}

	@Override
	public void OnAsyncCallback(Object caller, Object asyncResult) {

		// Compares exact class names, so only a `TimeLine` itself counts as the caller, not a
		// subclass.
		if (caller.getClass().getName().equals(TimeLine.class.getName())) {

			// The epoch arrives as the result's text and must parse as an integer.
			int epochId = Integer.parseInt(asyncResult.toString());

			// Ricarico i Poi
			pois.clear();

			String ls = Locale.getDefault().getLanguage();

			// English uses the base tables. Any other language adds a suffix, e.g. "it" selects
			// `app_city_poi_it` and `app_city_toi_it`.
			if (ls.equals("en")) {
				ls = "";
			} else {
				ls = "_" + ls;
			}

			// Joins each epoch row to its POI by `t.poi = p.id` and keeps the rows of the chosen
			// epoch, taking the preview from the epoch table.
			Cursor cursor = SqliteHelper
					.getInstance()
					.query("SELECT p.id, p.nome, p.latitudine, p.longitudine, t.anteprima FROM app_city_poi"
							+ ls
							+ " p, app_city_toi"
							+ ls
							+ " t WHERE t.poi = p.id AND t.epoca = " + epochId);

			while (cursor.moveToNext()) {
				int id = SqliteHelper.getInstance().getDbInt(cursor, "id");
				String name = SqliteHelper.getInstance().getDbString(cursor,
						"nome");
				double latitude = SqliteHelper.getInstance()
						.getDbFloat(cursor, "latitudine").doubleValue();
				double longitude = SqliteHelper.getInstance()
						.getDbFloat(cursor, "longitudine").doubleValue();

				String preview = SqliteHelper.getInstance().getDbString(cursor,
						"anteprima");

				Poi poi = new Poi(id, name, latitude, longitude, false, 0);
				poi.setImage(preview);
				pois.add(poi);
			}
			cursor.close();
			// Clears the old points before `updateBearing`, which repopulates them only when its
			// throttle and 0.5° test let a change through.
			radar.clear();
			arDisplay.clear();
			updateBearing();
		} else {
			updateBearing();
		}

	}
}
