/*
 * A queued unit of work whose run returns an int.
 */
package vallavia.cenmapsdk.android.control;

/**
 * A job for CNThreadMgr: run() is called once on a worker thread.
 */
interface ICNThreadMsg {
	int run();
}
