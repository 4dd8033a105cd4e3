/*
 * Hosts a WebView that shows one bundled HTML page, picked by the static entryHTML, and links that
 * page's JavaScript to native features. Two script interfaces, "JSAndroidBridge" and "invitation",
 * let the page ask for user data, navigation, phone calls, map screens, avatar capture, SNS
 * sign-in or binding, and invitation lists. Native answers go back by loading "javascript:" URLs
 * through jsCallbackMethod, each one calling a window.callback... function with arguments escaped
 * by escapeJs. After the first page finishes loading, a single init call passes login state, user
 * info, client info and screen size. entryHTML, publishType and publishId are static and must be
 * set before the activity starts.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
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
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.controller.TransformController;
import rocket.trafficeye.android.hmi.util.CommonUtil;
import rocket.trafficeye.android.hmi.util.StatisticsTool;

public class WebLevel1Activity extends Activity {

	/**
	 * Every native-to-page answer runs through this view via jsCallbackMethod or a direct loadUrl
	 * of a javascript: URL.
	 */
	WebView webview;

	/**
	 * Request codes that onActivityResult uses to route results. The avatar flow chains two of
	 * them: RET_CAMERA or RET_GALLERY starts the crop, and the crop returns under RET_CROP.
	 */
	private final int RET_CAMERA = 101;
	private final int RET_GALLERY = 102;
	private final int RET_CROP = 103;
	private final int RET_SHARE_CAR = 104;
	private final int RET_POINT_MAP = 105;

	/**
	 * Must be non-null before onCreate, because equals is called on it there, in onResume and in
	 * onPageFinished. It chooses the asset folder, the init callback and the statistics page code.
	 */
	public static String entryHTML;
	/**
	 * Read only for com_map_personaldetails.html. They go into that page's init JSON, and
	 * publishType "track" also changes the statistics code in onResume.
	 */
	public static String publishType = "";
	public static String publishId = "";
	/**
	 * Computed when the activity is constructed. The camera writes the full-size photo here, and
	 * the RET_CAMERA branch reads the same path back to start the crop.
	 */
	String imagePath = Environment.getExternalStorageDirectory()
			.toString() + "/temp.jpg";

	/**
	 * Holds the last cropped avatar. It is handed to MeController.imageData only after the server
	 * save succeeds.
	 */
	private Bitmap mPhotoBmp = null;

	/**
	 * Rebuilt in onPageFinished for each entry page as the last init argument. It is either a
	 * small JSON object or an empty string.
	 */
	String jsonParam;

	public final String IMAGE_UNSPECIFIED = "image/*";

	/**
	 * Makes the init callback fire only once per activity instance, even if the page later
	 * navigates inside the WebView. onCreate resets it.
	 */
	private boolean firstComeIn = true;

	/**
	 * The status of connecting the server twice at the same time
	 */
	public static Map<String, Boolean> request = new HashMap<String, Boolean>();

	/**
	 * Shared response buffer. Each AsyncTask writes its server reply here in doInBackground and
	 * reads it back in onPostExecute, so overlapping tasks overwrite each other's reply.
	 */
	String json = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Builds the WebView, registers both script interfaces, then loads the entry page. The
		// interfaces must be registered before loadUrl so the page can see them.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.web_level1_layout);
		firstComeIn = true;
		webview = (WebView) findViewById(R.id.webview_web);
		// JavaScript and DOM storage are enabled because the bundled pages run script and call the
		// bridges. Zoom and scrollbars are turned off so the page fills the screen as a fixed
		// layout.
		WebSettings setting = webview.getSettings();
		setting.setSupportZoom(false); // 不支持缩放
		setting.setJavaScriptEnabled(true); // 支持JavaScript
		setting.setDomStorageEnabled(true);
		setting.setBuiltInZoomControls(false);
		webview.setHorizontalScrollBarEnabled(false);
		webview.setHorizontalScrollbarOverlay(false);
		webview.setVerticalScrollBarEnabled(false);
		webview.setVerticalScrollbarOverlay(false);
		// The WebViewClient sends the init call when the page finishes. The WebChromeClient
		// answers alert, confirm, prompt and unload dialogs without showing any native dialog.
		webview.setWebViewClient(new UserWebClient());
		webview.setWebChromeClient(new HarlanWebChromeClient());
		
		// The page reaches this object as window.JSAndroidBridge. Results are never returned
		// directly; they come back later through window.callback... functions.
		webview.addJavascriptInterface(new Object() {
			public void getUserInfo() {
				String userInfo = MeController.getUserInfoJSON();
				// The user info JSON is escaped so its quotes cannot end the single-quoted JS
				// string literal.
				String param = "window.callbackGetUserInfo('" + escapeJs(userInfo) + "')";
				jsCallbackMethod(param);
			}

			public void gotoPrePage() {
				Log.v("zc", "gotoPrePage");

				finish();
			}

			// Opens the service screen and leaves this page running underneath.
			public void gotoServicePage() {
				Intent intent = new Intent();
				intent.setClass(WebLevel1Activity.this,
						MoreShareCarServiceActivity.class);
				startActivity(intent);
			}

			// Starts the avatar chain: dialog, then camera or gallery, then crop, then server
			// save, then window.callbackSetUserAvatar.
			public void setUserAvatar() {

				showSetPhotoDialog();
			}

			public void closeThisPage() {

				finish();
			}

			// Does not switch tabs here. It posts a message so the handler, created on the main
			// thread, runs showTabIndex and finish there.
			public void routeCloseThisPage() {
				Log.v("zc", "before");
				Message message = new Message();
				message.what = WebLevel1Activity.FINISH_WEBVIEW_BACKTO_HOME;
				handler.sendMessage(message);
				Log.v("zc", "after");
			}

			// ACTION_CALL dials at once without a confirmation screen. phoneNum is added to the
			// tel: URI as given.
			public void makeACall(String phoneNum) {
				Log.v("zc", "call:" + phoneNum);
				Intent call = new Intent(Intent.ACTION_CALL,
						Uri.parse("tel:" + phoneNum));
				startActivity(call);
			}

			// The type is sent to ShareCarActivity and is expected back in its result extras. The
			// RET_SHARE_CAR branch then passes it, with the chosen point, to
			// window.callbackChooseLocation.
			public void chooseLocation(String type) {

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("type", type);
				intent.putExtras(bundle);
				intent.setClass(WebLevel1Activity.this, ShareCarActivity.class);
				startActivityForResult(intent, RET_SHARE_CAR);
			}

			public void getSNSUserInfo(String platform) {
				Log.v("zc", "----getSNSUserInfo----platform is " + platform);
				getSNSUserInfoImpl(platform);
			}

			// Applies the user info first, which may log the user in or out, and only then reports
			// the reward JSON.
			public void updateUserInfo(String userInfoJSON, String rewardJSON) {
				Log.v("zc", "----updateUserInfo----userInfoJSON is "
						+ userInfoJSON);
				Log.v("zc", "----updateUserInfo----rewardJSON is "
						+ rewardJSON);

				updateUserInfoImpl(userInfoJSON);
				TransformController.getInstance().reportRewardFromHTML(
						rewardJSON);
			}

			public void loginNotify(String email, String password,
					String userInfoJSON, String rewardJSON) {

				Log.v("zc", "----loginNotify----email is " + email);
				Log.v("zc", "----loginNotify----userInfoJSON is "
						+ userInfoJSON);
				Log.v("zc", "----loginNotify----rewardJSON is " + rewardJSON);

				// The login globals are set before afterLoginByEmail runs. The dictionary comes
				// from a direct parse, while the userInfo and reward objects passed on go through
				// parseJSONObject, so a reward string that is not an object, such as "", arrives
				// as null.
				MeController.userInfoDictionary = JSONObject.parseObject(userInfoJSON);
				MeController.isLogin = 1;
				RefactorTrafficActivity.needReload = true;
				JSONObject userInfo = parseJSONObject(userInfoJSON);
				JSONObject reward = parseJSONObject(rewardJSON);

				MeController.getInstance().afterLoginByEmail(
						WebLevel1Activity.this, userInfo, reward, email,
						password);
			}

			// The chosen point comes back under RET_POINT_MAP and goes to
			// window.callbackDisplayPointInMap.
			public void displayPointInMap(String lon, String lat,
					String locationName, String addr, String type) {
				Intent intent = new Intent(WebLevel1Activity.this,
						RouteMapPointActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("lon", lon);
				bundle.putString("lat", lat);
				bundle.putString("locationName", locationName);
				bundle.putString("addr", addr);
				bundle.putString("type", type);

				intent.putExtras(bundle);
				startActivityForResult(intent, RET_POINT_MAP);

			}

			public void displayRouteInMap(String startLon, String startLat,
					String endLon, String endLat, String routeJSON) {
				Intent intent = new Intent(WebLevel1Activity.this,
						RouteMapLineActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("startLon", startLon);
				bundle.putString("startLat", startLat);
				bundle.putString("endLon", endLon);
				bundle.putString("endLat", endLat);
				bundle.putString("routeJSON", routeJSON);
				// pageType is fixed at 3 for a route drawn from routeJSON. The walk/drive variant
				// below passes its own type instead.
				bundle.putInt("pageType", 3);
				intent.putExtras(bundle);
				startActivity(intent);
			}

			public void displayWalkDriveRouteInMap(String startLon,
					String startLat, String endLon, String endLat, String type) {
				Intent intent = new Intent(WebLevel1Activity.this,
						RouteMapLineActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("startLon", startLon);
				bundle.putString("startLat", startLat);
				bundle.putString("endLon", endLon);
				bundle.putString("endLat", endLat);

				// type must be a decimal integer string; for example "1" gives pageType 1. Any
				// other text makes Integer.parseInt throw NumberFormatException.
				bundle.putInt("pageType", Integer.parseInt(type));
				intent.putExtras(bundle);
				startActivity(intent);
			}

			public void customRouteGotoMap(String startLon, String startLat,
					String endLon, String endLat) {
				Intent intent = new Intent(WebLevel1Activity.this,
						CustomMapActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("startLon", startLon);
				bundle.putString("startLat", startLat);
				bundle.putString("endLon", endLon);
				bundle.putString("endLat", endLat);
				intent.putExtras(bundle);
				startActivity(intent);
			}

		}, "JSAndroidBridge");

		/**
		 * 网页中好友邀请、绑定相关的调用
		 */
		webview.addJavascriptInterface(new Object() {
			/**
			 * 请求好友列表
			 * 
			 * @param snsType
			 *            第三方类型（sinaweibo,qqweibo,qzone）
			 * @param offset
			 *            第几页
			 * @param count
			 *            每页数量
			 */
			public void getList(String snsType, int offset, int count) {
				// The request map gates calls by SNS type. A second getList, invation or binding
				// for a type already in flight is ignored until a task's onPostExecute clears the
				// map. offset is passed to the task as its page.
				if (request.get(snsType) == null) {
					request.put(snsType, true);
					new UnitInvitionListAsyTask(snsType, MeController.token,
							count, offset, MeController.openId)
							.execute(new String[] { "" });
				}

			}

			// 邀请 type(第三方类型)
			public void invation(String snsType, String ids) {
				Log.v("time","邀请类型是："+snsType);
				// Same per-type gate as getList. ids is sent as the invitation content.
				if (request.get(snsType) == null) {
					request.put(snsType, true);
					Log.v("time","邀请类型是："+snsType);
					new UnitInvitionAsyTask(snsType, ids)
							.execute(new String[] { "" });
				}

			}

			// If the platform is already authorized, the stored token is used to bind at once.
			// Otherwise an auth listener is registered first and authSNS is started, and the
			// binding then runs from onComplete.
			public void binding(String snsType) {
				if (request.get(snsType) == null) {
					request.put(snsType, true);
					Log.v("sns", "type is " + snsType);

					if (SNSHandler.isSNSAuth(WebLevel1Activity.this, snsType)) {
						HashMap<String, String> platformMessage = SNSHandler
								.getPlatformToken(WebLevel1Activity.this,
										snsType);
						MeController.openId = platformMessage.get("openId");
						MeController.token = platformMessage.get("token");

						Log.v("sns", "type is " + snsType);
						new UnitBindingAsyTask(json, snsType, MeController.token)
								.execute(new String[] { "" });

					} else {

						// The listener must be registered before authSNS is called. On error or
						// cancel the whole request map is cleared, so the page can call binding
						// again.
						SNSHandler.setAuthListener(new PlatformActionListener() {

							@Override
							public void onError(Platform platform, int action,
									Throwable throwable) {
								Log.v("zc", "授权失败");
								throwable.printStackTrace();
								request.clear();
							}

							@Override
							public void onComplete(Platform platform,
									int action, HashMap<String, Object> res) {
								Log.v("sns", "授权成功");

								HashMap<String, String> platformMessage = SNSHandler
										.getPlatformToken(
												WebLevel1Activity.this,
												platform.getName());
								MeController.openId = platformMessage
										.get("openId");
								MeController.token = platformMessage
										.get("token");

								// Maps the ShareSDK platform name back to the string the server
								// expects. An unknown platform leaves type as "".
								String type = "";
								if (platform.getName().equals(SinaWeibo.NAME)) {
									type = "sinaweibo";
								} else if (platform.getName().equals(
										TencentWeibo.NAME)) {
									type = "qqweibo";
								} else if (platform.getName().equals(QZone.NAME)) {
									type = "qzone";
								}
								new UnitBindingAsyTask(json, type,
										MeController.token)
										.execute(new String[] { "" });
							}

							@Override
							public void onCancel(Platform platform, int action) {
								Log.v("zc", "授权取消");
								request.clear();
							}
						});

						SNSHandler.authSNS(WebLevel1Activity.this, snsType);
					}
				}
			}

		}, "invitation");

		// Personal pages load from the personal/ asset folder and transit pages from bus/. An
		// entryHTML not in this list loads nothing, leaving the WebView blank.
		if (entryHTML.equals("pcar_index.html")) {
			webview.loadUrl("file:///android_asset/personal/" + entryHTML);
		} else if (entryHTML.equals("poiselect.html")) {
			webview.loadUrl("file:///android_asset/bus/" + entryHTML);
		} else if (entryHTML.equals("bus_index.html")) {
			webview.loadUrl("file:///android_asset/bus/" + entryHTML);
		} else if (entryHTML.equals("pre_login.html")) {
			webview.loadUrl("file:///android_asset/personal/" + entryHTML);
		} else if (entryHTML.equals("com_index.html")) {
			webview.loadUrl("file:///android_asset/personal/" + entryHTML);
		} else if (entryHTML.equals("pre_info.html")) {
			webview.loadUrl("file:///android_asset/personal/" + entryHTML);
		} else if (entryHTML.equals("com_map_personaldetails.html")) {
			webview.loadUrl("file:///android_asset/personal/" + entryHTML);
		} else if (entryHTML.equals("com_message.html")) {
			webview.loadUrl("file:///android_asset/personal/" + entryHTML);
		} else if (entryHTML.equals("pre_baseinfo.html")) {
			webview.loadUrl("file:///android_asset/personal/" + entryHTML);
		} else if (entryHTML.equals("trip_collection.html")) {
			webview.loadUrl("file:///android_asset/personal/" + entryHTML);
		}
	}

	/**
	 * Parses only strings that start with "{". For example, "[1]" or "" returns null instead of
	 * being parsed.
	 */
	private JSONObject parseJSONObject(String JSONStr) {
		if (JSONStr.startsWith("{")) {
			return JSONObject.parseObject(JSONStr);
		} else {
			return null;
		}
	}

	/**
	 * Runs param as script in the current page. Callers must escape every string they put inside
	 * quotes, because the text is added as it is.
	 */
	private void jsCallbackMethod(String param) {
		Log.v("zc", "----jsCallbackMethod----param is " + param);
		webview.loadUrl("javascript:" + param + ";");
	}

	private static String escapeJs(Object value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '%' || c == '<'
					|| c == '>' || c == '&' || c < 0x20 || c == '\u2028'
					|| c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private void showSetPhotoDialog() {

		// Item index matches the switch below: 0 is camera, 1 is gallery, and 2 ("cancel") falls
		// into default and does nothing.
		final String[] item_type = {"相机", "相册", "取消"};

		new AlertDialog.Builder(WebLevel1Activity.this).setTitle("选取来自")
				.setIcon(R.drawable.icon)
				.setItems(item_type, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case 0:
							goGetPhotoFromCamera();
							break;
						case 1:
							goGetPhotoFromGallery();
							break;
						default:
							break;
						}
					}
				}).show();
	}

	/*
	 * 拍照、相册获取相片
	 */
	private void goGetPhotoFromCamera() {

		// EXTRA_OUTPUT makes the camera save the full photo to imagePath instead of returning it
		// in the result. That is why the RET_CAMERA branch rebuilds the URI from the file.
		Intent intentFromCapture = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(imagePath)));

		startActivityForResult(intentFromCapture, RET_CAMERA);
	}

	private void goGetPhotoFromGallery() {

		Intent intentFromGallery = new Intent(Intent.ACTION_GET_CONTENT);
		intentFromGallery.setType(IMAGE_UNSPECIFIED);
		startActivityForResult(
				Intent.createChooser(intentFromGallery, "选择图片"),
				RET_GALLERY);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Camera and gallery results both end in startPhotoZoom, so either source gives the same
		// 150x150 crop handled under RET_CROP.
		switch (requestCode) {
		case RET_CAMERA:
			if (resultCode == RESULT_OK) {

				File picture = new File(imagePath);
				// uri address from picture
				Uri originalUri = Uri.fromFile(picture);
				startPhotoZoom(originalUri);
			}
			break;

		case RET_GALLERY:
			if (resultCode == RESULT_OK) {

				if (data != null) {
					Log.v("zc", "data");
				}
				// uri address from gallery's image
				Uri uri = data.getData();
				startPhotoZoom(uri);
			}
			break;

		case RET_CROP:
			if (resultCode == RESULT_OK) {
				// Cancelled crops are ignored, so the page gets no avatar callback in that case.
				doneGetPhotoFromCamera(data);
			}
			break;
		case RET_SHARE_CAR: {

			if (resultCode == RESULT_OK) {
				String lon = data.getExtras().getString("lon");
				String lat = data.getExtras().getString("lat");
				String poiName = data.getExtras().getString("poiName");
				String type = data.getExtras().getString("type");
				Log.v("zc", "lon = " + lon);
				Log.v("zc", "lat = " + lat);
				Log.v("zc", "poiName = " + poiName);
				Log.v("zc", "type = " + type);

				// The argument order sent to the page is type, lon, lat, poiName, each escaped and
				// single-quoted.
				String param = "window.callbackChooseLocation(" + "'" + escapeJs(type)
						+ "'" + "," + "'" + escapeJs(lon) + "'" + "," + "'" + escapeJs(lat) + "'"
						+ "," + "'" + escapeJs(poiName) + "'" + ")";
				jsCallbackMethod(param);

			}
		}
			break;
		case RET_POINT_MAP: {

			if (resultCode == RESULT_OK) {
				String lon = data.getExtras().getString("lon");
				String lat = data.getExtras().getString("lat");
				String locationName = data.getExtras().getString("locationName");
				String addr = data.getExtras().getString("addr");
				String type = data.getExtras().getString("type");
				// The arguments sent are lon, lat, locationName and type, in that order.
				String param = "window.callbackDisplayPointInMap " + "('"
						+ escapeJs(lon) + "'," + "'" + escapeJs(lat) + "'," + "'" + escapeJs(locationName)
						+ "'," + "'" + escapeJs(type) + "')";
				jsCallbackMethod(param);
			}
		}
			break;
		default:
			break;
		}
		// Called for every request code after the cases above are handled.
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void startPhotoZoom(Uri uri) {
		// Requests a square crop through the camera crop action: 1:1 aspect and 150x150 output.
		// return-data=true puts the cropped Bitmap in the result extras under "data", where
		// doneGetPhotoFromCamera reads it.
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
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, RET_CROP);
	}

	/**
	 * Handles the crop result for both photo sources. If there are no extras or no bitmap it
	 * returns silently, and the page gets no callback.
	 */
	private void doneGetPhotoFromCamera(Intent data) {

		Bundle bundle = data.getExtras();
		if (bundle == null)
			return;
		Bitmap bitmap = (Bitmap) bundle.getParcelable("data");
		if (bitmap == null) {
			return;
		}
		mPhotoBmp = bitmap;

		// Bitmap转byte数组
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Quality 100 is the highest JPEG quality. The bytes are uploaded as the user photo, and
		// the Bitmap itself is kept for local display.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		byte[] imageByte = bos.toByteArray();
		try {
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		MeController.Reward reward = new MeController.Reward();
		boolean result = MeController.getInstance().saveUserPhoto(this,
				reward, imageByte);
		// On success the cached image and user info are refreshed and the traffic screen is marked
		// for reload. On failure the page receives an empty string.
		if (result) {
			MeController.imageData = mPhotoBmp;
			// 设置头像的回调函数，传递的参数是用户信息的JSON数据格式
			String userInfo = MeController.getUserInfoJSON();
			String param = "window.callbackSetUserAvatar('" + escapeJs(userInfo) + "')";
			jsCallbackMethod(param);

			RefactorTrafficActivity.needReload = true;
		} else {
			// 如果用户头像设置失败，则返回空字符串
			String param = "window.callbackSetUserAvatar('')";
			jsCallbackMethod(param);
		}
	}

	private void getSNSUserInfoImpl(String platform) {

		// The listener must be set before getUserInfo is called. Every outcome answers
		// window.callbackGetSNSUserInfo; error and cancel send ''.
		SNSHandler.setSnsListener(new PlatformActionListener() {

			@Override
			public void onError(Platform platform, int action, Throwable throwable) {
				Log.v("zc", "失败");
				Log.v("zc", String.valueOf(throwable.getMessage()));
				throwable.printStackTrace();
				// 获取失败同样返回空字符串
				jsCallbackMethod("window.callbackGetSNSUserInfo('')");
			}

			@Override
			public void onComplete(Platform platform, int action,
					HashMap<String, Object> res) {
				Log.v("zc", "获取用户资料成功");
				String userType = "";
				if (platform.getName().equals(SinaWeibo.NAME)) {
					userType = "sinaweibo";
				} else if (platform.getName().equals(TencentWeibo.NAME)) {
					userType = "qqweibo";
				} else if (platform.getName().equals(QZone.NAME)) {
					userType = "qzone";
				}
				String unitId = platform.getDb().getUserId();
				String birthday = "";
				String sex = platform.getDb().getUserGender();
				String username = platform.getDb().getUserName();
				String headurl = platform.getDb().getUserIcon();

				// Normalizes the platform gender: "m" becomes M, "f" becomes F, and anything else,
				// including null, becomes S.
				if ("m".equals(sex)) {
					sex = "M";
				} else if ("f".equals(sex)) {
					sex = "F";
				} else {
					sex = "S";
				}

				Map<String, String> userInfoMap = new HashMap<String, String>();
				userInfoMap.put("userType", userType);
				userInfoMap.put("unitId", unitId);
				// birthdate is always sent as an empty string.
				userInfoMap.put("birthdate", birthday);
				userInfoMap.put("gender", sex);
				userInfoMap.put("username", username);
				userInfoMap.put("avatarUrl", headurl);
				// Builds a JSON object with fixed keys for the page. It is escaped before going
				// into the single-quoted argument.
				String userInfoString = JSON.toJSONString(userInfoMap);

				// 获取第三方授权资料的回调函数，传递的参数是整理后的用户资料JSON
				String param = "window.callbackGetSNSUserInfo('" + escapeJs(userInfoString)
						+ "')";
				jsCallbackMethod(param);
			}

			@Override
			public void onCancel(Platform platform, int action) {

				// 如果用户权限获取失败，则返回空字符串

				String param = "window.callbackGetSNSUserInfo('')";
				jsCallbackMethod(param);

			}
		});

		SNSHandler.getUserInfo(this, platform);
	}

	/**
	 * An empty object "{}" means logout. If nothing is stored and a non-empty object arrives, it
	 * logs in through setUsetInfo. An empty object clears the cached user and image and calls
	 * afterLogout. Any non-empty object replaces the dictionary.
	 */
	private void updateUserInfoImpl(String userInfoJSON) {

		// android端用户注销时参数为{}，所以要对{}进行转换并动作

		JSONObject userInfoObject = JSONObject.parseObject(userInfoJSON);

		if(MeController.userInfoDictionary == null
				&& !userInfoObject
				.isEmpty()){
			MeController.setUsetInfo(this, userInfoJSON);
			MeController.isLogin = 1;
			RefactorTrafficActivity.needReload = true;
		}
		
		
		if (userInfoObject.isEmpty()) {
			MeController.isLogin = 0;
			RefactorTrafficActivity.needReload = true;
			/*
			 * 清空用户信息
			 */
			MeController.userInfoDictionary = null;
			MeController.imageData = null;
			MeController.getInstance().afterLogout(this);
		} else {
			/*
			 * 存储用户信息
			 */
			MeController.userInfoDictionary = userInfoObject;

		}

	}

	/**
	 * Sends the current user info to window.callbackAutoLoginDone in the page that is loaded now.
	 */
	public void autoLoginDone() {

		String userInfo = MeController.getUserInfoJSON();

		String param = "window.callbackAutoLoginDone('" + escapeJs(userInfo) + "')";

		jsCallbackMethod(param);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The Umeng session is paired with MobclickAgent.onPause in onPause.
		MobclickAgent.onResume(this);
		// Builds the page code from entryHTML. For the details page, publishType "track" gives
		// "101"+"103" = "101103" and any other value gives "101102". Pages not listed report
		// nothing.
		if (entryHTML.equals("com_map_personaldetails.html")) {
			String pagecode;
			if (publishType.equals("track")) {
				pagecode = "103";
			} else {
				pagecode = "102";
			}
			StatisticsTool.onResume("101" + pagecode, "");
		} else if (entryHTML.equals("poiselect.html")) {
			StatisticsTool.onResume("101112", "");
		} else if (entryHTML.equals("bus_index.html")) {
			StatisticsTool.onResume("101113", "");
		} else if (entryHTML.equals("pre_login.html")) {
			StatisticsTool.onResume("901101", "");
		} else if (entryHTML.equals("pre_baseinfo.html")) {
			StatisticsTool.onResume("901102", "");
		} else if (entryHTML.equals("pre_info.html")) {
			StatisticsTool.onResume("901103", "");
		} else if (entryHTML.equals("com_index.html")) {
			StatisticsTool.onResume("109101", "");
		} else if (entryHTML.equals("pcar_index.html")) {
			StatisticsTool.onResume("112101", "");
		} else if (entryHTML.equals("com_message.html")) {
			StatisticsTool.onResume("113101", "");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// 因为打开了支持JavaScript
	// 要想alert有响应需要执行这个方法
	class HarlanWebChromeClient extends WebChromeClient {

		/**
		 * Shows the alert text as a long toast. It confirms the result so the script continues,
		 * and returns true so WebView shows no dialog of its own.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG)
					.show();
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			// Confirms without showing anything, so confirm() in the page always acts as if the
			// user accepted.
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			// Answers the prompt at once with no dialog shown to the user.
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url,
				String message, JsResult result) {
			// Always lets the page unload without asking.
			result.confirm();
			return true;
		}

	}

	// WebView在加载页面的过程中会执行以下几个相关的方法：
	// onPageStarted->onLoadResource->shouldInterceptRequest
	// ->shouldOverrideUrlLoading->onReceivedError->onPageFinished
	class UserWebClient extends WebViewClient {

		@Override
		public void onLoadResource(WebView view, String url) {

			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			super.onPageFinished(view, url);

			// firstComeIn is cleared before the URL checks. So only the first finished load can
			// send init, and if that URL does not match entryHTML, no init is sent at all.
			if (firstComeIn) {

				firstComeIn = false;

				int isLogin = MeController.isLogin;

				// Escaped once here because all three go inside single-quoted literals in every
				// init call below.
				String userInfoJSON = escapeJs(MeController.getUserInfoJSON());
				String ua = escapeJs(GetXMLByHTTP.clientInfo);
				String pid = escapeJs(GetXMLByHTTP.pid);

				// Screen size in pixels, passed as plain numbers to the pages whose init takes
				// width and height.
				DisplayMetrics dm = new DisplayMetrics();
				WebLevel1Activity.this.getWindowManager().getDefaultDisplay()
						.getMetrics(dm);
				int nowWidth = dm.widthPixels;
				int nowHeight = dm.heightPixels;

				if (entryHTML.equals("pcar_index.html")
						&& url.endsWith("pcar_index.html")) {

					// Builds {"lon":"…","lat":"…"} from the app's stored coordinates. It is
					// escaped when embedded because its double quotes would otherwise become raw
					// quotes in the argument.
					jsonParam = "{" + "\"lon\"" + ":" + "\"" + TrafficeyeOlApp.lon02frombaidu + "\""
							+ "," + "\"lat\"" + ":" + "\"" + TrafficeyeOlApp.lat02frombaidu + "\"" + "}";

					String param = "window.callbackInit" + "(" + isLogin + ","
							+ "'" + userInfoJSON + "'" + "," + "'" + ua + "'"
							+ "," + "'" + pid + "'" + "," + nowWidth + ","
							+ nowHeight + "," + "'" + escapeJs(jsonParam) + "'" + ")";

					jsCallbackMethod(param);

				} else if (entryHTML.equals("poiselect.html")
						&& url.endsWith("poiselect.html")) {

					jsonParam = "{" + "\"lon\"" + ":" + "\"" + TrafficeyeOlApp.lon02frombaidu + "\""
							+ "," + "\"lat\"" + ":" + "\"" + TrafficeyeOlApp.lat02frombaidu + "\"" + "}";

					// The search page init gets no width or height. Its arguments are isLogin,
					// user info, ua, pid and the location JSON.
					String param = "window.callbackInitSearchPage" + "("
							+ isLogin + "," + "'" + userInfoJSON + "'" + ","
							+ "'" + ua + "'" + "," + "'" + pid + "'" + ","
							+ "'" + escapeJs(jsonParam) + "'" + ")";

					jsCallbackMethod(param);

				} else if (entryHTML.equals("bus_index.html")
						&& url.endsWith("bus_index.html")) {

					jsonParam = "{" + "\"lon\"" + ":" + "\"" + TrafficeyeOlApp.lon02frombaidu + "\""
							+ "," + "\"lat\"" + ":" + "\"" + TrafficeyeOlApp.lat02frombaidu + "\"" + "}";

					String param = "window.callbackInitSettingStartEndPage"
							+ "(" + isLogin + "," + "'" + userInfoJSON + "'"
							+ "," + "'" + ua + "'" + "," + "'" + pid + "'"
							+ "," + "'" + escapeJs(jsonParam) + "'" + ")";

					jsCallbackMethod(param);

				} else if (entryHTML.equals("pre_login.html")
						&& url.endsWith("pre_login.html")) {

					// An empty jsonParam makes the last init argument ''.
					jsonParam = "";

					String param = "window.callbackInit" + "(" + isLogin + "," + "'" + userInfoJSON + "'" + "," +
								"'" + ua + "'" + "," + "'" + pid + "'"
								+ "," + 
								 nowWidth + "," + nowHeight + "," +
								"'" + jsonParam + "'" + ")";

					jsCallbackMethod(param);

				} else if (entryHTML.equals("com_index.html")
						&& url.endsWith("com_index.html")) {

					jsonParam = "";

					String param = "window.callbackInit" + "(" + isLogin + "," + "'" + userInfoJSON + "'" + "," + "'" + ua +
								"'" + "," + "'" + pid + "'"
								+ "," + 
								 nowWidth + "," + nowHeight + "," +
								"'" + jsonParam + "'" + ")";

					jsCallbackMethod(param);

				} else if (entryHTML.equals("pre_info.html")
						&& url.endsWith("pre_info.html")) {

					jsonParam = "";

					String param = "window.callbackInit" + "(" + isLogin + "," + "'" + userInfoJSON + "'" + "," + "'" + ua +
								 "'" + "," + "'" + pid + "'"
								+ "," + 
								nowWidth + "," + nowHeight + "," +
								"'" + jsonParam + "'" + ")";

					jsCallbackMethod(param);

				} else if (entryHTML.equals("com_map_personaldetails.html")
						&& url.endsWith("com_map_personaldetails.html")) {
					// 需要传递参数publishType和publishId

					jsonParam = "{" + "\"publishType\"" + ":" + "\""
							+ WebLevel1Activity.publishType + "\"" + ","
							+ "\"publishId\"" + ":" + "\""
							+ WebLevel1Activity.publishId + "\"" + "}";

					// publishType and publishId are put into the JSON as given, then the whole
					// JSON is escaped as one argument.
					String param = "window.callbackInit(" + isLogin + "," + "'"
							+ userInfoJSON + "'" + "," + "'" + ua + "',"
							+ "'" + pid + "'" + ","
									+ nowWidth + "," + nowHeight + "," +
									"'" + escapeJs(jsonParam) + "'" + ")";

					jsCallbackMethod(param);

				} else if (entryHTML.equals("com_message.html")
						&& url.endsWith("com_message.html")) {

					jsonParam = "";

					String param = "window.callbackInit" + "(" + isLogin + "," + "'" + userInfoJSON + "'" + "," + "'" + ua +

								"'" + "," + "'" + pid + "'"
								+ "," + 
								nowWidth + "," + nowHeight + "," +
								"'" + jsonParam + "'" + ")";

					jsCallbackMethod(param);

				} else if (entryHTML.equals("pre_baseinfo.html")
						&& url.endsWith("pre_baseinfo.html")) {

					// The base info page always opens with tab "survey".
					jsonParam = "{" + "\"tab\"" + ":" + "\"survey\"" + "}";

					String param = "window.callbackInit" + "(" + isLogin + "," + "'" + userInfoJSON + "'" + "," + "'" + ua +
								"'" + "," + "'" + pid + "'"
								+ "," +
								nowWidth + "," + nowHeight + ","	+
								"'" + jsonParam + "'" + ")";

					jsCallbackMethod(param);

				} else if (entryHTML.equals("trip_collection.html")
						&& url.endsWith("trip_collection.html")) {

					// The custom trip page gets only the two coordinates, escaped, with no login
					// or screen data.
					String param = "window.callbackInitCustomPage" + "(" + "'"
							+ escapeJs(TrafficeyeOlApp.lon02frombaidu) + "'" + "," + "'"
							+ escapeJs(TrafficeyeOlApp.lat02frombaidu) + "'" + ")";

					jsCallbackMethod(param);

				}

			}

		}
	}

	/**
	 * Sends a binding request for one SNS type on a background thread. The reply goes to the
	 * page's initparm, or a toast is shown if the reply is empty.
	 */
	private class UnitBindingAsyTask extends AsyncTask<String, Void, Boolean> {
		String paramJson;
		String type;
		String unitId;
		String token;

		public UnitBindingAsyTask(String json, String type, String token) {
			this.paramJson = json;
			this.type = type;
			this.token = token;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			GetXMLByHTTP gt = new GetXMLByHTTP();
			// openId is read when the task runs, not when it is constructed. So it reflects the
			// token that the auth or binding code stored just before execute.
			this.unitId = MeController.openId;
			String psdnIp = CommonUtil.getPsdnIp();
			int id = MeController.getInstance().mId;

			Log.v("sns", "uid=" + id);
			Log.v("sns", "ip=" + psdnIp);
			Log.v("sns", "type=" + type);
			Log.v("sns", "unitId=" + unitId);

			json = gt.getBinding(Integer.toString(id), psdnIp, type, unitId,
					token);

			Log.v("sns", "服务器返回绑定信息：" + json);

			// A null or empty reply counts as a failure. Any other text is treated as success and
			// parsed as JSON in onPostExecute.
			if (json != null && !"".equals(json)) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean ret) {
			// Clears every type's entry, not only this task's, so all gated bridge calls are
			// allowed again.
			request.clear();

			if (ret) {
				// The reply is parsed and serialized again before escaping, so the page receives
				// fastjson's output rather than the raw text.
				JSONObject jsn = JSONObject.parseObject(json);
				Log.v("ting", "获取绑定信息邀请列表是：" + json);
				webview.loadUrl("javascript:initparm('" + escapeJs(jsn.toJSONString())
						+ "');");
			} else {
				Toast.makeText(WebLevel1Activity.this, "网络不给力！",
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * Sends invitations to the ids in content for one SNS type and reports the reply to the page's
	 * inviteResult.
	 */
	private class UnitInvitionAsyTask extends AsyncTask<String, Void, Boolean> {
		String type;
		String content;

		public UnitInvitionAsyTask(String type, String content) {
			this.type = type;
			this.content = content;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			GetXMLByHTTP gt = new GetXMLByHTTP();
			String psdnIp = CommonUtil.getPsdnIp();
			int id = MeController.getInstance().mId;
			// Sent as an empty string.
			String url = "";

			json = gt.getInvitation(content, Integer.toString(id), psdnIp,
					type, url);

			Log.v("sina", "获取邀请好友返回是：" + json);
			if (json != null && !"".equals(json)) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean ret) {
			request.clear();
			if (ret) {
				JSONObject jsn = JSONObject.parseObject(json);
				Log.v("ting", "获取邀请好友返回是：" + json);
				// Uses a different page callback from binding and list results, which both go to
				// initparm.
				webview.loadUrl("javascript:inviteResult('" + escapeJs(jsn.toJSONString())
						+ "');");
			} else {
				Toast.makeText(WebLevel1Activity.this, "网络不给力！",
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * 获取邀请列表
	 */
	private class UnitInvitionListAsyTask extends
			AsyncTask<String, Void, Boolean> {
		String type;
		int page;
		String token;
		int count;
		String openid;

		/**
		 * Parameter order is count then page, while getList passes them as (offset, count). For
		 * example, getList("qzone", 2, 20) gives count=20 and page=2.
		 */
		public UnitInvitionListAsyTask(String type, String token, int count,
				int page, String openid) {
			this.type = type;
			this.token = token;
			this.count = count;
			this.page = page;
			this.openid = openid;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			GetXMLByHTTP gt = new GetXMLByHTTP();
			String psdnIp = CommonUtil.getPsdnIp();
			int id = MeController.getInstance().mId;
			// Sends the user's group_name as the user type together with the SNS credentials.
			String uType = MeController.getInstance().group_name;
			json = gt.getInvitationLIst(Integer.toString(id), count, psdnIp,
					page, type, uType, token, openid);

			Log.v("sina", "获取邀请列表：" + json);

			if (json != null && !"".equals(json)) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean ret) {
			request.clear();
			if (ret) {
				JSONObject jsn = JSONObject.parseObject(json);
				Log.v("ting", "获取邀请列表：" + json);
				// The list result is sent to initparm, the same callback as binding, so the page
				// tells them apart by the content.
				webview.loadUrl("javascript:initparm('" + escapeJs(jsn.toJSONString())
						+ "');");
			} else {
				Toast.makeText(WebLevel1Activity.this, "网络不给力！",
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * The only message code handled by the handler, posted by routeCloseThisPage.
	 */
	private static final int FINISH_WEBVIEW_BACKTO_HOME = 110;
	/**
	 * Created when the activity is constructed on the main thread, so handleMessage runs there,
	 * where UI changes on Main are allowed.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FINISH_WEBVIEW_BACKTO_HOME:
				// Switches the main screen to tab index 1 before closing this page, so the user
				// returns to that tab.
				Main.mInstance.showTabIndex(1);
				finish();
				break;
			}
			super.handleMessage(msg);
		}
	};

}
