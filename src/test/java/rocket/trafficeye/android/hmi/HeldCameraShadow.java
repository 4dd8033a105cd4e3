/*
 * A Robolectric shadow that replaces both Camera.open overloads with versions that always throw,
 * so the code under test finds the camera unavailable.
 */
package rocket.trafficeye.android.hmi;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** A device whose camera another app holds: opening it fails, as Android's camera service refuses it. */
@Implements(Camera.class)
public class HeldCameraShadow extends ShadowCamera {
	@Implementation
	protected static Camera open(int cameraId) {
		throw new RuntimeException("Fail to connect to camera service");
	}

	@Implementation
	protected static Camera open() {
		throw new RuntimeException("Fail to connect to camera service");
	}
}
