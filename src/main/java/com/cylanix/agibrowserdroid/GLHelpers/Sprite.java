package com.cylanix.agibrowserdroid.GLHelpers;

import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * The north arrow: a flat red arrow pointing up (+Y) in the z = 0 plane, drawn in one colour with
 * the same GLES20 approach as MarkerSprite but without a texture. It must be created on the GL
 * thread, since the constructor compiles its shaders.
 */
public class Sprite {

    private final int shaderProgram;
    private FloatBuffer vertexBuffer;
    private ShortBuffer drawListBuffer;
    private int mMVPMatrixHandle;
    private int mPositionHandle;
    private int mColorHandle;

    private final String vertexShaderCode =
            "uniform mat4 uMVPMatrix;" +
            "attribute vec4 vPosition;" +
            "void main() {" +
            "  gl_Position = uMVPMatrix * vPosition;" +
            "}";

    private final String fragmentShaderCode =
            "precision mediump float;" +
            "uniform vec4 vColor;" +
            "void main() {" +
            "  gl_FragColor = vColor;" +
            "}";

    /**
     * The head spans y 0 to 0.5 and the shaft y -0.5 to 0, both centred on x = 0.
     */
    static float arrowCoords[] = {
            0.0f,   0.5f, 0.0f,  // head tip
            -0.4f,  0.0f, 0.0f,  // head left
            0.4f,   0.0f, 0.0f,  // head right
            -0.15f, 0.0f, 0.0f,  // shaft top left
            0.15f,  0.0f, 0.0f,  // shaft top right
            -0.15f, -0.5f, 0.0f, // shaft bottom left
            0.15f,  -0.5f, 0.0f, // shaft bottom right
    };

    /**
     * The head triangle, then the shaft as two triangles.
     */
    private short drawOrder[] = { 0, 1, 2, 3, 5, 4, 4, 5, 6 };

    static final int COORDS_PER_VERTEX = 3;
    private final int vertexStride = COORDS_PER_VERTEX * 4; // 4 bytes per float

    // Red, as the distance band of the markers
    float color[] = { 0.776f, 0.0f, 0.0f, 1.0f };

    /**
     * The arrow is plain geometry and colour, so it takes nothing from the context.
     */
    public Sprite(Context activityContext) {
        ByteBuffer bb = ByteBuffer.allocateDirect(arrowCoords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(arrowCoords);
        vertexBuffer.position(0);

        ByteBuffer dlb = ByteBuffer.allocateDirect(drawOrder.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(drawOrder);
        drawListBuffer.position(0);

        int vertexShader = ArGLRenderer.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int fragmentShader = ArGLRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

        shaderProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(shaderProgram, vertexShader);
        GLES20.glAttachShader(shaderProgram, fragmentShader);
        GLES20.glLinkProgram(shaderProgram);
    }

    /**
     * Draws the arrow with the given Model View Projection matrix.
     */
    public void draw(float[] mvpMatrix) {
        GLES20.glUseProgram(shaderProgram);

        mPositionHandle = GLES20.glGetAttribLocation(shaderProgram, "vPosition");
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        GLES20.glVertexAttribPointer(
                mPositionHandle, COORDS_PER_VERTEX,
                GLES20.GL_FLOAT, false,
                vertexStride, vertexBuffer);

        mColorHandle = GLES20.glGetUniformLocation(shaderProgram, "vColor");
        GLES20.glUniform4fv(mColorHandle, 1, color, 0);

        mMVPMatrixHandle = GLES20.glGetUniformLocation(shaderProgram, "uMVPMatrix");
        GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mvpMatrix, 0);

        GLES20.glDrawElements(
                GLES20.GL_TRIANGLES, drawOrder.length,
                GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

        GLES20.glDisableVertexAttribArray(mPositionHandle);
    }
}
