/*
 * Hosts the Egret runtime in a full-screen activity. After the native egret library loads,
 * onCreate configures the runtime with a path under the app's files directory and stacks the
 * runtime's text input and GL view in a MainFrameLayout. Key and lifecycle events go to the GL
 * view, and a runtime exit request finishes the runtime's current activity.
 */
package org.egret.egretframeworknative;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;

import org.egret.egretframeworknative.egretjni.EGTEditText;

public class EgretRuntimeActivity extends Activity implements EgretRuntimeCollecter.EgretRuntimeListener {
	public static final String LOG_TAG = "EgretRuntimeActivity";

	static {
		// Runs once when the class loads, before onCreate builds the runtime.
		System.loadLibrary("egret");
	}

	FrameLayout framelayout = null;
	EgretRuntime egretRuntime;
	GL2JNIView view;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(LOG_TAG,"Runtime Version = " + EgretRuntime.getRuntimeVersion());
			
		egretRuntime = new EgretRuntime();
		egretRuntime.configEgretRuntime(
				new File(this.getFilesDir(), "egret").getAbsolutePath(),
				"local",
				"",
				"");
		
		egretRuntime.initEgretRuntime(this, this);
		
		ViewGroup.LayoutParams framelayout_params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
       
		framelayout = new MainFrameLayout(this);
		framelayout.setLayoutParams(framelayout_params);
		EGTEditText edittext = egretRuntime.getEgretEditText(this);
		// The edit text is added first, so the GL view added next is drawn above it.
		framelayout.addView(edittext);

		view = egretRuntime.getEgretRuntimeGLView(this);
		view.setId(99999);
		
		framelayout.addView(view);

		setContentView(framelayout);

	}

	@Override
	public boolean onKeyDown(int pKeyCode, KeyEvent pKeyEvent) {
		Log.i(LOG_TAG,"onKeyDown");
		switch (pKeyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_MENU:
			// With a null view, back and menu fall through to the default handler.
			if (this.view != null) {
				return this.view.postReturnKeyOrMenuKeyDown(pKeyCode);
			}
		default:
			return super.onKeyDown(pKeyCode, pKeyEvent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Assumes onCreate has set view; onPause and onResume pass the lifecycle on to it.
		this.view.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.view.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.view.clearFocus();
		
		this.framelayout.removeView(this.view);
		this.framelayout.removeAllViews();
		this.framelayout.removeAllViewsInLayout();
		
		this.framelayout = null;
		// The views are removed from the layout before the runtime is destroyed.
		this.egretRuntime.destroy();

		this.view = null;
		

		System.gc();
		Log.i(LOG_TAG,"onDestroy");
	}
	@Override
	public void finalize() throws Throwable {
		super.finalize();
		Log.i(LOG_TAG,"EgretRuntimeActivity finalize");
	}

	@Override
	public void onEgretRuntimeExit(Activity egretactivity) {
        egretRuntime.getCurrentActivity().finish();
	}

	@Override
	public void onEgretRuntimeCrash(Activity egretactivity, String crashinfo) {
		
	}

}
