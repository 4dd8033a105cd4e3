/*
 * Hosts a WebView that runs the local personal pages, starting at pre_login.html, and links them
 * to native login and profile state. The page calls methods on the "JSAndroidBridge" object.
 * Native code answers by loading "javascript:window.callbackX('...')" URLs through
 * jsCallbackMethod, with strings escaped to fit single-quoted literals. Login state is kept in
 * static fields of MeController together with RefactorTrafficActivity.needReload. The avatar path
 * runs from a dialog to the camera or gallery, then to a crop, and the JPEG bytes are saved before
 * the page gets its callback. mInstance points at this activity from onCreate until onPause.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vallavia.GetXMLByHTTP;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.controller.TransformController;
import rocket.trafficeye.android.hmi.util.StatisticsTool;

public class UserWebviewActivity extends Activity {
	/**
	 * Set in onCreate and cleared in onPause, so it is non-null only while this screen is in
	 * front.
	 */
	public static UserWebviewActivity mInstance = null;
	
	WebView webview;
	/**
	 * Read from the "isEdit" extra, which gives 0 when the extra is absent. It is passed unquoted
	 * to callbackInitPage.
	 */
	public int isEdit = 0;
	public String goto_param = "";
	/**
	 * Static, so its value outlives the activity and is sent to the page as the last
	 * callbackInitPage argument.
	 */
	public static String target = "info";
	
	/**
	 * The camera writes its full-size photo to this file, and the crop step reads it back from
	 * here.
	 */
	String imagePath = Environment.getExternalStorageDirectory().toString() + "/temp.jpg";
	private final int RET_CAMERA = 101;
	private final int RET_GALLERY = 102;
	private final int RET_CROP = 103;
	private Bitmap mPhotoBmp = null;
	public final String IMAGE_UNSPECIFIED = "image/*";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_webview_layout);
		
		Log.v("zc", "user.onCreate");
		
		mInstance = this;
		
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null){
			this.isEdit = bundle.getInt("isEdit");
			this.goto_param = bundle.getString("goto_param");
		}
		
		webview = (WebView) findViewById(R.id.webview_user);
		WebSettings setting = webview.getSettings();
		setting.setSupportZoom(false);
		setting.setJavaScriptEnabled(true);
		setting.setDomStorageEnabled(true);
		setting.setBuiltInZoomControls(false);
		webview.setHorizontalScrollBarEnabled(false);
		webview.setHorizontalScrollbarOverlay(false);
		webview.setVerticalScrollBarEnabled(false);
		webview.setVerticalScrollbarOverlay(false);
		webview.setWebViewClient(new UserWebClient());
		webview.setWebChromeClient(new HarlanWebChromeClient());
		// Every public method on this object can be called from page script as
		// JSAndroidBridge.name(...). Replies go back through window.callback functions, never as
		// return values.
		webview.addJavascriptInterface(new Object() {
			
			public void getUserInfo(){
				String param = "window.callbackGetUserInfo('" +  escapeJsString(MeController.getUserInfoJSON()) + "')";
				jsCallbackMethod(param);
			}
			public void setUserAvatar(){
				showSetPhotoDialog();
			}
			public void closeThisPage(){
				finish();
			}
			
			public void getSNSUserInfo(String platform){		//platform is qzone sinaweibo qqweibo
				Log.v("zc", "----getSNSUserInfo----platform is " + platform);
				getSNSUserInfoImpl(platform);
			}
			public void updateUserInfo(String userInfoJSON, String rewardJSON){
				Log.v("zc", "----updateUserInfo----userInfoJSON is " + userInfoJSON);
				Log.v("zc", "----updateUserInfo----rewardJSON is " + rewardJSON);
				updateUserInfoImpl(userInfoJSON);
				TransformController.getInstance().reportRewardFromHTML(rewardJSON);
			}
			public void getValueByKey(String key){
				Log.v("zc", "----getValueByKey----key is " + key);
				getValueByKeyImpl(key);
			}
			public void loginNotify(String email, String password, String userInfoJSON, String rewardJSON){
				Log.v("zc", "----loginNotify----email is " + email);
				Log.v("zc", "----loginNotify----userInfoJSON is " + userInfoJSON);
				Log.v("zc", "----loginNotify----rewardJSON is " + rewardJSON);
				// Sets the login flags and the dictionary directly, then re-parses both strings
				// with parseJSONObject. That means afterLoginByEmail receives null for any
				// argument that is not a JSON object text.
				MeController.userInfoDictionary = JSONObject.parseObject(userInfoJSON);
				MeController.isLogin = 1;
				RefactorTrafficActivity.needReload = true;
				
				JSONObject userInfoObject = parseJSONObject(userInfoJSON);
				JSONObject rewardObject = parseJSONObject(rewardJSON);
				MeController.getInstance().afterLoginByEmail(UserWebviewActivity.this, userInfoObject, rewardObject, email, password);
			}
			
			public void gotoCommunity(String pageName, String param){
				Log.v("zc", "----gotoCommunity----pageName is " + pageName);
				Log.v("zc", "----gotoCommunity----param is " + param);
				Intent intent = new Intent(UserWebviewActivity.this, MainCommunityActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("pageName", pageName);
				bundle.putString("param", param);
				// The tag is set before the activity starts, and this page closes after handing
				// off.
				MainCommunityActivity.tag = "PERSONAL";
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
			
			public void gotoPrePage(){
				finish();
			}
			
		}, "JSAndroidBridge");
		
		webview.loadUrl("file:///android_asset/personal/pre_login.html");
	}
	
	/**
	 * Only text starting with "{" is parsed, so "" or "[]" yields null instead of an object.
	 */
	private JSONObject parseJSONObject(String JSONStr){
		if (JSONStr.startsWith("{"))
			return JSONObject.parseObject(JSONStr);
		else
			return null;
	}
	
	/**
	 * Backslashes are doubled first so the backslashes added by later replacements are not doubled
	 * again. For example, it's becomes it\'s. U+2028 and U+2029 are escaped because they end a
	 * line inside a JavaScript string literal. A null input passes through as null.
	 */
	private static String escapeJsString(String s){
		if (s == null)
			return null;
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")
				.replace("\r", "\\r").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
	}
	
	private void jsCallbackMethod(String param){
		Log.v("zc", "----jsCallbackMethod----param is " + param);
		// Loading a javascript: URL runs the expression in the current page.
		webview.loadUrl("javascript:" + param + ";");
	}
	
	private void showSetPhotoDialog() {
		// The index of each item is the which value received in onClick: 0 for camera, 1 for
		// gallery, 2 to cancel.
		String[] item_type = {"相机","相册","取消"};
		new AlertDialog.Builder(this)
		.setTitle("选取来自")
		.setIcon(R.drawable.icon)
		.setItems(item_type, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:	//camera
					goGetPhotoFromCamera();
					break;
				case 1:	//gallery
					goGetPhotoFromGallery();
					break;
				case 2:	//cancel
					break;
				default:
					break;
				}
			}
		}).show();
	}
	private void goGetPhotoFromCamera(){
		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera save the photo to imagePath instead of returning a
		// thumbnail in the result intent.
		intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imagePath)));
		startActivityForResult(intent, RET_CAMERA);
	}
	
	private void goGetPhotoFromGallery(){
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");

		startActivityForResult(Intent.createChooser(intent, "选择图片"), RET_GALLERY);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Camera and gallery results both go to startPhotoZoom. Its RET_CROP result then goes to
		// doneGetPhotoFromCamera, whichever source the photo came from.
		switch (requestCode) {
		case RET_CAMERA:
			if(resultCode == RESULT_OK){		// photo was written to imagePath
				File picture = new File(imagePath);
		        startPhotoZoom(Uri.fromFile(picture));
			}
			break;
		case RET_GALLERY:
			if(resultCode == RESULT_OK){
				if (data!=null)
					Log.v("zc", "data");
				startPhotoZoom(data.getData());
			}
			break;
		case RET_CROP:
			if(resultCode == RESULT_OK){		// cropped bitmap comes back in the intent
				doneGetPhotoFromCamera(data);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void startPhotoZoom(Uri uri) {
		// Asks for a square 1:1 crop scaled to 150 by 150 pixels. return-data makes the cropper
		// put the bitmap in the result extras under "data".
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true); // no face detection

		startActivityForResult(intent, RET_CROP);
	}
	
	/**
	 * Compresses the cropped bitmap to JPEG at quality 100 and passes the bytes to saveUserPhoto.
	 * On success the bitmap is cached in MeController.imageData and the page gets the refreshed
	 * user info; on failure it gets an empty string.
	 */
	private void doneGetPhotoFromCamera(Intent data) {
		Bundle extras = data.getExtras();
		if (extras != null) {
			Bitmap bmp = extras.getParcelable("data");
			if (bmp != null) {
				mPhotoBmp = bmp;
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				byte[] jpeg = baos.toByteArray();
				try {
					baos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				MeController.Reward newReward = new MeController.Reward();
				boolean result = MeController.getInstance().saveUserPhoto(UserWebviewActivity.this, newReward, jpeg);
				if (result){
					MeController.imageData = mPhotoBmp;
					String param = "window.callbackSetUserAvatar('" + escapeJsString(MeController.getUserInfoJSON()) + "')";
					jsCallbackMethod(param);
				}
				else{
					String param = "window.callbackSetUserAvatar('')";
					jsCallbackMethod(param);
				}
			}
		}
	}
	
	private void getSNSUserInfoImpl(String platform){
		// The listener is registered before getUserInfo is requested, so it is in place when the
		// platform replies.
		SNSHandler.setSnsListener(new PlatformActionListener() {
			
			@Override
			public void onError(Platform platform, int action, Throwable t) {
				Log.v("zc", "失败");
			}
			
			@Override
			public void onComplete(Platform platform , int action, HashMap<String, Object> res) {
				Log.v("zc", "获取用户资料成功");
				String platformtype="";
				// Maps the platform name to the type string the page expects, and leaves it empty
				// for any other platform.
				if (platform.getName().equals(SinaWeibo.NAME) ) {
					platformtype = "sinaweibo";
				}else if(platform.getName().equals(TencentWeibo.NAME)){
					platformtype = "qqweibo";
				}else if(platform.getName().equals(QZone.NAME)){
					platformtype = "qzone";
				}
				
				String unitId = platform.getDb().getUserId();
				String birthday = "";
				String sex = platform.getDb().getUserGender();
				String username = platform.getDb().getUserName();
				String headurl = platform.getDb().getUserIcon();
				
				// Gender "m" and "f" become "M" and "F", and anything else, including null,
				// becomes "S". The birthdate is always sent empty.
				if("m".equals(sex)){
					 sex = "M";
				}else if("f".equals(sex)){
					 sex = "F";
				}else{
					 sex = "S";
				}
				Map<String, String> userMap = new HashMap<String, String>();
				userMap.put("userType", platformtype);
				userMap.put("unitId", unitId);
				userMap.put("birthdate", birthday);
				userMap.put("gender", sex);
				userMap.put("username", username);
				userMap.put("avatarUrl", headurl);

				String jsonString = JSON.toJSONString(userMap);
				// escape for the single-quoted JS string literal
				jsonString = jsonString.replace("\\", "\\\\").replace("'", "\\'");
				
				String param = "window.callbackGetSNSUserInfo('" + jsonString + "')";
				jsCallbackMethod(param);
			}
			
			@Override
			public void onCancel(Platform platform, int action) {
				// A cancelled request is reported to the page as an empty string.
				String param = "window.callbackGetSNSUserInfo('')";
				jsCallbackMethod(param);
			}
		});
		SNSHandler.getUserInfo(this, platform);
	}
	
	/**
	 * An empty object means logout: the flags are cleared, the cached avatar is dropped and
	 * afterLogout runs. A non-empty object replaces the dictionary; if no dictionary existed yet,
	 * it is also stored through setUsetInfo and the user is marked logged in. For example,
	 * {"id":1} sent while logged out sets isLogin to 1 and then keeps that object.
	 */
	private void updateUserInfoImpl(String userInfoJSON){
		JSONObject userInfoObject = JSONObject.parseObject(userInfoJSON);
		if (MeController.userInfoDictionary == null && userInfoObject.isEmpty() == false){
			MeController.setUsetInfo(UserWebviewActivity.this, userInfoJSON);
			MeController.isLogin = 1;
			RefactorTrafficActivity.needReload = true;
		}
		
		if (userInfoObject.isEmpty()){
			MeController.isLogin = 0;
			RefactorTrafficActivity.needReload = true;
			MeController.userInfoDictionary = null;
			MeController.imageData = null;
			MeController.getInstance().afterLogout(UserWebviewActivity.this);
			
		}else
			MeController.userInfoDictionary = userInfoObject;
	}
	
	/**
	 * Known keys are "isLogin", "userAgent" and "pid"; any other key is answered with an empty
	 * value.
	 */
	private void getValueByKeyImpl(String key){
		String value = "";
		if ("isLogin".equals(key))
			value = String.valueOf(MeController.isLogin);
		else if ("userAgent".equals(key))
			value = GetXMLByHTTP.clientInfo;
		else if ("pid".equals(key))
			value = GetXMLByHTTP.pid;
		String param = "window.callbackGetValueByKey('" + escapeJsString(key) + "','" + escapeJsString(value) + "')";
		jsCallbackMethod(param);
	}
	
	/**
	 * Pushes the current user info to the page via callbackAutoLoginDone.
	 */
	public void autoLoginDone(){
		String userInfoJSON = MeController.getUserInfoJSON();
		String param = "window.callbackAutoLoginDone('" + escapeJsString(userInfoJSON) + "')";
		jsCallbackMethod(param);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		Log.v("zc", "user.onresume");
		super.onResume();
	}
	
	protected void onPause() {
		StatisticsTool.onPause();
		super.onPause();
		
		// Cleared after the base onPause so nothing reaches this activity through mInstance once
		// it leaves the foreground.
		mInstance = null;
	}
	
	/**
	 * Answers every page dialog without showing a dialog. An alert becomes a long toast, and
	 * confirm, prompt and beforeunload are confirmed at once.
	 */
	class HarlanWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			Toast.makeText(UserWebviewActivity.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url,
				String message, JsResult result) {
			result.confirm();
			return true;
		}
	}
	
	class UserWebClient extends WebViewClient {
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.v("zc", "页面有跳转 url is " + url);
			// Only the pre_login page gets the init call. Its arguments, in order, are: isLogin
			// and isEdit as bare ints, and the user JSON, user agent, pid, goto_param and target
			// as escaped quoted strings.
			if(url.endsWith("pre_login.html")){
				int isLogin  = MeController.isLogin;					//js类型是int
				String userInfoJSON = MeController.getUserInfoJSON();	//js类型是string
				String ua = GetXMLByHTTP.clientInfo;
				String pid = GetXMLByHTTP.pid;
				
				String param = "window.callbackInitPage(" + isLogin + ",'" + escapeJsString(userInfoJSON) + "'," + isEdit  + ",'" + escapeJsString(ua) + "','" + escapeJsString(pid) + "','" + escapeJsString(goto_param) + "','" + escapeJsString(target) + "')";
				
				JSON.parseObject(userInfoJSON);
				
				jsCallbackMethod(param);
			}
		}		
	}
}
