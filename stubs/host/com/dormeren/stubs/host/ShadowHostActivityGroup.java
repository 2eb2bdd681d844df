/*
 * Host stand-in (Robolectric): the same parent handling as ShadowHostActivity for activity
 * groups, which are activities too (see there).
 */
package com.dormeren.stubs.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

@Implements(ActivityGroup.class)
public class ShadowHostActivityGroup extends ShadowHostActivity {
}
