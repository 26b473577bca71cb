package org.egret.egretframeworknative;

import android.app.Activity;

/**
 * The engine reports here that the game exited or crashed; each report reaches the listener with
 * the runtime's activity.
 */
public class EgretRuntimeCollecter {
	public interface EgretRuntimeListener {
		void onEgretRuntimeExit(Activity egretactivity);
		void onEgretRuntimeCrash(Activity egretactivity, String crashinfo);
	}

	private static EgretRuntimeListener listener;

	/**
	 * Set through EgretRuntime.initEgretRuntime. A later call replaces the earlier listener.
	 */
	static void setEgretRuntimeListener(EgretRuntimeListener runtimeListener) {
		listener = runtimeListener;
	}

	public static void reportExit() {
		if (listener != null) {
			listener.onEgretRuntimeExit(currentActivity());
		}
	}

	public static void reportCrash(String crashinfo) {
		if (listener != null) {
			listener.onEgretRuntimeCrash(currentActivity(), crashinfo);
		}
	}

	/**
	 * Null before any GL view exists, and after destroy has cleared it.
	 */
	private static Activity currentActivity() {
		GL2JNIView view = GL2JNIView.currentGl2jniview;
		return view == null ? null : view.getEgretRuntime().getCurrentActivity();
	}
}
