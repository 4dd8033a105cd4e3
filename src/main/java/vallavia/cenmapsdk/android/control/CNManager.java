/*
 * Keeps one shared manager that prepares the device environment and coordinates the map, search,
 * thread and location managers. createMgr builds the instance, and its constructor runs envInit.
 * envInit removes an old SD-card folder, chooses a storage path, reads telephony and display
 * values, and sets the tile limits of the core engines. init wires up the sub-managers and queues
 * a LogonMsg on the thread manager. That message posts MSG_LOGONED back through msgHandler, which
 * tells the listener and marks permission granted. start, stop and destroy use mStarted to drive
 * the sub-managers.
 */
package vallavia.cenmapsdk.android.control;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import vallavia.cenmapsdk.android.CNCommon;
import vallavia.cenmapsdk.android.location.CNLocationManager;
import vallavia.cenmapsdk.android.search.CNSearch;

import java.io.File;
import java.lang.reflect.Field;

/**
 * CNManager类，负责地图的管理
 *
 */
public class CNManager {

    /**
     * Message codes posted through msgHandler. CNManager handles only MSG_LOGONED; every other
     * code falls through to the map manager and then to the search manager.
     */
    static int MSG_LOGONED = 1;
    static int MSG_LOC_COORDINATE = 2;

    static int MSG_MAP_UPDATED = 3;

    static int MSG_SEARCH_POI_FINISH = 4;
    static int MSG_SEARCH_ROUTE_FINISH = 5;
    static int MSG_SEARCH_POI_TYPE_FINISH = 6;
    static int MSG_SEARCH_CITYS_FINISH = 7;
    static int MSG_SEARCH_TRANS_CITYS_FINISH = 8;

    /**
     * Single instance, set by createMgr. Until createMgr has run, getMgr returns null.
     */
    static CNManager mMgr = null;

    /**
     * Guards start and stop, so a second call in the same state does nothing and returns 0.
     */
    private boolean mStarted = false;
    private Context mAppContext = null;

    private CNMapMgr mMapMgr = new CNMapMgr();
    private CNSearchMgr mSearchMgr = new CNSearchMgr();

    /**
     * Filled from the default display in envInit and used there to size the tile caches.
     */
    private int mSrceenW = 0;
    private int mScreenH = 0;
    private float mScreenDensity = 1;
    private int mScreenDensityDpi = 0;
    private String mStrDeviceId = "";
    private String mStrSubscriberId = "";
    private String mStrModel = "";
    private String mStrSDK = "";
    private String mStrAbsolutePath = "";
    private TelephonyManager mTelMgr = null;
    private String mStrPackLable = null;
    private CNThreadMgr mThreadMgr = new CNThreadMgr();
    private ICNGeneralListener mGenListener = null;

    private String mAppCode = null;
    /**
     * Set by onPermissionOk once the logon reply is handled, and cleared again in destroy.
     */
    boolean mPermissionOk = false;
    private CNLocationManager mLocationMgr = new CNLocationManager();
    private CNSearch mSearch = new CNSearch();

    Context getContext() {
        return mAppContext;
    }

    public CNMapMgr getMapMgr() {
        return mMapMgr;
    }

    public CNSearchMgr getSearchMgr() {
        return mSearchMgr;
    }

    CNThreadMgr getThreadMgr() {
        return mThreadMgr;
    }

    public CNLocationManager getLocationManager() {
        return mLocationMgr;
    }

    public CNSearch getSearcher() {
        return mSearch;
    }

    public int getScreenWidth()
    {
        return mSrceenW;
    }

    public int getScreenHeight()
    {
        return mScreenH;
    }

    public float getScreenDensity() {
        return mScreenDensity;
    }

    public int getScreenDesityDpi() {
        return mScreenDensityDpi;
    }

    public String getDeviceId() {
        return mStrDeviceId;
    }

    public String getSubscriberId() {
        return mStrSubscriberId;
    }

    public String getStrModel() {
        return mStrModel;
    }

    public String getStrSDK() {
        return mStrSDK;
    }

    public String getAbsolutePath() {
        return mStrAbsolutePath;
    }

    public boolean isPermissionOk() {
        return mPermissionOk ;
    }

    public static CNManager getMgr() {
        return mMgr;
    }

    /**
     * Creates the instance on first call only. Later calls ignore the Context passed in and return
     * the first instance.
     */
    public static CNManager createMgr(Context appContext) {
        return (mMgr != null ? mMgr : (mMgr = new CNManager(appContext)));
    }

    private CNManager(Context appContext) {
        mAppContext = appContext;

        envInit();
    }

    /**
     * A null app code returns -1 before any state changes. The thread manager is initialised first
     * because logon at the end queues its message there. The result arrives later through
     * msgHandler, not in the return value.
     */
    public int init(String strAppCode, ICNGeneralListener genListener) {
        if (strAppCode == null) {
            return -1;
        }

        mStarted = false;
        mGenListener = genListener;
        mAppCode = strAppCode;

        mThreadMgr.init();
        mMapMgr.init();
        mSearchMgr.init();
        mLocationMgr.init(mAppContext);
        mSearch.init();

        logon();

        return 0;
    }

    /**
     * Stops the sub-managers first if still running, so they are stopped before being torn down.
     */
    public int destroy() {
        if (mStarted) {
            stop();
        }

        mGenListener = null;
        mAppCode = null;


        mThreadMgr.destory();
        mMapMgr.destory();
        mSearchMgr.destory();
        mLocationMgr.unInit();
        mSearch.destory();

        mPermissionOk = false;
        return 0;
    }

    /**
     * Only the thread manager's result is returned. The map, search and location start calls
     * report nothing back.
     */
    public int start() {
        if (mStarted) {
            return 0;
        }

        int nRet = 0;

        mMapMgr.start();
        mSearchMgr.start();
        nRet = mThreadMgr.start();

        /* 启动GPS */
        mLocationMgr.start(3);

        mStarted = true;

        return nRet;
    }

    public int stop() {
        if (!mStarted) {
            return 0;
        }

        int nRet = 0;

        mMapMgr.stop();
        mSearchMgr.stop();
        nRet = mThreadMgr.stop();

        mLocationMgr.stop();

        mStarted = false;

        return nRet;
    }

    /**
     * The message is queued, not handled inline; msgHandler processes it later on its own looper
     * thread.
     */
    void postMessage(int msg, Object obj) {
        Message message = msgHandler.obtainMessage(msg, obj);
        message.sendToTarget();
    }

    /**
     * Returns true only for MSG_LOGONED, which tells msgHandler to stop passing the message on.
     * The obj is cast to Integer, so the poster must send a boxed int, as LogonMsg does.
     */
    boolean procMsg(Message msg) {
        boolean bRet = false;
        if (msg.what == MSG_LOGONED) {
            if (mGenListener != null) {
                mGenListener.onGetPermissionState((Integer) (msg.obj));
            }

            onPermissionOk();

            bRet = true;
        }

        return bRet;
    }

    void onPermissionOk() {
        mPermissionOk = true;

        mMapMgr.onPermissionOk();
        mSearchMgr.onPermissionOk();
    }

    /**
     * A Handler built without a Looper binds to the Looper of the current thread. Because this
     * field is set during construction, messages are handled on the thread that called createMgr.
     */
    final Handler msgHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.e("CNManagerProc", "Start");

            boolean bRet = procMsg(msg);
            if (!bRet) {
                bRet = mMapMgr.procMsg(msg);
            }

            if (!bRet) {
                bRet = mSearchMgr.procMsg(msg);
            }

            Log.e("CNManagerProc", "Stop");
        }
    };


    /**
     * Deletes depth-first: children go before their directory, because File.delete fails on a
     * non-empty directory. A path that is neither a file nor a directory, such as a missing one,
     * is left alone.
     */
    public static void delete(File file)
    {
        //如果file是文件则删除
        if (file.isFile()) {
            file.delete();
            return;
        }
        //如果file是目录
        if(file.isDirectory()) {
            File[] childFiles=file.listFiles();
            //如果子目录为空目录则删除自身返回
            if (childFiles == null || childFiles.length == 0) {
                file.delete();
                return;
            }

            //如果子目录非空（包含文件或者目录），删除其中的所有子目录（或文件）和自身
            for (int i = 0; i < childFiles.length; i++) {
                delete(childFiles[i]);
            }
            file.delete();
            return;
        }
    }

    String mSDCardPath = null;

    private void envInit() {
        /*删除过时的数据*/
        mSDCardPath = CNCommon.getSDPath();
        if (mSDCardPath != null) {
            String deviceFilePath = mSDCardPath + "/cenmapapi/";
            File deviceFile = new File(deviceFilePath);
            if (deviceFile.exists()){
                delete(deviceFile);
            }
        }

        // The cache path is stored without a trailing slash. When no SD path exists, the app's
        // internal files directory is used instead.
        mSDCardPath = CNCommon.getSDPath();
        if (mSDCardPath != null) {
            String cache = mSDCardPath + "/cenmapapi_new";
            mStrAbsolutePath = cache;

            String deviceFilePath = mSDCardPath + "/cenmapapi_new/";
            File deviceFile = new File(deviceFilePath);
            if (!deviceFile.exists()){
                // mkdir creates only this last directory level.
                deviceFile.mkdir();
            }
        } else {
            mStrAbsolutePath = mAppContext.getFilesDir().getAbsolutePath();
        }

        mTelMgr = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
        // If the telephony service is missing, the device, subscriber, model and SDK strings all
        // keep their empty defaults.
        if (mTelMgr != null) {
            mStrDeviceId = mTelMgr.getDeviceId();
            mStrSubscriberId = mTelMgr.getSubscriberId();

            mStrModel = android.os.Build.MODEL;
            mStrSDK = android.os.Build.VERSION.SDK;
        }

        WindowManager wm = (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        mSrceenW = display.getWidth();
        mScreenH = display.getHeight();

        int count = 0;
        // Counts 256-pixel tiles per axis, plus one; the height first has 38 subtracted. For
        // example, a 480x800 screen gives 480/256+2 = 3 columns, and 762/256+2 = 4 rows, for a
        // count of 12. A 512 width gives 512/256+1 = 3, since it divides exactly.
        count = (mSrceenW % 256 == 0) ? (mSrceenW / 256 + 1) : (mSrceenW / 256 + 2);
        count *= (((mScreenH - 38) % 256 == 0) ? ((mScreenH - 38) / 256 + 1) : ((mScreenH - 38) / 256 + 2));

        // The same count becomes the static tile limit of all four core engines.
        CNAnnoteCoreEngine.MAX_TILE_MAP_COUNT = count;
        CNDtmCoreEngine.MAX_DTM_MAP_COUNT = count;
        CNMapCoreEngine.MAX_TILE_MAP_COUNT = count;
        CNTaxiCoreEngine.MAX_TILE_MAP_COUNT = count;

        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        mScreenDensity = metrics.density;

        // Above SDK level 3, densityDpi is read by reflection. On a failure, or on older levels,
        // it falls back to DENSITY_MEDIUM.
        final int SDK_INT = Integer.parseInt(Build.VERSION.SDK);
        if (SDK_INT > 3) {
            try {
                final Class<?> cls = Class.forName("android.util.DisplayMetrics");
                final Field field = cls.getField("densityDpi");
                mScreenDensityDpi = field.getInt(metrics);
            } catch (final Exception e) {
                e.printStackTrace();
                mScreenDensityDpi = DisplayMetrics.DENSITY_MEDIUM;
            }
        } else {
            mScreenDensityDpi = DisplayMetrics.DENSITY_MEDIUM;
        }

        // Reads the application's display label; on any failure the label stays null.
        try {
            PackageManager pm = mAppContext.getPackageManager();

            PackageInfo pi = pm.getPackageInfo(mAppContext.getPackageName(), 0);
            mStrPackLable = pi.applicationInfo.loadLabel(pm).toString();
        } catch(Exception e) {
            Log.d("vallavia", e.getMessage());

            mStrPackLable = null;
        }
    }

    /**
     * Asynchronous: the permission result reaches the listener only through msgHandler.
     */
    private void logon() {
        mThreadMgr.sendMsg(new LogonMsg());
    }

    /**
     * Queued on the thread manager by logon. When run, it posts MSG_LOGONED with 0 boxed as an
     * Integer, using getMgr, which is non-null after createMgr.
     */
    private class LogonMsg implements ICNThreadMsg {
        @Override
        public int run() {
            int nRet = 0;

            CNManager.getMgr().postMessage(CNManager.MSG_LOGONED, nRet);

            return nRet;
        }
    }

}
