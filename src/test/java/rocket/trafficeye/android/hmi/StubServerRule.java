package rocket.trafficeye.android.hmi;

import android.os.Environment;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.vallavia.GetXMLByHTTP;

import stubserver.StubServer;

/**
 * Starts the server replacement on a free port and points every host of the app at it: the online
 * parameter "url" (which Main applies at start), the map tiles, and GetXMLByHTTP's hosts for screens
 * opened without Main.
 */
public class StubServerRule extends ExternalResource {
	public StubServer server;

	@Override
	protected void before() throws Throwable {
		server = StubServer.start(0);
		System.setProperty("umeng.online.url", StubServer.onlineUrl(server.url()));
		System.setProperty("cenmap.server", server.url() + "/tiles");
		GetXMLByHTTP.endpoints = GetXMLByHTTP.bus_url = server.url();
		GetXMLByHTTP.imageUrl = server.url() + "/";
		GetXMLByHTTP.taxiUrl = server.url() + "/TaxiIndex/";
		GetXMLByHTTP.orderUrl = server.url() + "/OrderManager";
		// Each test has its own external storage; the reward sound that Main installs there at start.
		Main.SDCARD_PATH = Environment.getExternalStorageDirectory().toString();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Main.SDCARD_PATH + "/trafficeye_ol/data/connect_effect.mp3"),
				new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@Override
	protected void after() {
		System.clearProperty("umeng.online.url");
		System.clearProperty("cenmap.server");
		server.stop();
	}
}
