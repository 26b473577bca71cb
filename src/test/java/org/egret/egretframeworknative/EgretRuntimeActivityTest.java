/*
 * Drives EgretRuntimeActivity under Robolectric. The activity builds its layout with the edit text
 * under the GL view and routes only back and menu to the engine. On destroy it empties the layout
 * and forgets the GL view. It finishes or reports when the engine exits or crashes. Other tests
 * that need a running runtime use launch.
 */
package org.egret.egretframeworknative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import java.io.File;

import org.egret.egretframeworknative.egretjni.EGTEditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EgretRuntimeActivityTest {

	/** Launches the app as the home screen does, from the launcher intent the manifest declares. */
	public static ActivityController<EgretRuntimeActivity> launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Fails early if the manifest's launcher points elsewhere.
		assertEquals(EgretRuntimeActivity.class.getName(), intent.getComponent().getClassName());
		// setup runs create, start and resume, so the GL view and runtime exist on return.
		return Robolectric.buildActivity(EgretRuntimeActivity.class, intent).setup();
	}

	@Test
	public void launchShowsTheEditTextUnderTheGlViewAndSetsUpTheLog() {
		EgretRuntimeActivity activity = launch().get();
		assertEquals("org.egret.egretframeworknative", activity.getPackageName());
		// The layout is reached through a child found by its id.
		ViewGroup layout = (ViewGroup) activity.findViewById(99999).getParent();
		assertTrue(layout instanceof MainFrameLayout);
		assertEquals(2, layout.getChildCount());
		// Children are drawn in order, so the GL view, added second, is drawn over the edit text.
		assertTrue(layout.getChildAt(0) instanceof EGTEditText);
		assertTrue(layout.getChildAt(1) == GL2JNIView.currentGl2jniview);
		assertTrue(new File(activity.getFilesDir(), "egret").isDirectory());
	}

	@Test
	public void backAndMenuGoToTheEngineOtherKeysDoNot() {
		EgretRuntimeActivity activity = launch().get();
		// True means the key was taken, and the activity stays open, so back does not close it.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void destroyEmptiesTheLayoutAndForgetsTheGlView() {
		ActivityController<EgretRuntimeActivity> controller = launch();
		ViewGroup layout = (ViewGroup) controller.get().findViewById(99999).getParent();
		// Runs the lifecycle through to destroy, as the system would when the activity is left.
		controller.pause().stop().destroy();
		assertEquals(0, layout.getChildCount());
		assertNull(GL2JNIView.currentGl2jniview);
	}

	@Test
	public void engineExitFinishesTheActivity() {
		EgretRuntimeActivity activity = launch().get();
		// The activity is the runtime listener, so the exit report reaches it and it finishes.
		EgretRuntimeCollecter.reportExit();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Overrides the crash callback to record its arguments instead of running the activity's own
	 * handling.
	 */
	public static class CrashRecordingActivity extends EgretRuntimeActivity {
		Activity crashedActivity;
		String crashinfo;

		@Override
		public void onEgretRuntimeCrash(Activity egretactivity, String crashinfo) {
			this.crashedActivity = egretactivity;
			this.crashinfo = crashinfo;
		}
	}

	@Test
	public void engineCrashReachesTheListenerWithItsText() {
		CrashRecordingActivity activity = Robolectric.buildActivity(CrashRecordingActivity.class).setup().get();
		EgretRuntimeCollecter.reportCrash("engine crashed");
		assertEquals("engine crashed", activity.crashinfo);
		// The collecter finds the activity through the current GL view's runtime, so it is this
		// same instance.
		assertTrue(activity.crashedActivity == activity);
	}
}
