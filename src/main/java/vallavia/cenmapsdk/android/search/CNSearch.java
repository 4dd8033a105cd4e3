/*
 * Holds just an inited flag, which init sets and destory clears again.
 */
package vallavia.cenmapsdk.android.search;

/**
 * The POI and route searcher; this app calls only its lifecycle.
 */
public class CNSearch {
	private boolean mInited = false;

	public void init() {
		mInited = true;
	}

	public void destory() {
		mInited = false;
	}
}
