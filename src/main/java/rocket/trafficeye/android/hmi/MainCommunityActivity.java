/*
 * Hosts the community section as a WebView showing local HTML pages and bridges those pages to
 * native code. onResume picks the asset page from the static tag (and pageName in PERSONAL mode).
 * When a page finishes loading, the WebViewClient calls a JavaScript init function on it with the
 * user id, pid and screen size. Pages call back through three bridge objects: "init" for
 * navigation, "invitation" for binding and invitation requests, and "share" for a screenshot
 * share. Network work runs in AsyncTasks whose onPostExecute clears the shared request map and
 * hands the reply back to the page through an escaped javascript: URL.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.alibaba.fastjson.JSONObject;
import com.vallavia.GetXMLByHTTP;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.util.CommonUtil;

public class MainCommunityActivity extends Activity {

	/**
	 * Passed, escaped, to initPageManagerClient when personaldetails.html finishes loading in
	 * DETAIL mode.
	 */
	public static String publishId = "";
	public static String publishType = "";
	public Handler mHandler = new Handler();
	/**
	 * Mode switch read by onResume (which asset to load), onPageFinished (which init call to
	 * make), dispatchKeyEvent and the bridge's finish. Values other than INDEX, DETAIL, MESSAGE
	 * and PERSONAL load nothing in onResume.
	 */
	public static String tag = "INDEX";

	/**
	 * When false, onResume skips reloading the page. It is cleared in onActivityResult and before
	 * starting authorization, and nothing in this class sets it back to true.
	 */
	public boolean isReflsh = true;
	/**
	 * Set by onStop when the app has left the foreground, so the next onResume keeps the current
	 * page instead of reloading it, then resets this flag.
	 */
	public static boolean isMainBack = false;

	// 正在进行中的请求类型，防止重复请求
	public static Map<String, Boolean> request = new HashMap<>();

	/**
	 * Bridge methods post this and the other runnables to mHandler, which was created with the
	 * activity, so startActivity runs on the main thread.
	 */
	Runnable runnableUiPerson = new Runnable() {
		public void run() {
			Intent intent = new Intent(MainCommunityActivity.this, UserWebviewActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * Sends isEdit = 1, where gotoPersonalDetail sends isEdit = 2 together with a goto_param.
	 */
	Runnable runnableUiEditor = new Runnable() {
		public void run() {
			Intent intent = new Intent();
			intent.setClass(MainCommunityActivity.this, UserWebviewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("isEdit", 1);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};

	Runnable runnableUiGotoPage = new Runnable() {
		public void run() {
			gotoHomePage();
		}
	};

	private View.OnTouchListener itemsOnTouch = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};
	
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		public void onClick(View v) {

		}
	};

	private WebView webView;
	private RelativeLayout mWeiboLayout;
	ImageView publish;
	
	RelativeLayout buttom;
	public String goto_param;  //转跳pageName时带有的参数
	public String pageName;  //转跳的页面名称，这里指的是personal中的页面名称
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_community_layout);
		// Extras are optional; without them pageName and goto_param stay null, and PERSONAL mode
		// builds both its asset path and its finished-page check from pageName.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			pageName = bundle.getString("pageName");
			goto_param = bundle.getString("param");
		}

		// Must run here, because onResume loads into webView and needs the clients and bridges
		// already installed.
		initRightView();
	}

	void initRightView() {

		webView = (WebView) findViewById(R.id.index_webview_test);
		mWeiboLayout = (RelativeLayout)findViewById(R.id.traffic_index_content_test);

		buttom = (RelativeLayout) findViewById(R.id.webview_button);
		final Drawable d = buttom.getBackground();
		// Alpha runs from 0 to 255, so 200 leaves the bar's background slightly see-through.
		d.setAlpha(200);

		publish = (ImageView) findViewById(R.id.tab_publish);
		// Returning true for every event keeps the gesture on this view, so ACTION_UP arrives.
		// DOWN shows the pressed image, and UP restores it and opens the publish screen.
		publish.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.report_pressed);
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(R.drawable.report);
					Intent inte = new Intent();
					inte.setClass(MainCommunityActivity.this, PublishEventActivity.class);
					startActivity(inte);
					break;
				}
				return true;
			}
		});
		
		// 创建设置对象,启用JS的执行权限
		WebSettings webSettings = webView.getSettings();
		// Required, because page setup and every native reply are delivered as javascript: URLs.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		// 离线缓存
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setRenderPriority(RenderPriority.HIGH);
		// 隐藏滚动条
		webView.setHorizontalScrollBarEnabled(false); 
		webView.setHorizontalScrollbarOverlay(false); 
		webView.setVerticalScrollBarEnabled(false); 
		webView.setVerticalScrollbarOverlay(false);
		// 处理首页中对应的事件
		class HarlanWebChromeClient extends WebChromeClient {
			/**
			 * Alerts appear as short toasts. Every JS dialog is answered at once without UI, so
			 * page scripts never block waiting for a user.
			 */
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				Toast.makeText(MainCommunityActivity.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
				result.confirm();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				result.confirm();
				return true;
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
				result.confirm();
				return true;
			}

			@Override
			public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
				result.confirm();
				return true;
			}

		}
		webView.setWebChromeClient(new HarlanWebChromeClient());

		class HarlanWebViewClient extends WebViewClient {

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			/**
			 * The checks run in order and only the first match fires. A URL ending in index.html
			 * gets the index init whatever the tag is. Example: tag MESSAGE and ".../message.html"
			 * leads to initPageManager(uid, uid, 0, 10, true, pid, 'message'). In PERSONAL mode
			 * with pageName "friends", a URL ending "friends.html" matches.
			 */
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				//加载完成后创建初始化web页面  
				int uid = MeController.getInstance().mId;
				Log.v("zc","uid is "+uid);
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				int nowWidth = dm.widthPixels;
				int nowHeight = dm.heightPixels;
				Log.v("zc","加载页面的地址"+url);
				if(url.endsWith("index.html")){
					//进入对应的首页
					Log.v("time","刷新首页index.html"+uid+"','"+GetXMLByHTTP.pid+"',"+nowWidth+","+nowHeight+")");
					// String arguments sit inside single quotes and go through jsStringContent so
					// their text cannot end the literal. Width and height are passed as bare
					// numbers.
					webView.loadUrl("javascript:window.initPageManager('"+uid+"','"+jsStringContent(GetXMLByHTTP.pid)+"',"+nowWidth+","+nowHeight+",'"+"communityindex');");
				}else if("DETAIL".equals(tag)&&url.endsWith("personaldetails.html")){
					//跳转到地图上要加载的详细信息
					Log.v("zc", "转到轨迹或者事件页面：javascript:window.initPageManagerClient('"+publishId+"',"+nowWidth+","+nowHeight+",'"+uid+"','"+GetXMLByHTTP.pid+"','mappersonaldetails','"+publishType+"')");	
					webView.loadUrl("javascript:window.initPageManagerClient('"+jsStringContent(publishId)+"',"+nowWidth+","+nowHeight+",'"+uid+"','"+jsStringContent(GetXMLByHTTP.pid)+"','mappersonaldetails','"+jsStringContent(publishType)+"')");
				}else if("MESSAGE".equals(tag)&&url.endsWith("message.html")){
					//进入首页中对应的动态和详情页面
					Log.v("time","刷新首页动态详情页面message.html"+uid+"','"+uid+"',"+0+","+10+","+"true"+",'"+GetXMLByHTTP.pid);
					webView.loadUrl("javascript:window.initPageManager('"+uid+"','"+uid+"',"+0+","+10+","+"true"+",'"+jsStringContent(GetXMLByHTTP.pid)+"','message')");
				}else if("PERSONAL".equals(tag)&&url.endsWith(pageName+".html")){
					//进入首页中对应的个人账号页面中的相关连接
					Log.v("zc", "加载页面"+pageName+".html参数：javascript:window.personalGotoCommunityPage('"+goto_param+"')");
					webView.loadUrl("javascript:window.personalGotoCommunityPage('"+jsStringContent(goto_param)+"')");
				}
			}

			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Shows the WebView's error description at the top of the screen before cleaning
				// up.
				Toast toast = Toast.makeText(getBaseContext(), "Oh no! " + description, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
				toast.show();

				// Each cleanup call has its own try, so a failure in stopLoading still lets
				// clearView run.
				try {
					webView.stopLoading();
				} catch (Exception e) {
				}

				try {
					webView.clearView();
				} catch (Exception e) {
				}

				// The page's backPage hook runs before the native history step, and only when
				// there is history to go back to.
				if (webView.canGoBack()) {
					webView.loadUrl("javascript:window.backPage();");
					webView.goBack();
				}

			}
		}

		webView.setWebViewClient(new HarlanWebViewClient());

		// Exposed to pages as window.init; its methods run on the WebView's bridge thread, not the
		// main thread.
		webView.addJavascriptInterface(new Object() {
			
			public void goPersonal() {
				new Thread() {
					public void run() {
						mHandler.post(runnableUiPerson);
					}
				}.start();
				// This unqualified finish resolves to the bridge object's own finish below, not
				// the activity's. Outside MESSAGE mode it therefore also posts runnableUiGotoPage,
				// which switches Main to tab 1.
				finish();
			}

			public void goUserInfoMgr() {
				new Thread() {
					public void run() {
						mHandler.post(runnableUiEditor);
					}
				}.start();
			}
			public void gotoPersonalDetail(String param) {
				Intent intent = new Intent();
				intent.setClass(MainCommunityActivity.this, UserWebviewActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("isEdit", 2);
				bundle.putString("goto_param", param);
				intent.putExtras(bundle);
				startActivity(intent);
			}

			// MESSAGE mode closes the activity directly; every other mode goes through
			// gotoHomePage on the main thread.
			public void finish() {
				if ("MESSAGE".equals(tag)) {
					MainCommunityActivity.this.finish();
				} else {
					new Thread() {
						public void run() {
							mHandler.post(runnableUiGotoPage);
						}
					}.start();
				}
			}
			public void goBack() {
				webView.goBack();
			}
		}, "init");
	
		// Exposed as window.invitation. Each method uses the request map to ignore a call while a
		// request of the same type is running.
		webView.addJavascriptInterface(new Object() {
			public void getList(String type, int page, int count) {								
				// Any finished task clears the whole map, not just its own type. Example:
				// getList("a") and binding("b") both start; when a's task ends, "b" may be
				// requested again.
				if (request.get(type)==null) {
					request.put(type, true);
					// Argument order is type, token, count, page, openid, matching the constructor
					// rather than the bridge's page-then-count order.
					new UnitInvitionListAsyTask(type, MeController.token, count, page, MeController.openId).execute("");
				}
			}
			
			public void binding(String type) {
				if(request.get(type)==null){
					request.put(type, true);
					Log.v("sns", "type is "+ type);
					// Already authorized: the stored token and openId are copied into MeController
					// and binding starts right away.
					if (SNSHandler.isSNSAuth(MainCommunityActivity.this, type)) {
						Log.v("sns", "授权信息为");
						HashMap<String, String> tokenMap = SNSHandler.getPlatformToken(MainCommunityActivity.this, type);
                		MeController.openId = tokenMap.get("openId");
                		MeController.token = tokenMap.get("token");
                		Log.v("sns", "type is "+ type);
                		// json here is the activity's field, not a task's reply. The task keeps it
                		// as paramJson, but builds its request from type, openId and token.
                		new UnitBindingAsyTask(json, type, MeController.token).execute("");
					} else {
						// Keeps onResume from reloading the page when the authorization screen
						// returns, so the page state survives the round trip. The request entry
						// for this type stays set until a binding task finishes or the
						// authorization fails or is cancelled.
						isReflsh = false;
						// Registered before authSNS so the outcome of this authorization reaches
						// it.
						SNSHandler.setAuthListener(new PlatformActionListener() {
				           @Override
				           public void onError(Platform platform, int action, Throwable t) {
				                  // 操作失败
				        	    Log.v("zc", "授权失败");
				        	    t.printStackTrace();
				        	    // Clearing the map lets the page try again after a failed
				        	    // authorization.
				        	    request.clear();
				           }
				           @Override
				           public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				        	   Log.v("sns", "授权成功");
				        	   // Tokens are read back by the platform's own name, and only
				        	   // afterwards is the page-facing type derived.
				        	   HashMap<String, String> tokenMap = SNSHandler.getPlatformToken(MainCommunityActivity.this, platform.getName());
			                   MeController.openId = tokenMap.get("openId");
			                   MeController.token = tokenMap.get("token");
			                   // Sina, Tencent Weibo and QZone map to a type name; any other
			                   // platform sends an empty type.
			                   String type = "";
			                   if (platform.getName().equals(SinaWeibo.NAME )) {
									type = "sinaweibo";
			                   }else if (platform.getName().equals(TencentWeibo.NAME )) {
									type  = "qqweibo";
			                   }else if (platform.getName().equals(QZone.NAME )) {
									type  = "qzone";
			                   }
			                   new UnitBindingAsyTask(json, type, MeController.token).execute("");
				           }
				           @Override
				           public void onCancel(Platform platform, int action) {
				                  // 操作取消
				        	   Log.v("zc", "授权取消");
				        	   request.clear();
				           }
						});
						SNSHandler.authSNS(MainCommunityActivity.this, type);
					}
				}
			}
			
			public void invation(String type, String content) {
				Log.v("time", "邀请类型是："+type);
				if (request.get(type) == null) {
					request.put(type, true);
					Log.v("time", "邀请类型是："+type);
					new UnitInvitionAsyTask(type, content).execute("");
				}
			}
		}, "invitation");
		
		webView.addJavascriptInterface(new Object() {
			// Exposed as window.share. The work is posted to mHandler so the view capture and the
			// share start on the main thread.
			public void shareMethod(final String textStr) {
				mHandler.post(new Runnable() {
					public void run() {
						// des and picPath are activity fields that the listener reads later, so a
						// newer share replaces the values an older one will report.
						des = textStr;
						// Reported to the server as TransfromIndexNewActivity reports its share.
						SNSHandler.setShareListener(new PlatformActionListener() {
							public void onError(Platform platform, int action, Throwable t) {
							}

							public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
								// indexOf returns -1 for a platform missing from the list, which
								// Math.max turns into 0. Example: WechatMoments gives 3, and an
								// unlisted platform also gives 0, the same as the first entry.
								int no = Arrays.asList(SinaWeibo.NAME, TencentWeibo.NAME, Wechat.NAME,
										WechatMoments.NAME, QZone.NAME).indexOf(platform.getName());
								MeController.getInstance().weiboUpdateNew(Math.max(no, 0), des, picPath);
								MeController.getInstance().startRewardTishi(MainCommunityActivity.this);
							}

							public void onCancel(Platform platform, int action) {
							}
						});
						// Runs before shareSNS so picPath points at a fresh capture. If the
						// capture fails, picPath keeps its previous value, which may be null.
						saveimg();
						SNSHandler.shareSNS(MainCommunityActivity.this, des, picPath);
					}
				});
			}		
		}, "share");					
	}

	private static String jsStringContent(Object value) {
		String text = String.valueOf(value);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '%'
					|| c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Relies on Main.mInstance being set. The tab is switched before this activity closes.
	 */
	private void gotoHomePage() {
		Log.v("zc", "show traffic");
		Main.mInstance.showTabIndex(1);
		finish();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onPause() {
		// Cleared before super.onPause and the analytics pause call.
		Main.isShowRight=false;
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		// Keeps the screen on while this activity is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Log.v("time", "进入遮盖力"+isMainBack);
		// The page reloads only when refreshing is still allowed and the activity is not returning
		// from the background; otherwise the one-time background flag is reset.
		if (isReflsh&&!isMainBack) {
			if ("INDEX".equals(tag)) {
				webView.loadUrl("file:///android_asset/community/index.html");
			}else if ("DETAIL".equals(tag)) {
				webView.loadUrl("file:///android_asset/community/map_personaldetails.html");	
			}else if ("MESSAGE".equals(tag)) {
				webView.loadUrl("file:///android_asset/community/message.html");	
			}else if ("PERSONAL".equals(tag)) {
				webView.loadUrl("file:///android_asset/community/"+pageName+".html");
			}
			MobclickAgent.onResume(this);
		}else {
			isMainBack = false;
		}
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean bRet = true;
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		// Back is handled only on ACTION_UP. The matching ACTION_DOWN is still consumed, because
		// bRet stays true. From the index page, before any page, or in DETAIL mode it closes the
		// activity; in MESSAGE mode it also sets Main.mCurTab to 0; everywhere else it steps back
		// in the WebView history, or closes the activity when there is none.
		case KeyEvent.KEYCODE_BACK: {
			if (action == KeyEvent.ACTION_UP) {
				 // The index test is a substring match, so any URL containing index.html closes
				 // the activity.
				 if (webView==null||webView.getUrl()==null||webView.getUrl().indexOf("index.html")>-1||"DETAIL".equals(tag)) {
					 Main.isInitLayout = true;
					 finish();
				} else if("MESSAGE".equals(tag)){
					Main.mCurTab = 0;
					Main.isInitLayout = true;
					finish();
				}else {
					if (webView!=null&&webView.canGoBack()) {
						webView.goBack();
					} else {
						Main.isInitLayout = true;
						finish();
					}
				}
			}
		}
			break;
		default:
			// Every key other than Back goes through normal dispatch.
			bRet = super.dispatchKeyEvent(event);
			break;
		}
		return bRet;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Renders mWeiboLayout from its drawing cache, writes it as a PNG under Main.getIconPath(),
	 * reads the file back and recycles the bitmaps. picPath is set only when every step succeeds.
	 */
	public void saveimg() {
		boolean bIsCacheEnabled = mWeiboLayout.isDrawingCacheEnabled();
		// Enables the cache only for this capture; the original setting is restored after the
		// save.
		if (bIsCacheEnabled == false)
			mWeiboLayout.setDrawingCacheEnabled(true);
		Bitmap bmps = mWeiboLayout.getDrawingCache();
		if (bmps != null) {
			String share_path = Main.getIconPath();
			share_path += "icon_search_black.png";
			try {
				CommonUtil.saveMyBitmap(share_path, bmps);
			} catch (IOException e) {
				return;
			}
			if (bIsCacheEnabled == false)
				mWeiboLayout.setDrawingCacheEnabled(false);
			if (bmps != null) {
				if (bmps.isRecycled() == false) {
					bmps.recycle();
				}
				bmps = null;
			}
			BufferedInputStream bis = null;
			try {
				bis = new BufferedInputStream(new FileInputStream(share_path));
			} catch (IOException e1) {
				e1.printStackTrace();
				return;
			}
			bmps = BitmapFactory.decodeStream(bis);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bmps.compress(Bitmap.CompressFormat.PNG, 100, stream);
			if (bmps != null) {
				if (bmps.isRecycled() == false) {
					bmps.recycle();
				}
				bmps = null;
			}

			picPath = share_path;
		}
	}

	String picPath;
	String des;

	/**
	 * On a non-empty reply it starts a binding with that reply as paramJson and the type
	 * sinaweibo; otherwise it shows a network toast.
	 */
	private class GetSinaUserInfoAsyTask extends AsyncTask<String, Void, Boolean> {

		/** This task's own reply; tasks running at once don't share it. */
		String json;

		String access_token;
		String uid;
		
		public GetSinaUserInfoAsyTask(String access_token, String uid) {
			this.access_token = access_token;
			this.uid = uid;
		}
		@Override
		protected Boolean doInBackground(String... params) {
			GetXMLByHTTP gt = new GetXMLByHTTP();
			
			// Like the other tasks, this writes the result to its own json field, and
			// onPostExecute reads it back. Null or empty counts as failure.
			json = gt.getSinaUserInfo(access_token, uid);
			
			if (json == null || "".equals(json)) {
				return false;
			}
			
			return true;	
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				 Log.v("sina", "获取用户信息返回："+json);
				 new UnitBindingAsyTask(json, "sinaweibo", access_token).execute("");
			}else {
				Toast.makeText(MainCommunityActivity.this, "网络不给力！", Toast.LENGTH_SHORT).show();
			}
		}	  
	  }
	
	 private class UnitBindingAsyTask extends AsyncTask<String, Void, Boolean> {

			String type;
			String token;
			String paramJson;
			String unitId;
			/** This task's own reply; tasks running at once don't share it. */
			String json;

			public UnitBindingAsyTask(String paramJson, String type, String token) {
				this.paramJson = paramJson;
				this.type = type;
				this.token = token;
			}
			@Override
			protected Boolean doInBackground(String... params) {
				GetXMLByHTTP gt = new GetXMLByHTTP();
				// openId is read when the task runs on its background thread, not when the task is
				// built, so a value set after construction is used.
				unitId = MeController.openId;
				String ip = CommonUtil.getPsdnIp();
				int uid = MeController.getInstance().mId;
				Log.v("sns", "uid="+uid);
				Log.v("sns", "ip="+ip);
				Log.v("sns", "type="+type);
				Log.v("sns", "unitId="+unitId);
				Log.v("sns", "token set: "+(token != null));
				json = gt.getBinding(uid+"", ip, type, unitId, token);
				Log.v("sns", "服务器返回绑定信息："+json);
				
				if (json == null || "".equals(json)) {
					return false;
				}
				
				return true;	
			}
			@Override
			protected void onPostExecute(Boolean result) {
				// Clears before checking the result, so a failed request can also be retried.
				request.clear();
				if (result) {
					// The reply is parsed and re-serialized, then escaped and handed to the page's
					// initparm.
					JSONObject jsn = JSONObject.parseObject(json);
                    Log.v("ting", "获取绑定信息邀请列表是："+json);
            		webView.loadUrl("javascript:initparm('"+jsStringContent(jsn.toJSONString())+"');");
				}else {
					Toast.makeText(MainCommunityActivity.this, "网络不给力！", Toast.LENGTH_SHORT).show();
				}
			}	  
		  }
	
	private class UnitInvitionAsyTask extends AsyncTask<String, Void, Boolean> {

		/** This task's own reply; tasks running at once don't share it. */
		String json;

		String type;
		String content;

		public UnitInvitionAsyTask(String type, String content) {
			this.type = type;
			this.content = content;
		}
		@Override
		protected Boolean doInBackground(String... params) {
			GetXMLByHTTP gt = new GetXMLByHTTP();
			String ip = CommonUtil.getPsdnIp();
			int uid = MeController.getInstance().mId;
			// Sends content, uid, the device IP, type and an empty final argument; the reply goes
			// to the page's inviteResult.
			json = gt.getInvitation(content, uid+"", ip, type, "");
			Log.v("sina", "获取邀请好友返回是："+json);
			if (json == null || "".equals(json)) {
				return false;
			}
			
			return true;	
		}
		@Override
		protected void onPostExecute(Boolean result) {
			request.clear();
			if (result) {
				JSONObject jsn = JSONObject.parseObject(json);
                Log.v("ting", "获取邀请好友返回是："+json);
        		webView.loadUrl("javascript:inviteResult('"+jsStringContent(jsn.toJSONString())+"');");
			}else {
				Toast.makeText(MainCommunityActivity.this, "网络不给力！", Toast.LENGTH_SHORT).show();
			}
		}	  
	  }

	private class UnitInvitionListAsyTask extends AsyncTask<String, Void, Boolean> {

		/** This task's own reply; tasks running at once don't share it. */
		String json;

		String type;
		String token;
		int count;
		int page;
		String openid;

		public UnitInvitionListAsyTask(String type, String token, int count, int page, String openid) {
			this.type = type;
			this.token = token;
			this.count = count;
			this.page = page;
			this.openid = openid;
		}
		@Override
		protected Boolean doInBackground(String... params) {
			GetXMLByHTTP gt = new GetXMLByHTTP();
			String ip = CommonUtil.getPsdnIp();
			int uid = MeController.getInstance().mId;
			// The user's group_name is sent as the user type alongside the paging values.
			String userType = MeController.getInstance().group_name;
			json = gt.getInvitationLIst(uid+"", count, ip, page, type, userType, token, openid);
			Log.v("sina", "获取邀请列表："+json);
			if (json == null || "".equals(json)) {
				return false;
			}
			return true;	
		}
		@Override
		protected void onPostExecute(Boolean result) {
			request.clear();
			if (result) {
				JSONObject jsn = JSONObject.parseObject(json);
                Log.v("ting", "获取邀请列表："+json);
        		// The list reply goes to the same initparm hook that the binding reply uses.
        		webView.loadUrl("javascript:initparm('"+jsStringContent(jsn.toJSONString())+"');");
			}else {
				Toast.makeText(MainCommunityActivity.this, "网络不给力！", Toast.LENGTH_SHORT).show();
			}
		}	  
	  }
	
	String token = "";
	String uid = "";
	/**
	 * Only ever read as the paramJson that the binding bridge passes, so it stays empty.
	 */
	String json = "";
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Android delivers this before onResume, so a screen returning a result keeps the current
		// page from reloading.
		isReflsh = false;
		
	}
	
	protected void onStop() {
		super.onStop();
		// Only a real switch to the background sets the flag; moving to another screen inside the
		// app leaves it false.
		if(!Main.mInstance.isAppOnForeground()){
			isMainBack = true;
		}
	}

}
