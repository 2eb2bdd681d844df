/*
 * Host stand-in (Robolectric): on SDK 35 the platform asks SdkSandboxActivityAuthority whether an
 * embedded activity (LocalActivityManager) belongs to the SDK sandbox, and that call throws
 * under Robolectric. No activity of this app is a sandbox activity.
 */
package com.dormeren.stubs.host;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
