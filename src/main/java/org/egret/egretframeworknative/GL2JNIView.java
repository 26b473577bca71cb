/*
 * A GLES 2 surface whose renderer drives the native engine. Each change in surface size starts the
 * engine with the runtime's configuration and the new size, and each frame calls into it. Key
 * presses reach the engine through the same GL-thread queue.
 */
package org.egret.egretframeworknative;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GL2JNIView extends GLSurfaceView {
	/**
	 * Holds the last view built; EgretRuntimeCollecter reads it and EgretRuntime.destroy clears
	 * it.
	 */
	public static GL2JNIView currentGl2jniview;

	private final EgretRuntime egretRuntime;

	private static native void nativeStart(String egretRoot, String gameId, String loaderUrl, String updateUrl,
			int width, int height);
	private static native void nativeFrame();
	private static native void nativeKeyDown(int keyCode);

	public GL2JNIView(Context context, EgretRuntime egretRuntime) {
		super(context);
		this.egretRuntime = egretRuntime;
		// GLSurfaceView requires the client version to be set before setRenderer.
		setEGLContextClientVersion(2);
		setRenderer(new Renderer());
		currentGl2jniview = this;
	}

	public EgretRuntime getEgretRuntime() {
		return egretRuntime;
	}

	public boolean postReturnKeyOrMenuKeyDown(final int keyCode) {
		if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU) {
			// Only back and menu are taken; false lets the caller handle any other key.
			return false;
		}
		queueEvent(new Runnable() {
			@Override
			public void run() {
				nativeKeyDown(keyCode);
			}
		});
		return true;
	}

	private class Renderer implements GLSurfaceView.Renderer {
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			nativeStart(egretRuntime.egretRoot, egretRuntime.gameId, egretRuntime.loaderUrl,
					egretRuntime.updateUrl, width, height);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			nativeFrame();
		}
	}
}
