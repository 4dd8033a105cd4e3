package rocket.trafficeye.android.hmi.util;

import android.os.Debug;

public class OutOfMemoryHandler {

	public static final long TRESHOLD_HEAP_SIZE = 20400000;

	/**
	 * Native heap size in bytes is compared with the threshold, also in bytes.
	 */
	public static void gcIfAllocateOutOfHeapSize() {
		if (Debug.getNativeHeapAllocatedSize() >= TRESHOLD_HEAP_SIZE) {
			OutOfMemoryHandler.handle();
		}
	}

	public static void handle() {
		System.gc();
	}
}
