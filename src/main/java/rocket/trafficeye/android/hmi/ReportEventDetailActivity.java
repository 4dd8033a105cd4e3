/*
 * Shows the detail screen for one reported traffic event and lets the signed-in user vote on it
 * once. onCreate reads the event id, the reporter's id, name and avatar, the speed and two
 * category numbers from the intent extras. init fills the static views, then starts
 * GetEventInfoAsyncTask behind a wait dialog. That task fetches the event JSON and fills the time,
 * text, thumbnail and vote counts, and splits the voters between the two ListViews. A vote touch
 * runs optionAsyncTask, which posts the vote and rebuilds both lists from the reply. Touching the
 * thumbnail runs showImgPop for a full-size popup. Each task cancels whatever dialog
 * wait_alertDialog holds when it finishes.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.vallavia.GetXMLByHTTP;
import com.vallavia.RemoteImageView1;
import com.vallavia.User4TrackOption;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.controller.TransformController;
import rocket.trafficeye.android.hmi.util.StatisticsTool;

/**
 * One onTouch serves the close button, the thumbnail and both vote buttons by switching on the
 * view id. The close and vote buttons act on ACTION_UP.
 */
public class ReportEventDetailActivity extends Activity implements View.OnTouchListener {
	/**
	 * Event id from the "eventid" extra. Both server requests send it.
	 */
	int trackid = 0;
	/**
	 * Reporter's user id. 0 turns off the check that stops users voting on their own event.
	 */
	int track_userid = 0;
	/**
	 * Last raw server reply, shared by both network tasks. It is written in doInBackground and
	 * read again in onPostExecute and in the delayed reward call.
	 */
	String jsonResult = "";
	/**
	 * Every voter parsed from the reply's "user" array, before it is split by option type.
	 */
	List<User4TrackOption> list = new ArrayList<User4TrackOption>();
	JSONArray userlist = new JSONArray();
	/**
	 * Voters with optionType 1. Voters with any other optionType go into disagreeUserList.
	 */
	List<User4TrackOption> agreeUserList = new ArrayList();
	List<User4TrackOption> disagreeUserList = new ArrayList();
	ListView agreeList, disagreeList;
	ReportApproveAdapter zantongAdapter;
	ReportDisapproveAdapter fanduiAdapter;
	String event_time = "";
	String contentsInfo = "";
	String eventImg;
	/**
	 * Vote state as the server's "isOption" string. "1" or "2" refuses another vote, and "-1"
	 * means the user has not voted.
	 */
	String isOptionStr;
	/**
	 * Vote state from the vote reply. This file only writes it.
	 */
	int isOption = 0;
	float speed=0;
	String creatTime = "";
	Button btn_agree, btn_disagree;
	ImageButton btn_close, btn_close1;
	public PopupWindow popupShowImg;
	TextView e_detail_type, time, road, dir, e_speed, tv_speed, content,
			v_username;
	RemoteImageView1 type_image, v_avatar, showImg;
	String username, avatar;
	AlertDialog wait_alertDialog;
	String smallImg;
	long min = 0;
	/**
	 * Vote kind for optionAsyncTask: 1 for the agree button, 2 for the disagree button. It is set
	 * before the task starts and read in both of its phases.
	 */
	int userOptionType = 0;
	/**
	 * Object kind sent with both the info request and the vote request.
	 */
	String objectType = "event";
	int agreeCount = 0;// 赞同数
	int disagreeCount = 0;// 反对数
	int jsonUserId = 0;
	int jamdgree=0;// 事件子类别
	int type=0;//事件类别id


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_event_detail_layout);
		Bundle bundle = this.getIntent().getExtras();
		trackid = bundle.getInt("eventid");
		track_userid = bundle.getInt("userid");
		username = bundle.getString("username");
		avatar = bundle.getString("avatar");
		speed=bundle.getFloat("speed");
		jamdgree=bundle.getInt("jamdgree");
		type=bundle.getInt("type");
		// init must run after the extras are read, because it uses username, avatar, speed, type
		// and jamdgree.
		init();
	}
	     @Override
		protected void onResume() {
			// Analytics pairing: both StatisticsTool and MobclickAgent are told on resume here and
			// on pause in onPause.
			StatisticsTool.onResume("101102","");
			super.onResume();
			// Keeps the screen on while this activity is in front.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			   MobclickAgent.onResume(this);
		}

	     @Override
		protected void onPause() {
			StatisticsTool.onPause();
			super.onPause();
			   MobclickAgent.onPause(this);
		}
	     
	/**
	 * Binds the views and registers this activity as their touch listener. It sets the reporter,
	 * speed and category texts from the extras, then starts the info load and shows the wait
	 * dialog that the load cancels.
	 */
	public void init() {
		type_image = (RemoteImageView1) this
				.findViewById(R.id.event_detail_img);
		btn_close = (ImageButton) this
				.findViewById(R.id.event_detail_close);
		e_detail_type = (TextView) this
				.findViewById(R.id.event_detail_type);
		v_avatar = (RemoteImageView1) this
				.findViewById(R.id.event_detail_avatar);
		v_username = (TextView) this
				.findViewById(R.id.event_detail_username);
		content = (TextView) this.findViewById(R.id.event_detail_content);
		time = (TextView) this.findViewById(R.id.event_detail_time);
		road = (TextView) this.findViewById(R.id.event_detail_road);
		dir = (TextView) this.findViewById(R.id.event_dir);
		e_speed = (TextView) this.findViewById(R.id.event_speed);
		btn_agree = (Button) this.findViewById(R.id.event_detail_agree);
		btn_disagree = (Button) this.findViewById(R.id.event_detail_disagree);
		agreeList = (ListView) this.findViewById(R.id.event_agreeList);
		disagreeList = (ListView) this.findViewById(R.id.event_disagreeList);
		btn_close.setOnTouchListener(this);
		btn_agree.setOnTouchListener(this);
		btn_disagree.setOnTouchListener(this);
		type_image.setOnTouchListener(this);
		// A null name shows a fixed placeholder text in place of the reporter's name.
		if (username != null) {
			v_username.setText(username);
		} else {
			v_username.setText("未登录用户");
		}
		if (avatar != null) {
			// The avatar value is a path appended to GetXMLByHTTP.endpoints. A null value shows
			// the no-avatar icon.
			v_avatar.setImageUrl(GetXMLByHTTP.endpoints + avatar);
		} else {
			v_avatar.setBackgroundResource(R.drawable.icon_noavatar);
		}

		// The no-photo placeholder stays until the info reply supplies a non-null smallImage.
		type_image.setBackgroundResource(R.drawable.icon_nophoto);
		if(speed!=0){
			e_speed.setText("时速约："+speed+"km/h");
		}else{
			e_speed.setText("时速约：0km/h");
		}
		// type picks the label set and jamdgree picks the label. For example, type 2 with jamdgree
		// 2 shows the severe-accident label, and type 2 with jamdgree 7 falls to the generic
		// accident label. Type 5 with an unlisted jamdgree, or a type outside 1–5, sets no label.
		if(type==1){
			switch (jamdgree) {
			case 0:
				e_detail_type.setText("通畅");
				break;
			case 1:
				e_detail_type.setText("行驶缓慢");
				break;
			case 2:
				e_detail_type.setText("严重堵车");
				break;
			default:
				e_detail_type.setText("拥堵");
				break;
			}
		}else if (type==2) {
			switch (jamdgree) {
			case 1:
				e_detail_type.setText("轻微事故");
				break;
			case 2:
				e_detail_type.setText("严重事故");
				break;
			default:
				e_detail_type.setText("事故");
				break;
			}
		}else if (type==3) {
			switch (jamdgree) {
			case 1:
				e_detail_type.setText("临时施工");
				break;
			case 2:
				e_detail_type.setText("长期施工");
				break;
			default:
				e_detail_type.setText("施工");
				break;
			}
		}else if (type==4) {
			switch (jamdgree) {
			case 1:
				e_detail_type.setText("交通管制");
				break;
			case 2:
				e_detail_type.setText("匝道关闭");
				break;
			default:
				e_detail_type.setText("管制");
				break;
			}
		}else if (type==5) {
			switch (jamdgree) {
			case 1:
				e_detail_type.setText("街景随拍");
				break;
			case 2:
				e_detail_type.setText("吼一嗓子");
				break;
			case 3:
				e_detail_type.setText("无良驾驶");
				break;
			default:
				break;
			}
		}

		// The task starts before the dialog exists, but its onPostExecute runs later on this main
		// thread. By then wait_alertDialog already holds the dialog built below.
		new GetEventInfoAsyncTask().execute("");


		// 加载对话
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.wait_dialog,
				(ViewGroup) findViewById(R.id.dialog_layout));
		wait_alertDialog = new AlertDialog.Builder(this)
				.setTitle("正在加载数据...").setView(layout)
				.setPositiveButton("取消", null).show();

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false at the end lets each view's own touch handling run as well.
		int action = event.getAction();
		// Read on every touch. 0 means no signed-in user, which blocks voting.
		int uid = MeController.getInstance().getUserId(this);
		switch (v.getId()) {
		case R.id.event_detail_close:
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.icon_close_pressed);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.icon_close);
				finish();
				break;
			}
			break;
		// This case does not check the action, so it runs for each touch event delivered to the
		// thumbnail. It sets the popup's anchor and shows a wait dialog that showImgPop cancels.
		case R.id.event_detail_img:
			showImgPop pop = new showImgPop();
			pop.paraView = v;
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.wait_dialog,
					(ViewGroup) findViewById(R.id.dialog_layout));
			wait_alertDialog = new AlertDialog.Builder(this).setTitle("提交请求")
					.setView(layout).setPositiveButton("取消", null).show();
			pop.execute("");
			break;
		case R.id.event_detail_agree:// 赞同
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.button_white_dn);
				break;
			case MotionEvent.ACTION_UP:

				v.setBackgroundResource(R.drawable.button_white_up);
				// 判断是否为登录

				if (uid == 0) {
					showTip("亲，您还没有注册哦~~~");
				} else {

					// A user may not vote on their own event, but only when the reporter id is
					// known, that is, nonzero.
					if (track_userid != 0 && track_userid == uid) {
						showTip("不能对自己分享的事件进行评论哦~~~");
					} else {
						// 判断是否操作过
						if ("1".equals(this.isOptionStr) || "2".equals(this.isOptionStr)) {
							showTip("你已经投过票了哦~~~");
						} else {
							Log.v("time", "support");
							userOptionType = 1;
							// Marked as voted before the request so further taps are refused while
							// it runs. optionAsyncTask sets it back to "-1" if the vote fails.
							this.isOptionStr = "1";
							new optionAsyncTask().execute("");
							// 加载对话
							LayoutInflater voteInflater = getLayoutInflater();
							View voteLayout = voteInflater.inflate(
									R.layout.wait_dialog,
									(ViewGroup) findViewById(R.id.dialog_layout));
							wait_alertDialog = new AlertDialog.Builder(this)
									.setTitle("提交请求").setView(voteLayout)
									.setPositiveButton("取消", null).show();
						}
					}
				}
				break;

			}
			break;
		case R.id.event_detail_disagree:// 反对
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.button_white_dn);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.button_white_up);
				if (uid == 0) {
					showTip("亲，您还没有注册哦~~~");
				} else {
					if (track_userid != 0 && track_userid == uid) {
						showTip("不能对自己分享的事件进行评论哦~~~");
					} else {
						// 判断该用户是否操作过
						if ("1".equals(this.isOptionStr) || "2".equals(this.isOptionStr)) {// 已操作
							showTip("你已经投过票了哦~~~");
						} else {
							// Same flow as the agree branch, with vote kind 2. isOptionStr is
							// still set to "1" here, which only marks that a vote was sent.
							userOptionType = 2;
							this.isOptionStr = "1";
							new optionAsyncTask().execute("");
							// 加载对话
							LayoutInflater voteInflater = getLayoutInflater();
							View voteLayout = voteInflater.inflate(
									R.layout.wait_dialog,
									(ViewGroup) findViewById(R.id.dialog_layout));
							wait_alertDialog = new AlertDialog.Builder(this)
									.setTitle("提交请求").setView(voteLayout)
									.setPositiveButton("取消", null).show();
						}

					}
				}
				break;
			}
			break;
		}
		return false;
	}

	/**
	 * Loads the event once, from init. On success it fills the views and builds both voter lists.
	 * On failure it only shows a toast, leaving the counts at 0 and the lists empty.
	 */
	private class GetEventInfoAsyncTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The network call runs off the main thread. A null or empty reply counts as failure.
			GetXMLByHTTP gxbh = new GetXMLByHTTP();
			jsonResult = gxbh
					.getTrackInfo(trackid, objectType, ReportEventDetailActivity.this);
			Log.v("time", "第一次加载事件信息" + jsonResult);
			if (jsonResult != null && !"".equals(jsonResult)) {
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Closes the loading dialog whether or not the request succeeded.
			wait_alertDialog.cancel();
			int uid = MeController.getInstance().getUserId(
					ReportEventDetailActivity.this);

			if (result) {
				Log.v("time", "初始化页面数据按钮=" + jsonResult);
				JSONObject jo = JSON.parseObject(jsonResult);
				Log.v("time", "jo---------------" + jsonResult);
				String userStr = jo.getString("user");
				Log.v("time", "初始化页面userStr--------------" + userStr);

				// "minis" is shown with a fixed suffix appended.
				event_time = jo.getString("minis");
				time.setText(event_time + "前更新");
				Log.v("time", "初始化页面event_time--------------" + event_time);

				contentsInfo = jo.getString("contents");
				content.setText(contentsInfo);
				Log.v("time", "初始化页面contentsInfo--------------"
						+ contentsInfo);

				eventImg = jo.getString("imageUrl");

				smallImg = jo.getString("smallImage");
				Log.v("time", "smallImg=" + jo.getString("smallImage"));
				Log.v("time", "eventImg=" + jo.getString("smallImage"));
				// The thumbnail URL is GetXMLByHTTP.imageUrl plus smallImage. The full-size path
				// eventImg is kept for showImgPop.
				if (smallImg != null) {
					Log.v("time", "img-----------" + eventImg);
					type_image
							.setImageUrl(GetXMLByHTTP.imageUrl + smallImg);
				}

				Log.v("time", "当前用户id=" + uid);
				jo.getJSONArray("user");
				if (track_userid != 0 && track_userid == uid) {
					Log.v("time", "本用户的事件，设置按钮不可点击");
					btn_agree.setBackgroundResource(R.drawable.button_white_dn);
					btn_disagree
							.setBackgroundResource(R.drawable.button_white_dn);
				}

				isOptionStr = jo.getString("isOption");
				Log.v("time", "isOptionStr------" + isOptionStr);
				// "-1" (not voted) gives both buttons the raised look, and any other value gives
				// both the pressed look.
				if ("-1".equals(isOptionStr)) {
					btn_agree.setBackgroundResource(R.drawable.button_white_up);
					btn_disagree
							.setBackgroundResource(R.drawable.button_white_up);
				} else {
					btn_agree.setBackgroundResource(R.drawable.button_white_dn);
					btn_disagree
							.setBackgroundResource(R.drawable.button_white_dn);
				}

				// getIntValue gives 0 when supportCount is absent. oposeCount goes through
				// getInteger and is unboxed to int, so the reply must carry it.
				agreeCount = jo.getIntValue("supportCount");
				disagreeCount = jo.getInteger("oposeCount");
				btn_agree.setText("赞同  " + agreeCount);
				btn_disagree.setText("反对  " + disagreeCount);

				list = JSON.parseArray(userStr, User4TrackOption.class);
				Log.v("time", "赞同反对userStr=--------------------" + userStr);

				// This task runs once per screen, so the lists start empty and are only appended
				// to here.
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getOptionType() == 1) {
						agreeUserList.add(list.get(i));
					} else {
						disagreeUserList.add(list.get(i));
					}
				}

				zantongAdapter = new ReportApproveAdapter(
						ReportEventDetailActivity.this, agreeUserList);
				fanduiAdapter = new ReportDisapproveAdapter(
						ReportEventDetailActivity.this, disagreeUserList);

				agreeList.setAdapter(zantongAdapter);
				disagreeList.setAdapter(fanduiAdapter);

			} else {
				Toast.makeText(getApplicationContext(), "网络请求失败",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Shows a one-button dialog with the given text as its title. The button's listener is empty,
	 * so tapping it just closes the dialog.
	 */
	private void showTip(String desc) {
		new AlertDialog.Builder(this)
				.setTitle(desc)
				.setIcon(R.drawable.icon)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	// 查看大图pop
	private class showImgPop extends AsyncTask<String, Void, Boolean> {
		/**
		 * Anchor view for the popup, set by onTouch before execute.
		 */
		public View paraView;

		@Override
		protected Boolean doInBackground(String... params) {
			LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = mLayoutInflater.inflate(
					R.layout.report_event_photo_show, null);
			showImg = (RemoteImageView1) layout
					.findViewById(R.id.event_showimg_view);
			// An empty or null eventImg means there is no full-size picture to show; onPostExecute
			// then says so on the main thread.
			if ("".equals(eventImg) || eventImg == null) {
				return false;
			} else {
				Log.v("time", "------------http://mobile.viewer.example/" + eventImg);
				// The full-size image URL is GetXMLByHTTP.imageUrl plus eventImg.
				showImg.setImageUrl(GetXMLByHTTP.imageUrl + eventImg);
				// Makes the popup's background partly transparent: alpha 150 out of 255.
				layout.getBackground().setAlpha(150);
				// Tapping anywhere on the popup layout dismisses it.
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (popupShowImg != null) {
							popupShowImg.dismiss();
						}
					}
				});
				// The popup is sized from Main's stored screen width and height, with 40 added to
				// the height.
				popupShowImg = new PopupWindow(layout, Main.nowWidth,
						Main.nowHeight + 40);
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// The popup is offset right by the full width and up by height / 2.13. For
				// example, nowHeight 800 gives -375.58, which the int cast truncates to -375.
				popupShowImg.showAsDropDown(paraView, Main.nowWidth,
						(int) (-Main.nowHeight / 2.13));
			} else {
				Toast.makeText(getApplicationContext(), "用户没有上传图片！",
						Toast.LENGTH_LONG).show();
				// With no image, any popup still showing from an earlier touch is closed.
				closeShowImgPop();
			}
			// The wait dialog shown by onTouch is cancelled on both paths.
			wait_alertDialog.cancel();
		}
	}

	/**
	 * Does nothing when the popup was never built or is already hidden.
	 */
	public void closeShowImgPop() {
		if (popupShowImg != null && popupShowImg.isShowing()) {
			popupShowImg.dismiss();
		}
	}

	/**
	 * Sends the user's vote. On success it refreshes the voter lists, the count on the voted
	 * button and a toast, then passes the raw reply on for a reward. On failure it re-enables
	 * voting.
	 */
	private class optionAsyncTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(String... params) {
			GetXMLByHTTP gxbh = new GetXMLByHTTP();
			MeController.getInstance().getUserId(
					ReportEventDetailActivity.this);

			// Sends the event id, the reporter id, the vote kind and the object kind.
			jsonResult = gxbh.optionTrack(trackid, track_userid,
					userOptionType, objectType, ReportEventDetailActivity.this);
			boolean result = false;
			// Only a non-null parsed reply is examined. Otherwise result stays false, and
			// onPostExecute treats the vote as failed.
			JSONObject jo = JSON.parseObject(jsonResult);
			if (jo != null) {
				String code = jo.getJSONObject("state").getString("code");

				// Branch order: a vote kind of 1 or 2 with a non-empty reply counts as success
				// here before code is checked. The code "2" branch is reached only for other vote
				// kinds.
				if (userOptionType == 1 && jsonResult != null
						&& !"".equals(jsonResult)) {

					Log.v("time", "赞同事件返回的信息" + jsonResult);
					agreeCount = jo.getInteger("supportCount");
					isOption = jo.getIntValue("isOption");
					result = true;

				} else if (userOptionType == 2 && jsonResult != null
						&& !"".equals(jsonResult)) {
					Log.v("time", "反对事件,返回的信息" + jsonResult);
					Log.v("time", "---list" + list.size());

					disagreeCount = jo.getInteger("oposeCount");
					isOption = jo.getIntValue("isOption");
					result = true;

				} else if ("2".equals(code)) {
					Log.v("time", "已经操作过了！" + jsonResult);
					Log.v("time", "---list" + list.size());

					disagreeCount = jo.getInteger("oposeCount");
					isOption = jo.getIntValue("isOption");
					result = false;
				} else if (jsonResult != null && !"".equals(jsonResult)) {
					result = false;
				}

			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Closes the submit dialog shown by onTouch, whatever the outcome.
			wait_alertDialog.cancel();

			if (result) {
				Log.v("time", "已操作过，设置按钮不可点击");
				// Parses the reply again on the main thread for the voter list and state code,
				// since only the counts were kept from doInBackground.
				JSONObject jo = JSON.parseObject(jsonResult);
				String userStr = jo.getString("user");
				list = JSON.parseArray(userStr, User4TrackOption.class);
				String code = jo.getJSONObject("state").getString("code");

				// Both lists are cleared and refilled from the server's full voter list, never
				// appended to, and both list views get adapters over them again: the reply may change
				// either side, and a failed first load made none.
				if(agreeUserList!=null){
					agreeUserList.clear();
				}
				if (disagreeUserList != null) {
					disagreeUserList.clear();
				}

				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getOptionType() == 1) {
						agreeUserList.add(list.get(i));
					} else {
						disagreeUserList.add(list.get(i));
					}
				}
				zantongAdapter = new ReportApproveAdapter(
						ReportEventDetailActivity.this, agreeUserList);
				fanduiAdapter = new ReportDisapproveAdapter(
						ReportEventDetailActivity.this, disagreeUserList);
				agreeList.setAdapter(zantongAdapter);
				disagreeList.setAdapter(fanduiAdapter);

				// State code "2" shows the server's state.desc text in place of the success toast
				// and leaves the button texts unchanged.
				if ("2".equals(code)) {

					Toast.makeText(getApplicationContext(), jo.getJSONObject("state").getString("desc"),
							Toast.LENGTH_LONG).show();
				} else {
					// Only the button that was voted on gets its new count.
					if (userOptionType == 1) {
						btn_agree.setText("赞同  " + agreeCount);
						Toast.makeText(getApplicationContext(), "赞同成功",
								Toast.LENGTH_LONG).show();
						Log.v("time", "赞同成功，设置按钮不可点击");

					} else if (userOptionType == 2) {
						btn_disagree.setText("反对  " + disagreeCount);
						Toast.makeText(getApplicationContext(), "反对成功",
								Toast.LENGTH_LONG).show();
						Log.v("time", "反对成功，设置按钮不可点击");
					}
				}
				// After 1000 ms the raw reply goes to TransformController.reportReward. The
				// Handler is created here on the main thread, so the call runs there.
				new Handler().postDelayed(new Runnable(){
				 
				public void run() {
					TransformController.getInstance().reportReward(jsonResult.toString());
				}
				}, 1000);

			} else {
				Log.v("time", "没有赞同或反对过，设置按钮可点击");
				// Nothing was recorded, so the user may vote again.
				isOptionStr = "-1";
				Toast.makeText(getApplicationContext(), "发送请求失败",
						Toast.LENGTH_LONG).show();
			}
		}

	}

}
