/*
 * Base for map screens opened over Main: it starts the application's shared location client
 * whenever one of them comes to the front, and stops it when that screen leaves.
 */
package rocket.trafficeye.android.hmi;

import vallavia.cenmapsdk.android.map.CNMapActivity;

/**
 * A map screen opened over Main that follows the GPS (its locationChanged). Main stops the app's
 * location client when it pauses, so this screen keeps it running while it is in front.
 */
public abstract class LocatingMapActivity extends CNMapActivity {
	@Override
	protected void onResume() {
		super.onResume();
		((TrafficeyeOlApp) getApplication()).mLocationClient.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		((TrafficeyeOlApp) getApplication()).mLocationClient.stop();
	}
}
