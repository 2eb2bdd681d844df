/*
 * Host stand-in (Robolectric): an activity embedded in an ActivityGroup knows its parent, and its
 * finish() is handed to the parent, as on a device. Robolectric's own Activity shadow answers
 * null and finishes the child alone.
 */
package com.dormeren.stubs.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@Implements(Activity.class)
public class ShadowHostActivity extends ShadowActivity {

	@RealObject
	private Activity mReal;

	@Implementation
	@Override
	protected Activity getParent() {
		return ReflectionHelpers.getField(mReal, "mParent");
	}

	@Implementation
	@Override
	protected void finish() {
		Activity parent = getParent();
		if (null != parent) {
			parent.finishFromChild(mReal);
		} else {
			super.finish();
		}
	}
}
