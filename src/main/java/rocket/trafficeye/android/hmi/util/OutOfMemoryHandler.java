package rocket.trafficeye.android.hmi.util;

import android.os.Debug;

public class OutOfMemoryHandler {

	public static final long TRESHOLD_HEAP_SIZE = 20400000;

	/**
	 * Native heap size is converted from bytes to kilobytes before comparing with the threshold.
	 */
	public static void gcIfAllocateOutOfHeapSize() {
		if (Debug.getNativeHeapAllocatedSize() / 1024 >= TRESHOLD_HEAP_SIZE) {
			OutOfMemoryHandler.handle();
		}
	}

	public static void handle() {
		System.gc();
	}
}
