/*
 * Sets the ES 2 client version before setRenderer, which GLSurfaceView requires; the renderer's
 * callbacks run on the GL thread, so the activity's initDE and doFlip run there rather than on the
 * main thread.
 */
package com.vellaro.androidframework;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The activity's content: an OpenGL ES 2 view whose renderer starts the engine on the first
 * surface and flips it every frame.
 */
class DEAndroidFrameworkViewGLES2 extends GLSurfaceView {

	public DEAndroidFrameworkViewGLES2(Context context, final DEAndroidFrameworkActivity activity) {
		super(context);
		setEGLContextClientVersion(2);
		// The context is kept across pauses, so the surface is created once.
		setPreserveEGLContextOnPause(true);
		setRenderer(new Renderer() {
			private boolean initialized = false;

			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				// The flag keeps initDE to a single call even if onSurfaceCreated runs again for
				// the same renderer.
				if (!initialized) {
					initialized = true;
					activity.initDE();
				}
			}

			public void onSurfaceChanged(GL10 gl, int width, int height) {
			}

			public void onDrawFrame(GL10 gl) {
				activity.doFlip();
			}
		});
	}
}
