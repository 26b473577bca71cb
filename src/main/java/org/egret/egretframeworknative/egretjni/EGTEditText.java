/*
 * Adds nothing to EditText; the runtime layout holds one under the GL view.
 */
package org.egret.egretframeworknative.egretjni;

import android.content.Context;
import android.widget.EditText;

public class EGTEditText extends EditText {
	public EGTEditText(Context context) {
		super(context);
	}
}
