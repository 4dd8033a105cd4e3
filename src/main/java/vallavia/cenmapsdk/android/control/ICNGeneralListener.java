/*
 * Two callbacks report the network check and the permission check as integer codes.
 */
package vallavia.cenmapsdk.android.control;

/**
 * Told the outcome of the manager's network and logon steps; 0 means success.
 */
public interface ICNGeneralListener {
	void onGetNetworkState(int iError);

	void onGetPermissionState(int iError);
}
