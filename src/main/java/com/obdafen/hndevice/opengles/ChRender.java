/*
 * Renders one bitmap as a textured quad through a minimal GLES 2 program. onSurfaceCreated
 * compiles the shaders and creates a linear, edge-clamped texture, and onSurfaceChanged records
 * the surface size. onDrawFrame clears to black, uploads the bitmap only when its reference has
 * changed, then draws the quad once per horizontal slice. bitmap is written by other threads and
 * read once per frame into a local, so each frame draws one consistent image.
 */
package com.obdafen.hndevice.opengles;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the latest frame as a texture over the whole surface, or SplitScreen times side by side
 * (2 for VR).
 */
public class ChRender implements GLSurfaceView.Renderer {
    /**
     * Number of equal-width viewports across the surface: 1 fills it, 2 shows the image twice for
     * VR.
     */
    public int SplitScreen = 1;
    public volatile Bitmap bitmap;
    /**
     * The bitmap now held in the texture, compared by reference so an unchanged frame is not
     * uploaded again.
     */
    private Bitmap uploaded;
    private int width, height, program, texture;
    /**
     * Four triangle-strip vertices of x, y, s, t floats (16 bytes each, 64 in all); t runs against
     * y, so the bitmap's top row, uploaded at t = 0, appears at the top of the screen.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(new float[]{-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0});

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, "attribute vec4 p; attribute vec2 t;"
                + " varying vec2 v; void main() { gl_Position = p; v = t; }"));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, "precision mediump float;"
                + " varying vec2 v; uniform sampler2D s; void main() { gl_FragColor = texture2D(s, v); }"));
        GLES20.glLinkProgram(program);
        int[] t = new int[1];
        GLES20.glGenTextures(1, t, 0);
        texture = t[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // A new surface brings a context whose texture is empty, so the next frame must upload
        // again.
        uploaded = null;
    }

    private static int shader(int type, String source) {
        int s = GLES20.glCreateShader(type);
        GLES20.glShaderSource(s, source);
        GLES20.glCompileShader(s);
        return s;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        Bitmap b = bitmap;
        if (b == null) return;
        GLES20.glUseProgram(program);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // A new frame must arrive as a new Bitmap object to be uploaded; pixels changed inside the
        // same object are not picked up.
        if (b != uploaded) {
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b, 0);
            uploaded = b;
        }
        int p = GLES20.glGetAttribLocation(program, "p");
        int t = GLES20.glGetAttribLocation(program, "t");
        quad.position(0);
        // A stride of 16 bytes steps one vertex; reading from float 0 gives positions and from
        // float 2 texture coordinates.
        GLES20.glVertexAttribPointer(p, 2, GLES20.GL_FLOAT, false, 16, quad);
        quad.position(2);
        GLES20.glVertexAttribPointer(t, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(p);
        GLES20.glEnableVertexAttribArray(t);
        int n = SplitScreen;
        for (int i = 0; i < n; i++) {
            // Slice i starts at i*width/n and is width/n wide; width 1920 with n = 2 gives
            // viewports at 0 and 960, each 960 wide.
            GLES20.glViewport(i * width / n, 0, width / n, height);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
    }
}
