/*
 * Holds static settings for the annotation layer: a tile count limit and a server address that
 * setAnnoteAPI replaces.
 */
package vallavia.cenmapsdk.android.control;

/**
 * The traffic event layer: only configured, since this app shows no events on the map.
 */
class CNAnnoteCoreEngine
{
	static int MAX_TILE_MAP_COUNT = 0;
	private static String ANNOTE_API_URL = "http://tiles.example/anno/";

	static void setAnnoteAPI(String apiURL)
	{
		ANNOTE_API_URL = apiURL;
	}
}
