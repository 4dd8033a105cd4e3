/*
 * Keeps one shared record of the signed-in user of this traffic app and runs every account call
 * against the server: register, email login, automatic session login, profile and password
 * updates, avatar upload, sharing and logout. Server replies are JSON with a "state" object (code
 * and desc) and may also carry "userInfo" and "reward". Profiles are copied into the singleton's
 * fields. Rewards go through parseRewardInfo and then updateReward, which builds up one pending
 * Reward until startRewardTishi shows it and clears it. At startup, initCheck hands the stored
 * credentials to InitCheckThreadHandler on a background thread. That handler logs in, checks the
 * client version, fills mInitCheckRet and then calls the listener through msgHandler. The network
 * methods block the thread that calls them.
 */
package rocket.trafficeye.android.hmi.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.vallavia.FileIOUtils;
import com.vallavia.GetXMLByHTTP;
import com.vallavia.UserSettingBean;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rocket.trafficeye.android.hmi.Main;
import rocket.trafficeye.android.hmi.MeActivity;
import rocket.trafficeye.android.hmi.MeRewardsPopActivity;
import rocket.trafficeye.android.hmi.TrafficeyeOlApp;
import rocket.trafficeye.android.hmi.UserWebviewActivity;
import rocket.trafficeye.android.hmi.util.CommonUtil;
import rocket.trafficeye.android.hmi.util.TimeUtil;

public class MeController
{   
	public static final int VERSION_UPDATE = 1;
	public static final int WEATHER_UPDATE = 2;
	public static final int USER_LOGIN = 4;

	/**
	 * Client badge ids. filterBadge compares server ids against these values plus one, and
	 * updateReward and getUserInfo subtract one from a server id before storing it.
	 */
	public static final int BADGE_IDENTITY	= 0;
	public static final int BADGE_FREEMAN	= 1;
	public static final int BADGE_ENTHUSIAST= 2;
	public static final int BADGE_SHARER	= 3;
	public static final int BADGE_WEIBOER	= 5;
	public static final int BADGE_NEW_DRIVER= 6;
	public static final int BADGE_RIDER		= 7;
	public static final int BADGE_ROAD_MAN	= 8;
	public static final int BADGE_MANIAC	= 12;
	public static final int BADGE_OLD_DRIVER= 13;
	public static final int BADGE_SUPER_RIDER=14;
	public static final int BADGE_EVENT_1   = 16;
	public static final int BADGE_EVENT_200 = 17;
	public static final int BADGE_EVENT_100 = 18;
	public static final int BADGE_EVENT_50   = 19;
	public static final int BADGE_EVENT_20 = 20;
	public static final int BADGE_EVENT_10   = 21;
	public static final int BADGE_EVENT_5 = 22;
	public static final int BADGE_TRACK_5000 = 23;
	public static final int BADGE_TRACK_1000 = 24;
	public static final int BADGE_TRACK_500 = 25;
	public static final int BADGE_TRACK_100 = 26;
	public static final int BADGE_TRACK_50= 27;
	public static final int BADGE_TRACK_10 = 28;
	public static final int BADGE_TRACK_3 = 29;
	public static final int BADGE_MILAGE_10 = 30;
	public static final int BADGE_MILAGE_5000 = 31;
	public static final int BADGE_MILAGE_10000 = 32;
	public static final int BADGE_EVENT_500 = 33;
	public static final int BADGE_TRACK_10000 = 34;

	/**
	 * Set to 2 when login starts, to 1 on a code-0 reply from login or automatic login, and back
	 * to 0 on failure.
	 */
	public static int isLogin = 0;//0=未登录，1=已登录，2=正在登录
	public static Bitmap imageData = null;
	public static String token="";
	/**
	 * Read by UnitBindingAsyTask, which uses it as the unit id when the binding type is "qqweibo".
	 */
	public static String openId="";
	private static final String mVer = "v2";
	/**
	 * Holds the last non-null "userInfo" object from login, avatar upload, sharing or automatic
	 * login; getUserInfoJSON and getuid read it.
	 */
	public static JSONObject userInfoDictionary;
	/**
	 * The pending reward. updateReward creates or extends it, and startRewardTishi passes it to
	 * the popup and then sets it back to null.
	 */
	private static Reward mRewardRet = null;
	/**
	 * Latches to true once any updateReward call passes mustLarge as true; nothing in this class
	 * sets it back to false.
	 */
	private static boolean	mMustLarge = false;
	/**
	 * Created lazily by getInstance without locking.
	 */
	private static MeController mInstance = null;
	/**
	 * When true, getUserInfo returns at once without a request. getUserInfo and initUser set it;
	 * clearUserId clears it, so the next getUserInfo fetches again.
	 */
	public boolean mHasUserInfo = false;
	/**
	 * When this is already true, login returns true without contacting the server. The retry loops
	 * in InitCheckThreadHandler rely on this to stop after one success.
	 */
	public boolean mLogined = false;
	FileIOUtils fi = new FileIOUtils();
	private final int mHostPort = 8000;
	public static int loginDay = 0;
	public static int badgeCount = 0;
	private long badge_state = 0;
	public int mId = 0;
	public String mEmail = "";
	public String mNickName = "";
	public String mName = "";
	public String mPhoneNum = "";
	public String mBirthday = "";
	public String mGender = "";
	/**
	 * Badges the user holds. Every add is guarded by hasBadge, so ids stay unique; distroyIntance
	 * empties the list.
	 */
	public List<Badge> mBadges = new ArrayList<Badge>();
	public int mDriveMiles = 0;
	public int mPoints = 0;
	public String mPhoteUrl = "";
	public int mLevel = 0;
	public int mTrackMiles = 0;
	public Bitmap mSavePhoto = null;
	public String mBadgeNum = "0";
	public String mEventNum = "0";
	public String group_name =null;//定义用户组
	/**
	 * The level recorded when the current pending reward began; updateReward compares the new
	 * level against it to detect a level change.
	 */
	int			mPreRewardLevel = 0;
	/**
	 * Set by updateReward when the level changed. It is passed to the popup as mCurrentShenji and
	 * cleared once shown.
	 */
	boolean		mShenjiReward = false;
	/**
	 * InitCheckThreadHandler assigns exactly 1 when download_Ver reports 2. Otherwise it ORs in 4
	 * and 2, keeping any bits already set.
	 */
	public int mInitCheckRet =0;//初始化判断：
								//是否需要更新1是"返回值&1",     
								//用户是否自动登录1是"返回值&2",     
								//是否需要输入用户名与密码1是"返回值&4",		
	public ICNGeneralListener mGeneListenr = null;
	/**
	 * Stays true until the startup handler has finished its login attempts and the version check.
	 */
	public boolean mCheckIniting = true;
	public boolean mCheckFlag = false;
	/**
	 * The startup handler sets this to true after the session-login branch. While it is false, the
	 * handler retries password login up to three times.
	 */
	public boolean mInitnologin =false;
	/**
	 * Punctuation bytes that checkPasswordValid accepts besides ASCII letters and digits.
	 */
	public static final byte[] PASSES = new byte[] {'-', '/', ':', ';', '(', ')',
		'$', '@', '\\', '"', ',', '.', '?', '!', '\'',
		'[', ']', '{', '}', '#', '%', '^', '*', '+', '=',
		'_', '~', '<', '>', '|'};
	/**
	 * Created by the no-argument Handler constructor, so it binds to the Looper of the thread that
	 * first builds the singleton. That thread must have a Looper, or the constructor throws.
	 * Whatever message arrives, the listener is called, on that thread.
	 */
	public final Handler msgHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Log.v("testlogin","==========================Main MeController---msgHandler执行========================");
				if (mGeneListenr !=null)
					mGeneListenr.onInitCheckFinish();
		}
	};
	/**
	 * Set true as the very last step of the startup handler, after the finish message has been
	 * posted.
	 */
	public boolean ME_CONTROLLER_CHECK_FINISH = false;
	/**
	 * id is the stored badge id; date is the obtain time from the profile, and stays null for
	 * badges added by updateReward.
	 */
	public static class Badge
	{
		public int id;
		public String date;
	};
	/**
	 * Totals copied from a "reward" JSON object, plus the point entries and the new badges it
	 * lists. Badge ids are kept as the server sends them.
	 */
	public static class Reward
	{
		public int mTotalPoints = 0;
		public int mTotalMiles = 0;
		public int mTrackMiles = 0;
		public ArrayList<RewardPoint> mRewardPoints = new ArrayList<RewardPoint>();
		public ArrayList<RewardBadge> mBadges = new ArrayList<RewardBadge>();
		public int mBadgeNum = 0;	
		public int mEventNum = 0;	
	}
	public static class RewardPoint
	{
		public int mPoint;
		public String mTitle;
	}
	public static class RewardBadge
	{
		public int mId;
		public String mName;
	}
	
	public interface ICNGeneralListener
	{
		void onInitCheckFinish();
	}
	/**
	 * Not synchronized. Because constructing the singleton also builds msgHandler, the first call
	 * should happen on a thread with a Looper, normally the main thread.
	 */
	public static MeController getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new MeController();
		}
		return mInstance;
	}
	/**
	 * Resets only the badge list, the badge and event counts, the group, the login flag and the id
	 * of the existing singleton. It creates no new instance and leaves SharedPreferences
	 * untouched.
	 */
	public static void distroyIntance(){
		getInstance().mBadgeNum = "0";
		getInstance().mBadges.clear();
		getInstance().mEventNum = "0";
		getInstance().group_name = null;
		getInstance().mLogined = false;
		getInstance().mId = 0;
	}
	
	public MeController()
	{
	}
	public int getUserId(Context context) {
		// Returns 0 when no user id has been stored.
		return TrafficeyeOlApp.sharedPreferences.getInt("user_id", 0);
	}
	public String getLogin_file(Context context) {
		// "blank" means nothing was ever saved. Only "false", written by afterLogout, stops the
		// startup handler from trying session login; "true" and "blank" both allow it.
		String isLogin_file = TrafficeyeOlApp.sharedPreferences.getString("isLogin_file", "blank");
		Log.v("zc","getLogin_file is " + isLogin_file);
		return isLogin_file;
	}
	/**
	 * commit() writes synchronously, so the value is on disk before the method returns.
	 */
	public static void saveLogin_file(Context context, String is_Login) {
		Log.v("zc","saveLogin_file is " + is_Login);
		SharedPreferences sharedPreferences = TrafficeyeOlApp.sharedPreferences;
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("isLogin_file", is_Login);
		editor.commit();
	}
	public String getUserName(Context context) {
		// These three getters return null when the key was never written, and "" after
		// clearUserId.
		return TrafficeyeOlApp.sharedPreferences.getString("user_name", null);
	}
	public String getUserEmail(Context context) {
		return TrafficeyeOlApp.sharedPreferences.getString("user_email", null);
	}
	public String getUserPassword(Context context) {
		return TrafficeyeOlApp.sharedPreferences.getString("user_passwd", null);
	}
	
	/**
	 *  根据badgeID判断是否有该徽章
	 */
	public boolean hasBadge(int badge_id){
		// Linear scan of mBadges. Callers must pass an id in the same form that is stored (server
		// id minus one on the getUserInfo and updateReward paths).
		Boolean flage =false;
		for(Badge badge : mBadges){
			if(badge_id == badge.id){
				flage =true;
				break;
			}
		}
		return flage;
	}
	/**
	 * Writes all four keys in a single commit. initCheck later reads these values to choose
	 * between session login and password login.
	 */
	public void saveUserId(Context context, int user_id, String user_name, String email, String passwd) {
		Log.v("testlogin","MeController saveUserId="+user_id);
		SharedPreferences sharedPreferences = TrafficeyeOlApp.sharedPreferences;
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("user_id", user_id);
		editor.putString("user_name", user_name);
		editor.putString("user_email", email);
		editor.putString("user_passwd", passwd);
		editor.commit();
	}
	
	/**
	 * Called after a successful password change, so later startup retries use the new password.
	 */
	public void saveUserPasswd(Context context, String passwd) {
		SharedPreferences sharedPreferences = TrafficeyeOlApp.sharedPreferences;
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("user_passwd", passwd);
		editor.commit();
	}
	
	/**
	 * Writes 0 and empty strings instead of removing the keys. The stored password then reads as
	 * "", which the startup handler treats like a missing password and answers with session login.
	 */
	public void clearUserId(Context context) {
		Log.v("testlogin","MeController clearUserId");
		SharedPreferences sharedPreferences = TrafficeyeOlApp.sharedPreferences;
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("user_id", 0);
		editor.putString("user_name", "");
		editor.putString("user_email", "");
		editor.putString("user_passwd", "");
		editor.commit();
		mHasUserInfo = false;
	}
	
	/**
	 * Posts a form to the register endpoint and returns the server's state code. If anything fails
	 * before that code is parsed, it returns 1 without touching the reward. A toast is shown for
	 * every parsed code.
	 */
	public int registerUser(Context context, String email, String nickname, String password) {
		int ret_code = 1;//未知错误
		String jsonResult ="";
		try {	
			URL myURL = new URL(GetXMLByHTTP.endpoints + "/user/v3/register");
			Log.v("time", "url=" + myURL.toString());
			HttpURLConnection con = (HttpURLConnection) myURL.openConnection();
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("X-PID", GetXMLByHTTP.pid);
			con.setRequestProperty("User-Agent", GetXMLByHTTP.clientInfo);
			
			// URLEncoder.encode without a charset uses the platform default. The email and the
			// empty did are put into the form without encoding.
			String utf8_nickname = URLEncoder.encode(nickname);
			String userid = "";
			Log.v("time", "userid="+userid);
			Log.v("time", "pid="+GetXMLByHTTP.pid);
			String param = String.format("username=%s&passwd=%s&did=%s&email=%s",
					utf8_nickname, URLEncoder.encode(password), userid, email);
			
			DataOutputStream bos = new DataOutputStream(con.getOutputStream());
			// Casting each char to a byte keeps only its low eight bits. This is exact for the
			// percent-encoded fields, which hold only ASCII.
			int len = param.length();
			byte[] buff = new byte[len];
			for (int i = 0; i < len; i++)
				buff[i] = (byte) param.charAt(i);
			bos.write(buff);
			bos.flush();
			bos.close();
			
			// The status is only logged. For error statuses, getInputStream throws, so the method
			// returns 1 from the catch block.
			int respond_code = con.getResponseCode();//200 ok 400 error
			Log.v("time", "respond_code="+respond_code);	
			StringBuilder builder = new StringBuilder();	
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
			for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine())
				builder.append(line);
			bufferedReader.close();
			con.disconnect();			
			jsonResult = builder.toString();
			Log.v("zc", "注册接口返回信息jsonResult="+jsonResult);
			JSONObject jsonObject = JSONObject.parseObject(jsonResult).getJSONObject("state");		
			String desc = jsonObject.getString("desc");
			String code = jsonObject.getString("code");
			ret_code = Integer.parseInt(code);
			if (ret_code == 0)//成功
			{
				// On success, "extra" carries the new account's id. It is stored with the
				// credentials so that the next startup can log in with them.
				int extra = jsonObject.getInteger("extra");
				saveUserId(context, extra, nickname, email, password);		
				
				Toast.makeText(context, "注册成功", Toast.LENGTH_LONG).show();
				Log.v("time", "mLogined="+mLogined);
			}
			else if(ret_code == -1)
			{	
				Log.v("time", "code---- -1"+ret_code);
				Toast.makeText(context, "邮箱已被注册", Toast.LENGTH_LONG).show();
			}
			else if(ret_code == -2)
			{
				Log.v("time", "code---- -2"+ret_code);
				Toast.makeText(context, "用户名已被注册", Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(context, desc, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return ret_code;
		}
		// The reward is parsed separately so that it cannot change the registration result. With
		// no "reward" key, getJSONObject returns null, and the exception that follows is
		// swallowed.
		try
		{
			JSONObject jsonReward = JSONObject.parseObject(jsonResult).getJSONObject("reward");
			if(!jsonReward.isEmpty()){
				Reward reward = new Reward();
				parseRewardInfo(jsonReward, reward);
				updateReward(reward,true);
				// Asks the main screen to refresh its user display after the reward has been
				// recorded.
				Main.mInstance.postMessage(Main.MSG_UPDATE_USER_LOGIN, null);
			}
		}catch(Exception e){
			
		}
		return ret_code;
	}
	
	/**
	 * True only when all five profile strings are non-null and non-empty.
	 */
	public boolean IsUserInfoFinished() {
		if (mNickName != null && mNickName.length() > 0 &&
			mName != null && mName.length() > 0 &&
			mPhoneNum != null && mPhoneNum.length() > 0 &&
			mBirthday != null && mBirthday.length() > 0 &&
			mGender != null && mGender.length() > 0)
			return true;
		return false;
	}
	
	/**
	 * Uploads the avatar bytes through GetXMLByHTTP and shows the server's desc text. It returns
	 * true once the reply has been parsed, whatever its code; the caller's reward object is filled
	 * and shown right away through startRewardTishi.
	 */
	public boolean saveUserPhoto(Context context,Reward reward, byte[] imageByte)
	{
		try {
			GetXMLByHTTP gxbh = new GetXMLByHTTP();
			String jsonResult = gxbh.updateUserAvatar(imageByte);
			Log.v("zc", "jsonResult="+jsonResult);
			
			JSONObject jsonObject = JSONObject.parseObject(jsonResult).getJSONObject("state");
			String desc = jsonObject.getString("desc");
			jsonObject.getIntValue("code");
			// Only a non-empty userInfo replaces the cached dictionary, so a reply without one
			// keeps the earlier data.
			JSONObject userInfo = JSONObject.parseObject(jsonResult).getJSONObject("userInfo");
			if(userInfo!=null&&!userInfo.isEmpty()){
				userInfoDictionary = userInfo;
			}
			Toast.makeText(context ,desc, Toast.LENGTH_LONG).show();
			try
			{
				JSONObject jsonReward = JSONObject.parseObject(jsonResult).getJSONObject("reward");
				if(jsonReward!=null){
					parseRewardInfo(jsonReward, reward);
					updateReward(reward,true);
					getInstance().startRewardTishi(context);
				}
			}catch(Exception e){
			}
			Main.mInstance.postMessage(Main.MSG_UPDATE_USER_LOGIN, null);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Toast.makeText(context ,"更新头像失败", Toast.LENGTH_LONG).show();
		return false;
	}

	/**
	 * Sends the five profile fields to the update endpoint and returns the server code, or 1 if
	 * the request or parsing fails. The local fields change only on code 0.
	 */
	public int saveUser(Context context, String nickname, String name,
			String phone_num, String gender, String birthday) {
		int ret_code = 1;//未知错误
		// When the new gender is "S" and the stored gender is null or also "S", an empty gender is
		// sent and later stored. For example, stored "M" with new "S" still sends "S".
		if ((mGender == null || mGender.equals(gender)) && gender.equals("S"))	gender = "";
		try {
			URL myURL = new URL(GetXMLByHTTP.endpoints + "/user/v3/update");
			Log.v("time", myURL.toString());
			HttpURLConnection con = (HttpURLConnection) myURL.openConnection();
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("X-PID", GetXMLByHTTP.pid);
			con.setRequestProperty("User-Agent", GetXMLByHTTP.clientInfo);
			
			String utf8_nickname = URLEncoder.encode(nickname);
			String utf8_name = URLEncoder.encode(name);
			
			// Only the nickname and the real name are URL-encoded; gender, birthday and phone
			// number go in as given.
			String param = String.format("gender=%s&birthday=%s&nickname=%s&real_name=%s&mobile_num=%s",
					gender, birthday, utf8_nickname, utf8_name, phone_num);
			Log.v("time", "param2="+param);
			
			DataOutputStream bos = new DataOutputStream(con.getOutputStream());
			int len = param.length();
			byte[] buff = new byte[len];
			for (int i = 0; i < len; i++)
				buff[i] = (byte) param.charAt(i);
			bos.write(buff);
			bos.flush();
			bos.close();
			
			int respond_code = con.getResponseCode();
			StringBuilder builder = new StringBuilder();	
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
			for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine())
				builder.append(line);
			bufferedReader.close();
			con.disconnect();
			 
			String jsonResult = builder.toString();
			JSONObject jsonObject = JSONObject.parseObject(jsonResult).getJSONObject("state");
			String desc = jsonObject.getString("desc");
			String code = jsonObject.getString("code");
			ret_code = Integer.parseInt(code);	
			Log.v("time", "保存用户信息返回" + jsonResult);
			if (ret_code == 0)
			{
				mNickName = nickname;
				mName = name;
				mPhoneNum = phone_num;
				mBirthday = birthday;
				mGender = gender;
			}
			else if(ret_code == -1)//没有登陆
			{
				mLogined = false;
				Log.v("time", "zz1");
				if (Main.mInstance != null)
					getInstance().logout(context);
			}
			
			Reward reward = new Reward();
			try
			{
				JSONObject jsonReward = JSONObject.parseObject(jsonResult).getJSONObject("reward");
				if(!jsonReward.isEmpty())
					parseRewardInfo(jsonReward, reward);
			}catch(Exception e){
				
			}
			Reward reward_ = new Reward();
			if (reward_ != null && reward_.mTotalPoints != 0){
				reward.mTotalMiles = reward_.mTotalMiles;
				reward.mTotalPoints = reward_.mTotalPoints;
				reward.mBadges.addAll(reward_.mBadges);
				reward.mRewardPoints.addAll(reward_.mRewardPoints);
			}
			// updateReward returns at once when mTotalPoints is 0, so a reply without a usable
			// reward block changes nothing here.
			updateReward(reward, true);
			Toast.makeText(context ,desc, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret_code;
	}
	
	/**
	 * Returns true only for server code 0. In that case the new password replaces the stored one
	 * before the toast is shown.
	 */
	public boolean modifyUserPassword(Context context, String oldPassword, String newPassword)
	{
		try {	
			URL myURL = new URL(GetXMLByHTTP.endpoints + "/user/v3/update/passwd");
			HttpURLConnection con = (HttpURLConnection) myURL.openConnection();
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("X-PID", GetXMLByHTTP.pid);
			con.setRequestProperty("User-Agent", GetXMLByHTTP.clientInfo);

			String userid = "";
			Log.v("time", "userid="+userid);
			
			String param = String.format("oldpasswd=%s&newpasswd=%s",	URLEncoder.encode(oldPassword), URLEncoder.encode(newPassword));
			
			DataOutputStream bos = new DataOutputStream(con.getOutputStream());
			int len = param.length();
			byte[] buff = new byte[len];
			for (int i = 0; i < len; i++)
				buff[i] = (byte) param.charAt(i);
			bos.write(buff);
			bos.flush();
			bos.close();
			
			int respond_code = con.getResponseCode();//200 ok 400 error
			StringBuilder builder = new StringBuilder();	
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
			for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine())
				builder.append(line);
			bufferedReader.close();
			con.disconnect();
			 
			String jsonResult = builder.toString();
			JSONObject jsonObject = JSONObject.parseObject(jsonResult).getJSONObject("state");
			String desc = jsonObject.getString("desc");
			String code = jsonObject.getString("code");
			int ret_code = Integer.parseInt(code);
			
			if (ret_code == 0)
				saveUserPasswd(context, newPassword);
			
			Toast.makeText(context ,desc, Toast.LENGTH_LONG).show();
			return ret_code == 0 ? true : false;	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Shares through GetXMLByHTTP.snsShare and returns false only when the reply cannot be parsed.
	 * Any reward is merged into the pending reward but not shown here; it waits for a later
	 * startRewardTishi call.
	 */
	public boolean weiboUpdateNew(int to,String content,String img){
		String jsonResult ="";
		try{
			GetXMLByHTTP gxbh = new GetXMLByHTTP();
			jsonResult = gxbh.snsShare(to, content,img);
			JSONObject jsonObject = JSONObject.parseObject(jsonResult).getJSONObject("state");
			
				JSONObject userInfo = JSONObject.parseObject(jsonResult).getJSONObject("userInfo");
				if(userInfo!=null&&!userInfo.isEmpty()){
					userInfoDictionary = userInfo;
				}
				try
				{
					Log.v("time", "jsonResult="+jsonResult);
					JSONObject jsonReward = JSONObject.parseObject(jsonResult).getJSONObject("reward");
					Log.v("zc", "jsonReward"+jsonReward);
					if(!jsonReward.isEmpty()){
						Reward reward = new Reward();
						parseRewardInfo(jsonReward, reward);
						updateReward(reward,true);
					}
				}catch(Exception e){
					Log.v("time", "异常1=="+e);
				}
			
			}catch(Exception e){
				Log.v("time", "异常2");
				e.printStackTrace();
				return false;
			}
		return true;
	}
	
	
	/**
	 * Logs in by email and password and returns true only for code 0. Any exception, including one
	 * thrown inside afterLoginByEmail, sets isLogin back to 0 and returns false. The startup
	 * handler calls this with bShowToast false.
	 */
	public boolean login(final Context context, final String email, final String password, boolean bShowToast) {

		Log.v("time", "login");
		if (mLogined)// 已经登陆返回成功
			return true;
		isLogin = 2;
		Log.v("time", "登陆===========");
		int ret_code = 1;
		try {	
			
			GetXMLByHTTP gmbh = new GetXMLByHTTP();
			String jsonResult = gmbh.loginByEmail(email, password);
			Log.v("zc", "jsonResult="+jsonResult);

			JSONObject jsonObject = JSONObject.parseObject(jsonResult).getJSONObject("state");		
			JSONObject userInfo = JSONObject.parseObject(jsonResult).getJSONObject("userInfo");
			
			String desc = jsonObject.getString("desc");
			ret_code = jsonObject.getInteger("code");
			if (ret_code == 0)// 登陆成功
			{
				Log.v("zc", "测试登录成功~~~");
				isLogin = 1;
				if (userInfo != null) {
					userInfoDictionary = userInfo;
				}
				JSONObject jsonReward = null;
				// getString returns null for a missing "reward" key, and getJSONObject then also
				// yields null. afterLoginByEmail swallows the exception that a null reward causes.
				String rewardString = JSONObject.parseObject(jsonResult).getString(
						"reward");
				if(!"".equals(rewardString)){
					jsonReward= JSONObject.parseObject(jsonResult)
					.getJSONObject("reward");
				}
				afterLoginByEmail(context, userInfo,jsonReward, email, password);
			}
			else 
				isLogin = 0;
				
			// When enabled, the server's desc text is shown for success and failure alike.
			if (bShowToast)
				Toast.makeText(context, desc, Toast.LENGTH_LONG).show();
			Log.v("time", "this1");
		} catch (Exception e) {
			Log.v("zc", "登陆Exception =" + e);
			isLogin = 0;
			return false;
		}
		
		Log.v("time", "this2");
		return ret_code == 0;
	}
	
	/**
	 * Completes a successful email login. It stores the id and credentials, marks the user logged
	 * in and writes "true" to the login file. It then fetches the road settings synchronously and
	 * copies the profile through initUser, and records any reward without showing it.
	 */
	public void afterLoginByEmail(Context context, JSONObject userInfo,JSONObject jsonReward,String email, String password) {
		
		mId = Integer.parseInt(userInfo.getString("uid"));
		saveUserId(context, mId, "", email, password);
		
		mLogined = true;
		saveLogin_file(context, "true");
		Log.v("time", "登陆成功");
		Calendar calendar = Calendar.getInstance(); 
		// loginDay keeps the day of the month of the last login; the startup handler stores the
		// same value through Calendar.DATE.
		loginDay = calendar.get(Calendar.DAY_OF_MONTH);
		Log.v("time", "日期是"+loginDay);
		SharedPreferences sharedPreferences = TrafficeyeOlApp.sharedPreferences;
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		
		 /**
		  * 判断首页和道路是否有设置
		  */
		String settingsJson = new GetXMLByHTTP().getRoads("all");
		Log.v("time", "用户的设置是jsonString="+settingsJson);
		JSONObject jso = JSONObject.parseObject(settingsJson);
		if(jso!=null&&jso.getString("setting")!=null&&jso.getString("setting").length()!=0){
		List<UserSettingBean> list = JSON.parseObject(jso.getString("setting"), new TypeReference<List<UserSettingBean>>() {});
			for(UserSettingBean bean:list){
				if("transform".equals(bean.getType())){
					editor.putString("favroads", bean.getFavroads());
					editor.commit();
				}
				else if("firstPage".equals(bean.getType())){
					FileIOUtils.writeFileToSDSetting(bean.getFavroads(), "setting");
				}
			}
		}

		if (userInfo != null)
		{
			initUser(userInfo);
		}else{
			Log.v("testlogin","未获取用户信息");
			Main.mInstance.postMessage(Main.MSG_UPDATE_USER_LOGINOUT, null);
		}
		
		
		// A null jsonReward throws here, and the empty catch swallows it; only a parsed reward
		// triggers the user-info refresh message.
		try
		{
			if(!jsonReward.isEmpty()){
				Reward reward = new Reward();
				parseRewardInfo(jsonReward, reward);
				updateReward(reward, false);
				if (Main.mInstance != null)
					Main.mInstance.postMessage(Main.MSG_UPDATE_USER_INFO, null);
			}
		}catch(Exception e){
			
		}
	}

	/**
	 * Calls the logout endpoint. Whenever the reply parses, it shows desc, runs afterLogout
	 * whatever the code, and returns true. If the request fails, it returns false and the local
	 * login state stays as it was.
	 */
	public boolean logout(Context context) {
		try {	
			URL myURL = new URL(GetXMLByHTTP.endpoints + "/user/v3/logout");
			HttpURLConnection con = (HttpURLConnection) myURL.openConnection();
			con.setRequestMethod("GET");
			con.setDoInput(true);
			con.setUseCaches(false);
			con.setRequestProperty("X-PID", GetXMLByHTTP.pid);
			con.setRequestProperty("User-Agent", GetXMLByHTTP.clientInfo);
			
			int respond_code = con.getResponseCode();//200 ok 400 error
			 
			Log.v("time", "注销code"+respond_code);
			StringBuilder builder = new StringBuilder();	
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
			for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine())
				builder.append(line);
			bufferedReader.close();
			con.disconnect();
			 
			String jsonResult = builder.toString();
			
			Log.v("time", "注销"+jsonResult);
			
			JSONObject jsonObject = JSONObject.parseObject(jsonResult).getJSONObject("state");			
			String desc = jsonObject.getString("desc");
			String code = jsonObject.getString("code");
			
			Integer.parseInt(code);
			Toast.makeText(context ,desc, Toast.LENGTH_LONG).show();
			afterLogout(context);
			return true;	
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Resets the singleton's profile and reward state and the stored credentials, and writes
	 * "false" to the login file so the next startup skips session login. It also removes favroads,
	 * zeroes message_num and Main.newsCount, and posts the logout update.
	 */
	public void afterLogout(Context context) {
		distroyIntance();// the user's badges go with them, as MeActivity's logout clears them
		clearUserId(context);
		mLogined = false;
		saveLogin_file(context, "false");
		mId = 0;
		mEmail = "";
		mNickName = "";
		mName = "";
		mPhoneNum = "";
		mBirthday = "";
		mGender = "";
		mDriveMiles = 0;
		mPoints = 0;
		mPhoteUrl = "";
		mLevel = 0;
		mTrackMiles = 0;
		mSavePhoto = null;
		mPreRewardLevel = 0;
		mShenjiReward = false;
		TrafficeyeOlApp.sharedPreferences.edit().remove("favroads").commit();
		Log.v("time", "退出后的信息是:"+TrafficeyeOlApp.sharedPreferences.getString("favroads",null));
		Main.newsCount = 0;
		
		//个人信息更新
		Main.mInstance.postMessage(Main.MSG_UPDATE_USER_LOGINOUT, null);
		SharedPreferences sharedPreferences = TrafficeyeOlApp.sharedPreferences;
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("message_num", 0);
		editor.commit();
	}	

	// 奖励提示，同步执行，防止多个线程重复显示奖励界面
	public synchronized void startRewardTishi(Context context)
	{
		// Hands the pending reward to MeRewardsPopActivity when it has non-zero points; otherwise
		// it just clears the pending state. The lock is the instance lock, which serializes this
		// with updateReward as long as callers use getInstance(). The checks before the reward
		// test only write log lines.
		Log.v("time", "提示1");
		if (MeActivity.mInstance != null && !MeActivity.mIsLoginPage)
		{
			Log.v("time", "提示2");
			try
			{
				if (Main.mInstance == null)
					Log.v("time", "Main.mInstance == null");
			}catch(Exception e){
				Log.v("time", "提示3");
				e.printStackTrace();
			}
		}
		if(Main.mCurTab == Main.TAB_INDEX_ME)
		{
			Log.v("time", "在个人页面");
			try
			{
				Log.v("time", "提示4");
			}catch(Exception e){
				Log.v("time","Exception="+e);
			}
		}
		
		Log.v("time", "提示5");
		// The reward is read into a local so the popup keeps its object after mRewardRet is set
		// back to null below.
		final Reward reward = mRewardRet;
		if (reward == null || mRewardRet.mTotalPoints == 0)
		{
			mRewardRet = null;
			mShenjiReward = false;
			return;
		}Log.v("time", "提示6");
		
		if(reward.mBadges !=null&&reward.mBadges.size()>0){
			// badgeCount grows by the number of new badges in the reward, while getUserInfo and
			// initUser set it from the full list.
			badgeCount = badgeCount + reward.mBadges.size();
			Log.v("time", "reward.mBadges.size()-----------------------");
		}
			
		
		Log.v("time", "提示6");
	        // The popup's static fields must be set before startShow, because the popup reads them
	        // when it opens.
	        MeRewardsPopActivity.mReward = reward;
	        MeRewardsPopActivity.mCurrentShenji = mShenjiReward;
	        MeRewardsPopActivity.startShow(context);
	        mRewardRet = null;
	        mShenjiReward = false;
	        
	     //声音提示
	     TrafficeyeOlApp.mTrafficeyeApp.PlayVoice();
	}

	// 奖励提示，同步执行，防止多个线程重复显示奖励界面
	public synchronized void startRewardTishiNew(Context context){
		// Behaves like startRewardTishi without its extra log lines: it shows and clears the
		// pending reward, or just clears it when it has no points.
		if (MeActivity.mInstance != null && !MeActivity.mIsLoginPage)
		{
			try
			{
				if (Main.mInstance == null)
					Log.v("time", "Main.mInstance == null");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		if(Main.mCurTab == Main.TAB_INDEX_ME)
		{
			Log.v("time", "在个人页面");
		}
		final Reward reward = mRewardRet;
		if (reward == null || mRewardRet.mTotalPoints == 0)
		{
			mRewardRet = null;
			mShenjiReward = false;
			return;
		}
		
		if(reward.mBadges !=null&&reward.mBadges.size()>0){
			badgeCount = badgeCount + reward.mBadges.size();
			Log.v("time", "reward.mBadges.size()-----------------------");
		}
			
	        MeRewardsPopActivity.mReward = reward;
	        MeRewardsPopActivity.mCurrentShenji = mShenjiReward;
	        MeRewardsPopActivity.startShow(context);
	        mRewardRet = null;
	        mShenjiReward = false;
	        
	     //声音提示
	     TrafficeyeOlApp.mTrafficeyeApp.PlayVoice();
	}
	/**
	 * Merges a parsed reward into the user state. Totals overwrite the current values, while the
	 * point entries and badges are appended to the pending reward. A null reward, or one with 0
	 * total points, is ignored completely. mustLarge can only switch mMustLarge on.
	 */
	public synchronized void updateReward(Reward reward,boolean mustLarge)
	{
		if ( reward == null || reward.mTotalPoints == 0)
			return;

		if (mRewardRet == null)
		{
			// For a fresh pending reward, the level before it is remembered; for a merge, the
			// earlier value is kept so the comparison spans both rewards.
			mPreRewardLevel = mLevel;
			mRewardRet = reward;
		}
		else
		{
			mRewardRet.mTotalPoints = reward.mTotalPoints;
			mRewardRet.mTotalMiles = reward.mTotalMiles;
			mRewardRet.mBadgeNum = reward.mBadgeNum;
			mRewardRet.mEventNum = reward.mEventNum;
			mRewardRet.mBadges.addAll(reward.mBadges);
			mRewardRet.mRewardPoints.addAll(reward.mRewardPoints);
		}
		int nPrePoints = mPoints;
		mPoints = reward.mTotalPoints;
		mDriveMiles = reward.mTotalMiles;
		mEventNum = reward.mEventNum+"";
		mLevel = calcLevel(mPoints);
		mTrackMiles = reward.mTrackMiles;

		for (int i = 0; reward.mBadges != null && i < reward.mBadges.size(); i++) {
			Badge badge = new Badge();

			// Server badge ids are shifted down by one to match the BADGE_ constants; for example,
			// server id 6 is stored as BADGE_WEIBOER (5).
			badge.id = reward.mBadges.get(i).mId - 1;
			if (!hasBadge(badge.id))// 遍历过服务器传来的徽章列表，如果没有该徽章，就添加到自身徽章信息列表中
				mBadges.add(badge);
		}

		mBadgeNum = (mBadges.size()) + "";

		if (mLevel != mPreRewardLevel) {
			// Example with 0 previous points: total 70 with point entries summing to 10 gives
			// calcLevel(60)=1 against calcLevel(70)=2, so this counts as a level-up. If the
			// entries summed to 5, calcLevel(65)=2 matches and no level-up is flagged.
			if (nPrePoints == 0) {// 之前没有积分时，按本次奖励的积分推算之前的等级
				int nAddPoints = 0;
				for (int k = 0; k < mRewardRet.mRewardPoints.size(); k++)
					nAddPoints += mRewardRet.mRewardPoints.get(k).mPoint;
				int nPreLevel = calcLevel(mPoints - nAddPoints);
				if (nPreLevel != mLevel) {
					mShenjiReward = true;
				}
			} else {
				mShenjiReward = true;
			}
		}
		// Set to the new level so that a later merge before the popup compares against it.
		// mShenjiReward stays true until the reward is shown.
		mPreRewardLevel = mLevel;
		if (!mMustLarge)
		mMustLarge = mustLarge;
	}

	/**
	 * Returns false for a known server badge id (a BADGE_ constant plus one) and true for any
	 * other id, which callers then skip. For example, server id 6 is kept, while 5, 10, 11, 12 and
	 * 16 are dropped.
	 */
	public static boolean filterBadge(int badge)
	{
		boolean ret = false;
		switch(badge)
		{
		case BADGE_IDENTITY+1:
		case BADGE_FREEMAN+1:
		case BADGE_ENTHUSIAST+1:
		case BADGE_SHARER+1:
		case BADGE_WEIBOER+1:
		case BADGE_NEW_DRIVER+1:
		case BADGE_RIDER+1:
		case BADGE_ROAD_MAN+1:
		case BADGE_MANIAC+1:
		case BADGE_OLD_DRIVER+1:
		case BADGE_SUPER_RIDER+1:
		case BADGE_EVENT_1+1:
		case BADGE_EVENT_200+1:
		case BADGE_EVENT_100+1:
		case BADGE_EVENT_50+1:
		case BADGE_EVENT_20+1:
		case BADGE_EVENT_10+1:
		case BADGE_EVENT_5+1:
		case BADGE_TRACK_5000+1:
		case BADGE_TRACK_1000+1:
		case BADGE_TRACK_500+1:
		case BADGE_TRACK_100+1:
		case BADGE_TRACK_50+1:
		case BADGE_TRACK_10+1:
		case BADGE_TRACK_3+1:
		case BADGE_MILAGE_10+1:
		case BADGE_MILAGE_5000+1:
		case BADGE_MILAGE_10000+1:
		case BADGE_EVENT_500+1:
		case BADGE_TRACK_10000+1:
        break;
		default:
        ret = true;
        break;
		}
		return ret;
	}
	
	/**
	 * Fills reward from a "reward" JSON object. getInteger returns an Integer that is unboxed
	 * here, so a missing total key throws. The exception is caught and printed, and every field
	 * after it keeps its default value. The point and badge lists are replaced only when the
	 * arrays are non-empty.
	 */
	static void parseRewardInfo(JSONObject jsonObject, Reward reward)
	{
		try {
			
			reward.mTotalPoints = jsonObject.getInteger("totalPoints");
			reward.mTotalMiles = jsonObject.getInteger("totalMilage");
			reward.mTrackMiles = jsonObject.getInteger("totalTrackMilage");
			reward.mEventNum = jsonObject.getInteger("eventNum");
			
			JSONArray rewardPoints = jsonObject.getJSONArray("points");
			if (rewardPoints != null && rewardPoints.size() > 0)
			{
				reward.mRewardPoints = new ArrayList<RewardPoint>();
				for (int i = 0; i < rewardPoints.size(); i++)
				{
					RewardPoint reward_point = new RewardPoint();
					JSONObject ele = rewardPoints.getJSONObject(i);
					reward_point.mPoint = ele.getInteger("point");
					reward_point.mTitle = ele.getString("title");
					reward.mRewardPoints.add(reward_point);
				}
			}
			JSONArray badges = jsonObject.getJSONArray("badge");
			if (badges != null && badges.size() > 0)
			{
				reward.mBadges = new ArrayList<RewardBadge>();
				for (int i = 0; i < badges.size(); i++)
				{
					RewardBadge reward_badge = new RewardBadge();
					JSONObject ele = badges.getJSONObject(i);
					reward_badge.mId = ele.getInteger("id");
					// Filtering uses the raw server id, before any shift; the name is read only
					// for badges that are kept.
					if (filterBadge(reward_badge.mId))
						continue;
					reward_badge.mName = ele.getString("name");
					reward.mBadges.add(reward_badge);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	/**
	 * Points needed for each level, indexed by level, with 101 entries. Level 0 starts at 0, level
	 * 1 at 30, level 2 at 65, up to level 100 at 876832.
	 */
	static int[] mPointsToLevelTable = { 
			0,
		    30,  65,  106,  153,  207,  269,  340,  422,  516,  624, 
		    747,  887,  1046,  1227,  1432,  1664,  1926,  2222,  2555,  2929,
		    3349,  3819,  4344,  4930,  5583,  6309,  7115,  8008,  8996,  10087,
		    11289,  12611,  14063,  15654,  17395,  19296,  21368,  23622,  26070,  28724,
		    31596,  34698,  38042,  41640,  45504,  49646,  54078,  58811,  63856,  69224,
		    74925,  80968,  87361,  94112,  101228,  108714,  116574,  124819,  133460,  142507,
		    151970,  161859,  172183,  182951,  194171,  205851,  217998,  230619,  243720,  257306,
		    271381,  285949,  301012,  316572,  332630,  349186,  366239,  383787,  401826,  420352,
		    439360,  458843,  478794,  499204,  520063,  541360,  563083,  585219,  607753,  630670,
		    653954,  677587,  701551,  725827,  750394,  775231,  800316,  825627,  851140,  876832
			};

	/**
	 * Returns the highest level whose threshold is at or below points. For example, 70 stops the
	 * scan at index 3 (106 > 70) and returns 2; any value below 30 returns 0, and 876832 or more
	 * returns 100.
	 */
	public int calcLevel(int points)
	{
		int i = 0;
		while (i < mPointsToLevelTable.length && points >= mPointsToLevelTable[i])
			i++;
		return (i == 0 ? 0 : i - 1);
	}

	/**
	 * Returns the threshold of the level after the current one, for example 106 for 70 points. At
	 * or above the last threshold, it returns that last threshold.
	 */
	public int getNextLevelPoints()
	{
		int i = 0;
		while (i < mPointsToLevelTable.length && mPoints >= mPointsToLevelTable[i])
			i++;
		if (i == mPointsToLevelTable.length)
			i = mPointsToLevelTable.length - 1;
		return mPointsToLevelTable[i];
	}
	/**
	 * Percent progress from the current level's threshold to the next one, rounded down. For
	 * example, 70 points gives (70-65)*100/(106-65) = 12. The two thresholds are equal only when
	 * mPoints is below 0, which gives 100.
	 */
	public int getRatioInCurrentLevel()
	{
		int i = 0;
		while (i < mPointsToLevelTable.length && mPoints >= mPointsToLevelTable[i])
			i++;
		if (i == mPointsToLevelTable.length)
			i = mPointsToLevelTable.length - 1;
		int nCurP = mPointsToLevelTable[i];
		int nNextP = mPointsToLevelTable[i];
		if (i != 0)
			nCurP = mPointsToLevelTable[i - 1];
		return nCurP == nNextP ? 100 : (mPoints - nCurP) * 100 / (nNextP - nCurP);
	}

	/**
	 * Fetches the profile of user mId, unless mHasUserInfo already holds it. This endpoint uses
	 * snake_case keys (real_name, mobile_num), not the camelCase keys that initUser reads. A
	 * missing string field throws on .equals and ends in the catch, which still posts the refresh
	 * and returns false, so a later call retries.
	 */
	public boolean getUserInfo() {
		long start = TimeUtil.getTime();
		if(mHasUserInfo)
			return true;
		try {
			String path=String.format("/api2/v3/user/%d?format=json", mId);
			URL myURL = new URL(GetXMLByHTTP.endpoints + path);
			HttpURLConnection con = (HttpURLConnection) myURL.openConnection();
			con.setRequestMethod("GET");
			con.setDoInput(true);
			con.setDoOutput(false);
			con.setUseCaches(false);
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("X-PID", GetXMLByHTTP.pid);
			Log.v("time", "pid"+GetXMLByHTTP.pid);
			con.setRequestProperty("User-Agent", GetXMLByHTTP.clientInfo);
			
			int respond_code = con.getResponseCode();//200 ok 400 error
			Log.v("time", "用户信息返回码="+respond_code);	
			Log.v("time", "用户信息参数url="+myURL+"--X-PID="+GetXMLByHTTP.pid);
			StringBuilder builder = new StringBuilder();	
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
			for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine())
				builder.append(line);
			bufferedReader.close();
			con.disconnect();
			 
			String jsonResult = builder.toString();
			JSONObject jsonObject = JSONObject.parseObject(jsonResult);
			Log.v("time", "获取个人信息返回结果jsonResult="+jsonResult);
			mNickName = jsonObject.getString("username");
			if (mNickName.equals("null"))
				mNickName = null;
			mName = jsonObject.getString("real_name");
			if (mName.equals("null"))
				mName = null;
			mPhoneNum = jsonObject.getString("mobile_num");
			if (mPhoneNum.equals("null"))
				mPhoneNum = null;
			mBirthday = jsonObject.getString("birth_date");
			if (mBirthday.equals("null"))
				mBirthday = null;
			mGender = jsonObject.getString("gender");
			if (mGender.equals("null"))
				mGender = null;
			getInstance().group_name = jsonObject.getString("group_name");//定义用户组
			if("null".equals(getInstance().group_name)){
				getInstance().group_name =null;
			}
			mDriveMiles = jsonObject.getInteger("drive_miles");
			mPoints = jsonObject.getInteger("points");
			mLevel = calcLevel(mPoints);
			mTrackMiles = jsonObject.getInteger("track_miles");
			mPhoteUrl = jsonObject.getString("avatar");
			mEventNum = jsonObject.getString("event_num");
			Log.v("time", "mPhoteUrl="+mPhoteUrl);
			if (mPhoteUrl.equals("null"))
				mPhoteUrl = null;
			// Each entry is a pair [server id, date]. The id is shifted down by one, badges that
			// filterBadge rejects or that are already held are skipped, and badgeCount takes the
			// raw pair count including skipped ones.
			JSONArray badgeList = jsonObject.getJSONArray("has_badges_id");
			for (int i = 0; i < badgeList.size(); i++) {
				JSONArray badgeArry = badgeList.getJSONArray(i);
				Badge badge = new Badge();
				badge.id = badgeArry.getInteger(0) - 1;
				badge.date = badgeArry.getString(1);
				
				if (MeController.filterBadge(badge.id+1))
					continue;
				if (hasBadge(badge.id))
					continue;
				
				mBadges.add(badge);
			}
			badgeCount = badgeList.size();
			mBadgeNum = (mBadges.size()) + "";
			mHasUserInfo = true;

			Main.mInstance.postMessage(Main.MSG_UPDATE_USER_LOGIN, null);
		} catch (Exception e) {
			//更新me页面数据信息
			Main.mInstance.postMessage(Main.MSG_UPDATE_USER_LOGIN, null);
			e.printStackTrace();	
			return false;
		}	
		long end = TimeUtil.getTime();
		Log.v("testlogin","================MeController getUserInfo()完毕，用时="+(end-start));
		return true;
	}
	/**
	 * Returns the empty string when no userInfo has been cached yet.
	 */
	public static String getUserInfoJSON(){
		if(userInfoDictionary!=null){
			return JSON.toJSONString(userInfoDictionary);
		}
		return "";
	}
	/**
	 * Returns "0" when there is no cached userInfo or it is empty.
	 */
	public String getuid(){
		if(userInfoDictionary==null||userInfoDictionary.isEmpty()){
			return "0";
		}
		return userInfoDictionary.getString("uid");
	}
	/**
	 * The what value is carried along, but msgHandler calls the listener whatever it is.
	 */
	void postMessage(int msg, Object param)
	{
		Message message = this.msgHandler.obtainMessage(msg, param);
		message.sendToTarget();
	}
	/**
	 * Runs the startup login and version check on the looper it is given. The static fields below
	 * are shared by all instances and must be filled by initCheck before the message is sent.
	 */
	public static  class InitCheckThreadHandler extends Handler {

		static Context context;
		static String name;
		static String email;
		static String password;

		public InitCheckThreadHandler() {
		}
		public InitCheckThreadHandler(Looper looper) {
			super(looper);
		}
		/**
		 * With no stored password, it tries session login unless the login file reads "false", and
		 * then sets mInitnologin. With a stored password, it retries email login up to three times
		 * while mInitnologin is false. After that it checks the version, sets mInitCheckRet,
		 * clears mCheckIniting and posts the finish message to msgHandler.
		 */
		public void handleMessage(Message msg) {
			Log.v("testlogin","handleMessage getLogin_file="+MeController.getInstance().getLogin_file(context));
			if(password == null || password.length() == 0){
			Log.v("testlogin","MeController---InitCheckThreadHandler---handleMessage执行,自动登录========================");
			if(!"false".equals(MeController.getInstance().getLogin_file(context))){
				long start2 = TimeUtil.getTime();
				GetXMLByHTTP gx = new GetXMLByHTTP();
				String jsonResult = gx.autoLogin();
				long end2 = TimeUtil.getTime();
				Log.v("testlogin","Main showMainActivityGroupWnd，initCheck--gx.autoLogin()用时="+(end2-start2));
				
				Log.v("testlogin","调用自动登陆接口pid="+GetXMLByHTTP.pid);
				Log.v("testlogin","调用自动登陆接口"+jsonResult);
					
					// An empty or null reply is ignored, so isLogin and the stored state stay
					// unchanged.
					if (jsonResult == null || "".equals(jsonResult))//
						;
					else{
						JSONObject jo = JSON.parseObject(jsonResult);
						JSONObject state = jo.getJSONObject("state");
						JSONObject userInfo = jo.getJSONObject("userInfo");
						String code = state.getString("code");
						Log.v("time","自动登陆code="+code);
						Log.v("testlogin","自动登陆userInfo="+userInfo);
						if("0".equals(code)){
							isLogin = 1;
							if (userInfo != null && !userInfo.isEmpty()) {
								userInfoDictionary = userInfo;
								if (UserWebviewActivity.mInstance != null)
									UserWebviewActivity.mInstance.autoLoginDone();
							}
							
							try {
								// In this reply the uid is read from "state", not from userInfo,
								// and only the id is written to preferences; the login file is not
								// touched here.
								int uid = Integer.parseInt(state.getString("uid"));
								MeController.getInstance().mId = uid;
								Log.v("time", "mId="+MeController.getInstance().mId);
								SharedPreferences sharedPreferences = TrafficeyeOlApp.sharedPreferences;
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putInt("user_id", MeController.getInstance().mId);
								Log.v("testlogin","handleMessage，这里设置了user_id ="+MeController.getInstance().mId);
								editor.commit();
								Calendar calendar = Calendar.getInstance(); 
								loginDay = calendar.get(Calendar.DATE);
								
								 /**
								  * 判断首页和道路是否有设置
								  */
								
								String settingsJson = gx.getRoads("all");
								Log.v("time", "用户的设置是jsonString="+settingsJson);
								JSONObject jso = JSONObject.parseObject(settingsJson);
								if(!"".equals(settingsJson) && jso!=null && jso.getString("setting")!=null && jso.getString("setting").length()!=0){
									List<UserSettingBean> list = JSON.parseObject(jso.getString("setting"), new TypeReference<List<UserSettingBean>>() {});
										for(UserSettingBean bean:list){
											if("transform".equals(bean.getType())){
												editor.putString("favroads", bean.getFavroads());
												editor.commit();
											}
											else if("firstPage".equals(bean.getType())){
												FileIOUtils.writeFileToSDSetting(bean.getFavroads(), "setting");
											}
										}
								}
								
								
								// initUser is what sets mLogined and mHasUserInfo on this path; if
								// userInfo is missing, the main screen is told to show the
								// logged-out state.
								if(userInfo!=null){
									initUser(userInfo);
								}else{
									Log.v("testlogin","未获取用户信息");
									Main.mInstance.postMessage(Main.MSG_UPDATE_USER_LOGINOUT, null);
								}
								
							} catch (Exception e) {
								Log.v("testlogin","获取用户信息Exception="+e.getMessage());
								if(Main.mInstance!=null)
									Main.mInstance.postMessage(Main.MSG_UPDATE_USER_LOGINOUT, null);
							}
							try{
								JSONObject jsonReward = JSONObject.parseObject(jsonResult).getJSONObject("reward");
								if(!jsonReward.isEmpty()){
									Reward reward = new Reward();
									parseRewardInfo(jsonReward, reward);
									// mustLarge is false here, so a reward found at startup cannot
									// switch mMustLarge on.
									getInstance().updateReward(reward,false);
								}
							}catch(Exception e){
							}
						}
						else {
							isLogin = 0;
						}
					}
				}
				// Set even when session login was skipped or failed, which also stops the retry
				// block after the version check.
				MeController.getInstance().mInitnologin = true;
			}
			else {
				if (!getInstance().mInitnologin) {
					Log.v("testlogin","MeController---InitCheckThreadHandler---handleMessage执行,自动登录为执行，重试3次登陆");
					boolean bIsLogin = false;
					// login returns true at once when mLogined is already set, so the loop ends
					// after the first success and makes at most three attempts.
					for (int i = 0; i < 3 && !bIsLogin; ++i)
						bIsLogin = 
							getInstance().login(context, email, password, false);
					
					Log.v("testlogin","MeController---InitCheckThreadHandler---handleMessage执行,自动登录为执行，重试3次登陆="+bIsLogin);
				}
				if (getInstance().mId != 0)// 已登录
					getInstance().mInitnologin = false;
			}
			Log.v("testlogin","MeController---InitCheckThreadHandler---handleMessage执行,自动登录完毕========================MeController.getInstance().mInitnologin="+MeController.getInstance().mInitnologin);
			super.handleMessage(msg);
				int ret = download_Ver();
				Log.v("testlogin","MeController---InitCheckThreadHandler---handleMessage执行,download_Ver()="+ret);
				// An update-needed result overwrites mInitCheckRet with 1 and skips the second
				// login retry. Any other result retries login when needed and then ORs in 4 and 2.
				if ( ret== 2) {
					MeController.getInstance().mInitCheckRet =1;
				}
				else {
					if (!getInstance().mInitnologin) {
						Log.v("testlogin",
								"MeController---InitCheckThreadHandler---handleMessage执行,自动登录为执行，重试3次登陆");
						boolean bIsLogin = false;
						for (int i = 0; i < 3 && !bIsLogin; ++i)
							bIsLogin = getInstance().login(context,
									email, password, false);
						Log.v("testlogin",
								"MeController---InitCheckThreadHandler---handleMessage执行,自动登录为执行，重试3次登陆="
										+ bIsLogin);
					}
					if (getInstance().mId != 0)// 已登录
						getInstance().mInitnologin = false;
					getInstance().mInitCheckRet |= 4;
					
					
					getInstance().mInitCheckRet |= 2;
				}
			Log.v("time", "赋值为false");
			getInstance().mCheckIniting = false;
			// Posted to msgHandler so that the listener runs on the thread that owns the
			// singleton, not on this background thread.
			getInstance().postMessage(0, null);
			getInstance().ME_CONTROLLER_CHECK_FINISH = true;
		}
		/*
		 * 从服务器读取客户端版本信息：0为当前版本，2为需要更新，1为未取到版本信息
		 */
		public static int download_Ver() {
			// Returns 1 when the request fails or the body lacks "version". It returns 0 when the
			// body also contains the same version text sent in X-CodeVersion, and 2 otherwise.
			String urlStr = GetXMLByHTTP.endpoints + "/api2/v2/clientversion?format=xml";
			String content = null;
			StringBuffer sb = new StringBuffer();
			try
			{
				URL url = new URL(urlStr);
				HttpURLConnection urlConn;
				urlConn = (HttpURLConnection) url
						.openConnection();
				urlConn.setRequestProperty("Authorization",
						"Basic YOUR_BASE64_CREDENTIALS");
				urlConn.setRequestProperty("X-CodeVersion", "android_3.0.4");
				urlConn.setRequestProperty("X-DataVersion", " ");
				 BufferedReader buffer = null;
				 try {
					buffer = new BufferedReader(new InputStreamReader(
							urlConn.getInputStream()));
					String line = null;
					while ((line = buffer.readLine()) != null)
					{
						sb.append(line);
					}

				 }
				catch(Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
					try {
						// If getInputStream failed, buffer is still null and this close throws.
						// The catch here absorbs that, and the empty body then gives the result 1.
						buffer.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				 return 1;
			}
			content = sb.toString();
			if(content.indexOf("version")!=-1){
				if (content.indexOf("3.0.4") != -1){
					return 0;
				}
			}else{
				return 1;
			}
			
			return 2;
		}

	}
    public static boolean checkEMail(String strEmail){
		Pattern p = Pattern.compile("^[\\w-]+(\\.[\\w-]+)*@[\\w-]+(\\.[\\w-]+)+$");
		Matcher m = p.matcher(strEmail);
		return m.matches();
	}
	//验证电话是否符合规范 11位
	 public static boolean checkTel(String tel){
		 // Exactly 11 ASCII digits, since \d in a default Java pattern matches only 0-9.
		 Pattern p = Pattern.compile("^\\d{11}$"); 
	     Matcher m = p.matcher(tel); 
	     return m.matches(); 
 		}
	//验证昵称是否符合规范，4至30个字符
	 public static boolean checkNikeName(String nikeName){
		// Null or empty names are rejected. Starting from byte index 2, every odd-index byte
		// counts and an even-index byte counts only when it is non-zero. So a two-byte character
		// with one zero byte counts once and one with two non-zero bytes counts twice, and the
		// total must be 4 to 30. If the encoding is not available, the exception skips this check
		// and the name is accepted.
		if(nikeName!=null&&nikeName.length()!=0){
			try {
				byte[] b = nikeName.getBytes("UNICODE");
				int count =0;
				for(int i=2;i<b.length;i++){
				  if(b[i]!=0||i%2==1){
					count++;
				  }
				}
				if(count<4||count>30){
					return false;
				}
			} catch (Exception e) {
			}
			return true;
		}
		return false;
	}
	//验证密码是否符合规范，6至30个字符，字母，数字，特殊字符
	 public static boolean checkPasswordValid(String password){
		// The password must encode to 6 to 30 bytes in the default charset. Each byte must be an
		// ASCII letter, a digit or one of PASSES. The inner break leaves i short of the length on
		// the first bad byte. For example, "abc123" passes, while "abc 12" (space) and "abc12"
		// (too short) fail.
		if(password!=null){
			byte[] buf = password.getBytes();
			if(buf.length>=6&&buf.length<=30){
				int i;
				for (i=0;i<buf.length;i++) {
					int j = 0;
					for (j=0 ; j<PASSES.length;j++)
						if (PASSES[j] == buf[i])
							break;
					if (j == PASSES.length)
						if ((buf[i] < '0' || buf[i] > '9') &&
							(buf[i] < 'a' || buf[i] > 'z') &&
							(buf[i] < 'A' || buf[i] > 'Z'))
							break;
				}
				if(i==buf.length){
					return true;
				}
			}
			
			
		}
		return false;
	}
	/**
	 * Marks the user logged in from a userInfo JSON text obtained elsewhere. It fetches road
	 * settings like afterLoginByEmail and copies the profile with initUser's keys, but leaves
	 * mHasUserInfo and userInfoDictionary untouched. Errors are only logged; the refresh message
	 * and the success toast always follow, even when json is null or empty.
	 */
	public static void setUsetInfo(Context context,String json){
		if(json!=null&&!"".equals(json)){
			JSONObject userInfo = JSON.parseObject(json);
			try
			{
				//登陆信息存取操作
					getInstance().mLogined = true;
					Calendar calendar = Calendar.getInstance(); 
				    loginDay = calendar.get(Calendar.DATE);
					//手机私有文件中的登录数据存取
				    MeController.saveLogin_file(context, "true");
					SharedPreferences sharedPreferences = TrafficeyeOlApp.sharedPreferences;
					SharedPreferences.Editor editor = sharedPreferences.edit();
					String settingsJson = new GetXMLByHTTP().getRoads("all");
					Log.v("time", "用户的设置是jsonString="+settingsJson);
						JSONObject jso = JSONObject.parseObject(settingsJson);
						if(jso!=null&&jso.getString("setting")!=null&&jso.getString("setting").length()!=0){
						List<UserSettingBean> list = JSON.parseObject(jso.getString("setting"), new TypeReference<List<UserSettingBean>>() {});
							for(UserSettingBean bean:list){
								if("transform".equals(bean.getType())){
									editor.putString("favroads", bean.getFavroads());
									editor.commit();
								}
								else if("firstPage".equals(bean.getType())){
									FileIOUtils.writeFileToSDSetting(bean.getFavroads(), "setting");
								}
							}
						}
						if (userInfo != null){
							int uid = Integer.parseInt(userInfo.getString("uid"));
							MeController.getInstance().mId = uid;
							editor.putInt("user_id", MeController.getInstance().mId);
							editor.commit();

							MeController.getInstance().mNickName = userInfo.getString("username");
							if ("null".equals(MeController.getInstance().mNickName))
								MeController.getInstance().mNickName = null;
						
							MeController.getInstance().mName = userInfo.getString("realName");
							if ("null".equals(MeController.getInstance().mName))
								MeController.getInstance().mName = null;
							
							MeController.getInstance().mPhoneNum = userInfo.getString("mobile");
							if ("null".equals(MeController.getInstance().mPhoneNum))
								MeController.getInstance().mPhoneNum = null;
							
							MeController.getInstance().mBirthday = userInfo.getString("birthdate");
							if ("null".equals(MeController.getInstance().mBirthday))
								MeController.getInstance().mBirthday = null;
							
							MeController.getInstance().mGender = userInfo.getString("gender");
							if ("null".equals(MeController.getInstance().mGender))
								MeController.getInstance().mGender = null;
							
							MeController.getInstance().group_name = userInfo.getString("userType");//定义用户组
							if("null".equals(MeController.getInstance().group_name)){
								MeController.getInstance().group_name =null;
							}
							
							MeController.getInstance().mDriveMiles = userInfo.getIntValue("totalMilage");
							MeController.getInstance().mPoints = userInfo.getIntValue("totalPoints");
							MeController.getInstance().mLevel = MeController.getInstance().calcLevel(MeController.getInstance().mPoints);
							MeController.getInstance().mTrackMiles = userInfo.getIntValue("totalTrackMilage");
							MeController.getInstance().mPhoteUrl = userInfo.getString("avatarUrl");
							MeController.getInstance().mEventNum =  userInfo.getString("eventNum");
							Log.v("time", "mPhoteUrl="+MeController.getInstance().mPhoteUrl);
							if ("null".equals(MeController.getInstance().mPhoteUrl))
								MeController.getInstance().mPhoteUrl = null;
							JSONArray badgeList = userInfo.getJSONArray("ownedBadges");
							for (int i = 0; i < badgeList.size(); i++){
								Badge badge = new Badge();
								JSONObject onebadgeObject = badgeList.getJSONObject(i);
								badge.id =  onebadgeObject.getInteger("id");
								badge.date = onebadgeObject.getString("obtainTime");
								// Badge ids are stored here as received, without the one-step
								// shift used by getUserInfo and updateReward.
								if (MeController.filterBadge(badge.id+1) || MeController.getInstance().hasBadge(badge.id));
								else{
									MeController.getInstance().mBadges.add(badge);
								}
							}
							badgeCount = badgeList.size();
							MeController.getInstance().mBadgeNum = (MeController.getInstance().mBadges.size()) + "";

						}
						else{
							Log.v("testlogin","未获取用户信息");
						}
				}catch (Exception e) {
					Log.v("testlogin","获取用户信息Exception="+e.getMessage());
					}
		}
		MeActivity.mIsLoginPage =false;
		Main.mInstance.postMessage(Main.MSG_UPDATE_USER_LOGIN, null);
		Toast.makeText(context, "登录成功！", Toast.LENGTH_LONG).show();
	}
	/**
	 * Copies a camelCase userInfo object into the singleton, turning the text "null" into null. It
	 * then marks the user logged in and the profile loaded, so getUserInfo will not fetch again.
	 * userInfo must not be null.
	 */
	public static void initUser( JSONObject userInfo){
		
		getInstance().mNickName = userInfo.getString("username");
		if ("null".equals(getInstance().mNickName))
			getInstance().mNickName = null;
	
		getInstance().mName = userInfo.getString("realName");
		if ("null".equals(getInstance().mName))
			getInstance().mName = null;
		
		getInstance().mPhoneNum = userInfo.getString("mobile");
		if ("null".equals(getInstance().mPhoneNum))
			getInstance().mPhoneNum = null;
		
		getInstance().mBirthday = userInfo.getString("birthdate");
		if ("null".equals(getInstance().mBirthday))
			getInstance().mBirthday = null;
		
		getInstance().mGender = userInfo.getString("gender");
		if ("null".equals(getInstance().mGender))
			getInstance().mGender = null;
		
		getInstance().group_name = userInfo.getString("userType");//定义用户组
		if("null".equals(getInstance().group_name)){
			getInstance().group_name =null;
		}
		
		getInstance().mDriveMiles = userInfo.getIntValue("totalMilage");
		getInstance().mPoints = userInfo.getIntValue("totalPoints");
		getInstance().mLevel = getInstance().calcLevel(getInstance().mPoints);
		getInstance().mTrackMiles = userInfo.getIntValue("totalTrackMilage");
		getInstance().mPhoteUrl = userInfo.getString("avatarUrl");
		getInstance().mEventNum =  userInfo.getString("eventNum");
		Log.v("time", "mPhoteUrl="+getInstance().mPhoteUrl);
		Log.v("testlogin","----------------获取用户信息1------------------");
		if ("null".equals(getInstance().mPhoteUrl))
			getInstance().mPhoteUrl = null;
		Log.v("testlogin","----------------获取用户信息2------------------");
		// Badges are appended to whatever the list already holds, skipping ids already present.
		// Only distroyIntance or afterLogout empties the list between users.
		JSONArray badgeList = userInfo.getJSONArray("ownedBadges");
		for (int i = 0; i < badgeList.size(); i++){
			Badge badge = new Badge();
			JSONObject onebadgeObject = badgeList.getJSONObject(i);
			badge.id =  onebadgeObject.getInteger("id");
			badge.date = onebadgeObject.getString("obtainTime");
			if (MeController.filterBadge(badge.id+1) || getInstance().hasBadge(badge.id));
			else{
				getInstance().mBadges.add(badge);
			}
		}
		Log.v("testlogin","----------------获取用户信息3------------------");
		badgeCount = badgeList.size();
		getInstance().mBadgeNum = (getInstance().mBadges.size()) + "";
		getInstance().mLogined = true;
		getInstance().mHasUserInfo = true; 
		Main.mInstance.postMessage(Main.MSG_UPDATE_USER_LOGIN, null);
	}
	/*
	 * 在后台线程中判断自动登陆并检查版本
	 */
	public boolean initCheck(Context context)
	{
		// Must run after the singleton exists on a Looper thread, because the handler finishes by
		// posting to msgHandler. Each call starts a new "init_check" thread and returns true at
		// once; the real result arrives later through mGeneListenr and mInitCheckRet.
		long start1 = TimeUtil.getTime();
		// The credentials are copied into the handler's static fields before the message is sent,
		// because handleMessage reads them on the background thread.
		InitCheckThreadHandler.context = context;
		InitCheckThreadHandler.name = getUserName(context);
		InitCheckThreadHandler.email = getUserEmail(context);
		InitCheckThreadHandler.password = getUserPassword(context);
		HandlerThread mThread = new HandlerThread("init_check");
		mThread.start();
		InitCheckThreadHandler hander = new InitCheckThreadHandler(
				mThread.getLooper());
		Message threadmsg = hander.obtainMessage();
		threadmsg.sendToTarget();
		long end1 = TimeUtil.getTime();
		Log.v("testlogin","Main showMainActivityGroupWnd，initCheck用时="+(end1-start1));
		return true;
	}

	/**
	 * Sends an account-binding request for the current user id, with the device address from
	 * CommonUtil. It succeeds when the reply is non-empty.
	 */
	private static class UnitBindingAsyTask extends AsyncTask<String, Void, Boolean> {
		String json;
		String type;
		String token;
		String unitId;

		public UnitBindingAsyTask(String type, String token, String uid) {
			this.type = type;
			this.token = token;
			unitId = uid;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			GetXMLByHTTP gt = new GetXMLByHTTP();
			// For "qqweibo" the unit id comes from the static openId and the constructor's uid
			// argument is not used.
			if ("qqweibo".equals(type)) {
				unitId = MeController.openId;
			}
			String ip = CommonUtil.getPsdnIp();
			int uid = MeController.getInstance().mId;
			json = gt.Binding(uid + "", ip, type, unitId, token);
			Log.v("sina", "获取绑定信息：" + json);
			return json != null && !"".equals(json);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				JSONObject.parseObject(json);
				Log.v("ting", "获取绑定信息邀请列表是：" + json);
			}
		}
	}
}
