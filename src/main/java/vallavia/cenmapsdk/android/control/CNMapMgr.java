/*
 * Coordinates a tiled map view: it holds the view state (stage size, center pixel, geographic
 * center, zoom), asks CNMapCoreEngine which tiles cover it, and queues one download message per
 * tile on the shared thread manager. Each message downloads in its run method, then posts itself
 * back as MSG_MAP_UPDATED; procMsg applies the result only if the tile is still in the current
 * set, then tells the update listener to redraw. Traffic and taxi layers follow the same request,
 * download and post-back cycle through their own engines, with traffic first resolving cities and
 * then tiles on a separate thread manager. Timers drive animated panning and a periodic traffic
 * refresh through a Handler; init, start, stop and destory bracket the lifecycle, and several view
 * calls do nothing until start or onPermissionOk has run.
 */
package vallavia.cenmapsdk.android.control;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import vallavia.cenmapsdk.android.CNCommon;
import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.control.CNDtmCoreEngine.DtmHeadCity;
import vallavia.cenmapsdk.android.control.CNDtmCoreEngine.DtmTile;
import vallavia.cenmapsdk.android.control.CNMapCoreEngine.TileMap;
import vallavia.cenmapsdk.android.control.CNMapCoreEngine.TileMapID;
import vallavia.cenmapsdk.android.map.CNMapView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class CNMapMgr {
	/**
	 * Optional geographic bounds in E6 units; if any of the four is zero or negative,
	 * ptInBoundRect accepts every point.
	 */
	public static int BOUND_MIN_LONGITUDE = 0;
	public static int BOUND_MIN_LATITUDE = 0;
	public static int BOUND_MAX_LONGITUDE = 0;
	public static int BOUND_MAX_LATITUDE = 0;

	static Paint mMapTilePaint = new Paint();
	/**
	 * Daemon timer for the once-a-second taxi clock; replaced on each setTaxi(true) and cancelled
	 * on setTaxi(false) and in destory.
	 */
	Timer taxiTimer;

	private ICNMapUpdateListener mMapListener = null;

	public void setMapUpdateListener(ICNMapUpdateListener l) {
		mMapListener = l;
	}

	/**
	 * 1.设置地图服务 2.设置路况 3.设置交通事件 模块都通过服务接口来访问服务器，接口URL的配置在各模块管理类中
	 * @param mapURL 地图服务
	 * @param trafficURL 路况
	 * @param eventURL 交通事件
	 */
	public static void setAPIURL(String mapURL, String trafficURL,
			String eventURL) {
		// A null or empty URL leaves that module's current endpoint unchanged, so each of the
		// three can be set on its own.
		if (mapURL != null && !mapURL.equals(""))
			CNMapCoreEngine.setMapAPI(mapURL);

		if (trafficURL != null && !trafficURL.equals(""))
			CNDtmCoreEngine.setTrafficTileAPI(trafficURL);

		if (eventURL != null && !eventURL.equals(""))
			CNAnnoteCoreEngine.setAnnoteAPI(eventURL);
	}

	private boolean mPermissionOk = false;
	private boolean mStarted = false;

	private int mMapStageW = 0;
	private int mMapStageH = 0;
	/**
	 * Stage center in screen pixels; -1 in both means not yet set, so the first setMapStageSize
	 * places it at the middle of the stage.
	 */
	private int mMapStageCenterX = -1;
	private int mMapStageCenterY = -1;
	private boolean mEnableIts = false;
	/**
	 * Set when taxi tiles must be fetched again even if cached; download_taxidata clears it once
	 * taxiTileCount reaches the taxi engine's tile count.
	 */
	private boolean mNeedRefreshTaxi = false;
	private boolean mEnableTaxi = false;
	private int taxiTileCount = 0;

	private GeoPoint mMapCenterPT = new GeoPoint(39977770, 116466670);
	public int mCurScale = 0;
	public int mMaxScale = 0;
	public int mMinScale = 0;

	private Bitmap mLandBmp = null;

	/**
	 * Tiles of the current view; requestMap swaps in a new map each time, carrying over the
	 * objects of tiles that stay visible so their download flags persist.
	 */
	private Map<TileMapID, MyTileMap> mMapUnitMap = new HashMap<TileMapID, MyTileMap>();

	/**
	 * Parallel maps keyed by timer ID, one java.util.Timer and its task per ID, so setTimer
	 * refuses a second timer for a live ID and killTimer cancels both.
	 */
	private Map<Integer, Timer> mMapTimer = new HashMap<Integer, Timer>();
	private Map<Integer, MyTaskTimer> mMapTimerTask = new HashMap<Integer, MyTaskTimer>();
	private MyTimerHandler mTimerHandler = new MyTimerHandler();

	CNMapCoreEngine mMapEngine = new CNMapCoreEngine();
	CNDtmCoreEngine mDtmEngine = new CNDtmCoreEngine();
	CNTaxiCoreEngine mTaxiEngine = new CNTaxiCoreEngine();

	/**
	 * Pending city traffic requests, keyed by city number. The DTM worker adds them and the map's
	 * thread removes them, so the map is a concurrent one.
	 */
	private Map<String, MyDtmMapMsg> mReqMapDtm = new ConcurrentHashMap<String, MyDtmMapMsg>();
	/**
	 * Traffic tile messages of the current view, replaced as a whole by MyDtmTotalMsg.doDtm.
	 */
	private Map<TileMapID, MyDtmTileMsg> mDtmUnitMap = new HashMap<TileMapID, MyDtmTileMsg>();
	CNDtmThreadMgr mDtmThreadMgr = new CNDtmThreadMgr();

	/**
	 * The latest whole-view traffic request; requestDtm flags the previous one as exited before
	 * replacing it, so a superseded request does nothing when it runs or is applied.
	 */
	MyDtmTotalMsg mMyDtmTotalMsg = null;

	private static final int TIMER_MOVE_ANIMATING_ID = 1;
	private static final int TIMER_MOVE_ANIMATING_ELAPSE = 30;

	private static final int TIMER_ITM_UPDATED_ID = 2;
	/**
	 * 300000 ms, so traffic is requested again every five minutes while it is enabled.
	 */
	private static final int TIMER_ITM_UPDATED_ELAPSE = 300000;
	/**
	 * Current pan animation; null when none runs, and the timer handler compares each incoming
	 * tick against it.
	 */
	private MyMapMovingMsg mMovingMsg = null;

	CNMapMgr() {

	}

	/**
	 * Resets view state to defaults, initialises the three engines with the manager's storage path
	 * and sets the zoom to the middle of the engine's range, e.g. min 3 and max 18 give (3 + 18) /
	 * 2 = 10 by integer division. Only the taxi engine's init result is returned.
	 */
	int init() {
		mDtmThreadMgr.init();

		mPermissionOk = false;
		mStarted = false;

		mMapStageCenterX = -1;
		mMapStageCenterY = -1;

		mMapStageW = 0;
		mMapStageH = 0;

		mEnableIts = false;

		mMapCenterPT.setLongitudeE6(116466670);
		mMapCenterPT.setLatitudeE6(39977770);
		mCurScale = 0;
		mMaxScale = 0;
		mMinScale = 0;

		mMapEngine.init(CNManager.getMgr().getAbsolutePath());
		mDtmEngine.init(CNManager.getMgr().getAbsolutePath());
		int ret = mTaxiEngine.init(CNManager.getMgr().getAbsolutePath());

		mMinScale = mMapEngine.getMinScale();
		mMaxScale = mMapEngine.getMaxScale();
		mCurScale = (mMinScale + mMaxScale) / 2;

		mLandBmp = CNCommon.loadBmpFromAsset(CNManager.getMgr().getContext(),
				"land.png");

		return ret;
	}

	int destory() {
		// stop runs first so timers and queued downloads are gone before the engines are torn
		// down.
		stop();
		if (taxiTimer != null)
			taxiTimer.cancel();
		mMapEngine.destory();
		mDtmEngine.destory();
		int ret = mTaxiEngine.destory();

		mDtmThreadMgr.destory();

		mPermissionOk = false;
		mStarted = false;

		return ret;
	}

	public int start() {
		int ret = 0;
		// Guarded by mStarted, so a repeated call does nothing and returns 0; otherwise the result
		// is the taxi engine's start result.
		if (mStarted == false) {
			mDtmThreadMgr.start();

			mMapEngine.start();
			mDtmEngine.start();
			ret = mTaxiEngine.start();
			mStarted = true;
		}

		return ret;
	}

	public int stop() {
		int ret = 0;
		if (mStarted == true) {
			stopAnimate();
			// Cancels every timer, including the traffic refresh timer, then withdraws all queued
			// downloads before the engines stop.
			for (int timer_id : mMapTimer.keySet()) {
				Timer timer = mMapTimer.get(timer_id);
				timer.cancel();
			}
			mMapTimer.clear();

			for (int timer_id : mMapTimerTask.keySet()) {
				MyTaskTimer timertask = mMapTimerTask.get(timer_id);
				timertask.cancel();
			}
			mMapTimerTask.clear();

			clearDownloadMsg();

			mMapEngine.stop();
			mDtmEngine.stop();
			mTaxiEngine.stop();

			ret = mDtmThreadMgr.stop();

			mStarted = false;
		}

		return ret;
	}

	public void setMapStageSize(int src_w, int src_h) {
		// Sizes passed before start are ignored and not remembered.
		if (mStarted == false) {
			return;
		}
		// On a real size change the old tiles no longer match the stage, so the animation and
		// queued downloads are dropped first.
		if (mMapStageW != src_w || mMapStageH != src_h) {
			stopAnimate();
			clearDownloadMsg();

			if (mMapStageCenterX == -1 && mMapStageCenterY == -1) {
				mMapStageCenterX = src_w / 2;
				mMapStageCenterY = src_h / 2;
			} else {
				// Keeps the center at the same fraction of the stage: a center x of 240 on a
				// 480-wide stage becomes 240 / 480 * 800 = 400 on an 800-wide one.
				mMapStageCenterX = (int) ((double) mMapStageCenterX
						/ mMapStageW * src_w);
				mMapStageCenterY = (int) ((double) mMapStageCenterY
						/ mMapStageH * src_h);
			}

			mMapStageW = src_w;
			mMapStageH = src_h;

			mMapEngine.setMapSageInfo(src_w, src_h, mMapStageCenterX,
					mMapStageCenterY);
			// The engine must have the new stage before requestMap, which recomputes the tiles
			// that cover it.
			requestMap();

			if (mMapListener != null)
				mMapListener.onMapUpdated();
		}
	}

	public int getMapStageW() {
		return mMapStageW;
	}

	public int getMapStageH() {
		return mMapStageH;
	}

	public void setMapStageCenterPos(int src_pixel_x, int src_pixel_y) {
		if (mStarted == false) {
			return;
		}
		if (mMapStageCenterX != src_pixel_x || mMapStageCenterY != src_pixel_y) {
			mMapStageCenterX = src_pixel_x;
			mMapStageCenterY = src_pixel_y;
			mMapEngine.setMapSageInfo(mMapStageW, mMapStageH, mMapStageCenterX,
					mMapStageCenterY);
			requestMap();

			if (mMapListener != null)
				mMapListener.onMapUpdated();
		}
	}

	public int getMapStageCenterX() {
		return mMapStageCenterX;
	}

	public int getMapStageCenterY() {
		return mMapStageCenterY;
	}

	public GeoPoint convert_scr2map(int src_pixel_x, int src_pixel_y) {
		// Both conversions return null until onPermissionOk has run; moveMapCenter and
		// moveMapCenterAndZoom check for that null.
		if (mPermissionOk == false)
			return null;
		return mMapEngine.convertScr2Map(src_pixel_x, src_pixel_y);
	}

	public Point convert_map2scr(int map_lon_e6, int map_lat_e6) {
		if (mPermissionOk == false)
			return null;
		return mMapEngine.convertMap2Scr(map_lon_e6, map_lat_e6);
	}

	public void render(Canvas canvas) {

		if (mPermissionOk == false)
			return;

		// Tiles are drawn only once at least one holds real map data, so a view made only of
		// placeholders shows just the grey background.
		boolean bret = false;
		for (TileMapID tile_id : mMapUnitMap.keySet()) {
			MyTileMap mapTile = mMapUnitMap.get(tile_id);
			if (mapTile != null && mapTile.mHasMapTile == true) {
				bret = true;
				break;
			}
		}

		canvas.drawRGB(226, 226, 226);

		if (bret) {
			for (TileMapID tile_id : mMapUnitMap.keySet()) {
				MyTileMap mapTile = mMapUnitMap.get(tile_id);
				if (mapTile != null) {
					mapTile.render(canvas);
				}
			}
		}
		// Layer order is base tiles, then traffic, then taxi on top.
		if (hasTraffic()) {
			renderDtm(canvas);
		}
		if (bret) {
			for (TileMapID tile_id : mMapUnitMap.keySet()) {
				MyTileMap mapTile = mMapUnitMap.get(tile_id);
				if (mapTile != null) {
					if (this.mEnableTaxi) {
						mapTile.renderTaxidata(canvas);
					}
				}
			}
		}
	}

	public void setTraffic(boolean enable) {
		if (mPermissionOk == false)
			return;

		boolean old_value = mEnableIts;
		mEnableIts = enable;
		if (old_value != enable) {
			// requestMap now sees mEnableIts set and calls requestDtm, and the timer repeats that
			// every five minutes; disabling kills the timer and withdraws queued traffic
			// downloads.
			if (mEnableIts) {
				requestMap();

				setTimer(TIMER_ITM_UPDATED_ID, TIMER_ITM_UPDATED_ELAPSE, null);
			} else {
				killTimer(TIMER_ITM_UPDATED_ID);

				stopDtmDownloadMsg();
			}
			if (mMapListener != null)
				mMapListener.onMapUpdated();
		}
	}

	public boolean hasTraffic() {
		return mEnableIts;
	}

	public void deleteTaxiData() {
		try {
			// 删除文件夹下所有文件
			String path = "sdcard/cenmapapi_new/taxidatacache/";
			File file = new File(path);
			if (!file.exists()) {
				return;
			} else {
				String[] tempList = file.list();
				Log.v("zc", "length is " + tempList.length);
				File temp = null;
				for (int i = 0; i < tempList.length; i++) {
					temp = new File(path + tempList[i]);
					if (temp.exists()) {
						temp.delete();
					}

				}
			}

		} catch (Exception e) {
		}
	}

	public void setTimeDay(boolean isDay) {

		// Day and night styles use separate cache folders and URLs, so all tiles, layers and
		// cached entries of the old style are dropped before the static engine settings switch and
		// the view is rebuilt.
		this.mMapUnitMap.clear();
		mMapEngine.removeLayer();
		mMapEngine.clearCache();
		if (isDay) {
			CNMapCoreEngine.MAP_CACHE_DIR_NAME = "mapcache";
			CNMapCoreEngine.MAP_API_URL = "http://mapserver.example/map_day/";
		} else {
			CNMapCoreEngine.MAP_CACHE_DIR_NAME = "mapcache_night";
			CNMapCoreEngine.MAP_API_URL = "http://mapserver.example/map_night/";
		}

		requestMap();
		if (mMapListener != null)
			mMapListener.onMapUpdated();
	}

	public void setTaxi(boolean enable) {
		mEnableTaxi = enable;
		if (mEnableTaxi) {
			if (taxiTimer != null)
				taxiTimer.cancel();
			// A daemon timer, so it does not keep the process alive; the task runs at once and
			// then every 1000 ms.
			taxiTimer = new Timer(true);
			TimerTask task = new TimerTask() {

				@Override
				public void run() {
					Time t = new Time();
					t.setToNow(); // 取得系统时间。
					int minute = t.minute;
					int second = t.second;

					// The task ticks once a second on the timer's own daemon thread. At minute 59,
					// second 0 it clears taxi files and, on the map's thread, the cache. At the top
					// of the hour it forces a refresh.
					if (minute == 59 && second == 0) {
						deleteTaxiData();
						mTimerHandler.post(new Runnable() {
							public void run() {
								mTaxiEngine.clearCache();
							}
						});
					}
					if (minute == 0 && second == 0) {
						mNeedRefreshTaxi = true;
						// Posted to the map's thread, which reads the tile maps requestMap rebuilds.
						mTimerHandler.post(new Runnable() {
							public void run() {
								requestMap();
							}
						});

					}
				}
			};

			taxiTimer.schedule(task, 0, 1000);

			// Requests now so taxi tiles of the current view are queued without waiting for the
			// hour.
			requestMap();
		} else {
			if (taxiTimer != null) {
				taxiTimer.cancel();

			}
			// Disabling stops the clock and removes the taxi layer from the engine.
			mTaxiEngine.removeLayer();
		}
		if (mMapListener != null)
			mMapListener.onMapUpdated();

	}

	public void setMapCenter(GeoPoint pt) {
		// Also proceeds when no tiles are loaded, so setting the same center again rebuilds an
		// empty view. A point outside the bounds leaves the center unchanged, yet the map is still
		// requested and the listener notified.
		if (this.mMapCenterPT.equals(pt) == false || mMapUnitMap.size() == 0) {
			stopAnimate();
			if (ptInBoundRect(pt)) {
				mMapCenterPT.setLatitudeE6(pt.getLatitudeE6());
				mMapCenterPT.setLongitudeE6(pt.getLongitudeE6());
			}

			requestMap();

			if (mMapListener != null)
				mMapListener.onMapUpdated();
		}
	}

	private boolean ptInBoundRect(GeoPoint pt) {
		// A zero or negative value in any bound disables the check.
		if (BOUND_MIN_LONGITUDE <= 0 || BOUND_MIN_LATITUDE <= 0
				|| BOUND_MAX_LONGITUDE <= 0 || BOUND_MAX_LATITUDE <= 0)
			return true;

		boolean ret = pt.lat >= BOUND_MIN_LATITUDE
				&& pt.lat <= BOUND_MAX_LATITUDE
				&& pt.lon >= BOUND_MIN_LONGITUDE
				&& pt.lon <= BOUND_MAX_LONGITUDE;

		// A rejected point shows a short toast when a view context is available.
		if (!ret) {
			if (CNMapView.mContext != null)
				Toast.makeText(CNMapView.mContext, "当前位置超出范围",
						Toast.LENGTH_SHORT).show();
		}

		return ret;
	}

	public void moveMapCenter(int x, int y) {
		// x and y are pixel offsets from the stage center; the point under the offset position
		// becomes the new center, e.g. x = 100 brings the point 100 px right of center to the
		// middle.
		if (x != 0 || y != 0) {
			stopAnimate();
			GeoPoint pt = this.convert_scr2map(this.mMapStageCenterX + x,
					this.mMapStageCenterY + y);

			if (pt != null && ptInBoundRect(pt)) {
				mMapCenterPT.setLatitudeE6(pt.getLatitudeE6());
				mMapCenterPT.setLongitudeE6(pt.getLongitudeE6());
			}

			requestMap();

			if (mMapListener != null)
				mMapListener.onMapUpdated();
		}
	}

	public GeoPoint getMapCenter() {
		return mMapCenterPT;
	}

	/**
	 * Targets more than 3200 px away on screen are not animated: buildMoveInfo returns false and
	 * the map jumps via setMapCenter. Otherwise the timer fires every 30 ms with this move as its
	 * payload.
	 */
	public void animateTo(GeoPoint pt) {
		if (this.mMapCenterPT.equals(pt) == false) {
			stopAnimate();
			mMovingMsg = new MyMapMovingMsg();
			boolean bret = mMovingMsg.buildMoveInfo(pt);
			if (bret) {
				setTimer(TIMER_MOVE_ANIMATING_ID,
						TIMER_MOVE_ANIMATING_ELAPSE, mMovingMsg);
			} else {
				setMapCenter(pt);
			}
		}
	}

	public void stopAnimate() {
		// Clearing mMovingMsg makes any tick already queued see a different object, so it kills
		// the timer instead of moving the map.
		mMovingMsg = null;
		killTimer(TIMER_MOVE_ANIMATING_ID);
	}

	public void finishAnimate() {
		// Unlike stopAnimate, jumps to the target before ending the animation.
		if (this.mMovingMsg != null) {
			this.mMovingMsg.finish();
			mMovingMsg = null;
		}
		killTimer(TIMER_MOVE_ANIMATING_ID);
	}

	public boolean isAnimate() {
		return mMovingMsg != null;
	}

	public void moveMapCenterAndZoom(int x, int y, int scale_level) {
		// Runs if there is an offset or the level is in range; with an offset an out-of-range
		// level is clamped, e.g. range 3 to 18 and level 25 give 18.
		if (x != 0 || y != 0 || (scale_level >= mMinScale && scale_level <= mMaxScale)) {
			stopAnimate();
			if (x != 0 || y != 0) {
				GeoPoint pt = this.convert_scr2map(this.mMapStageCenterX + x,
						this.mMapStageCenterY + y);

				if (pt != null && ptInBoundRect(pt)) {
					mMapCenterPT.setLatitudeE6(pt.getLatitudeE6());
					mMapCenterPT.setLongitudeE6(pt.getLongitudeE6());
				}
			}

			if (scale_level < mMinScale) {
				scale_level = mMinScale;
			} else if (scale_level > mMaxScale) {
				scale_level = mMaxScale;
			}

			mCurScale = scale_level;

			requestMap();

			if (mMapListener != null)
				mMapListener.onMapUpdated();
		}
	}

	public void setZoom(int scale_level) {
		// Only an in-range, changed level applies; queued downloads are withdrawn because tiles of
		// the old level are no longer wanted.
		if (scale_level >= mMinScale && scale_level <= mMaxScale
				&& mCurScale != scale_level) {
			stopAnimate();
			mCurScale = scale_level;

			Log.e("cenmapapi_timespan", "requestMap mCurScale=" + mCurScale);

			clearDownloadMsg();
			requestMap();
			
			if (mMapListener != null)
				mMapListener.onMapUpdated();
		}
	}

	public int getZoom() {
		return mCurScale;
	}

	public void zoomToSpan(int lat_span_e6, int lon_span_e6) {
		// The engine picks the level that fits the spans; setZoom then ignores it if it is out of
		// range or unchanged.
		int zoom = mMapEngine.getZoomToSpan(lat_span_e6, lon_span_e6);
		this.setZoom(zoom);
	}

	boolean setTimer(int timer_id, int elapse, Object obj) {
		// Returns false for a non-positive ID or interval, or when a timer with that ID already
		// runs. The first tick comes after one interval, and each tick becomes a Message with what
		// set to the ID and obj to the payload, so the work runs in MyTimerHandler rather than on
		// the Timer thread.
		if (timer_id <= 0 || elapse <= 0) {
			return false;
		}
		Timer timer = mMapTimer.get(timer_id);
		if (timer != null) {
			return false;
		}
		timer = new Timer();
		MyTaskTimer timertask = new MyTaskTimer();
		timertask.mHandler = mTimerHandler;
		timertask.mTimerID = timer_id;
		timertask.mElapse = elapse;
		timertask.mObj = obj;

		mMapTimer.put(timer_id, timer);
		mMapTimerTask.put(timer_id, timertask);
		timer.schedule(timertask, elapse, elapse);
		return true;
	}

	boolean killTimer(int timer_id) {
		// Returns false when no timer with that ID exists, so a second call only returns false.
		if (timer_id <= 0) {
			return false;
		}

		Timer timer = mMapTimer.get(timer_id);
		if (timer == null) {
			return false;
		}

		timer.cancel();
		MyTaskTimer timertask = mMapTimerTask.get(timer_id);
		timertask.cancel();

		mMapTimer.remove(timer_id);
		mMapTimerTask.remove(timer_id);

		return true;
	}

	/**
	 * Rebuilds the visible tile set for the current center and scale, returning -1 if the engine
	 * cannot locate the view and otherwise the nonzero value that ended the tile iteration. Tiles
	 * that stay visible keep their objects, new ones take their flags from the engine's cache, and
	 * tiles that left have their queued messages withdrawn. Each stage's elapsed time is logged.
	 */
	private int requestMap() {
		Log.e("cenmapapi_timespan", "requestMap Time=========================");
		long nowTime = SystemClock.uptimeMillis();
		long time_span = 0;
		long totalTime = 0;
		Log.e("cenmapapi_timespan", "requestMap mCurScale=" + mCurScale);
		int ret = mMapEngine.requestLocMap(mMapCenterPT.getLongitudeE6(),
				mMapCenterPT.getLatitudeE6(), mCurScale);

		if (ret != 0) {
			return -1;
		}
		
		time_span = SystemClock.uptimeMillis() - nowTime;
		totalTime += time_span;
		Log.e("cenmapapi_timespan", "requestMap map=" + time_span + "mills");
		nowTime = SystemClock.uptimeMillis();
		if (this.mEnableTaxi) {
			mTaxiEngine.requestLocMap();
		}
		time_span = SystemClock.uptimeMillis() - nowTime;
		totalTime += time_span;
		Log.e("cenmapapi_timespan", "requestMap annote=" + time_span + "mills");

		nowTime = SystemClock.uptimeMillis();
		Map<TileMapID, MyTileMap> newMapUnitMap = new HashMap<TileMapID, MyTileMap>();

		for (ret = mMapEngine.iterQueryTileMapBegin(); ret == 0; ret = mMapEngine
				.iterQueryTileMapNext()) {
			TileMapID tile_id = mMapEngine.iterGetCurQueryTileMapID();
			// Reusing the old object keeps its download flag, so a tile already in flight is not
			// queued again by the first check below.
			MyTileMap mapTile = mMapUnitMap.get(tile_id);
			if (mapTile == null) {
				mapTile = new MyTileMap();
				mapTile.mMapUrl = mMapEngine.iterGetCurQueryTileMapURL();
				mapTile.setTileMapID(tile_id);
				if (mMapEngine.iterIsCurTileMapHasCache()) {
					mapTile.mHasMapTile = true;
				}
				// taxidata
				if (this.mEnableTaxi
						&& mTaxiEngine.isTileMapHasCache(tile_id) == true) {
					mapTile.mHasTaxiTile = true;
				}
			}

			newMapUnitMap.put(tile_id, mapTile);
		}

		// Tiles that left the view have their queued downloads withdrawn so workers do not fetch
		// them.
		for (TileMapID tile_id : mMapUnitMap.keySet()) {
			MyTileMap mapTile = mMapUnitMap.get(tile_id);
			if (mapTile != null && newMapUnitMap.get(mapTile.mTileMapID) == null) {
				CNManager.getMgr().getThreadMgr().removeMsg(mapTile);
			}
		}

		mMapUnitMap = newMapUnitMap;
		// Restarts the count download_taxidata uses to decide when a taxi refresh has covered
		// every tile.
		taxiTileCount = 0;
		for (TileMapID tile_id : mMapUnitMap.keySet()) {
			MyTileMap mapTile = mMapUnitMap.get(tile_id);

			if (mapTile != null) {
				if ((mapTile.mHasMapTile == false || mapTile.mRet1 == false)
						&& mapTile.mMapDownloadAction == false) {
					mapTile.mMapDownloadAction = true;
					CNManager.getMgr().getThreadMgr().sendMsg(mapTile);
				}
				// A tile whose taxi layer is not cached is queued as well, with mNeedRefreshTaxi
				// set so download_taxidata will fetch it.
				if (mTaxiEngine.isTileMapHasCache(mapTile.mTileMapID) == false) {
					mNeedRefreshTaxi = true;
					mapTile.mMapDownloadAction = true;
					CNManager.getMgr().getThreadMgr().sendMsg(mapTile);
				}
			}

		}
		time_span = SystemClock.uptimeMillis() - nowTime;
		totalTime += time_span;
		Log.e("cenmapapi_timespan", "requestMap other=" + time_span + "mills");
		nowTime = SystemClock.uptimeMillis();
		// Traffic runs after the map request so it reads the engine's freshly computed view.
		if (mEnableIts)
			requestDtm();
		time_span = SystemClock.uptimeMillis() - nowTime;
		totalTime += time_span;
		Log.e("cenmapapi_timespan", "requestMap dtm=" + time_span + "mills");

		nowTime = SystemClock.uptimeMillis();
		Log.e("cenmapapi_timespan", "requestMap total=" + totalTime + "mills");
		return ret;
	}

	/**
	 * Snapshots the map engine's scale, stage size, center pixel and center point into a new
	 * MyDtmTotalMsg and queues it on the traffic thread manager. A previous request is flagged
	 * exited and queued traffic work is pruned, passing the tile IDs the new view needs.
	 */
	private int requestDtm() {
		int ret = 0;

		if (this.mMyDtmTotalMsg != null) {
			mMyDtmTotalMsg.mIsExited = true;

			ArrayList<TileMapID> listIDs = mDtmEngine.calcRequestTile(
					mMapEngine.mScale, mMapEngine.mScreenW,
					mMapEngine.mScreenH, mMapEngine.mCenter_x,
					mMapEngine.mCenter_y, new GeoPoint(mMapEngine.mCenterPos.lat, mMapEngine.mCenterPos.lon));
			
			mDtmThreadMgr.removeAllMsgExceptMyDtmMapMsg(listIDs);
			
			mMyDtmTotalMsg = null;
		}

		mMyDtmTotalMsg = new MyDtmTotalMsg();
		mMyDtmTotalMsg.mScale = mMapEngine.mScale;
		mMyDtmTotalMsg.mScreenW = mMapEngine.mScreenW;
		mMyDtmTotalMsg.mScreenH = mMapEngine.mScreenH;
		mMyDtmTotalMsg.mCenter_x = mMapEngine.mCenter_x;
		mMyDtmTotalMsg.mCenter_y = mMapEngine.mCenter_y;
		// A new GeoPoint, so later moves of the engine's center do not change this request's
		// snapshot.
		mMyDtmTotalMsg.mCenterPos = new GeoPoint(mMapEngine.mCenterPos.lat,
				mMapEngine.mCenterPos.lon);
		mDtmThreadMgr.sendMsg(mMyDtmTotalMsg);
		return ret;
	}

	/**
	 * Applies results that workers post back as MSG_MAP_UPDATED, dispatching on the payload type;
	 * any other message returns false.
	 */
	boolean procMsg(Message msg) {
		boolean bret = true;
		// 消息处理
		if (msg.what == CNManager.MSG_MAP_UPDATED) {
			if (msg.obj instanceof MyTileMap) {
				MyTileMap tileMap = (MyTileMap) msg.obj;
				// A tile no longer in the current set is left over from an earlier view and is
				// ignored.
				if (tileMap != null
						&& mMapUnitMap.get(tileMap.mTileMapID) != null) {
					tileMap.doMap();
					tileMap.mMapDownloadAction = false;

					if (tileMap.mHasMapTile) {
						if (mMapListener != null) {
							mMapListener.onMapUpdated();
						}
					}
				}
			} else if (msg.obj instanceof MyDtmMapMsg) {
				MyDtmMapMsg map_dtm = (MyDtmMapMsg) msg.obj;
				if (map_dtm != null) {
					// The city's pending entry is removed even on failure, so a later view can
					// request it again. On success every traffic tile not already in flight is
					// queued again so tiles that need that city can now draw.
					if (map_dtm.mRet) {
						mDtmEngine.updateDtm(map_dtm.mRequestCity.mCityNum,
								map_dtm.mBuf, null);
					}
					mReqMapDtm.remove(map_dtm.mRequestCity.mCityNum);

					if (map_dtm.mRet && mEnableIts) {
						for (TileMapID tile_id : mDtmUnitMap.keySet()) {
							MyDtmTileMsg tileMap = mDtmUnitMap.get(tile_id);
							if (tileMap != null
									&& tileMap.mDtmDownloadAction == false) {
								tileMap.mDtmDownloadAction = true;
								mDtmThreadMgr.sendMsg(tileMap);
							}
						}
					}
				}
			} else if (msg.obj instanceof MyDtmTileMsg) {
				MyDtmTileMsg tileMap = (MyDtmTileMsg) msg.obj;
				if (tileMap != null
						&& mDtmUnitMap.get(tileMap.mTileMapID) != null) {
					tileMap.doDtm();
					tileMap.mDtmDownloadAction = false;
					if (mEnableIts && tileMap.mRet) {
						if (mMapListener != null)
							mMapListener.onMapUpdated();
					}
				} else {
					// A stale traffic tile frees its bitmap at once since nothing will draw it.
					if (tileMap.mCurDtmTile != null
							&& tileMap.mCurDtmTile.mBitmap != null) {
						tileMap.mCurDtmTile.mBitmap.recycle();
						tileMap.mCurDtmTile.mBitmap = null;
					}
				}
			} else if (msg.obj instanceof MyDtmTotalMsg) {
				MyDtmTotalMsg myTotalMsg = (MyDtmTotalMsg) msg.obj;
				// The tile set the worker computed is installed here, in procMsg rather than in
				// run, before the listener redraws.
				myTotalMsg.doDtm();

				if (mMapListener != null)
					mMapListener.onMapUpdated();

			}
		} else {
			bret = false;
		}

		return bret;
	}

	void onPermissionOk() {
		mPermissionOk = true;
	}

	/**
	 * Withdraws queued map, city and traffic tile messages and empties all three maps, so the next
	 * requestMap builds every tile afresh.
	 */
	private void clearDownloadMsg() {
		for (TileMapID tile_id : mMapUnitMap.keySet()) {
			MyTileMap msg = mMapUnitMap.get(tile_id);
			if (msg != null)
				CNManager.getMgr().getThreadMgr().removeMsg(msg);
		}
		mMapUnitMap.clear();

		for (String cityNum : mReqMapDtm.keySet()) {
			MyDtmMapMsg msg = mReqMapDtm.get(cityNum);
			mDtmThreadMgr.removeMsg(msg);
		}
		mReqMapDtm.clear();

		for (TileMapID tile_id : mDtmUnitMap.keySet()) {
			MyDtmTileMsg msg = mDtmUnitMap.get(tile_id);
			mDtmThreadMgr.removeMsg(msg);
		}
		mDtmUnitMap.clear();
	}

	/**
	 * Unlike clearDownloadMsg, keeps the tiles and resets the in-flight flag only when the message
	 * was still queued, so a tile a worker already took keeps its flag.
	 */
	private void stopMapDownloadMsg() {
		for (TileMapID tile_id : mMapUnitMap.keySet()) {
			MyTileMap msg = mMapUnitMap.get(tile_id);
			if (msg != null) {
				boolean bret = CNManager.getMgr().getThreadMgr()
						.removeMsg(msg);
				if (bret) {
					msg.mMapDownloadAction = false;
				}
			}
		}
	}

	/**
	 * Drops pending city requests and traffic tiles, resetting the flag of each traffic message
	 * that was still queued.
	 */
	private void stopDtmDownloadMsg() {
		for (String cityNum : mReqMapDtm.keySet()) {
			MyDtmMapMsg msg = mReqMapDtm.get(cityNum);
			mDtmThreadMgr.removeMsg(msg);
		}
		mReqMapDtm.clear();

		for (TileMapID tile_id : mDtmUnitMap.keySet()) {
			MyDtmTileMsg msg = mDtmUnitMap.get(tile_id);
			boolean bRet = mDtmThreadMgr.removeMsg(msg);
			if (bRet)
				msg.mDtmDownloadAction = false;
		}
		mDtmUnitMap.clear();
	}

	private void renderDtm(Canvas canvas) {
		Log.v("traffic", "绘制交通信息");
		// Screen positions are recomputed before drawing so traffic tiles line up with the current
		// view.
		mDtmEngine.calcTileMapPos();
		for (TileMapID tile_id : mDtmUnitMap.keySet()) {
			MyDtmTileMsg tileMap = mDtmUnitMap.get(tile_id);
			if (tileMap != null) {
				tileMap.render(canvas);
			}
		}
	}

	public static int getFactScale(int scale_level) {
		return CNMapCoreEngine.getFactScale(scale_level);
	}

	/**
	 * One map tile and its work item: run downloads the data, doMap hands the result to the
	 * engines once procMsg accepts it, and render draws it. mTmpBmp starts as the land bitmap so
	 * the tile has something to draw before a download succeeds.
	 */
	private class MyTileMap implements ICNThreadMsg {
		static final int TILE_MAP_WIDTH = 256;
		static final int TILE_MAP_HEIGHT = 256;

		TileMapID mTileMapID = null;

		String mMapUrl;
		boolean mHasMapTile = false;
		boolean mRet1 = false;
		boolean mHasTaxiTile = false;
		boolean mMapDownloadAction = false;

		String mTmpDate;
		Bitmap mTmpAnnodataBmp = null;
		Bitmap mTmpTaxidataBmp = null;// 出租车视图
		Bitmap mTmpBmp = mLandBmp;

		public void setTileMapID(TileMapID tileID) {
			mTileMapID = tileID;
		}

		public void doMap() {

			// Only downloaded tiles are passed on; the placeholder is never stored in the engine.
			if (mHasMapTile) {
				mMapEngine.updateMapTile(mTileMapID, mTmpBmp, mTmpDate);
			}
			if (mEnableTaxi) {
				if (mHasTaxiTile) {
					mTaxiEngine.updateMapTile(mTileMapID, mTmpTaxidataBmp,
							mTmpDate);
				}
			}
		}

		public void render(Canvas canvas) {
			TileMap mapTile = mMapEngine.getTileMap(mTileMapID);
			// Prefers the engine's bitmap, falls back to this tile's temporary one, and draws
			// nothing if the engine no longer knows the tile.
			if (mapTile != null && mapTile.mBitmap != null) {
				canvas.drawBitmap(mapTile.mBitmap, mapTile.mScrPos.x,
						mapTile.mScrPos.y, null);
			} else if (mapTile != null && mTmpBmp != null) {
				canvas.drawBitmap(mTmpBmp, mapTile.mScrPos.x, mapTile.mScrPos.y,
						null);
			}
		}

		// taxi
		public void renderTaxidata(Canvas canvas) {
			TileMap mapTile = mTaxiEngine.getTileMap(mTileMapID);
			if (mapTile != null && mapTile.mBitmap != null) {
				canvas.drawBitmap(mapTile.mBitmap, mapTile.mScrPos.x,
						mapTile.mScrPos.y, null);

			}
		}

		@Override
		public int run() {
			// Map first, then taxi when enabled; ret is replaced by the taxi step's result, which
			// is 0. The message posted here lets procMsg apply the tile.
			int ret = 0;
			ret = download_map();
			if (mEnableTaxi) {
				ret = download_taxidata();
			}
			CNManager.getMgr().postMessage(CNManager.MSG_MAP_UPDATED, this);
			return ret;
		}

		// download taxidata
		private int download_taxidata() {
			boolean is_ret = false;
			int count = 0;
			int ret = 0;
			// Fetches when a refresh is due or no taxi tile is held. Each fetch counts toward
			// taxiTileCount, and the refresh flag clears when the count equals the taxi engine's
			// tile count, e.g. on the 12th fetch with 12 tiles. The message posted below comes in
			// addition to the one from run.
			if (mNeedRefreshTaxi || mHasTaxiTile == false) {

				taxiTileCount++;
				if (taxiTileCount == mTaxiEngine.mCurTileMaps.size()) {
					mNeedRefreshTaxi = false;
					taxiTileCount = 0;
				}
				String taxi_url = mTaxiEngine.getTileMapURL(mTileMapID);
				CNHttpSession httpSession = new CNHttpSession();

				is_ret = httpSession.open(taxi_url);
				if (is_ret) {
					count = 0;
					is_ret = false;
					// Up to four GET attempts, stopping at the first success.
					while (count <= 3) {
						if (is_ret) {
							break;
						}
						is_ret = httpSession.requestGet(3000);
						count++;
					}
				}

				if (is_ret) {
					httpSession.receiveData();
					byte[] taxidata = httpSession.getRecvDataBuf();
					int taxidatalen = httpSession.getRecvDataByteNum();

					// 获取日期
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String taxidatadate = sdf.format(new Date());
					mTmpDate = taxidatadate;

					mTmpTaxidataBmp = mTaxiEngine.saveMapTile(mTileMapID,
							taxidata, taxidatalen, taxidatadate);

					if (mTmpTaxidataBmp != null) {
						mHasTaxiTile = true;
					}
				}

				httpSession.close();
				if (mHasTaxiTile == false) {
					Log.e("cenmapapi", "TileMapDownloadFailed=" + mMapUrl);
				}
				CNManager.getMgr().postMessage(CNManager.MSG_MAP_UPDATED, this);
			}
			return 0;
		}

		private int download_map() {
			int ret = 0;
			// A tile that has map data is never fetched again; only failed tiles are retried on
			// later requests.
			if (mHasMapTile == true)
				return ret;

			boolean is_ret = false;
			int count = 0;

			CNHttpSession httpSession = new CNHttpSession();

			is_ret = httpSession.open(mMapUrl);
			if (is_ret) {
				count = 0;
				is_ret = false;
				// Same four-attempt retry as the taxi fetch.
				while (count <= 3) {
					if (is_ret) {
						break;
					}
					is_ret = httpSession.requestGet(3000);
					count++;
				}
			}

			if (is_ret) {
				httpSession.receiveData();
				byte[] buf = httpSession.getRecvDataBuf();
				int len = httpSession.getRecvDataByteNum();

				// 获取日期
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String date = sdf.format(new Date());
				mTmpDate = date;

				// If the engine cannot build a bitmap from the bytes, the land bitmap is restored
				// so the tile still draws.
				mTmpBmp = mMapEngine.saveMapTile(mTileMapID, buf, len, date);
				if (mTmpBmp != null) {
					mHasMapTile = true;
				} else {
					mTmpBmp = mLandBmp;
				}
			}

			httpSession.close();
			if (mHasMapTile == false) {
				Log.e("cenmapapi", "TileMapDownloadFailed=" + mMapUrl);
			}
			return ret;
		}

	}

	/**
	 * Downloads one city's binary traffic data; procMsg passes mBuf to the DTM engine when mRet is
	 * true, then removes the city from mReqMapDtm.
	 */
	class MyDtmMapMsg implements ICNThreadMsg {
		boolean mRet = false;
		DtmHeadCity mRequestCity = null;
		byte[] mBuf;
		int mSize;

		@Override
		public int run() {

			String request_url = CNCommon.server("http://dataserver.example:42880/CityTrafficService/api2/v2/trafficinfo/"
					+ mRequestCity.mCityNum + "/?format=bin");

			CNHttpSession httpSession = new CNHttpSession();

			boolean is_ret = httpSession.open(request_url);
			if (is_ret) {
				is_ret = false;
				int count = 0;
				// Up to four GET attempts with a 5000 argument, stopping at the first success.
				while (count <= 3) {
					if (is_ret) {
						break;
					}
					is_ret = httpSession.requestGet(5000);
					count++;
				}
			}

			if (is_ret) {
				httpSession.receiveData();
				mBuf = httpSession.getRecvDataBuf();
				mSize = httpSession.getRecvDataByteNum();

				mRet = true;
			} else {
				mRet = false;
			}

			httpSession.close();
			CNManager.getMgr().postMessage(CNManager.MSG_MAP_UPDATED, this);
			return 0;
		}

	}

	/**
	 * Animated pan toward one point: speeds are screen pixels per second, and each timer tick
	 * moves the center by speed times the elapsed time.
	 */
	private class MyMapMovingMsg {
		private GeoPoint mMovedPoint;
		private float mStepMoveSpeedX;
		private float mStepMoveSpeedY;
		/**
		 * 400 px/s along the line to the target, with 5000 ms as the cap on the duration.
		 */
		float MOVE_SCR_PIXELS_COUNT_PRE_SEC = 400;
		int MOVE_FNISH_TICK = 5000;
		private long mPreTick = 0;
		private long mPreDistance = 0;

		public boolean buildMoveInfo(GeoPoint pt) {
			boolean bret = true;
			mMovedPoint = pt;
			Point scrPT = convert_map2scr(mMovedPoint.getLongitudeE6(),
					mMovedPoint.getLatitudeE6());
			int DXPixel = scrPT.x - mMapStageCenterX;
			int DYPixel = scrPT.y - mMapStageCenterY;
			// Screen distance to the target; above 3200 px the caller jumps instead of animating.
			double length = Math.sqrt(DXPixel * DXPixel + DYPixel * DYPixel);
			if (length > 3200) {
				bret = false;
			} else {
				mStepMoveSpeedX = (float) (MOVE_SCR_PIXELS_COUNT_PRE_SEC
						* DXPixel / length);
				mStepMoveSpeedY = (float) (MOVE_SCR_PIXELS_COUNT_PRE_SEC
						* DYPixel / length);
				// Both ratios reduce to length / 400 seconds, so the time is 2.5 ms per pixel and
				// passes 5000 ms above 2000 px. Then speed becomes distance over 5 s (5000 / 1000
				// by integer division): a 3000 px pan along x moves at 600 px/s instead of 400.
				double move_time_x = (double) DXPixel / mStepMoveSpeedX * 1000;
				double move_time_y = (double) DYPixel / mStepMoveSpeedY * 1000;
				double move_time = move_time_x > move_time_y ? move_time_x
						: move_time_y;
				if (move_time > MOVE_FNISH_TICK) {
					mStepMoveSpeedX = DXPixel / (MOVE_FNISH_TICK / 1000);
					mStepMoveSpeedY = DYPixel / (MOVE_FNISH_TICK / 1000);
				}

				mPreTick = SystemClock.uptimeMillis();
				Log.e("cenmapapi_moving", "StepMoveSpeedX=" + mStepMoveSpeedX
						+ ",StepMoveSpeedY=" + mStepMoveSpeedY);

				// Squared E6 distance from the engine's center to the target, the baseline for
				// run's stop test.
				long lon_span = mMovedPoint.lon - mMapEngine.mCenterPos.lon;
				long lat_span = mMovedPoint.lat - mMapEngine.mCenterPos.lat;
				mPreDistance = (lon_span * lon_span) + (lat_span * lat_span);
			}

			return bret;
		}

		/**
		 * Uses the real time since the last tick, so a late tick moves further; e.g. 45 ms at 400
		 * px/s moves 0.045 * 400 = 18 px.
		 */
		public boolean run() {
			long curTick = SystemClock.uptimeMillis();
			float tick_span = (float) (curTick - mPreTick) / 1000;

			GeoPoint pt = convert_scr2map(
					(int) (mMapStageCenterX + mStepMoveSpeedX * tick_span),
					(int) (mMapStageCenterY + mStepMoveSpeedY * tick_span));
			mPreTick = curTick;

			int lon_span = mMovedPoint.getLongitudeE6() - pt.getLongitudeE6();
			int lat_span = pt.getLatitudeE6() - mMovedPoint.getLatitudeE6();
			Log.e("cenmapapi_moving", "run lon_span=" + lon_span + ",lat_span="
					+ lat_span);
			// Both remaining spans point against, or are zero along, the direction of travel, so
			// the target has been reached or passed on both axes. The latitude span is taken as
			// current minus target, the reverse of the longitude span, because screen y, and so
			// DYPixel (target minus center), grows southward.
			if (lon_span * mStepMoveSpeedX <= 0 && lat_span * mStepMoveSpeedY <= 0) {
				finish();
				killTimer(TIMER_MOVE_ANIMATING_ID);
			} else {
				// An axis already reached is pinned to the target while the other keeps moving.
				if (lon_span * mStepMoveSpeedX <= 0) {
					pt.setLongitudeE6(mMovedPoint.getLongitudeE6());
				}
				if (lat_span * mStepMoveSpeedY <= 0) {
					pt.setLatitudeE6(mMovedPoint.getLatitudeE6());
				}

				mMapCenterPT.setLatitudeE6(pt.getLatitudeE6());
				mMapCenterPT.setLongitudeE6(pt.getLongitudeE6());
				requestMap();

				if (mMapListener != null)
					mMapListener.onMapUpdated();
			}

			// Also stops when the squared distance has not shrunk since the last tick, so a move
			// that stalls or overshoots still ends on the target through finish.
			long lon_span0 = mMovedPoint.lon - mMapEngine.mCenterPos.lon;
			long lat_span0 = mMovedPoint.lat - mMapEngine.mCenterPos.lat;
			long distance = (lon_span0 * lon_span0) + (lat_span0 * lat_span0);
			if (mPreDistance <= distance) {
				mPreDistance = 0;
				finish();
				killTimer(TIMER_MOVE_ANIMATING_ID);
			} else {
				mPreDistance = distance;
			}

			return true;
		}

		/**
		 * Jumps to the exact target; setMapCenter also stops the animation and requests the tiles.
		 */
		public void finish() {
			setMapCenter(mMovedPoint);
		}
	}

	/**
	 * Receives timer ticks from MyTaskTimer on the handler's thread; the taxi clock also posts
	 * runnables to it.
	 */
	private class MyTimerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIMER_MOVE_ANIMATING_ID: {
				OnAnimateing(msg);
				break;
			}
			case TIMER_ITM_UPDATED_ID: {
				OnITMUpdated(msg);
				break;
			}
			}
		}

		private void OnAnimateing(Message msg) {
			MyMapMovingMsg mapMovingMsg = (MyMapMovingMsg) msg.obj;
			// A tick whose payload is not the current move belongs to a move that was stopped or
			// replaced, so the timer is killed.
			if (mMovingMsg == mapMovingMsg) {
				mMovingMsg.run();
			} else {
				killTimer(TIMER_MOVE_ANIMATING_ID);
			}
		}

		private void OnITMUpdated(Message msg) {

			requestDtm();

		}

	};

	/**
	 * Bridges java.util.Timer to the Handler: each tick builds a fresh Message carrying the timer
	 * ID and payload.
	 */
	private class MyTaskTimer extends TimerTask {

		public int mTimerID;
		public int mElapse;
		public Handler mHandler = null;
		public Object mObj = null;

		@Override
		public void run() {
			Message message = new Message();
			message.what = mTimerID;
			message.obj = this.mObj;
			if (mHandler != null)
				mHandler.sendMessage(message);
		}
	}

	/**
	 * One traffic tile: run either refreshes the engine's bitmap for a tile the engine already
	 * holds or downloads it, then posts back; doDtm stores a downloaded tile in the engine, and
	 * render draws whatever the engine holds for the ID.
	 */
	class MyDtmTileMsg implements ICNThreadMsg {
		TileMapID mTileMapID = null;
		boolean mRet = false;
		String mDtmUrl = null;
		boolean mDtmDownloadAction = false;

		DtmTile mCurDtmTile = null;

		public void setTileDtmID(TileMapID tileID) {
			mTileMapID = tileID;
		}

		public void doDtm() {
			if (mRet && mCurDtmTile != null)
				mDtmEngine.updateMapTile(mTileMapID, mCurDtmTile);
		}

		public void render(Canvas canvas) {
			drawDtm(canvas);
		}

		@Override
		public int run() {
			int ret = 0;
			DtmTile dtmTile = mDtmEngine.getCurrentDtmTileById(mTileMapID);

			Log.e("MyDtmTileMsg", "run start");

			if (dtmTile == null) {
				download_dtm();
			} else {
				mDtmEngine.updateMapTileBitmap(mTileMapID);
				mRet = true;
				CNManager.getMgr().postMessage(CNManager.MSG_MAP_UPDATED, this);
			}

			Log.e("MyDtmTileMsg", "run end");

			return ret;
		}

		private void drawDtm(Canvas canvas) {
			DtmTile dtmTile = mDtmEngine.getCurrentDtmTileById(mTileMapID);

			if (dtmTile != null && dtmTile.mBitmap != null
					&& dtmTile.mScrPos != null) {
				canvas.drawBitmap(dtmTile.mBitmap, dtmTile.mScrPos.x,
						dtmTile.mScrPos.y, null);
			}
		}

		private int download_dtm() {
			// A single attempt, unlike the map download; mRet stays false on any failure, and the
			// message is posted back either way so procMsg clears the in-flight flag.
			mRet = false;
			int ret = 0;
			boolean is_ret = false;
			CNHttpSession httpSession = new CNHttpSession();
			is_ret = httpSession.open(mDtmUrl);

			if (is_ret) {
				is_ret = httpSession.requestGet(5000);
			}

			if (is_ret) {
				httpSession.receiveData();
				byte[] buf = httpSession.getRecvDataBuf();
				int len = httpSession.getRecvDataByteNum();

				// 获取日期
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String date = sdf.format(new Date());
				mCurDtmTile = mDtmEngine.saveMapTile(mTileMapID, buf, len, date);
				if (mCurDtmTile != null) {
					Log.e("MyDtmTileMsg", "Ret ok");
					mRet = true;
				}
			}

			httpSession.close();
			if (mRet == false) {
				Log.e("MyDtmTileMsg", "TileDtmDownloadFailed=" + mDtmUrl);
			}

			CNManager.getMgr().postMessage(CNManager.MSG_MAP_UPDATED, this);

			return ret;
		}

	}

	/**
	 * Whole-view traffic request: run computes the cities and tile set for the snapshot and queues
	 * each city not already pending; doDtm, called from procMsg, installs that tile set in the
	 * engine and queues downloads for tiles without data.
	 */
	private class MyDtmTotalMsg implements ICNThreadMsg {

		int mScale = 0;
		int mScreenW = 0;
		int mScreenH = 0;
		int mCenter_x = 0;
		int mCenter_y = 0;

		GeoPoint mCenterPos = null;
		Map<TileMapID, DtmTile> mCurTileMaps = null;

		boolean mIsExited = false;

		int doDtm() {
			if (mIsExited) {
				return 0;
			}
			// The tile set computed by run replaces the engine's, so the iteration below walks
			// this request's tiles.
			mDtmEngine.mCurTileMaps = this.mCurTileMaps;
			Map<TileMapID, MyDtmTileMsg> newMapUnitMap = new HashMap<TileMapID, MyDtmTileMsg>();
			int ret;

			for (ret = mDtmEngine.iterQueryTileMapBegin(); ret == 0; ret = mDtmEngine
					.iterQueryTileMapNext()) {
				TileMapID tile_id = mDtmEngine.iterGetCurQueryTileMapID();
				MyDtmTileMsg tileMap = mDtmUnitMap.get(tile_id);
				if (tileMap == null) {
					tileMap = new MyDtmTileMsg();
					tileMap.mDtmUrl = mDtmEngine.iterGetCurQueryTileMapURL();
					tileMap.setTileDtmID(tile_id);
					if (mDtmEngine.iterIsCurTileMapHasCache()) {
						tileMap.mRet = true;
					}
				}

				newMapUnitMap.put(tile_id, tileMap);
			}

			mDtmUnitMap = newMapUnitMap;

			for (TileMapID tile_id : mDtmUnitMap.keySet()) {
				MyDtmTileMsg tileMap = mDtmUnitMap.get(tile_id);
				// Tiles with cached data are not fetched, and those already in flight are only
				// logged.
				if (tileMap != null && tileMap.mRet == false) {
					if (tileMap.mDtmDownloadAction == false) {
						tileMap.mDtmDownloadAction = true;
						mDtmThreadMgr.sendMsg(tileMap);
					} else {
						Log.e("MyDtmTileMsg", "DtmDownloadActioning");
					}
				}
			}
			return 0;
		}

		@Override
		public int run() {
			if (mIsExited) {
				return 0;
			}
			mCurTileMaps = new HashMap<TileMapID, DtmTile>();
			ArrayList<DtmHeadCity> dtmCitys = mDtmEngine.requestDtm(mScale,
					mScreenW, mScreenH, mCenter_x, mCenter_y, mCenterPos,
					mCurTileMaps);

			if (dtmCitys != null && dtmCitys.size() != 0) {
				for (int i = 0; i < dtmCitys.size(); i++) {
					// mReqMapDtm dedupes by city number, so a city already requested is not queued
					// again until its reply removes it.
					if (mReqMapDtm.get(dtmCitys.get(i).mCityNum) == null) {
						MyDtmMapMsg msg = new MyDtmMapMsg();
						msg.mRequestCity = dtmCitys.get(i);
						mReqMapDtm.put(dtmCitys.get(i).mCityNum, msg);
						mDtmThreadMgr.sendMsg(msg);
					}
				}
			}
			CNManager.getMgr().postMessage(CNManager.MSG_MAP_UPDATED, this);
			return 0;
		}
	}
}
