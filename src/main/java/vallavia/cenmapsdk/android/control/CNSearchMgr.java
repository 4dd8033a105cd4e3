/*
 * Keeps two flags, started and permission, set by the manager's lifecycle calls: init clears both,
 * and destory stops and clears permission. procMsg returns false for every message.
 */
package vallavia.cenmapsdk.android.control;

import android.os.Message;

/**
 * Search results would come back as MSG_SEARCH_*; this app starts no search, so no message is
 * its own and procMsg handles none.
 */
public class CNSearchMgr {
	private boolean mStarted = false;
	private boolean mPermissionOk = false;

	void init() {
		mStarted = false;
		mPermissionOk = false;
	}

	void destory() {
		stop();
		mPermissionOk = false;
	}

	void start() {
		mStarted = true;
	}

	void stop() {
		mStarted = false;
	}

	void onPermissionOk() {
		mPermissionOk = true;
	}

	boolean procMsg(Message msg) {
		return false;
	}
}
