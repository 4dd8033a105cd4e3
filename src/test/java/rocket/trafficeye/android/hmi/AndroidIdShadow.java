/*
 * A Robolectric shadow of Settings.Secure. It answers ANDROID_ID with a fixed value and passes
 * every other key to the shadowed settings store for user 0.
 */
package rocket.trafficeye.android.hmi;

import android.content.ContentResolver;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/**
 * Every device has an ANDROID_ID, which the app uses as its device id (X-PID) where Android gives
 * it no IMEI; Robolectric's settings have none. This shadow gives the sandbox device one.
 */
@Implements(Settings.Secure.class)
public class AndroidIdShadow extends ShadowSettings.ShadowSecure {
	/**
	 * Package-visible, so tests in this package can compare the device id against it.
	 */
	static final String ID = "3f2504e04f8911d3";

	@Implementation
	protected static String getString(ContentResolver resolver, String name) {
		return Settings.Secure.ANDROID_ID.equals(name) ? ID : getStringForUser(resolver, name, 0);
	}
}
