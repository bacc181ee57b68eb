/*
 * Draws an augmented-reality scene with the camera fixed at the origin: each point of interest
 * becomes a textured billboard placed around it by its bearing and distance from the user, plus a
 * north arrow. onSurfaceCreated builds one Marker per Poi, and onSurfaceChanged sets the
 * projection. onDrawFrame aims the view from mAngle, then draws every visible marker and then the
 * arrow. mAngle, the orientation flag and marker visibility are changed through setters and
 * updatePois, and the GL thread reads them on each frame.
 */
package com.cylanix.agibrowserdroid.GLHelpers;

import android.content.Context;
import android.location.Location;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import com.cylanix.agibrowserdroid.CityLocationListener;
import com.cylanix.agibrowserdroid.Poi;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ArGLRenderer implements GLSurfaceView.Renderer {

    private List<Poi> pois;
    private Context mContext;

    /**
     * Heading in degrees, volatile so that a write from another thread is seen by the GL thread.
     * onDrawFrame negates it to pick the look direction.
     */
    public volatile double mAngle;
    private float[] mProjectionMatrix = new float[16];
    private float[] mViewMatrix = new float[16];
    public volatile Location userPosition=null;
    
	private Square mSquare;
	private Triangle mTriangle;
	private Sprite northArrow;
	private List<Marker> markers = new ArrayList<Marker>();
	private List<Triangle> tPins = new ArrayList<Triangle>();
	private boolean isLandscape = false;
		
	private float[] up = {0f,1f,0f};
	
	/**
	 * Used three ways: as the radius for the user's point, as the top of the range that map
	 * squeezes marker distances from, and as the far clipping plane.
	 */
	private final double RE=12742.0f;

    public ArGLRenderer (Context context, List<Poi> pois) {
    	this.mContext=context;
    	this.pois = pois;
    }
    
    public double getAngle()
    {
    	return this.mAngle;
    }
    public void setAngle(double angle)
    {
    	this.mAngle=angle;
    }

    /*  RENDERER METHODS  */
    
    
    public void setUserPosition( Location position)
    {
    	this.userPosition=position;
    	// Before onSurfaceCreated the list is empty, so only the position is stored. onDrawFrame
    	// replaces it from CityLocationListener on the next frame anyway.
    	for(Marker marker:markers)
    	{
    		marker.updateDistance(userPosition);
    	}
    }
    
    
    /**
     * Each marker is hidden unless the given list holds a Poi with the same id. A match shows it
     * again and reloads its image. An empty list hides every marker, and a Poi without a marker is
     * ignored.
     */
    public void updatePois( List<Poi> pois)
    {
    	for(Marker marker:markers)
    	{
    		marker.setVisible( false);
    		for( Poi poi : pois )
    		{
    			if( marker.getId() == poi.getId())
    			{
    				marker.setVisible(true);
    				marker.updateImage(poi.getImage());
    			}
    		}
    	}
    }
    
    /**
     * Returns the new shader name for the caller to attach and link. It must run on the GL thread,
     * as MarkerSprite's constructor does.
     */
    public static int loadShader(int type, String shaderCode){

        // create a vertex shader type (GLES20.GL_VERTEX_SHADER)
        // or a fragment shader type (GLES20.GL_FRAGMENT_SHADER)
        int shader = GLES20.glCreateShader(type);

        // add the source code to the shader and compile it
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);

        return shader;
    }


	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	     // Set the background frame color
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

        northArrow=new Sprite(mContext);
        // Markers are built here, on the GL thread, because MarkerSprite compiles shaders and
        // creates textures, which need a current GL context. Those of an earlier surface belong
        // to its lost context, so they are dropped.
        markers.clear();
        for(Poi poi:pois)
        {
        	markers.add(new Marker(poi, new MarkerSprite(mContext, poi.getName(),  poi.getImage())));
        	Log.d("CITYDEBUG", "Adding: "+poi.getName() );
        }
	}
	

    public void setLandscape()
    {
    	this.isLandscape=true;
    }
    public void setRLandscape()
    {
    	
    }
    public void setPortrait()
    {
    	this.isLandscape=false;
    }
    
	@Override
	public void onDrawFrame(GL10 unused) {
		// Redraw background color
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		
		// Until a location fix exists, each frame stays just the cleared background.
		if( CityLocationListener.getInstance().getCurrentLocation() == null )
			return;
		
		userPosition = CityLocationListener.getInstance().getCurrentLocation();

		double[] userCartesian = polarToCartesian( userPosition.getLatitude(), userPosition.getLongitude(), RE );



        
        // With latitude 0 this gives x = 2·sin(-mAngle), y = 0, z = 2·cos(-mAngle). For mAngle 90
        // that is (-2, 0, 0).
        double[] lookAtCartesian = polarToCartesian( 0.0f, -mAngle, 2.0f );
        final float eyeX = 0.0f;
        final float eyeY = 0.0f;
        final float eyeZ = 0.0f;
        
        float lookX = (float)lookAtCartesian[0];
        float lookY = (float)lookAtCartesian[1];
        float lookZ = (float)lookAtCartesian[2];
        float upX = 0.0f;
        float upY = 1.0f;
        float upZ = 0.0f;
        // The camera always looks on the horizontal plane
        if( !this.isLandscape)
        	Matrix.setLookAtM(mViewMatrix, 0, eyeX, eyeY, eyeZ, lookX, 0.0f, lookZ, upX, upY, upZ);
        else
        {
        	// In landscape the up vector lies on the horizontal plane, square to the view direction.
        	upX = lookZ;
        	upY = 0.0f;
        	upZ = -lookX;
        	Matrix.setLookAtM(mViewMatrix, 0, eyeX, eyeY, eyeZ, lookX, 0.0f, lookZ, upX, upY, upZ);
        }
        		
        for(Marker marker:markers)
        {
        	if(marker.isVisible())
        	{
        		drawSprite(marker, userCartesian );
        	}	
        }
        			
        		// The arrow sits fixed in the world at (0, 0, 3). cartesianToPolar(0, 3) gives 0
        		// degrees, so it is not turned. Scaling happens first on the vertices, then
        		// rotation, then translation.
        		float[] mMVPMatrix = new float[16];
        		float[] mModelMatrix = new float[16];
        		Matrix.setIdentityM(mMVPMatrix, 0);
        		Matrix.setIdentityM(mModelMatrix, 0);
        		float arrowPosX = 0.0f;
        		float arrowPosZ = 3.0f;
        		Matrix.translateM(mModelMatrix,0,arrowPosX,0,arrowPosZ);

        		double arrowAngle = cartesianToPolar(arrowPosX, arrowPosZ);
        		Matrix.rotateM(mModelMatrix,0,(float)arrowAngle,0,1f,0);
        		
        		Matrix.scaleM(mModelMatrix, 0, 0.5f, 0.5f, 0.5f);
        		Matrix.multiplyMM(mMVPMatrix, 0, this.mViewMatrix, 0, mModelMatrix, 0);
        		
        		Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
       			northArrow.draw(mMVPMatrix);

	}

	/**
	 * Places a marker the same way the view is aimed. With bearing 90 and distance 0, map gives 2
	 * and the marker lands at (-2, 0, 0), the spot the camera faces when mAngle is 90.
	 */
	private synchronized void drawSprite(Marker marker, double[] userCartesian) {
		
   		
   		float[] mMVPMatrix = new float[16];
   		Matrix.setIdentityM(mMVPMatrix, 0);
   		float[] mModelMatrix = new float[16];
   		Matrix.setIdentityM(mModelMatrix, 0);
   		
   		float bearing = userPosition.bearingTo( marker.getLocation() );
   		
   		float distance = userPosition.distanceTo( marker.getLocation() );
   		// The mapping is linear and not clamped. 6371 m maps to 2 + 6371·2/12742 = 3.0, and
   		// distances above RE land beyond 4.
   		distance = map(distance, 0.0f, (float)RE, 2.0f, 4.0f);		//A marker too far would be seen too small
   		double[] objCartesian2 = polarToCartesian( 0.0f, -bearing, distance );
   		
   		
   		Matrix.translateM(mModelMatrix,0,Double.valueOf(objCartesian2[0]).floatValue(),0,Double.valueOf(objCartesian2[2]).floatValue());
   		
   		// Turn the billboard towards the viewer
   		double deg = Math.atan2( objCartesian2[0], Math.abs(objCartesian2[2]))*180/Math.PI;
   		if( objCartesian2[2] < 0.0f )
   			deg = 180-deg;
   		Matrix.rotateM(mModelMatrix,0,(float)(deg),0,1f,0);
   		
   		Matrix.scaleM(mModelMatrix, 0, 1.0f, 1.0f, 1.0f);
   		
   		Matrix.multiplyMM(mMVPMatrix, 0, this.mViewMatrix, 0, mModelMatrix, 0);
   		Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mMVPMatrix, 0);
   		
   		MarkerSprite thisMarkerSprite=marker.getMarkerSprite();
   		//Update distance         
   		thisMarkerSprite.setDistance(userPosition.distanceTo(marker.getLocation()));
   		
   		thisMarkerSprite.draw(mMVPMatrix);
		
	}
	

	/**
	 * Angles are in degrees. With latitude 0 the point lies on a horizontal circle of radius ray,
	 * measured from +z toward +x.
	 */
	private double[] polarToCartesian( double latitude, double longitude, double ray )
	{
		double[] coordinates = new double[3];

		latitude = Math.toRadians( latitude );
		longitude = Math.toRadians( longitude );
	
		coordinates[0] = ray*Math.sin(longitude)*Math.cos(latitude);
		coordinates[1] = ray*Math.sin(longitude)*Math.sin(latitude);
		coordinates[2] = ray*Math.cos(longitude);

		return coordinates;

	}

	/**
	 * Returns the angle in degrees from the second axis toward the first. For example, (0, 3)
	 * gives 0.
	 */
	private double cartesianToPolar( double x, double y)
	{
		return Math.toDegrees(Math.atan2(x,y));
	}
	
	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);

        float ratio = (float) width / height;
        Log.d("CITYDEBUG","Ratio is "+width+" / "+height);
        
        // The near plane is 1 and the far plane is RE, so markers at distances 2 to 4 fall inside
        // the frustum.
        Matrix.frustumM(mProjectionMatrix, 0, -ratio, ratio, -1, 1, 1, (float)RE);
	}

	private float map(float value, float istart, float istop, float ostart, float ostop)
	{
		return (value - istart) * (ostop - ostart) / (istop - istart) + ostart;
	}
	 

	/**
	 * Copies the Poi's id, name, location, favourite flag and category, and pairs them with the
	 * sprite built for it. A new marker starts visible.
	 */
	private class Marker extends Poi
	{
		
	
		private boolean visible=true;
		private MarkerSprite markerSprite;
	
	
		public Marker(Poi poi, MarkerSprite markerSprite)
		{
			super(poi.getId(), poi.getName(), poi.getLocation().getLatitude(), poi.getLocation().getLongitude(), poi.isFavourite(), poi.getCategoryId() );
			this.markerSprite=markerSprite;

	
		}
	
		public boolean isVisible() {
			return visible;
		}
	
	
		public void setVisible(boolean visible) {
			this.visible = visible;
		}
	
		public MarkerSprite getMarkerSprite()
		{
			return markerSprite;
		}
		
		public void updateImage(String image)
		{
			markerSprite.updateImage(image);
		}
		
		
		
	} 
	/**
	 * Orders markers by descending distance. Differences under 0.5 round to 0 and count as equal.
	 */
	private class DistanceComparator implements Comparator<Marker>
	{
	
		@Override
		public int compare(Marker poi1, Marker poi2) {
		return (int)Math.round(poi2.getDistance()-poi1.getDistance());
		}
	}
    
}
