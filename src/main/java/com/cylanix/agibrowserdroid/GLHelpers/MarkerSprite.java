package com.cylanix.agibrowserdroid.GLHelpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.cylanix.agibrowserdroid.Helpers.AsyncCallback;
import com.cylanix.agibrowserdroid.Helpers.AsyncImageDownloader;
import com.cylanix.agibrowserdroid.R;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class MarkerSprite implements AsyncCallback{
	
	private final Context mActivityContext;
	private final int shaderProgram;
	private FloatBuffer vertexBuffer;
	private ShortBuffer drawListBuffer;
    private int mMVPMatrixHandle;
    private float distance;
    private int mPositionHandle;
    private int mColorHandle;
    
    private final int mTextureCoordinateDataSize = 2;

    private final FloatBuffer mCubeTextureCoordinates;
    private int mTextureUniformHandle;
    private int mTextureCoordinateHandle;
    
    private final int CANVAS_IMAGE_RES=R.drawable.ra_marker_color1;
    private final int PLACEHOLDER_IMAGE_RES=R.drawable.placeholder_big;

	
    private final String vertexShaderCode =
            "attribute vec2 a_TexCoordinate;" +
                    "varying vec2 v_TexCoordinate;" +
			"uniform mat4 uMVPMatrix;" +
			"attribute vec4 vPosition;" +
			"void main() {" +
			 // the matrix must be included as a modifier of gl_Position
			"  gl_Position = uMVPMatrix * vPosition;" +
					"  v_TexCoordinate = a_TexCoordinate;"+
			"}";
	

	private Canvas outerCanvas;


    private final String fragmentShaderCode =
            "precision mediump float;" +
                    "uniform vec4 vColor;" +
                    "uniform sampler2D u_Texture;" +
                    "varying vec2 v_TexCoordinate;" +
                    "void main() {" +
                    "  gl_FragColor = (vColor * texture2D(u_Texture, v_TexCoordinate));" +
                    "}";
	/**
	 * The quad is centred on the origin, 1.07 wide and 1 high at z = 0. The vertex order is
	 * bottom-left, top-left, bottom-right, top-right.
	 */
	static float  spriteCoords[] = {
		-0.535f,  -0.5f, 0.0f,  //A
		-0.535f,   0.5f, 0.0f,  //B
		0.535f, -0.5f, 0.0f,  //C
		0.535f,  0.5f, 0.0f,  //D
		};
	    
	/**
	 * Two triangles, ABC and CBD, cover the quad.
	 */
	private short drawOrder[] = { 0, 1, 2, 2, 1, 3 }; // order to draw vertices
	// number of coordinates per vertex
	static final int COORDS_PER_VERTEX = 3;

    /**
     * 3 floats of 4 bytes each give 12 bytes per vertex.
     */
    private final int vertexStride = COORDS_PER_VERTEX * 4; // 4 bytes per vertex

    // Set colour with red, green, blue and alpha (opacity) values
    float color[] = { 1.0f, 1.0f, 1.0f, 1.0f };

    private volatile boolean updateTexture=false;
    
    private volatile Bitmap textureBitmap=null;
    private Bitmap canvasBitmap=null;

    private String label;

	public MarkerSprite(Context activityContext, String label, String image)
	{
		this.mActivityContext = activityContext;
		
	   // initialize vertex byte buffer for shape coordinates
        ByteBuffer bb = ByteBuffer.allocateDirect(
        // (number of coordinate values * 4 bytes per float)
                spriteCoords.length * 4);
        // use the device hardware's native byte order
        bb.order(ByteOrder.nativeOrder());
        // create a floating point buffer from the ByteBuffer
        vertexBuffer = bb.asFloatBuffer();
        // add the coordinates to the FloatBuffer
        vertexBuffer.put(spriteCoords);
        // set the buffer to read the first coordinate
        vertexBuffer.position(0);

       //Defined for Rectangle
        float[] cubeTextureCoordinateData = 
        		{
                // Front face
                     1.0f, 1.0f,
                    
                    1.0f, 0.0f,                 
                    0.0f, 1.0f, 
                  0.0f, 0.0f,
                 
        		};  
        
                 
        // Texture coordinates follow the same A, B, C, D order: (1,1), (1,0), (0,1), (0,0).
        mCubeTextureCoordinates = ByteBuffer.allocateDirect(cubeTextureCoordinateData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mCubeTextureCoordinates.put(cubeTextureCoordinateData).position(0);

		
        // initialize byte buffer for the draw list
        ByteBuffer dlb = ByteBuffer.allocateDirect(
                // (# of coordinate values * 2 bytes per short)
                spriteCoords.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(drawOrder);
        drawListBuffer.position(0);

        // prepare shaders and OpenGL program
        int vertexShader = ArGLRenderer.loadShader(
                GLES20.GL_VERTEX_SHADER,vertexShaderCode);
        int fragmentShader = ArGLRenderer.loadShader(
                GLES20.GL_FRAGMENT_SHADER,fragmentShaderCode);

        shaderProgram = GLES20.glCreateProgram();             // create empty OpenGL Program
        GLES20.glAttachShader(shaderProgram, vertexShader);   // add the vertex shader to program
        GLES20.glAttachShader(shaderProgram, fragmentShader); // add the fragment shader to program

        // The attribute location only takes effect at link time, so this call must come before
        // glLinkProgram.
        GLES20.glBindAttribLocation( shaderProgram, 0, "a_TexCoordinate");
        
        GLES20.glLinkProgram(shaderProgram);                  // creates OpenGL program executables

        
        Log.d( "CITYDEBUG", "Image txt: " + image );
        
        this.label=label;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled=false;
        // The placeholder is shown until the download finishes. inScaled=false keeps the resource
        // at its pixel size, which the fixed rectangles in drawMarker rely on.
        textureBitmap=BitmapFactory.decodeResource(mActivityContext.getResources(), PLACEHOLDER_IMAGE_RES, opts);
        // With a null or blank image, no download starts and the placeholder stays.
        if( image != null && !image.trim().equals("") )
        	downloadTexture(mActivityContext, Uri.parse( image ) );
		
	}


    public void setDistance(float distance)
    {
    	this.distance=distance;

    	// outerCanvas exists only after loadTexture, hence the handle check. Each call redraws and
    	// re-uploads the whole texture.
    	if(mTextureDataHandle!=0 && textureBitmap!=null)
    		drawMarker();
    }
    
    /**
     * Switches back to the placeholder right away. The next setDistance redraws it, and the
     * download replaces it later.
     */
    public void updateImage(String image)
    {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled=false;
        textureBitmap=BitmapFactory.decodeResource(mActivityContext.getResources(), PLACEHOLDER_IMAGE_RES, opts);
        if( image != null && !image.trim().equals("") )
        	downloadTexture(mActivityContext, Uri.parse( image ) );
    }
    

    /**
     * Encapsulates the OpenGL ES instructions for drawing this shape.
     *
     * @param mvpMatrix - The Model View Project matrix in which to draw
     * this shape.
     */
    public void draw(float[] mvpMatrix) {
    	// (Re)build the texture when missing or when a new image arrived
    	if( mTextureDataHandle==0 || updateTexture)
    	{
    		updateTexture=false;
    		loadTexture();
    	}
    	
        // Add program to OpenGL environment
    	GLES20.glUseProgram(shaderProgram);

        // get handle to vertex shader's vPosition member
        mPositionHandle = GLES20.glGetAttribLocation(shaderProgram, "vPosition");

        // Enable a handle to the triangle vertices
        GLES20.glEnableVertexAttribArray(mPositionHandle);

        // Prepare the triangle coordinate data
        GLES20.glVertexAttribPointer(
                mPositionHandle, COORDS_PER_VERTEX,
                GLES20.GL_FLOAT, false,
                vertexStride, vertexBuffer);

        // get handle to fragment shader's vColor member
        mColorHandle = GLES20.glGetUniformLocation(shaderProgram, "vColor");

        // Set color for drawing the triangle
        GLES20.glUniform4fv(mColorHandle, 1, color, 0);
    	
    	
    	//Rectangle texture
        mTextureUniformHandle = GLES20.glGetUniformLocation(shaderProgram, "u_Texture");
        mTextureCoordinateHandle = GLES20.glGetAttribLocation(shaderProgram, "a_TexCoordinate");
        
        // Set the active texture unit to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // Bind the texture to this unit.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureDataHandle);
        
        // Tell the texture uniform sampler to use this texture in the shader by binding to texture unit 0.
        GLES20.glUniform1i(mTextureUniformHandle, 0);
        
        mCubeTextureCoordinates.position(0);        
        GLES20.glVertexAttribPointer(mTextureCoordinateHandle, mTextureCoordinateDataSize, GLES20.GL_FLOAT, false, 
        		0, mCubeTextureCoordinates);
        GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
        

        // get handle to shape's transformation matrix
        mMVPMatrixHandle = GLES20.glGetUniformLocation(shaderProgram, "uMVPMatrix");

        // Apply the projection and view transformation
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);

		
        // Draw the square
        GLES20.glDrawElements(
                GLES20.GL_TRIANGLES, drawOrder.length,
                GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

        // Disable vertex array
        GLES20.glDisableVertexAttribArray(mPositionHandle);
    }
	
	/**
	 * Downloads the image in the background; the result arrives in OnAsyncCallback.
	 */
	private void downloadTexture(Context context, Uri imageUrl)
	{
		AsyncImageDownloader downloader = new AsyncImageDownloader(this, context);
		downloader.execute(imageUrl);
	}


	/**
	 * No GL work happens here. The flag makes the next draw(), on the GL thread, rebuild the
	 * texture.
	 */
	@Override
	public void OnAsyncCallback(Object caller, Object asyncResult) {
		Log.d( "CITYDEBUG", "Texture downloaded" );
		textureBitmap=(Bitmap)asyncResult;
		updateTexture=true;
	}
	
	
	private int mTextureDataHandle=0;

    /**
     * Creates a texture name and a mutable ARGB_8888 copy of the marker frame, because the decoded
     * resource bitmap cannot be drawn on. Throws if no texture name is available.
     */
    public void loadTexture()
    {
    	Log.d( "CITYDEBUG", "Using image texture" );
    	{
	    	final int[] textureHandle = new int[1];
	     
	    	// The texture of an earlier image is deleted before a new name is made.
	    	if (mTextureDataHandle != 0)
	    		GLES20.glDeleteTextures(1, new int[]{ mTextureDataHandle }, 0);
	        GLES20.glGenTextures(1, textureHandle, 0);
	        
	        if (textureHandle[0] != 0)
	        {
	        	mTextureDataHandle = textureHandle[0];
	        	
	        	BitmapFactory.Options opts = new BitmapFactory.Options();
	        	opts.inScaled=false;
	        	
	        	// Mutable copy of the marker frame to draw the image and labels on
	        	Bitmap bitmap=BitmapFactory.decodeResource(mActivityContext.getResources(), CANVAS_IMAGE_RES, opts);
	        	canvasBitmap=bitmap.copy(Bitmap.Config.ARGB_8888, true);

	        	outerCanvas = new Canvas( canvasBitmap );
	        	drawMarker();
	        }
	     
	        
	        if (textureHandle[0] == 0)
	        {
	            throw new RuntimeException("Error loading texture.");
	        }     
	        
	        
    	}
    
    }
    
    private void drawMarker()
    {    
    	// The whole image is stretched into the 566x344 pixel area at (8,9)-(574,353) of the
    	// frame, whatever its aspect ratio.
    	Rect source = new Rect(0, 0, textureBitmap.getWidth(), textureBitmap.getHeight());
		RectF dest = new RectF( 8, 9, 574, 353 );
    	
		outerCanvas.drawBitmap(textureBitmap, source, dest, new Paint());

		
		
		Paint labelBackgroundPaint = new Paint();
		labelBackgroundPaint.setColor(Color.WHITE);
		
		// This white band covers the bottom of the image as the label background, so it must be
		// drawn after the image and before the text.
		outerCanvas.drawRect( 12, 285, 574, 353, labelBackgroundPaint );

		Paint labelPaint = new Paint();
		labelPaint.setTextSize(50);
		labelPaint.setColor(Color.BLACK);
		labelPaint.setStyle(Paint.Style.FILL);
		
		outerCanvas.drawText(label, 11, 346, labelPaint);
		


		Paint distanceBackgroundPaint = new Paint();
		//rgb(198,0,0)
		distanceBackgroundPaint.setColor(Color.argb(255, 198,0,0));
		
		// A red band below the frame holds the distance text.
		outerCanvas.drawRect( 5, 356, 572, 420, distanceBackgroundPaint );
		
		
		Paint distanceLabelPaint = new Paint();
		distanceLabelPaint.setTextSize(50);
		distanceLabelPaint.setColor(Color.WHITE);
		distanceLabelPaint.setStyle(Paint.Style.FILL);
		
		String distanceText = "";
		// From 1000 m upward the distance is shown in km to two decimals, e.g. 1234.5 gives
		// "1.23Km". Below that the raw float is shown, e.g. "532.7m".
		if( this.distance >= 1000 )
		{
			distanceText = round( distance/1000, 2 ) +"Km";
		}
		else
		{
			distanceText = distance+"m";
		}
		
		outerCanvas.drawText( distanceText, 237, 406, distanceLabelPaint);
    	
    	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureDataHandle);

        // Non-mipmap filters keep the texture usable without generating mipmaps.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);  
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
    	
    	GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, canvasBitmap, 0);  
    }
    
    private float round(float d, int decimalPlace) {
    	// Rounding the decimal string, not the binary float, makes half-up apply to the digits as
    	// printed.
    	BigDecimal bd = new BigDecimal(Float.toString(d));
    	bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
    	return bd.floatValue();
    }
    
    
	
}
