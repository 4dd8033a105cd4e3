/*
 * Keeps the context from init and the mode from start; stop sets the mode back to 0, and unInit
 * stops and then drops the context.
 */
package vallavia.cenmapsdk.android.location;

import android.content.Context;

/**
 * The SDK's location source. The app takes its fixes from its own location client, so this keeps
 * only the lifecycle that CNManager drives.
 */
public class CNLocationManager {
	private Context mContext = null;
	/**
	 * 0 while stopped.
	 */
	private int mMode = 0;

	public void init(Context context) {
		mContext = context;
	}

	public void unInit() {
		stop();
		mContext = null;
	}

	/** mode is the location source the caller asks for (CNManager asks for 3, GPS). */
	public void start(int mode) {
		mMode = mode;
	}

	public void stop() {
		mMode = 0;
	}
}
