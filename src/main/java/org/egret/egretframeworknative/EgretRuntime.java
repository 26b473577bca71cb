/*
 * Holds the game's configuration and its activity, creates the GL view that runs the native
 * engine, and passes events to that engine on the GL thread. configEgretRuntime must come before
 * the view's surface is sized, because the renderer reads these package-private fields at that
 * point. getEgretRuntimeGLView must come before downloadGameZipSuccess, which queues onto the view
 * it stored. The secret key is static, so every instance shares it.
 */
package org.egret.egretframeworknative;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.File;

import org.egret.egretframeworknative.egretjni.EGTEditText;
import org.egret.egretframeworknative.gamesourcetool.EgretGameZipManager;

public class EgretRuntime {
	private static final String TAG = "EgretRuntime";
	private static final String RUNTIME_VERSION = "1.0.0";
	private static final String GAME_VERSION_FILE = "game.version";

	// Given by the engine; null while the game package has no password.
	private static String secretKey;

	/**
	 * Read directly by GL2JNIView's renderer when it starts the engine.
	 */
	String egretRoot;
	String gameId;
	String loaderUrl;
	String updateUrl;
	private Activity activity;
	private GL2JNIView glView;

	private static native void nativeGameZipReady();
	private static native void nativeStop();

	public static String getRuntimeVersion() {
		return RUNTIME_VERSION;
	}

	public static void setSecretKey(String key) {
		secretKey = key;
	}

	public void configEgretRuntime(String egretRoot, String gameId, String loaderUrl, String updateUrl) {
		this.egretRoot = egretRoot;
		this.gameId = gameId;
		this.loaderUrl = loaderUrl;
		this.updateUrl = updateUrl;
	}

	public void initEgretRuntime(Activity activity, EgretRuntimeCollecter.EgretRuntimeListener listener) {
		this.activity = activity;
		EgretRuntimeCollecter.setEgretRuntimeListener(listener);
		EgretLogLab.get().init(activity.getApplicationContext());
		EgretLogLab.get().setEgretLogLab(egretRoot, getRuntimeVersion());
	}

	public EGTEditText getEgretEditText(Context context) {
		return new EGTEditText(context);
	}

	public GL2JNIView getEgretRuntimeGLView(Context context) {
		glView = new GL2JNIView(context, this);
		return glView;
	}

	public Activity getCurrentActivity() {
		return activity;
	}

	/**
	 * The game package tests find the package URL in this file, written as one UTF string.
	 */
	public File getGameVersionFile() {
		return new File(egretRoot, GAME_VERSION_FILE);
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void downloadGameZipSuccess() {
		// Queued rather than called, so the native notice runs on the GL thread after the events
		// already queued there.
		glView.queueEvent(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "game zip ready");
				nativeGameZipReady();
			}
		});
	}

	public void destroy() {
		nativeStop();
		EgretGameZipManager.shoutDown();
		// Clearing the shared view makes later crash or exit reports pass a null activity.
		GL2JNIView.currentGl2jniview = null;
	}
}
