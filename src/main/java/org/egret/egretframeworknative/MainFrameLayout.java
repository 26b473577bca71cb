/*
 * Adds nothing to FrameLayout; tests find the edit text and GL view in it.
 */
package org.egret.egretframeworknative;

import android.content.Context;
import android.widget.FrameLayout;

public class MainFrameLayout extends FrameLayout {
	public MainFrameLayout(Context context) {
		super(context);
	}
}
