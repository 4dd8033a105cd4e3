/*
 * Drives one screen that shows either a login form or a profile summary, chosen by the static
 * mIsLoginPage flag each time initLayout re-inflates the layout. Password login, the return from
 * registration, third-party login and logout all go through MeController, update mIsLoginPage and
 * then rebuild or toggle the two panels. Profile numbers are read from the MeController instance
 * fields on each rebuild. Detail screens are opened with startActivityForResult and a RET_ code,
 * and onActivityResult refreshes the view and calls startRewardTishi when they return RESULT_OK.
 * Third-party login runs in UnitLoginAsyTask, whose server reply leads to the nickname screen, to
 * storing the user info, or to a failure toast.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.alibaba.fastjson.JSONObject;
import com.vallavia.GetXMLByHTTP;
import com.vallavia.prase.InitialCityAndRoute;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.util.StatisticsTool;

/**
 * 我的界面与登录界面
 * 
 */
public class MeActivity extends Activity
{


    /**
     * Public message code understood by mHandler; posting it through postMessage makes the handler
     * start another MeActivity.
     */
    public static final int RET_ME = 106;
    // 是否是登录界面
    public static boolean mIsLoginPage = true;
    public static List<Integer> lstBageID = new ArrayList<Integer>();
    /**
     * Set in onResume and cleared in onPause, so code reading it gets null whenever this screen is
     * not in the foreground.
     */
    public static MeActivity mInstance = null;
    // 从info页面返回的resume是否需要刷新
    public static boolean mResumeChanged = false;
    
    /**
     * Set to true only by a successful password login in initLoginLayout; this class never sets it
     * back to false.
     */
    public static boolean loginCity=false;
    
    
    /**
     * Raw server reply, written by UnitLoginAsyTask.doInBackground and parsed in its
     * onPostExecute; it lives on the activity, so every running task writes to the same field.
     */
    String json;

    // 登录界面控件
    private ProgressDialog mpDialog;
    /**
     * Both panel references are replaced on every initLayout call, because setContentView inflates
     * new views; doneRegister and onResume rely on initLayout having already run in onCreate.
     */
    private LinearLayout rl_login = null;

    // 我的界面控件
    private LinearLayout rl_main = null;

    // 登录输入的邮箱和密码
    public String mEmail = "";
    /**
     * Like mEmail, refilled from its text field on every touch event of the login button, so it
     * holds what was typed at the moment of the last touch.
     */
    public String mPasswd = "";

    // 用于startActivityForResult的Request码
    private final int RET_REGISTER = 101;
    private final int RET_EDIT = 102;
    private final int RET_LEVEL = 103;
    private final int RET_CREDIT = 104;
    private final int RET_BADGE = 105;
    /**
     * No case in onActivityResult handles this code, so whatever the reset screen returns falls to
     * default and changes nothing.
     */
    private final int RET_RESET = 107;// 重置密码
    private final int RET_MILES = 108;// 里程
    private final int RET_EVENT = 109;// 事件

    /**
     * post message到handler
     * 
     * @param msg ，主消息
     * @param arg ，次消息
     */
    public void postMessage(int msg, Object arg)
    {
        // obtainMessage takes a pooled Message with what set to msg and obj set to arg;
        // sendToTarget queues it on the looper mHandler was created on, so handleMessage runs
        // later on that thread and not inside this call.
        Message message = mHandler.obtainMessage(msg, arg);
        message.sendToTarget();
    }

    // handle post请求
    public final Handler mHandler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            // Only RET_ME is acted on; every other code goes straight to the base Handler, whose
            // handleMessage does nothing.
            switch(msg.what)
            {
                case RET_ME:
                {
                    // Starts a fresh MeActivity; which panel it shows is decided by the static
                    // mIsLoginPage flag.
                    Intent intent = new Intent();
                    intent.setClass(MeActivity.this, MeActivity.class);
                    MeActivity.this.startActivity(intent);
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };

    String token = "";
    String uid = "";

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// execute runs GetCityAsyncTask.onPreExecute on this thread before it returns, so the city
    	// list is parsed here, even before super.onCreate.
    	new GetCityAsyncTask().execute("");
    	
        super.onCreate(savedInstanceState);
        // The field is static, so this clears any refresh request left over from an earlier
        // instance.
        mResumeChanged = false;

        // These logs print the controller's init flags under two tags and do not affect control
        // flow.
        Log.v("time", "mCheckIniting=" + MeController.getInstance().mCheckIniting);
        Log.v("time", "mInitnologin=" + MeController.getInstance().mInitnologin);
        Log.v("testlogin", "mCheckIniting=" + MeController.getInstance().mCheckIniting);
        Log.v("testlogin", "mInitnologin=" + MeController.getInstance().mInitnologin);

        // 初始化布局
        initLayout();
    }

    /**
     * 注册成功后跳转
     */
    public void regFinish()
    {
        // mpDialog is only set by showProgressDialog, so it can still be null here; hide keeps the
        // dialog object, while disMissProgressDialog dismisses it.
        if(mpDialog != null)
        {
            mpDialog.hide();

        }
        // Example: user id 0 means no user, so the login page is kept; id 42 with 0 points also
        // gets the login page; only a nonzero id with nonzero points switches to the profile
        // panel.
        int user_id = MeController.getInstance().getUserId(this);
        if(user_id == 0)
        {
            this.mIsLoginPage = true;
        }
        else if(MeController.getInstance().mPoints == 0)
        {
            this.mIsLoginPage = true;
        }
        else
        {
            this.mIsLoginPage = false;
        }
        // Rebuilds the whole view so that the chosen panel is shown and filled in.
        initLayout();
    }

    /**
     * 初始化布局
     */
    public void initLayout()
    {
        // 设置布局
        setContentView(R.layout.me_layout);

        // 登录界面的layout
        rl_login = (LinearLayout)findViewById(R.id.login_layout);

        // 我的界面的layout
        rl_main = (LinearLayout)findViewById(R.id.home_layout);

        // 显示的界面布局
        if(mIsLoginPage)
        {
            // 显示登录界面
            rl_login.setVisibility(View.VISIBLE);
            // Both panels live in the same layout; exactly one is made visible, and only that one
            // gets its data and listeners bound.
            rl_main.setVisibility(View.GONE);

            // 初始化登录界面
            initLoginLayout();
        }
        else
        {
            // 显示我的界面
            rl_login.setVisibility(View.GONE);
            rl_main.setVisibility(View.VISIBLE);

            // 初始化我的界面
            initMeLayout();
        }
    }


    /**
     * initLoginLayout 填充界面数据
     */
    private void initLoginLayout()
    {

        // 登录按钮
        Button btnLogin = (Button)findViewById(R.id.btn_login);
        // A touch listener is used so the handler can swap the pressed and released backgrounds
        // itself; it returns true for every event, so all events are consumed and no click is ever
        // delivered.
        btnLogin.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {

                // The fields are read on every touch event, including ACTION_DOWN, so the values
                // used at ACTION_UP are the ones present when the finger lifts.
                final EditText etEmail = (EditText)findViewById(R.id.et_email);
                final EditText etPassword = (EditText)findViewById(R.id.et_password);
                mEmail = etEmail.getText().toString();
                mPasswd = etPassword.getText().toString();

                int action = event.getAction();
                // The outer switch can only match btn_login, because this listener is attached to
                // that button alone.
                switch(view.getId())
                {
                    case R.id.btn_login:
                        switch(action)
                        {
                            case MotionEvent.ACTION_DOWN:
                                // The toast shows on press, before the login is attempted on
                                // release.
                                Toast.makeText(MeActivity.this, "正在登录，请稍候···", Toast.LENGTH_LONG)
                                        .show();
                                view.setBackgroundResource(R.drawable.button_green_dn);
                                return true;
                            case MotionEvent.ACTION_UP:
                            {
                                view.setBackgroundResource(R.drawable.button_green_up);

                                Log.v("time", "登陆1");

                                // The boolean is used right away to switch panels, so login has to
                                // report success synchronously; the last argument is true here and
                                // false in doneRegister.
                                boolean bValid =
                                        MeController.getInstance().login(MeActivity.this, mEmail,
                                                mPasswd, true);

                                // 验证登录成功，进入登录后界面
                                if(bValid)
                                {
                                	Log.v("time",  "登陆2");
                                	
                                	loginCity=true;
                                	
                                    // The panels are toggled in place rather than through
                                    // initLayout, so the login views stay inflated but hidden.
                                    rl_login.setVisibility(View.GONE);
                                    rl_main.setVisibility(View.VISIBLE);
                                    mIsLoginPage = false;

                                    Log.v("time", "c");
                                    initMeLayout();
                                    
                                    Log.v("time",  "登陆3");

                                    // 奖励提示
                                    MeController.getInstance().startRewardTishi(MeActivity.this);
                                    

                                    // Main.mInstance is dereferenced with no null check, so Main
                                    // must already exist when this button is used.
                                    Main.mInstance.postMessage(Main.MSG_UPDATE_USER_LOGIN, null);
                                }
                                // A failed login leaves the login panel as it is, and the event is
                                // still consumed.
                                return true;
                            }

                        }
                }
                return true;
            }
        });

        // 注册按钮
        Button btnRegister = (Button)findViewById(R.id.btn_register);
        // Same press and release pattern as the login button; on release it opens the registration
        // screen, whose RESULT_OK makes onActivityResult call doneRegister.
        btnRegister.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {

                int action = event.getAction();
                switch(view.getId())
                {
                    case R.id.btn_register:
                        switch(action)
                        {
                            case MotionEvent.ACTION_DOWN:
                                view.setBackgroundResource(R.drawable.button_white_dn);
                                return true;
                            case MotionEvent.ACTION_UP:
                            {
                                view.setBackgroundResource(R.drawable.button_white_up);

                                // 跳转到MeRegisterActivity
                                Intent intent = new Intent();
                                intent.setClass(MeActivity.this, MeRegisterActivity.class);
                                startActivityForResult(intent, RET_REGISTER);
                                return true;
                            }

                        }
                }
                return true;
            }
        });

        // 重置按钮
        Button btnReset = (Button)findViewById(R.id.btn_reset);
        // On release this opens the password reset screen under RET_RESET.
        btnReset.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {

                int action = event.getAction();
                switch(view.getId())
                {
                    case R.id.btn_reset:
                        switch(action)
                        {
                            case MotionEvent.ACTION_DOWN:
                                view.setBackgroundResource(R.drawable.button_white_dn);
                                return true;
                            case MotionEvent.ACTION_UP:
                            {
                                view.setBackgroundResource(R.drawable.button_white_up);

                                // 跳转到MeResetPasswordActivity
                                Intent intent = new Intent();
                                intent.setClass(MeActivity.this, MeResetPasswordActivity.class);
                                startActivityForResult(intent, RET_RESET);
                                return true;
                            }

                        }
                }
                return true;
            }
        });
        // The two third-party entries differ only in the platform string, sinaweibo or qqweibo,
        // which is passed both to SNSHandler and to UnitLoginAsyTask.
        RelativeLayout sinaWeibo = (RelativeLayout)findViewById(R.id.login_sina);
        RelativeLayout qqWeibo = (RelativeLayout)findViewById(R.id.login_ten);
        sinaWeibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is installed before getUserInfo is requested; onError and onCancel
                // are empty, so a failed or cancelled request shows nothing.
                SNSHandler.setSnsListener(new PlatformActionListener(){
                    
                    @Override
                    public void onError(Platform platform, int action, Throwable t) {
                    }
                    
                    @Override
                    public void onComplete(Platform platform, int action, final HashMap<String, Object> res) {
                        Log.v("sns", "获取新浪用户资料成功" + res.toString());
                        HashMap<String, String> sns =
                                SNSHandler.getPlatformToken(MeActivity.this, platform.getName());
                        // openId and token are copied into static MeController fields before the
                        // server login starts; doInBackground later sets openId again from the
                        // profile id.
                        MeController.openId = sns.get("openId");
                        MeController.token = sns.get("token");
                        // res is the platform's raw profile map; the task reads the id, name,
                        // gender and avatar from it on a background thread.
                        new UnitLoginAsyTask(res, "sinaweibo").execute("");
                    }
                    
                    @Override
                    public void onCancel(Platform platform, int action) {
                    }
                });
                
                SNSHandler.getUserInfo(MeActivity.this, "sinaweibo");
            }
        });
        
        qqWeibo.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                SNSHandler.setSnsListener(new PlatformActionListener(){
                    
                    @Override
                    public void onError(Platform platform, int action, Throwable t) {
                    }
                    
                    @Override
                    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
                        Log.v("sns", "获取腾讯用户资料成功" + res.toString());
                        HashMap<String, String> sns =
                                SNSHandler.getPlatformToken(MeActivity.this, platform.getName());
                        MeController.openId = sns.get("openId");
                        MeController.token = sns.get("token");
                        // Same flow as the Sina entry, but the task reads the QQ keys openid,
                        // nick, sex and head.
                        new UnitLoginAsyTask(res,"qqweibo").execute("");
                    }
                    
                    @Override
                    public void onCancel(Platform platform, int action) {
                    }
                });
                SNSHandler.getUserInfo(MeActivity.this, "qqweibo");
            }
        });

    }

    /**
     * initMeLayout 填充页面
     */
    private void initMeLayout()
    {        
        // The photo opens the info editor only while the user's info is unfinished; otherwise this
        // method gives it no listener.
        ImageView ivPhoto = (ImageView)findViewById(R.id.iv_photo);
        if(!MeController.getInstance().IsUserInfoFinished())
        {
            // 进入MeInfoMgrActivity
            ivPhoto.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent();
                    intent.setClass(MeActivity.this, MeInfoMgrActivity.class);
                    startActivityForResult(intent, RET_EDIT);
                }
            });
        }

        // 昵称
        TextView tvNickname = (TextView)findViewById(R.id.tv_nickname);
        // Every value below is read from the MeController instance when this runs, so the texts do
        // not change until initMeLayout runs again through initLayout or a login.
        tvNickname.setText(MeController.getInstance().mNickName);

        // 等级
        TextView tvLevel = (TextView)findViewById(R.id.info_level);
        tvLevel.setText(MeController.getInstance().mLevel + "等级");

        // 积分
        TextView tvCredit = (TextView)findViewById(R.id.info_credit);
        tvCredit.setText(MeController.getInstance().mPoints + "积分");
        
        // 徽章
        TextView tvBadge = (TextView)findViewById(R.id.info_badge);
        tvBadge.setText(MeController.getInstance().mBadgeNum+"个徽章");
        
        
        // 事件数
        TextView tvEvent = (TextView)findViewById(R.id.info_event);
        tvEvent.setText(MeController.getInstance().mEventNum+"件事件");
        
		// 用户来源
		ImageButton group = (ImageButton) findViewById(R.id.info_group_name);
		// group_name tells which platform the account came from; any other value, null included,
		// hides the icon, because equals is called on the literal.
		if ("sinaweibo".equals(MeController.getInstance().group_name)) {
			group.setBackgroundResource(R.drawable.tinylogo_sina_weibo);
		} else if ("qqweibo".equals(MeController.getInstance().group_name)) {
			group.setBackgroundResource(R.drawable.tinylogo_tencent_weibo);
		} else {
			group.setVisibility(View.GONE);
		}


		 //积分图标
        ImageButton ibCredit = (ImageButton)findViewById(R.id.ib_credit);
        // Each stat icon opens its detail screen under its own request code; on RESULT_OK,
        // onActivityResult rebuilds the layout and calls startRewardTishi.
        ibCredit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.setClass(MeActivity.this, MeCreditActivity.class);
                startActivityForResult(intent, RET_CREDIT);
            }
        });
       
        //里程图标
        ImageButton ibMiles = (ImageButton)findViewById(R.id.ib_mile);
        ibMiles.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.setClass(MeActivity.this, MeMileActivity.class);
                startActivityForResult(intent, RET_MILES);
            }
        });
        
        //等级图标
        ImageButton ibLevel = (ImageButton)findViewById(R.id.ib_level);
        ibLevel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.setClass(MeActivity.this, MeRankActivity.class);
                startActivityForResult(intent, RET_LEVEL);
            }
        });
        
        //事件总数
        ImageView ibEvent = (ImageView)findViewById(R.id.ib_event);
        ibEvent.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.setClass(MeActivity.this, MeEventActivity.class);
                startActivityForResult(intent, RET_EVENT);
            }
        });
        
        //徽章图标
        ImageButton ibBadge = (ImageButton)findViewById(R.id.ib_badge);
        ibBadge.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.setClass(MeActivity.this, MeBadgeActivity.class);
                startActivityForResult(intent, RET_BADGE);
            }
        });
        
        //里程
        TextView tvKilo = (TextView)findViewById(R.id.info_mile);
        // mDriveMiles is shown in thousands with one truncated decimal. Example: 12345 gives
        // bigNum 12 and smallNum 345 / 100 = 3, so the text is 12.3. Values up to 1000 take the
        // else branch, where 750 becomes 0.7.
        if(MeController.getInstance().mDriveMiles > 1000){
			int bigNum = MeController.getInstance().mDriveMiles / 1000;
			int smallNum = MeController.getInstance().mDriveMiles % 1000 / 100;
			tvKilo.setText(String.format("%d.%d", bigNum, smallNum) + "里程");
        }
        else
        {
        	tvKilo.setText(String.format("0."+MeController.getInstance().mDriveMiles/100+"里程"));
        }
        
        TextView tvMiles = (TextView)findViewById(R.id.info_trackNum);
        // Same display in thousands for mTrackMiles, but the switch is above 500: 750 takes this
        // branch as 750 / 1000 = 0 and 750 % 1000 / 100 = 7, giving 0.7.
        if(MeController.getInstance().mTrackMiles > 500)
        {
			int snum = MeController.getInstance().mTrackMiles / 1000;
			int fnum = MeController.getInstance().mTrackMiles % 1000 / 100;
			tvMiles.setText(String.format("%d.%d", snum, fnum) + "里程");
        }
        else
        {
            tvMiles.setText(String.format("0."+MeController.getInstance().mTrackMiles/100+"里程"));
        }

        // 编辑资料
        ImageButton ibEdit = (ImageButton)findViewById(R.id.ib_edit);
        // The edit button swaps its pressed icon with the touch pattern, and on release opens the
        // same info editor as the photo, under RET_EDIT.
        ibEdit.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {

                int action = event.getAction();
                switch(view.getId())
                {
                    case R.id.ib_edit:
                        switch(action)
                        {
                            case MotionEvent.ACTION_DOWN:
                                view.setBackgroundResource(R.drawable.icon_setting_black_pressed);
                                return true;
                            case MotionEvent.ACTION_UP:
                            {
                                view.setBackgroundResource(R.drawable.icon_setting_black);

                                // 进入MeInfoMgrActivity
                                Intent intent = new Intent();
                                intent.setClass(MeActivity.this, MeInfoMgrActivity.class);
                                startActivityForResult(intent, RET_EDIT);
                                return true;
                            }

                        }
                }
                return true;
            }
        });

        // 登出
        ImageButton btnLogout = (ImageButton)findViewById(R.id.info_btn_logout);
        // The logout icon does nothing by itself on release; it only asks for confirmation through
        // showLogoutDialog.
        btnLogout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {

                int action = event.getAction();
                switch(view.getId())
                {
                    case R.id.info_btn_logout:
                        switch(action)
                        {
                            case MotionEvent.ACTION_DOWN:
                                view.setBackgroundResource(R.drawable.icon_logout_black_pressed);
                                return true;
                            case MotionEvent.ACTION_UP:
                            {
                                view.setBackgroundResource(R.drawable.icon_logout_black);
                                showLogoutDialog();
                                return true;
                            }

                        }
                }
                return true;
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        // Most cases act only on RESULT_OK; RET_EDIT also handles result code 11 and any other
        // result, and request codes with no case, such as RET_RESET, are ignored.
        switch(requestCode)
        {
            case RET_REGISTER:
            {
                if(resultCode == RESULT_OK)
                {
                    // doneRegister logs in with the credentials MeController holds for the new
                    // account and switches to the profile panel if that login succeeds.
                    doneRegister();
                    MeController.getInstance().startRewardTishi(MeActivity.this);
                }
                break;
            }
            case RET_EDIT:
            {
                if(resultCode == RESULT_OK)
                {
                    doneEdit();
                    
                    MeController.getInstance().startRewardTishi(MeActivity.this);
                }
                else if(resultCode == 11)
                {
                    // 防止崩溃
                    try
                    {
                        // Result code 11 from the info editor switches Main to its settings tab;
                        // any exception here, for example from a null Main.mInstance, is printed
                        // and dropped.
                        Main.mInstance.showTabContent(Main.TAB_INDEX_SETTING);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }

                }
                else
                {
                    // Leaving the editor with any other result while still on the login page sends
                    // the app to Main's first page.
                    if(mIsLoginPage)
                    {
                        Main.goFirstPage();
                    }
                }
                break;
            }
            case RET_MILES:
            {
                if(resultCode == RESULT_OK)
                {
                    // initLayout re-inflates the view and reads MeController again, so values
                    // changed on the detail screen appear.
                    initLayout();
                    MeController.getInstance().startRewardTishi(MeActivity.this);
                }
                break;
            }
            case RET_LEVEL:
            {
                if(resultCode == RESULT_OK)
                {
                    initLayout();
                    
                    MeController.getInstance().startRewardTishi(MeActivity.this);
                    
                }
                break;
            }
            case RET_BADGE:
            {
                if(resultCode == RESULT_OK)
                {
                    initLayout();
                    
                    MeController.getInstance().startRewardTishi(MeActivity.this);
                }
                break;
            }
            case RET_CREDIT:
            {
                if(resultCode == RESULT_OK)
                {
                    initLayout();
                    MeController.getInstance().startRewardTishi(MeActivity.this);
                }
                break;
            }
            case RET_EVENT:
            {
                if(resultCode == RESULT_OK)
                {
                    initLayout();
                    MeController.getInstance().startRewardTishi(MeActivity.this);
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * doneRegister 注册完成
     */
    public void doneRegister()
    {
        // 注册完成后直接登录
        Log.v("time", "doneRegister");
        // The credentials are read from MeController, not from mEmail and mPasswd, so this works
        // without the login form being filled in.
        String email = MeController.getInstance().getUserEmail(this);
        String passwd = MeController.getInstance().getUserPassword(this);

        // Passes false as the last argument, while the login button passes true.
        boolean bValid = MeController.getInstance().login(this, email, passwd, false);

        // The flag follows the login result. A failed login leaves the login page shown.
        mIsLoginPage = !bValid;
        if(!bValid)
            return;
        // 隐藏登陆界面，显示我的界面
        rl_login.setVisibility(View.GONE);
        // rl_login and rl_main must already be bound by initLayout; onCreate does that before any
        // result can arrive.
        rl_main.setVisibility(View.VISIBLE);

        // 初始化我的界面
        initMeLayout();

        // 奖励提示
        MeController.getInstance().startRewardTishi(MeActivity.this);


    }

    /**
     * doneEdit 编辑完成后返回执行的方法
     */
    private void doneEdit()
    {
        // 昵称
        TextView tvNickname = (TextView)findViewById(R.id.tv_nickname);
        // Only the nickname text is refreshed; the other profile values keep what they showed
        // until initLayout runs.
        tvNickname.setText(MeController.getInstance().mNickName);

        // 头像
        ImageView view = (ImageView)findViewById(R.id.iv_photo);
    }

    /**
     * onResume 之前页面暂停
     */
    @Override
    protected void onResume()
    {
        // 统计
        if(MeController.getInstance().mLogined)
        {
            // The statistics page id depends on login state; when logged in, the nickname is
            // passed along with it.
            StatisticsTool.onResume("901104",
                    MeController.getInstance().mNickName);
        }
        else
        {
            StatisticsTool.onResume("901101", "");
        }

        // Set before super.onResume so that code reaching MeActivity.mInstance finds this screen
        // while it is in the foreground; onPause clears it.
        mInstance = this;
        super.onResume();
        if(mResumeChanged)
        {
            // mResumeChanged is used once: the nickname is refreshed if it is set, and the flag is
            // reset either way.
            doneEdit();
        }
        mResumeChanged = false;
        // 在昵称页面完成第三方登录后显示我的界面
        if(!mIsLoginPage && rl_main.getVisibility() != View.VISIBLE)
            initLayout();
        // The analytics agent's resume is paired with its pause call in onPause.
        MobclickAgent.onResume(MeActivity.this);
    }

    /**
     * onPause 之后活动不在前台显示
     */
    @Override
    public void onPause()
    {
        // The statistics and analytics pauses match the resume calls in onResume; mInstance is
        // cleared so that code checking it sees null while paused.
        StatisticsTool.onPause();
        mInstance = null;
        super.onPause();
        MobclickAgent.onPause(MeActivity.this);
    }

    /**
     * 对话框，询问确认退出
     */
    public void showLogoutDialog()
    {
        // Only the positive button does anything; the negative button has an empty handler, so the
        // dialog just closes.
        new AlertDialog.Builder(this).setTitle("路况交通眼").setIcon(R.drawable.icon)
                .setMessage("你确定要退出账号吗？")
                .setNegativeButton("取消", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                }).setPositiveButton("确定", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // 开始登出
                        boolean bValid = MeController.getInstance().logout(MeActivity.this);
                        // mIsLoginPage must be true before initLayout runs here; otherwise the
                        // rebuild would show the profile panel again and call initMeLayout.
                        if(bValid)
                        {
                            // 状态置为登录界面
                            mIsLoginPage = true;
                            Intent intent = new Intent();
                            intent.setClass(MeActivity.this, MeActivity.class);
                            // The result only reaches a caller if this activity was started for a
                            // result; the intent carries no extras.
                            MeActivity.this.setResult(RESULT_OK, intent);
                            MeController.distroyIntance();
                            initLayout();
                            // 登出成功之后隐藏左上角MaskView
                            Main.newsCount = 0;
                            // Main.mInstance must be non-null here. This is the logout counterpart
                            // of MSG_UPDATE_USER_LOGIN sent after login.
                            Main.mInstance.postMessage(Main.MSG_UPDATE_USER_LOGINOUT, null);
                            // Resets the stored message count in the app's shared preferences;
                            // commit writes synchronously, so the zero is saved before this
                            // callback returns.
                            SharedPreferences.Editor ets = TrafficeyeOlApp.sharedPreferences.edit();
                            ets.putInt("message_num", 0);
                            ets.commit();
                        }
                        else
                        {
                            Toast.makeText(MeActivity.this, "退出账号失败", Toast.LENGTH_LONG).show();
                        }
                    }
                }).show();
    }

    /**
     * 显示ProgressDialog
     * 
     * @param message ,等待的提示信息
     */
    public void showProgressDialog(String message)
    {
        // 显示等待提示
        mpDialog = new ProgressDialog(this);
        // Each call makes a new dialog and drops the reference to the previous one, so
        // disMissProgressDialog and regFinish only reach the latest.
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条的形式为圆形转动的进度条
        mpDialog.setIndeterminate(false);// 设置进度条是否为不明确
        mpDialog.setCancelable(true);// 设置进度条是否可以按退回键取消
        mpDialog.setMessage(message);// 设置消息提示
        mpDialog.show();
    }

    /**
     * 隐藏ProgressDialog
     */
    public void disMissProgressDialog()
    {
        // Does nothing when showProgressDialog has never been called.
        if(mpDialog != null)
            mpDialog.dismiss();
    }
    
    
    
    // 第三方账号登录
    private class UnitLoginAsyTask extends AsyncTask<String, Void, Boolean>
    {
        /**
         * These fields hold the values read in doInBackground, so that onPostExecute can pass them
         * on to the nickname screen.
         */
        String unitId;
        String type;
        String username;
        String sex;
        String headurl;
        HashMap<String, Object> paramJson;
        
        /**
         * paramJson is the raw profile map from the platform callback; type is sinaweibo or
         * qqweibo and decides which keys are read.
         */
        public UnitLoginAsyTask(HashMap<String, Object> paramJson,
                String type) {
            this.paramJson=paramJson;
            this.type=type;
        }
        
        
        @SuppressWarnings("deprecation")
        @Override
        protected Boolean doInBackground(String... params)
        {
            GetXMLByHTTP gt = new GetXMLByHTTP();
            
            // S is kept when the profile gives no recognised gender.
            sex="S";
            if("sinaweibo".equals(type))
            {
                // For sinaweibo the gender value is compared as a string; String.valueOf turns a
                // missing key into the text null, which matches neither case.
                if("m".equals(String.valueOf(paramJson.get("gender"))))
                {
                    sex="M"; 
                }
                else if("f".equals(String.valueOf(paramJson.get("sex"))))
                {
                    sex="F";
                }
                unitId = String.valueOf(paramJson.get("id"));
                username = String.valueOf(paramJson.get("name"));
                headurl = String.valueOf(paramJson.get("profile_image_url"));
            }
            else if("qqweibo".equals(type))
            {
                // For qqweibo the sex value is parsed as an integer: 1 maps to M, 0 to F, and any
                // other number leaves S.
                if(1==Integer.parseInt(String.valueOf(paramJson.get("sex"))))
                {
                    sex="M"; 
                }
                else if(Integer.parseInt(String.valueOf(paramJson.get("sex")))==0)
                {
                    sex="F";
                }
                unitId = String.valueOf(paramJson.get("openid"));
                username = String.valueOf(paramJson.get("nick"));
                headurl = String.valueOf(paramJson.get("head"));
            }
            
            Log.v("sns", "sex="+sex);
            Log.v("sns", "unitId="+unitId);
            Log.v("sns", "username="+username);
            Log.v("sns", "headurl="+headurl);
            
            // This replaces the openId copied from getPlatformToken with the id read from the
            // profile.
            MeController.openId=unitId;
            // The server call runs on the background thread, and the reply is kept in the
            // activity's json field for onPostExecute.
            json=gt.unitLogin(unitId, type, sex, username, headurl);
            Log.v("sina", "获取用户信息返回："+json);
            // A null or empty reply counts as a network failure; any other text counts as success
            // here, and its state code is judged in onPostExecute.
            return json!=null&&!"".equals(json)?true:false;
        }

        @Override
        protected void  onPostExecute(Boolean result)
        {
            disMissProgressDialog();
            if(result)
            {
                // The reply is read as JSON, and state.code picks the outcome: -2 opens the
                // nickname screen, 0 stores the user info and rebuilds the screen, and anything
                // else shows the failure toast.
                JSONObject jsn=JSONObject.parseObject(json);
               String code=jsn.getJSONObject("state").getString("code").trim();
                // For code -2 the profile values go to SettingNickNameActivity through
                // startActivity, not startActivityForResult, so no result comes back to
                // onActivityResult.
                if("-2".equals(code))
                {
                    Bundle bun = new Bundle();
                    bun.putString("unitId", unitId);
                    bun.putString("username", username);
                    bun.putString("type", type);
                    bun.putString("sex", sex);
                    bun.putString("headurl", headurl);
                    Intent inten= new Intent();
                    inten.putExtras(bun);
                    inten.setClass(MeActivity.this, SettingNickNameActivity.class);
                    startActivity(inten);
                }
                else if("0".equals(code))
                {
                    //设置用户信息
                    MeController.setUsetInfo(MeActivity.this, json);
                    // setUsetInfo hands the reply to MeController; initLayout then rebuilds the
                    // screen from the current mIsLoginPage value.
                    initLayout();
                }
                else
                {
                    Toast.makeText(MeActivity.this, "登录失败，请稍后再试！", Toast.LENGTH_LONG).show();
                }
                
            }
            else
            {
                Toast.makeText(MeActivity.this, "网络不给力,登录失败！", Toast.LENGTH_LONG)
                .show();
            }
        }

    }
    
    
    //初始化城市
    private class GetCityAsyncTask extends AsyncTask<String, Void, Boolean>
    {
        protected void onPreExecute()
        {
            // Parsing happens in onPreExecute, on the thread that called execute, and only when
            // the shared city list is null or empty.
            if(InitialCityAndRoute.cityList == null || InitialCityAndRoute.cityList.size() == 0)
            {
                InitialCityAndRoute ini = new InitialCityAndRoute();
                ini.praseCityList(MeActivity.this);
            }
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
         
            // No background work is done here; the task matters only for its onPreExecute, and
            // onPostExecute is empty.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            
        }
    }


    

}
