/*
 * Keeps a singleton pool of 20 HTTP connection slots addressed by integer IDs, and pulls reward
 * data out of JSON text. A caller takes a free ID from NetGetConnectID, opens a URL into that
 * slot, sends a GET or POST with its own header lines, then reads a header, a body of at most
 * 65536 bytes, or a file, and releases the ID with NetDisConnect. Received bodies and strings
 * given to reportReward or reportRewardFromHTML are searched for a reward object that goes to
 * MeController. When points or badges arrive, a user-info refresh is posted to Main.
 */
package rocket.trafficeye.android.hmi.controller;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import rocket.trafficeye.android.hmi.Main;

public class TransformController {
	private static final String X_CodeVersionStr = "X-CodeVersion";
	private static final String X_DataVersionStr = "X-DataVersion";
	/**
	 * Only getInstance creates the instance and sizes huc and hucused, so an object built with the
	 * default constructor has null slot arrays.
	 */
	private static TransformController mInstance = null;
	private IUpdateListener mUpdateListener = null;
	/**
	 * Entry i holds the open connection for ID i, or null; hucused tracks whether an ID is handed
	 * out, which is separate from whether a connection exists.
	 */
	private HttpURLConnection[] huc;
	private int[] hucused;// 连接占用标记，1为已占用
	private int MaxConnCount = 20;
	// 是否上报gps信息，false为不上报，true为上报
	public static boolean mMapGPSInfoReport = false;

	public final static int DEFAULT_CITY_ROUTE_COUNT = 4;
	public final static int MIN_CITY_ROUTE_COUNT = 1;
	public final static int MAX_CITY_ROUTE_COUNT = 8;

	/**
	 * Builds the instance lazily on the first call and marks all slots empty and free.
	 */
	public static TransformController getInstance() {
		if (mInstance == null) {
			mInstance = new TransformController();
			mInstance.huc = new HttpURLConnection[mInstance.MaxConnCount];
			mInstance.hucused = new int[mInstance.MaxConnCount];
			for (int i = 0; i < mInstance.MaxConnCount; i++) {
				mInstance.huc[i] = null;
				mInstance.hucused[i] = 0;
			}
		}
		return mInstance;
	}

	public void setUpdateListener(IUpdateListener updateListener) {
		mUpdateListener = updateListener;
	}

	/**
	 * Passes an IUpdateListener.EventType code to the listener when one is set, and does nothing
	 * otherwise.
	 */
	private void onUpdateCallback(int type) {
		if (mUpdateListener != null)
			mUpdateListener.onUpdate(type);
	}

	public static interface IUpdateListener {
		/**
		 * Codes passed as the int argument of onUpdate.
		 */
		class EventType {
			public static int InitOver = 1;
			public static int CityTransformOver = 2;
			public static int RouteTransformOver = 3;
		}

		void onUpdate(int type);
	}

	public static class CityInfo {
		public String name = "";
		public int cityID;
		public int xCenter;
		public int yCenter;
	}

	public static class RouteInfo {
		public String name = "";
		public String pyFirstWord = "";
		public String routeID;
	}

	public static class RouteInfoNew {
		public String name = "";
		public String pyFirstWord = "";
		public String routeID;
	}

	public enum RoadCondType {
		RCT_FREE, RCT_SLOW, RCT_JAM
	}

	/**
	 * Returns the lowest free ID and marks it taken, or -1 when all MaxConnCount IDs are in use;
	 * it opens no connection.
	 */
	public int NetGetConnectID() {
		int ConnID = -1;
		for (int i = 0; i < MaxConnCount; i++) {
			if (hucused[i] == 0) {
				hucused[i] = 1;
				ConnID = i;
				break;
			}
		}
		return ConnID;
	}

	/**
	 * Out-of-range IDs are ignored, so passing the -1 from a failed NetGetConnectID does no harm;
	 * otherwise the connection is closed and the ID becomes free again.
	 */
	public void NetDisConnect(int ConnID) {
		if (ConnID < 0 || ConnID >= MaxConnCount) {
			return;
		}
		if (huc[ConnID] != null) {
			huc[ConnID].disconnect();
			huc[ConnID] = null;
		}
		hucused[ConnID] = 0;
	}

	/**
	 * Returns 0 in every case; a malformed spec or open failure is only printed, so callers must
	 * rely on later calls returning -1 for an empty slot.
	 */
	public int NetOpenRequestBySpec(String spec, int ConnID) {
		try {
			URL myURL = new URL(spec);
			// Any earlier connection in this slot is closed before the slot is reused.
			if (huc[ConnID] != null) {
				huc[ConnID].disconnect();
				huc[ConnID] = null;
			}
			huc[ConnID] = (HttpURLConnection) myURL.openConnection();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Builds an http URL from host, port and path; returns 0 on success and -1 if creating the URL
	 * or the connection throws, including for an out-of-range ConnID.
	 */
	public int NetOpenRequest(String serverName, int hostPort,
			String objectName, int ConnID) {
		int RetVal = 0;
		try {
			URL myURL = new URL("http", serverName, hostPort, objectName);
			if (huc[ConnID] != null) {
				huc[ConnID].disconnect();
				huc[ConnID] = null;
			}
			huc[ConnID] = (HttpURLConnection) myURL.openConnection();
		} catch (Exception e) {
			RetVal = -1;
			e.printStackTrace();
		}
		return RetVal;
	}

	/**
	 * Returns -1 if the slot has no connection or any step throws. ConnID must be a valid index,
	 * because the null check runs outside the try.
	 */
	public int NetSendRequest(String requestHeader, int timeout, int ConnID) {
		int RetVal = 0;
		if (huc[ConnID] == null) {
			RetVal = -1;
		} else {
			try {
				huc[ConnID].setConnectTimeout(timeout);
				// The read timeout is twice the connect timeout, e.g. 5000 gives 10000 ms.
				huc[ConnID].setReadTimeout(timeout * 2);
				huc[ConnID].setRequestMethod("GET");
				huc[ConnID].setDoInput(true);
				// No output: the platform stack sends a GET with output as a POST.
				huc[ConnID].setDoOutput(false);
				if (requestHeader != null && requestHeader.length() != 0) {
					String[] headerLines = requestHeader.split("\r\n");
					for (int i = 0; i < headerLines.length; i++) {
						String[] KeyAndValue = headerLines[i].split(": ");
						if (KeyAndValue[0].compareTo(X_DataVersionStr) == 0) {
							KeyAndValue[1] = "";
						} else if (KeyAndValue[0]
								.compareTo(X_CodeVersionStr) == 0) {
							KeyAndValue[1] = "android_1.0.2";
						}
						huc[ConnID].setRequestProperty(KeyAndValue[0],
								KeyAndValue[1]);
					}
				}
				huc[ConnID].connect();
			} catch (Exception e) {
				RetVal = -1;
				e.printStackTrace();
			}
		}
		return RetVal;
	}

	/**
	 * Sets up the connection the same way as NetSendRequest, then writes requestData as the body;
	 * -1 means no connection or an exception.
	 */
	public int NetPostRequest(String requestHeader, int timeout, int ConnID,
			byte requestData[]) {
		int RetVal = 0;
		if (huc[ConnID] == null) {
			RetVal = -1;
		} else {
			try {
				// As for NetSendRequest: timeout ms to connect, twice that to read.
				huc[ConnID].setConnectTimeout(timeout);
				huc[ConnID].setReadTimeout(timeout * 2);
				huc[ConnID].setRequestMethod("POST");
				huc[ConnID].setDoInput(true);
				huc[ConnID].setDoOutput(true);
				huc[ConnID].setUseCaches(false);
				if (requestHeader != null && requestHeader.length() != 0) {
					String[] headerLines = requestHeader.split("\r\n");
					for (int i = 0; i < headerLines.length; i++) {
						String[] KeyAndValue = headerLines[i].split(": ");
						if (KeyAndValue[0].compareTo(X_DataVersionStr) == 0) {
							KeyAndValue[1] = "";
						} else if (KeyAndValue[0]
								.compareTo(X_CodeVersionStr) == 0) {
							KeyAndValue[1] = "android_1.0.2";
						}
						huc[ConnID].setRequestProperty(KeyAndValue[0],
								KeyAndValue[1]);
					}
				}
				// The body can only be written after the headers are set, and connect must run
				// before the output stream is taken.
				huc[ConnID].connect();
				DataOutputStream out = new DataOutputStream(huc[ConnID]
						.getOutputStream());
				out.write(requestData);
				out.flush();
				out.close();
				// Reading the status forces the request to finish; the code itself is discarded,
				// so an HTTP error status still returns 0.
				huc[ConnID].getResponseCode();
			} catch (Exception e) {
				RetVal = -1;
				e.printStackTrace();
			}
		}
		return RetVal;
	}

	/**
	 * Returns null when the slot has no connection or the response lacks that header.
	 */
	public String NetGetHeaderFiled(int ConnID, String Name) {
		String RetVal = null;
		if (huc[ConnID] != null) {
			RetVal = huc[ConnID].getHeaderField(Name);
		}
		return RetVal;
	}

	/**
	 * Returns the body bytes, capped at 65536, and scans them for reward JSON as a side effect.
	 */
	public byte[] NetReceiveData(int ConnID) {
		byte[] received;
		android.util.Log.v("time", "！！！！！！！！！！！！！！！执行");
		byte[] buffer = new byte[65536];
		int i = 0;

		try {
			if (huc[ConnID] != null) {
				InputStream is = huc[ConnID].getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is, 65536);
				int next;

				// 最多读取65536字节
				while ((next = bis.read()) != -1 && i < 65536) {
					buffer[i] = (byte) next;
					i++;
				}
				bis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On a read failure, a single zero byte is returned instead of the body.
			byte[] byteerror = new byte[1];
			byteerror[0] = 0;
			return byteerror;
		}
		// i is the count of bytes read; with no connection it stays 0 and an empty array is
		// returned.
		char[] tmpBuffer = new char[i + 1];
		received = new byte[i];

		for (int j = 0; j < i; j++) {
			received[j] = buffer[j];
			tmpBuffer[j] = (char) buffer[j];
		}
		String ReceiveStr = new String(tmpBuffer);
		try {
			StringBuilder builder = new StringBuilder();
			InputStream in = new ByteArrayInputStream(received);
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(in));
			String line = bufferedReader.readLine();
			while (line != null) {
				builder.append(line);
				line = bufferedReader.readLine();
			}
			bufferedReader.close();
			String jsonStr = builder.toString();

			// Checks that the text parses as a JSON object; otherwise this throws, the outer catch
			// swallows it, and reward handling is skipped.
			JSONObject.parseObject(jsonStr).getJSONObject("state");

			// A "reward" object updates MeController and may trigger a UI refresh.
			try {
				JSONObject json = JSONObject.parseObject(jsonStr);
				JSONObject rewardinfo = json.getJSONObject("reward");
				android.util.Log.v("time", "返回积分信息rewords=" + rewardinfo);
				if (rewardinfo != null) {
					MeController.Reward rwd = new MeController.Reward();
					MeController.parseRewardInfo(rewardinfo, rwd);
					MeController.getInstance().updateReward(rwd, false);

					// The refresh is posted only when Main exists and the reward has at least one
					// point or badge entry.
					if (Main.mInstance != null
							&& ((rwd.mRewardPoints != null && rwd.mRewardPoints
									.size() != 0) || (rwd.mBadges != null && rwd.mBadges
									.size() != 0)))
						// 切至主线程处理
						Main.mInstance.postMessage(Main.MSG_UPDATE_USER_INFO, null);
				}
			}
			// 没有reward时改用reward_point
			catch (Exception e) {
				// Reached when anything in the "reward" path throws; "reward_point" is used
				// instead and no UI refresh is posted.
				JSONObject json = JSONObject.parseObject(jsonStr);
				JSONObject rewardinfo = json.getJSONObject("reward_point");
				if (rewardinfo != null) {
					MeController.Reward rwd = new MeController.Reward();
					MeController.parseRewardInfo(rewardinfo, rwd);
					MeController.getInstance().updateReward(rwd, false);
				}
			}
		} catch (Exception ex) {
		}

		// The raw bytes are returned whatever happened during reward parsing.
		return received;
	}

	/**
	 * 处理网页传来的积分奖励数据
	 * 
	 * @param jsonStr
	 *            奖励信息的json字符串
	 */
	public void reportRewardFromHTML(String jsonStr) {
		// Unlike reportReward, the whole string is treated as the reward object itself, not as a
		// wrapper holding a "reward" field.
		try {
			android.util.Log.v("time", "-------------奖励积分");
		} catch (Exception e) {
			return;
		}

		try {
			JSONObject json = JSONObject.parseObject(jsonStr);

			// An empty object does nothing. If parsing yields no object, the resulting exception
			// sends control to the "reward_point" fallback.
			if (!json.isEmpty()) {
				android.util.Log.v("time", "返回积分信息rewords=" + json);
				if (json != null) {
					MeController.Reward rwd = new MeController.Reward();
					MeController.parseRewardInfo(json, rwd);
					MeController.getInstance().updateReward(rwd, false);
					if (Main.mInstance != null
							&& ((rwd.mRewardPoints != null && rwd.mRewardPoints
									.size() != 0) || (rwd.mBadges != null && rwd.mBadges
									.size() != 0)))
						// 切至主线程处理
						Main.mInstance.postMessage(Main.MSG_UPDATE_USER_INFO, null);
				}
			}
		}
		// 解析失败时改用reward_point
		catch (Exception e) {
			// Fallback errors are swallowed, so this method never throws.
			try {
				JSONObject json = JSONObject.parseObject(jsonStr);

				JSONObject rewardinfo = json.getJSONObject("reward_point");
				android.util.Log.v("time", "返回积分信息rewords=" + rewardinfo);
				if (rewardinfo != null) {
					MeController.Reward rwd = new MeController.Reward();
					MeController.parseRewardInfo(rewardinfo, rwd);
					MeController.getInstance().updateReward(rwd, false);
				}
			} catch (Exception ex) {

			}
		}
	}

	/**
	 * 处理服务端返回的积分奖励数据
	 * 
	 * @param jsonStr
	 *            服务端返回的消息
	 */
	public void reportReward(String jsonStr) {
		// Expects a wrapper object whose "reward" field holds the data; all exceptions are
		// swallowed.
		try {
			android.util.Log.v("time", "-------------奖励积分");
			try {
				JSONObject json = JSONObject.parseObject(jsonStr);
				JSONObject rewardinfo = json.getJSONObject("reward");
				android.util.Log.v("time", "返回积分信息rewords=" + rewardinfo);
				if (rewardinfo != null) {
					MeController.Reward rwd = new MeController.Reward();
					MeController.parseRewardInfo(rewardinfo, rwd);
					MeController.getInstance().updateReward(rwd, false);
					if (Main.mInstance != null
							&& ((rwd.mRewardPoints != null && rwd.mRewardPoints
									.size() != 0) || (rwd.mBadges != null && rwd.mBadges
									.size() != 0)))
						// 切至主线程处理
						Main.mInstance.postMessage(Main.MSG_UPDATE_USER_INFO, null);
				}
			}
			// 没有reward时改用reward_point
			catch (Exception e) {
				// Taken when the "reward" path throws; like the other fallbacks, it posts no UI
				// refresh.
				JSONObject json = JSONObject.parseObject(jsonStr);
				JSONObject rewardinfo = json.getJSONObject("reward_point");
				android.util.Log.v("time", "返回积分信息rewords=" + rewardinfo);
				if (rewardinfo != null) {
					MeController.Reward rwd = new MeController.Reward();
					MeController.parseRewardInfo(rewardinfo, rwd);
					MeController.getInstance().updateReward(rwd, false);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Streams the response body to Filename in 1024-byte chunks with no size cap; returns 0 on
	 * success and -1 if the slot is empty or anything throws.
	 */
	public int NetReceiveFile(int ConnID, String Filename) {
		int RetVal = 0;
		try {
			if (huc[ConnID] != null) {
				BufferedInputStream bis = new BufferedInputStream(huc[ConnID]
						.getInputStream());
				File saveFile = new File(Filename);
				// Opening with append false replaces any existing file content.
				FileOutputStream fs = new FileOutputStream(saveFile, false);
				if (fs != null) {
					byte[] buffer = new byte[1024];
					int len;
					while ((len = bis.read(buffer)) != -1) {
						fs.write(buffer, 0, len);
					}
					fs.flush();
					fs.close();
					bis.close();
				} else {
					RetVal = -1;
				}
			} else {
				RetVal = -1;
			}
		} catch (Exception e) {
			RetVal = -1;
			e.printStackTrace();
		}
		return RetVal;
	}
}
