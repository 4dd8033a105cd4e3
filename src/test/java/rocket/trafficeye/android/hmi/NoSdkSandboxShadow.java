/*
 * Shadow that answers false for every intent, so ActivityThread takes the ordinary launch path; it
 * applies only where a test's @Config lists it among the shadows.
 */
package rocket.trafficeye.android.hmi;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * ActivityThread asks whether an activity it launches belongs to an SDK sandbox, through a system
 * context and a package-manager call that Robolectric lacks. Main's tabs (LocalActivityManager)
 * are launched that way; none belongs to a sandbox.
 */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class NoSdkSandboxShadow {
	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		// Needs no context or package manager, which is why it never fails.
		return false;
	}
}
