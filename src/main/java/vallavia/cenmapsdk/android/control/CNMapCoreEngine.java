/*
 * Turns a center point and zoom into the set of tiles on screen, and finds each tile's bitmap.
 * setMapSageInfo must come before requestLocMap, since tile lookup and placement use the stage
 * size and center pixel. requestLocMap looks each tile up in memory, then on disk. Tiles still
 * missing are found through the iter* methods and downloaded elsewhere; saveMapTile then decodes
 * each one and writes its file, and updateMapTile caches it, indexes it and attaches it to the
 * visible tile. init must run before any disk access; destory writes the index so the next init
 * keeps the recency order.
 */
package vallavia.cenmapsdk.android.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import vallavia.cenmapsdk.android.CNCommon;
import vallavia.cenmapsdk.android.GeoPoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base map layer: a Web-Mercator grid of 256 px tiles, 2^scale tiles a side at scale (zoom level)
 * 3 to 17, the grid the tile servers use (level, tileX from the west, tileY from the north). The
 * stage is the view: mCenterPos is drawn at screen point (mCenter_x, mCenter_y). mCurTileMaps
 * holds the tiles covering it. Bitmaps are cached in memory (MAX_TILE_MAP_COUNT, most recent
 * first) and as files under <data dir>/MAP_CACHE_DIR_NAME, listed most-recent-first in an index
 * file, as CNTaxiCoreEngine does.
 */
class CNMapCoreEngine
{
	/**
	 * equals and hashCode compare all three fields, so ids work as HashMap keys and with list
	 * contains and remove.
	 */
	static class TileMapID
	{
		int mScaleNo;
		int mX;
		int mY;

		@Override
		public boolean equals(Object o)
		{
			if (!(o instanceof TileMapID))
				return false;
			TileMapID id = (TileMapID) o;
			return id.mScaleNo == mScaleNo && id.mX == mX && id.mY == mY;
		}

		@Override
		public int hashCode()
		{
			// For example, scale 14, x 1, y 2 gives (14 * 31 + 1) * 31 + 2 = 13487.
			return (mScaleNo * 31 + mX) * 31 + mY;
		}
	}

	static class TileMap
	{
		Bitmap mBitmap;
		Point mScrPos;
	}

	/** A point in degrees. */
	static class LL
	{
		double mLon;
		double mLat;
	}

	/**
	 * Memory cache capacity in bitmaps; addTileMapToMemory treats values below 1 as 1.
	 */
	static int MAX_TILE_MAP_COUNT = 0;
	static String MAP_CACHE_DIR_NAME = "mapcache";
	static String MAP_API_URL = "http://mapserver.example/map_day/";

	static void setMapAPI(String apiURL)
	{
		MAP_API_URL = apiURL;
	}

	private static final int TILE_SIZE = 256;
	private static final int MIN_SCALE_NO = 3;
	private static final int MAX_SCALE_NO = 17;
	/**
	 * Equatorial circumference in metres, used only by getFactScale.
	 */
	private static final double EARTH_CIRCUMFERENCE = 40075016.686;
	/**
	 * 128 * 1024 bytes, the size of the shared temporary buffer.
	 */
	private static final int CACHE_MAP_TILE_BYTE_SIZE = 128 * 1024;
	/**
	 * Most tile files kept on disk; beyond it the least recently used file is deleted.
	 */
	private static final int MAX_FLASH_TILE_MAP_COUNT = 1024;
	private static final String MAP_CACHE_MAP_POSTFIX = ".png";
	private static final String MAP_CACHE_ACC_INFO_FILE_NAME = "maptileaccess.info";

	/**
	 * 0 until requestLocMap sets a scale from 3 to 17.
	 */
	int mScale = 0;
	int mScreenW = 0;
	int mScreenH = 0;
	int mCenter_x = 0;
	int mCenter_y = 0;
	GeoPoint mCenterPos = new GeoPoint(0, 0);

	private String mStrAppDataDir = null;
	private ByteBuffer mTmpBuf = ByteBuffer.allocate(CACHE_MAP_TILE_BYTE_SIZE);
	private Map<TileMapID, TileMap> mCurTileMaps = new HashMap<TileMapID, TileMap>();
	private Iterator<TileMapID> mIterCurMapTile = null;
	private TileMapID mIterCurMapTileID = null;
	/**
	 * Ids whose tile file is on disk, most recently used first; the last entry is the one evicted.
	 */
	private ArrayList<TileMapID> mTileMapFlashCache = new ArrayList<TileMapID>();
	/**
	 * Recency order for mTileMapMemoryCache, most recent first; it holds exactly the cache's keys,
	 * so the last entry is the one evicted.
	 */
	private ArrayList<TileMapID> mTileMapMemorySortIDs = new ArrayList<TileMapID>();
	private Map<TileMapID, Bitmap> mTileMapMemoryCache = new HashMap<TileMapID, Bitmap>();

	/** Metres that 100 px cover at the equator at this zoom level, for a scale bar. */
	static int getFactScale(int scale_level)
	{
		// At scale 14: 40075016.686 * 100 / (256 * 16384) is about 955.46, which is truncated to
		// 955.
		return (int) (EARTH_CIRCUMFERENCE * 100 / ((double) TILE_SIZE * (1 << scale_level)));
	}

	static LL convertE62LonLat(GeoPoint pt)
	{
		LL ll = new LL();
		// E6 values are millionths of a degree: 120000000 becomes 120.0.
		ll.mLon = pt.lon / 1E6;
		ll.mLat = pt.lat / 1E6;
		return ll;
	}

	private static double worldX(double lon, int scale)
	{
		// Pixel column in a world 256 * 2^scale wide: at scale 3, longitude 0 gives 180 / 360 *
		// 2048 = 1024.
		return (lon + 180) / 360 * TILE_SIZE * (1 << scale);
	}

	private static double worldY(double lat, int scale)
	{
		// Clamping sin keeps the log finite at the poles, where (1 + 1) / (1 - 1) would be
		// infinite; latitude 0 gives half the world height.
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(lat))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE_SIZE * (1 << scale);
	}

	/** The tiles, as (x, y), that cover a scrW x scrH view with center drawn at (cx, cy). */
	static ArrayList<Point> getTileList(LL center, int scale, int scrW, int scrH, int cx, int cy)
	{
		ArrayList<Point> tiles = new ArrayList<Point>();
		if (scrW <= 0 || scrH <= 0)
			return tiles;
		// left and top are the world pixel shown at the view's top-left corner.
		double left = worldX(center.mLon, scale) - cx;
		double top = worldY(center.mLat, scale) - cy;
		int count = 1 << scale;
		// floor and ceil include tiles that are only partly visible. At scale 3, center 0,0, a
		// 480x800 view with cx 240 and cy 400 gives left 784 and top 624, so x runs from 3 to 4
		// and y from 2 to 5: eight tiles.
		for (int y = (int) Math.floor(top / TILE_SIZE); y < Math.ceil((top + scrH) / TILE_SIZE); y++)
		{
			for (int x = (int) Math.floor(left / TILE_SIZE); x < Math.ceil((left + scrW) / TILE_SIZE); x++)
			{
				// Ids outside the 2^scale grid are skipped, so the view does not wrap across the
				// antimeridian and areas off the world stay empty.
				if (x >= 0 && x < count && y >= 0 && y < count)
					tiles.add(new Point(x, y));
			}
		}
		return tiles;
	}

	/** The screen position of the tile's top-left corner. */
	static Point getTileDrawPosInScreen(LL center, Point tileXY, int scale, int cx, int cy)
	{
		// With the example above, tile (3, 2) is drawn at (3 * 256 - 1024 + 240, 2 * 256 - 1024 +
		// 400) = (-16, -112).
		return new Point((int) Math.round(tileXY.x * TILE_SIZE - worldX(center.mLon, scale) + cx),
				(int) Math.round(tileXY.y * TILE_SIZE - worldY(center.mLat, scale) + cy));
	}

	/** Loads the index file and reconciles it with the files in the cache directory. */
	int init(String strAppDataDir)
	{
		mStrAppDataDir = strAppDataDir;
		mTileMapFlashCache.clear();
		File root_dir = new File(getCacheDir());
		if (!root_dir.exists())
		{
			// A new directory has no index and no files, so there is nothing to load.
			root_dir.mkdirs();
			return 0;
		}
		try
		{
			File hFile = new File(getCacheDir() + MAP_CACHE_ACC_INFO_FILE_NAME);
			if (hFile.exists())
			{
				FileInputStream file_stream = new FileInputStream(hFile);
				int nFileSize = (int) hFile.length();
				byte[] tmpBuf = new byte[nFileSize];
				file_stream.read(tmpBuf, 0, nFileSize);
				file_stream.close();
				// Each record is 12 bytes; a trailing partial record is ignored, so a 30-byte file
				// gives two tiles.
				for (int nPos = 0; nPos + 12 <= nFileSize; nPos += 12)
				{
					TileMapID tileID = new TileMapID();
					tileID.mScaleNo = CNCommon.byteToint(tmpBuf[nPos], tmpBuf[nPos + 1], tmpBuf[nPos + 2], tmpBuf[nPos + 3]);
					tileID.mX = CNCommon.byteToint(tmpBuf[nPos + 4], tmpBuf[nPos + 5], tmpBuf[nPos + 6], tmpBuf[nPos + 7]);
					tileID.mY = CNCommon.byteToint(tmpBuf[nPos + 8], tmpBuf[nPos + 9], tmpBuf[nPos + 10], tmpBuf[nPos + 11]);
					// Index entries whose file is gone are dropped; the rest keep their order.
					if (new File(getCacheDir() + convertTileMapIDToFileName(tileID)).exists())
						mTileMapFlashCache.add(tileID);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Tile files the index does not list are added after the listed ones, up to the limit;
		// past it they are deleted.
		for (String strName : root_dir.list())
		{
			// Names that are not scale_x_y.png, such as the index file itself, give null and are
			// skipped.
			TileMapID tileID = convertFileNameToTileMapID(strName);
			if (tileID == null || mTileMapFlashCache.contains(tileID))
				continue;
			if (mTileMapFlashCache.size() < MAX_FLASH_TILE_MAP_COUNT)
				mTileMapFlashCache.add(tileID);
			else
				new File(getCacheDir() + strName).delete();
		}
		return 0;
	}

	/** Writes the index, 12 bytes per tile (scale, x, y), most recent first. */
	int destory()
	{
		byte[] tmpBuf = new byte[mTileMapFlashCache.size() * 12];
		for (int i = 0; i < mTileMapFlashCache.size(); i++)
		{
			TileMapID tileID = mTileMapFlashCache.get(i);
			CNCommon.intTobyte(tileID.mScaleNo, tmpBuf, i * 12);
			CNCommon.intTobyte(tileID.mX, tmpBuf, i * 12 + 4);
			CNCommon.intTobyte(tileID.mY, tmpBuf, i * 12 + 8);
		}
		try
		{
			// Overwrites the whole index. If destory is never called, the next init rebuilds the
			// list from the directory listing in listing order.
			FileOutputStream iostream = new FileOutputStream(getCacheDir() + MAP_CACHE_ACC_INFO_FILE_NAME);
			iostream.write(tmpBuf);
			iostream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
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

	int getMinScale()
	{
		return MIN_SCALE_NO;
	}

	int getMaxScale()
	{
		return MAX_SCALE_NO;
	}

	/** A buffer that holds one tile file, shared with CNTaxiCoreEngine. */
	ByteBuffer getTmpBuffer()
	{
		return mTmpBuf;
	}

	void setMapSageInfo(int w, int h, int cx, int cy)
	{
		mScreenW = w;
		mScreenH = h;
		mCenter_x = cx;
		mCenter_y = cy;
	}

	GeoPoint convertScr2Map(int x, int y)
	{
		// Inverse of convertMap2Scr: the screen offset from the center pixel is added to the
		// center's world pixel, then unprojected.
		double size = (double) TILE_SIZE * (1 << mScale);
		double wx = worldX(mCenterPos.lon / 1E6, mScale) + x - mCenter_x;
		double wy = worldY(mCenterPos.lat / 1E6, mScale) + y - mCenter_y;
		double lon = wx / size * 360 - 180;
		// Inverse of worldY: wy equal to half the world size gives latitude 0.
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
		return new GeoPoint(lat, lon);
	}

	Point convertMap2Scr(int lonE6, int latE6)
	{
		// Uses mScale and mCenterPos, so it only matches the screen after requestLocMap has set
		// them.
		return new Point((int) Math.round(worldX(lonE6 / 1E6, mScale) - worldX(mCenterPos.lon / 1E6, mScale) + mCenter_x),
				(int) Math.round(worldY(latE6 / 1E6, mScale) - worldY(mCenterPos.lat / 1E6, mScale) + mCenter_y));
	}

	/** The highest zoom level at which both spans fit in the stage. */
	int getZoomToSpan(int latSpanE6, int lonSpanE6)
	{
		// The latitude span is measured around the current center, because the Mercator stretch
		// grows with latitude.
		double lat = mCenterPos.lat / 1E6;
		int scale;
		// The search runs from 17 down and stops at 3 without testing it, so 3 is returned when no
		// higher level fits.
		for (scale = MAX_SCALE_NO; scale > MIN_SCALE_NO; scale--)
		{
			// Width of the longitude span: worldX(span) - worldX(0) = span / 360 * world size.
			double w = worldX(lonSpanE6 / 1E6, scale) - worldX(0, scale);
			double h = worldY(lat - latSpanE6 / 2E6, scale) - worldY(lat + latSpanE6 / 2E6, scale);
			if (w <= mScreenW && h <= mScreenH)
				break;
		}
		return scale;
	}

	/**
	 * Centers the stage on the point at this scale and rebuilds the tile set, taking bitmaps from
	 * memory, then from files. Returns 0, or -1 for a scale out of range.
	 */
	int requestLocMap(int lonE6, int latE6, int scale)
	{
		if (scale < MIN_SCALE_NO || scale > MAX_SCALE_NO)
			return -1;
		mScale = scale;
		mCenterPos = new GeoPoint(latE6, lonE6);
		LL center = convertE62LonLat(mCenterPos);
		// A new map replaces the old one instead of clearing it, so an iterator already walking
		// the old set is not disturbed.
		mCurTileMaps = new HashMap<TileMapID, TileMap>();
		for (Point ptTileXY : getTileList(center, mScale, mScreenW, mScreenH, mCenter_x, mCenter_y))
		{
			TileMapID tileID = new TileMapID();
			tileID.mScaleNo = mScale;
			tileID.mX = ptTileXY.x;
			tileID.mY = ptTileXY.y;
			TileMap tileMap = new TileMap();
			tileMap.mScrPos = getTileDrawPosInScreen(center, ptTileXY, mScale, mCenter_x, mCenter_y);
			tileMap.mBitmap = mTileMapMemoryCache.get(tileID);
			// A memory hit refreshes its recency; otherwise an indexed file is decoded, which also
			// puts the bitmap in memory.
			if (tileMap.mBitmap != null)
				markCache(mTileMapMemorySortIDs, tileID);
			else if (mTileMapFlashCache.contains(tileID))
				tileMap.mBitmap = loadFlashTile(tileID);
			// Either kind of hit marks the file as recently used, so it is evicted from disk
			// later.
			if (tileMap.mBitmap != null && mTileMapFlashCache.contains(tileID))
				markCache(mTileMapFlashCache, tileID);
			mCurTileMaps.put(tileID, tileMap);
		}
		return 0;
	}

	int removeLayer()
	{
		// Only the visible set is emptied; both caches keep their bitmaps and files.
		mCurTileMaps = new HashMap<TileMapID, TileMap>();
		return 0;
	}

	/** Empties the in-memory lists; the files stay on disk. */
	void clearCache()
	{
		// Files stay unindexed until updateMapTile sees them again, or until the next init lists
		// the directory.
		mTileMapFlashCache.clear();
		mTileMapMemorySortIDs.clear();
		mTileMapMemoryCache.clear();
	}

	TileMap getTileMap(TileMapID tileID)
	{
		return mCurTileMaps.get(tileID);
	}

	/** 0 while the iterator is on a tile, -1 once past the last. */
	int iterQueryTileMapBegin()
	{
		mIterCurMapTile = mCurTileMaps.keySet().iterator();
		return iterQueryTileMapNext();
	}

	int iterQueryTileMapNext()
	{
		mIterCurMapTileID = mIterCurMapTile.hasNext() ? mIterCurMapTile.next() : null;
		return mIterCurMapTileID != null ? 0 : -1;
	}

	TileMapID iterGetCurQueryTileMapID()
	{
		return mIterCurMapTileID;
	}

	/** MAP_API_URL + "scale/x/y.png", for example ".../map_day/14/13487/6208.png". */
	String iterGetCurQueryTileMapURL()
	{
		return CNCommon.server(MAP_API_URL) + mIterCurMapTileID.mScaleNo + "/" + mIterCurMapTileID.mX + "/"
				+ mIterCurMapTileID.mY + MAP_CACHE_MAP_POSTFIX;
	}

	boolean iterIsCurTileMapHasCache()
	{
		return mCurTileMaps.get(mIterCurMapTileID).mBitmap != null;
	}

	/**
	 * Decodes a downloaded tile and writes its bytes to the cache directory unless the file
	 * exists. Returns null when the bytes are not an image. Runs on the download threads.
	 */
	synchronized Bitmap saveMapTile(TileMapID tileID, byte[] bit_buf, int bit_buf_len, String strTag)
	{
		// The exists check and the write run under this object's lock, so two threads saving the
		// same tile write the file once.
		Bitmap bit_map = BitmapFactory.decodeByteArray(bit_buf, 0, bit_buf_len);
		if (bit_map == null)
			return null;
		File hFile = new File(getCacheDir() + convertTileMapIDToFileName(tileID));
		try
		{
			// An existing file is never rewritten.
			if (!hFile.exists())
			{
				FileOutputStream fos = new FileOutputStream(hFile);
				fos.write(bit_buf, 0, bit_buf_len);
				fos.close();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return bit_map;
	}

	/**
	 * Returns 2 and changes nothing when the tile is already in the file index (it came from the
	 * cache). Otherwise caches the bitmap, records its file and attaches it to the visible tile.
	 */
	int updateMapTile(TileMapID tileID, Bitmap bitmap, String tileSN)
	{
		// An indexed tile already came from disk through requestLocMap, so it is neither stored
		// again nor reattached here.
		if (mTileMapFlashCache.contains(tileID))
			return 2;
		addTileMapToMemory(tileID, bitmap);
		// The file exists when saveMapTile managed to write it; if that failed, the tile stays in
		// memory only.
		if (new File(getCacheDir() + convertTileMapIDToFileName(tileID)).exists())
		{
			// When the disk list is full, the least recently used id is removed and its file
			// deleted before the new id goes to the front.
			if (mTileMapFlashCache.size() >= MAX_FLASH_TILE_MAP_COUNT)
			{
				TileMapID deleteID = mTileMapFlashCache.remove(mTileMapFlashCache.size() - 1);
				new File(getCacheDir() + convertTileMapIDToFileName(deleteID)).delete();
			}
			markCache(mTileMapFlashCache, tileID);
		}
		// A tile that has left the view has no entry and is only cached.
		TileMap tile_map = mCurTileMaps.get(tileID);
		if (tile_map != null)
			tile_map.mBitmap = bitmap;
		return 0;
	}

	private String getCacheDir()
	{
		// Ends with a slash so file names can be appended directly, as in "<data dir>/mapcache/".
		return String.format("%s/%s/", mStrAppDataDir, MAP_CACHE_DIR_NAME);
	}

	/** A file that does not decode is dropped, so the tile is downloaded again. */
	private Bitmap loadFlashTile(TileMapID tileID)
	{
		File hFile = new File(getCacheDir() + convertTileMapIDToFileName(tileID));
		Bitmap bitmap = BitmapFactory.decodeFile(hFile.getPath());
		if (bitmap != null)
			addTileMapToMemory(tileID, bitmap);
		else if (mTileMapFlashCache.remove(tileID))
			hFile.delete();
		return bitmap;
	}

	/** At capacity the least recently used bitmap leaves the cache; a visible tile keeps it. */
	private void addTileMapToMemory(TileMapID tileID, Bitmap bitmap)
	{
		// Eviction happens only for a new id in a full cache; replacing the bitmap of a cached id
		// evicts nothing. With a limit of 2 and A and B cached, adding C removes whichever is last
		// in the sort list.
		if (mTileMapMemoryCache.size() >= Math.max(MAX_TILE_MAP_COUNT, 1) && !mTileMapMemoryCache.containsKey(tileID))
			mTileMapMemoryCache.remove(mTileMapMemorySortIDs.remove(mTileMapMemorySortIDs.size() - 1));
		mTileMapMemoryCache.put(tileID, bitmap);
		markCache(mTileMapMemorySortIDs, tileID);
	}

	/** Moves the id to the front of the list, or inserts it there. */
	private static void markCache(ArrayList<TileMapID> list, TileMapID tileID)
	{
		// remove compares with TileMapID.equals and scans the list, which can hold up to 1024 ids.
		list.remove(tileID);
		list.add(0, tileID);
	}

	private static String convertTileMapIDToFileName(TileMapID tileID)
	{
		// Scale 14, x 13487, y 6208 gives "14_13487_6208.png".
		return String.format("%d_%d_%d", tileID.mScaleNo, tileID.mX, tileID.mY) + MAP_CACHE_MAP_POSTFIX;
	}

	/** "14_13000_6000.png" gives scale 14, x 13000, y 6000; any other name gives null. */
	private static TileMapID convertFileNameToTileMapID(String strFileName)
	{
		String[] parts = strFileName.replace(MAP_CACHE_MAP_POSTFIX, "").split("_");
		// "1_2.png" has two parts and gives null; "a_1_2.png" has three, but parseInt fails and it
		// also gives null.
		if (!strFileName.endsWith(MAP_CACHE_MAP_POSTFIX) || parts.length != 3)
			return null;
		try
		{
			TileMapID tileID = new TileMapID();
			tileID.mScaleNo = Integer.parseInt(parts[0]);
			tileID.mX = Integer.parseInt(parts[1]);
			tileID.mY = Integer.parseInt(parts[2]);
			return tileID;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
