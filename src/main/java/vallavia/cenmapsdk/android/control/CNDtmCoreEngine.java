/*
 * Keeps the traffic overlay's tiles in step with the base map's grid. On a worker, requestDtm
 * builds a new set of tile ids for the view into the caller's outTiles and fills in bitmaps still
 * in memory. The iter* methods then walk mCurTileMaps so tiles without a bitmap can be downloaded.
 * saveMapTile decodes a download, and updateMapTile caches that bitmap and attaches it to the
 * visible tile. calcTileMapPos places the tiles against CNMapCoreEngine's current center and
 * scale. requestDtm, updateMapTile and destory lock this object, since worker threads and other
 * callers both touch the memory cache.
 */
package vallavia.cenmapsdk.android.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import vallavia.cenmapsdk.android.CNCommon;
import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.control.CNMapCoreEngine.TileMapID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Traffic layer: traffic tile images on the base map's grid, fetched from TRAFFIC_TILE_API_URL.
 * Traffic is live, so tiles are kept in memory only, and for less than the 5-minute refresh.
 * The city traffic data (updateDtm) comes in a binary format this SDK does not read, so no city
 * is requested and a tile is never drawn from it.
 */
class CNDtmCoreEngine
{
	static class DtmTile
	{
		Bitmap mBitmap;
		Point mScrPos;
	}

	static class DtmHeadCity
	{
		String mCityNum;
	}

	/**
	 * Memory cache capacity in bitmaps; removeEldestEntry uses max(count, 1), so 0 or a negative
	 * value still keeps one bitmap.
	 */
	static int MAX_DTM_MAP_COUNT = 0;
	private static String TRAFFIC_TILE_API_URL = "http://mapserver.example/traffic/";

	static void setTrafficTileAPI(String apiURL)
	{
		TRAFFIC_TILE_API_URL = apiURL;
	}

	/**
	 * 4 * 60 * 1000 = 240000 ms; the whole memory cache is dropped once this has passed since the
	 * last drop.
	 */
	private static final long TILE_EXPIRE_MILLIS = 4 * 60 * 1000;

	/** The view's tiles, replaced as a whole by CNMapMgr on the main thread. */
	Map<TileMapID, DtmTile> mCurTileMaps = new HashMap<TileMapID, DtmTile>();
	/**
	 * Access-ordered (third argument true): each get moves an entry to the end, so the eldest
	 * entry is the least recently used. For example, with a limit of 2, putting A and B, getting
	 * A, then putting C evicts B.
	 */
	private Map<TileMapID, Bitmap> mTileMapMemoryCache = new LinkedHashMap<TileMapID, Bitmap>(16, 0.75f, true)
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<TileMapID, Bitmap> eldest)
		{
			return size() > Math.max(MAX_DTM_MAP_COUNT, 1);
		}
	};
	/**
	 * Time of the last cache drop; it starts at 0, so the first requestDtm always clears the cache
	 * and stamps the time.
	 */
	private long mCacheTime = 0;
	/**
	 * Cursor shared by the iter* methods; iterQueryTileMapBegin must run before Next or any
	 * iterGet* call.
	 */
	private Iterator<TileMapID> mIterCurMapTile = null;
	private TileMapID mIterCurMapTileID = null;

	int init(String strAppDataDir)
	{
		return 0;
	}

	synchronized int destory()
	{
		mTileMapMemoryCache.clear();
		mCurTileMaps = new HashMap<TileMapID, DtmTile>();
		return 0;
	}

	int start()
	{
		return 0;
	}

	int stop()
	{
		return 0;
	}

	/**
	 * The same tile grid as the base map, built from CNMapCoreEngine.getTileList; a view with zero
	 * or negative size gives an empty list.
	 */
	ArrayList<TileMapID> calcRequestTile(int scale, int w, int h, int cx, int cy, GeoPoint center)
	{
		ArrayList<TileMapID> listIDs = new ArrayList<TileMapID>();
		for (Point pt : CNMapCoreEngine.getTileList(CNMapCoreEngine.convertE62LonLat(center), scale, w, h, cx, cy))
		{
			TileMapID tileID = new TileMapID();
			tileID.mScaleNo = scale;
			tileID.mX = pt.x;
			tileID.mY = pt.y;
			listIDs.add(tileID);
		}
		return listIDs;
	}

	/**
	 * Runs on a traffic worker. Puts the view's tiles in outTiles, each with its bitmap when one
	 * younger than TILE_EXPIRE_MILLIS is in memory, and returns the cities whose data the view
	 * needs: none, since that data is not read.
	 */
	synchronized ArrayList<DtmHeadCity> requestDtm(int scale, int w, int h, int cx, int cy, GeoPoint center,
			Map<TileMapID, DtmTile> outTiles)
	{
		// Expiry applies to the whole cache at once, not to each tile, so a bitmap cached just
		// before the drop is lost too; no cached bitmap is ever older than TILE_EXPIRE_MILLIS.
		if (System.currentTimeMillis() - mCacheTime >= TILE_EXPIRE_MILLIS)
		{
			mTileMapMemoryCache.clear();
			mCacheTime = System.currentTimeMillis();
		}
		for (TileMapID tileID : calcRequestTile(scale, w, h, cx, cy, center))
		{
			// A fresh tile without mScrPos; a null mBitmap marks it as still to be fetched, which
			// iterIsCurTileMapHasCache reports as false.
			DtmTile tile = new DtmTile();
			tile.mBitmap = mTileMapMemoryCache.get(tileID);
			outTiles.put(tileID, tile);
		}
		return new ArrayList<DtmHeadCity>();
	}

	/** City traffic data: its format is not known here, so it is not used. */
	void updateDtm(String cityNum, byte[] buf, Object unused)
	{
	}

	/** Decodes a downloaded traffic tile; null when the bytes are not an image. */
	DtmTile saveMapTile(TileMapID tileID, byte[] buf, int len, String strTag)
	{
		// decodeByteArray returns null when the bytes do not form an image.
		Bitmap bitmap = BitmapFactory.decodeByteArray(buf, 0, len);
		if (bitmap == null)
			return null;
		DtmTile tile = new DtmTile();
		tile.mBitmap = bitmap;
		return tile;
	}

	synchronized void updateMapTile(TileMapID tileID, DtmTile dtmTile)
	{
		// The bitmap always goes to the cache; it is attached to a tile only if that id is still
		// in the current set, because a tile that has left the view has no entry.
		mTileMapMemoryCache.put(tileID, dtmTile.mBitmap);
		DtmTile tile = mCurTileMaps.get(tileID);
		if (tile != null)
			tile.mBitmap = dtmTile.mBitmap;
	}

	/** Would redraw the tile from new city data; without that data the tile image stays. */
	void updateMapTileBitmap(TileMapID tileID)
	{
	}

	/** The view's tile when it has a bitmap, else null. */
	DtmTile getCurrentDtmTileById(TileMapID tileID)
	{
		DtmTile tile = mCurTileMaps.get(tileID);
		return tile != null && tile.mBitmap != null ? tile : null;
	}

	/** Places the tiles for the base map's current center; tiles of another scale get no place. */
	void calcTileMapPos()
	{
		CNMapCoreEngine map_core_engine = CNManager.getMgr().getMapMgr().mMapEngine;
		for (Map.Entry<TileMapID, DtmTile> entry : mCurTileMaps.entrySet())
		{
			TileMapID tileID = entry.getKey();
			// Tiles of another scale get a null position, so they have no place on screen until
			// they are requested again at the current scale.
			entry.getValue().mScrPos = tileID.mScaleNo != map_core_engine.mScale ? null
					: CNMapCoreEngine.getTileDrawPosInScreen(CNMapCoreEngine.convertE62LonLat(map_core_engine.mCenterPos),
							new Point(tileID.mX, tileID.mY), tileID.mScaleNo, map_core_engine.mCenter_x, map_core_engine.mCenter_y);
		}
	}

	/** 0 while the iterator is on a tile, -1 once past the last. */
	int iterQueryTileMapBegin()
	{
		// The iterator walks the map held at this moment; replacing mCurTileMaps later does not
		// change which ids it yields.
		mIterCurMapTile = mCurTileMaps.keySet().iterator();
		return iterQueryTileMapNext();
	}

	int iterQueryTileMapNext()
	{
		// After the last id every further call keeps returning -1, because hasNext stays false.
		mIterCurMapTileID = mIterCurMapTile.hasNext() ? mIterCurMapTile.next() : null;
		return mIterCurMapTileID != null ? 0 : -1;
	}

	TileMapID iterGetCurQueryTileMapID()
	{
		return mIterCurMapTileID;
	}

	/** TRAFFIC_TILE_API_URL + "scale/x/y.png". */
	String iterGetCurQueryTileMapURL()
	{
		// For scale 14, x 13487, y 6208 the result is the value from CNCommon.server followed by
		// "14/13487/6208.png".
		return CNCommon.server(TRAFFIC_TILE_API_URL) + mIterCurMapTileID.mScaleNo + "/" + mIterCurMapTileID.mX + "/"
				+ mIterCurMapTileID.mY + ".png";
	}

	boolean iterIsCurTileMapHasCache()
	{
		// The current id must be a key of mCurTileMaps; true means the tile already has a bitmap
		// and needs no download.
		return mCurTileMaps.get(mIterCurMapTileID).mBitmap != null;
	}
}
