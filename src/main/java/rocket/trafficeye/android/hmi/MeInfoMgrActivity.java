/*
 * Shows and edits the signed-in user's profile: onCreate loads the current values through the
 * MeController singleton, and initLayout copies them into the fields. Dialogs change gender and
 * birthday. The photo is taken with the camera or picked from the gallery, sent to the system
 * cropper, and the cropped bitmap is kept in mPhotoBmp and shown. The save handler reads the
 * fields back, validates them, hands mPhotoBmp to MeController and calls saveUser, closing the
 * screen with a result code. The view fields, mPhotoBmp and imagePath are shared between the touch
 * handlers, the dialogs and onActivityResult, so initLayout must run before any of those callbacks
 * fire.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Calendar;

import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.util.StatisticsTool;

/**
 * Keeps view references and the cropped photo between the dialog callbacks and onActivityResult,
 * which run long after initLayout returns.
 */
public class MeInfoMgrActivity extends Activity {
    
	//相册
	public static final  String IMAGE_UNSPECIFIED = "image/*";
	
	private TextView mtvBirthday;//生日
	private TextView mtvGender;//性别

	private EditText metNickname;//昵称
	private EditText metName;//姓名
	private EditText metPhoneNum;//手机
	
	private ImageView mivPhoto;//照片;
	
	private TextView mTitle; //标题
	
	/**
	 * Set to M, F or S by the gender dialog and starts empty; the save handler rebuilds the code
	 * from the gender text instead.
	 */
	private  String mStrGender = "";
	
	//CAMERA拍照返回ID
	private final int RET_CAMERA = 101;
	//获取相册中的图片ID
	private final int RET_GALLERY = 102;
	//剪切图片ID
	private final int RET_CROP = 103;
	
	/**
	 * Null until a crop result arrives; at save time it is copied to MeController.mSavePhoto as
	 * is, so saving without choosing a photo passes null.
	 */
	private  Bitmap mPhotoBmp = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before setContentView, which initLayout calls, or
    	// Android throws, so this stays first.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
        super.onCreate(savedInstanceState);
        
        //获取用户信息
        // Loads the user fields that initLayout reads right after, so it must stay before
        // initLayout.
        MeController.getInstance().getUserInfo();
        
        initLayout();
    }
    /**
     * 初始化显示界面
     */
	public void initLayout() {
		// 设置顶层视图
		setContentView(R.layout.me_info_mgr_layout);
		
		//返回
		ImageButton ibReturn = (ImageButton) findViewById(R.id.me_info_mgr_back);
		// A touch listener stands in for a click listener so the icon can swap images: DOWN shows
		// the pressed icon, and any UP restores it and finishes, wherever the finger is lifted.
		// Returning true consumes every event, so the view's own click handling never runs.
		ibReturn.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (v.getId()) {
				case R.id.me_info_mgr_back:
					switch (action) {
					case MotionEvent.
					ACTION_DOWN:
						v.setBackgroundResource(R.drawable.icon_back_pressed);
										
						return true;
					case MotionEvent.ACTION_UP:
						v.setBackgroundResource(R.drawable.icon_back);
						
						finish();
						
						return true;
					}
					break;
				}

				return true;
			}
		});
		
		mivPhoto = (ImageView)findViewById(R.id.tv_set_photo);
		metNickname   = (EditText)findViewById(R.id.et_nickname);
		metName = (EditText)findViewById(R.id.et_name);
		metPhoneNum  = (EditText)findViewById(R.id.et_phone_num);
		mtvGender  = (TextView)findViewById(R.id.et_gender);
		mTitle = (TextView)findViewById(R.id.me_info_mgr_title);
		mtvBirthday = (TextView)findViewById(R.id.et_birthday);
		
		// These public fields were filled by getUserInfo in onCreate.
		metName.setText(MeController.getInstance().mName);
		metPhoneNum.setText(MeController.getInstance().mPhoneNum);
		//1 M; 2 F、3 S
		String genderFlag = MeController.getInstance().mGender;
		metNickname.setText(MeController.getInstance().mNickName);
		mTitle.setText(MeController.getInstance().mNickName);
		//gender
		if ("M".equalsIgnoreCase(genderFlag)) {
			// Calling equalsIgnoreCase on the literal keeps a null flag from throwing; lower-case
			// m or f also match, and any other value, null included, shows 保密.
			mtvGender.setText("男");
		}
		else if ("F".equalsIgnoreCase(genderFlag)) {
			mtvGender.setText("女");
		}
		else {
			mtvGender.setText("保密");
		}
		 
		
		// Must be empty or start with yyyy-MM-dd, because showSetBirthdayDialog parses this text
		// at fixed offsets.
		mtvBirthday.setText(MeController.getInstance().mBirthday);
		
		// Same view id as mivPhoto, so tapping the shown photo opens the picker.
		ImageView ivSetPhoto = (ImageView)findViewById(R.id.tv_set_photo);
		//设置头像
		ivSetPhoto.setOnClickListener(new Button.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				showSetPhotoDialog();
			}
		});
		
		//点击性别的时候，弹出对话框
		mtvGender.setOnClickListener(new Button.OnClickListener()
				{

					@Override
					public void onClick(View v) {
						showSetGenderDialog();
					}
					
				});
		
		mtvBirthday.setOnClickListener(new Button.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				showSetBirthdayDialog();
			}
			
		});
		
		//保存
		Button btnSave = (Button) findViewById(R.id.btn_save);
		// DOWN only shows the waiting toast and the pressed image; all work happens on UP. Each
		// failed check shows a toast and breaks out of the inner switch, so the screen stays open
		// for correction; the outer break then falls to return true.
		btnSave.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (v.getId()) {
				case R.id.btn_save:
					switch (action) {
					case MotionEvent. ACTION_DOWN:
						Toast.makeText(MeInfoMgrActivity.this, "正在提交，请稍候···", Toast.LENGTH_LONG).show();
						
						v.setBackgroundResource(R.drawable.button_green_dn);
										
						break;
						
					case MotionEvent.ACTION_UP:
						v.setBackgroundResource(R.drawable.button_green_up);
						
						String nickname = metNickname.getText().toString();
						String name = metName.getText().toString();
						String phone_num = metPhoneNum.getText().toString();
						String gender = mtvGender.getText().toString();
						String birthday = mtvBirthday.getText().toString();
						
						//检查昵称非空
						if (nickname.length() == 0) {
							Toast.makeText(MeInfoMgrActivity.this, "昵称不能为空", Toast.LENGTH_LONG).show();
							break;
						}
						
							// Inverse of the mapping in initLayout: the displayed text is turned
							// back into the M, F or S code sent to saveUser; any text other than 男
							// or 女 becomes S.
							if (gender.equals("男")) {
								gender = "M";
							}
							
							else if (gender.equals("女")) {
								gender = "F";
							}
							
							else {
								gender = "S";
							}
						
						//save photo
						MeController.getInstance().mSavePhoto = mPhotoBmp;
						
						//检查昵称内容
						if (nickname != null && nickname.length() != 0) {
							if (!MeController.checkNikeName(nickname))
							{
								Toast.makeText(MeInfoMgrActivity.this, "昵称不符合规范，应为4-30个字节，支持中英文、数字、下划线和减号", Toast.LENGTH_LONG).show();
								break;
							}
						}
						
						//检查用户名
						if (name != null && name.length() != 0) {
							// The name is optional: empty skips validation, otherwise it must pass
							// the same checkNikeName rule as the nickname.
							if (!MeController.checkNikeName(name))
							{
								Toast.makeText(MeInfoMgrActivity.this, "用户名不符合规范，应为4-30个字节，支持中英文、数字、下划线和减号", Toast.LENGTH_LONG).show();
								break;
							}
						}
						
						//检查电话
						if (phone_num != null && phone_num.length() != 0) {
							// The phone number is optional too and is checked only when something
							// was typed.
							if  (!MeController.checkTel(phone_num)) {
								Toast.makeText(MeInfoMgrActivity.this, "电话号码错误", Toast.LENGTH_LONG).show();
								break;
							}
						}

						Log.v("time", "a");
						
						//上传修改信息
						int retcode = MeController.getInstance().saveUser(MeInfoMgrActivity.this, nickname, name, phone_num, gender, birthday);
						// 0 closes with RESULT_OK and -1 closes with result code 11, so the caller
						// can tell them apart; any other return leaves this screen open so the
						// user can retry.
						if (retcode == 0) {				
							setResult(RESULT_OK);
							
							finish();
						}
						else if (retcode == -1) {
							setResult(11);
							
							finish();
						}
						break;
					}
					break;
				}

				return true;
			}
		});
		
		//修改密码
		Button btnModifyPassword = (Button) findViewById(R.id.btn_modify_password);
		
		// The change-password button is wired only when group_name is null; otherwise it is
		// hidden.
		if (MeController.getInstance().group_name==null)
		{
			btnModifyPassword.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					switch (v.getId()) {
					case R.id.btn_modify_password:
						switch (action) {
						case MotionEvent. ACTION_DOWN:
							v.setBackgroundResource(R.drawable.button_white_dn);
											
							return true;
						case MotionEvent.ACTION_UP:
							v.setBackgroundResource(R.drawable.button_white_up);
							
							Intent intent = new Intent();
							
							intent.setClass(MeInfoMgrActivity.this, MeModifyPasswordActivity.class);
							
							// This screen is not finished, so backing out of the password screen
							// returns here.
							MeInfoMgrActivity.this.startActivity(intent);
							
							return true;
						}
						break;
					}

					return true;
				}
			});
		}
		else
		{
			//有group_name时隐藏修改密码按钮
			btnModifyPassword.setVisibility(View.GONE);
		}
		
		
	}
	
	/* 设置照片对话框 */
	 private void showSetPhotoDialog() {
			// Item order sets whichButton: 0 opens the camera, 1 the gallery, and 2 (取消) matches
			// no case, so the tap only dismisses the dialog.
			String[] item_type = { "相机", "相册", "取消"};
				new AlertDialog.Builder(MeInfoMgrActivity.this)
				.setTitle("选取来自")
				.setIcon(R.drawable.icon).setItems(
					item_type,
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							switch (whichButton) {
							// 相机
							case 0:
								goGetPhotoFromCamera();
								break;
							// 相册
							case 1:
								goGetPhotoFromGallery();
								break;
							}
						}
					}).show();
	 }
	 /*生日对话框*/
	 private void showSetBirthdayDialog() {
		 // Empty text starts the picker at today. Otherwise the text must have at least 10
		 // characters in yyyy-MM-dd form: "1990-05-07" gives year 1990, month 4 (zero-based, as
		 // DatePickerDialog expects) and day 7.
		 String date = mtvBirthday.getText().toString();
		 
		//先取现有生日
		 int year;
		 int month;
		 int day;
		 if (date.length()==0) {
			 Calendar c = Calendar.getInstance();
			 
			 year = c.get(Calendar.YEAR);
			 //1月为0
			 month = c.get(Calendar.MONTH);
			 day = c.get(Calendar.DAY_OF_MONTH);
		 }
		 else {
			 year = Integer.parseInt(date.substring(0, 4));
			 month = Integer.parseInt(date.substring(5, 7)) - 1;
			 day = Integer.parseInt(date.substring(8, 10));
		 }
		 
		 new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
             public void onDateSet(DatePicker view, 
                                    int year,
                                   int month, 
                                   int day) {
            	 
            	 //判断日期必须小于20120101
            	 if (year >= 2012) {
            		 // Any year from 2012 on is refused with a toast and the shown birthday stays
            		 // unchanged.
            		 Toast.makeText(MeInfoMgrActivity.this, "生日必须小于2012年", Toast.LENGTH_SHORT).show();
            	 }
            	 else {
            		 // month+1 restores the 1-based month and %02d pads it, so year 1990, month 4,
            		 // day 7 becomes "1990-05-07", the form the parser above reads.
            		 mtvBirthday.setText(String.format("%d-%02d-%02d", year, month+1, day)); 
            	 }
                 
             }
         }, 
         year,
         month,
         day).show();
		 
	 }
	 
	 /*性别对话框*/
	 /*设置用户的性别*/
	 private  void showSetGenderDialog() {
			// The array index must match the switch cases below; the text set here is what the
			// save handler maps back to M, F or S.
			String[] item_type = { "男", "女", "保密"};
				new AlertDialog.Builder(MeInfoMgrActivity.this)
				.setTitle("选取性别")
				.setIcon(R.drawable.icon).setItems(
					item_type,
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							switch (whichButton) {
							case 0:
								mtvGender.setText("男");
								mStrGender = "M";
								break;
							case 1:
								mtvGender.setText("女");
								mStrGender = "F";
								break;
							case 2:
								mtvGender.setText("保密");
								mStrGender = "S";
								break;
							}
						}
					}).show();
	 }
	 
	 /**
		 * 裁剪图片方法实现
		 * 
		 * @param uri
		 */
		public void startPhotoZoom(Uri uri) {
		// Asks the system cropper for a square 150x150 result; return-data true makes it return
		// the Bitmap in the extras under "data", which doneGetPhotoFromCamera reads when RET_CROP
		// comes back.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
		// crop为true是设置在开启的Intent中设置显示的VIEW可裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG
				.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, RET_CROP);
		}
		
		//照片临时保存路径
		String  imagePath = Environment.getExternalStorageDirectory().toString()
				+ "/" + "temp.jpg";
		String  imagePath1 = Environment.getExternalStorageDirectory().toString()
		+ "/" + "temp1.jpg";
		/**
		 * Both photo sources end in the cropper. RET_CAMERA reads the file at imagePath that the
		 * camera was told to write, RET_GALLERY crops the returned Uri, and RET_CROP stores the
		 * bitmap. A result other than RESULT_OK leaves the current photo unchanged.
		 */
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {

			switch (requestCode) {
			// 拍照完成
			case RET_CAMERA:
				// 照片完成
				if (resultCode == RESULT_OK) {
					// 进入裁剪图片界面
					File picture = new File(imagePath);
					startPhotoZoom(Uri.fromFile(picture));
				}
				break;

			// 从相册选取完成
			case RET_GALLERY:
				// 照片完成
				if (resultCode == RESULT_OK) {
					
					// A gallery result without data is ignored and no crop starts.
					if (data != null) {
						Log.v("zc", "data");
						//数据不做任何处理，直接进入剪裁程序
						startPhotoZoom(data.getData());
					}
				}
				break;
			//剪切图片完成
			case RET_CROP:
				if (resultCode == RESULT_OK) {
					doneGetPhotoFromCamera(data);					
				}
				break;
			}
			// Reached for every request code, including ones this switch does not handle.
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		private void  goGetPhotoFromCamera() {
		// 指定开启系统相机的Action
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// 拍照结果写入临时文件
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
				imagePath)));
		// With EXTRA_OUTPUT set, the image is written to imagePath rather than returned in the
		// result, which is why the RET_CAMERA branch opens that file.
		startActivityForResult(intent, RET_CAMERA);
		}
		
		private void  goGetPhotoFromGallery() {
		Intent getPictureIntent = new Intent(Intent.ACTION_GET_CONTENT);
		// 此处的语句起到过滤显示有效图片的功能
		getPictureIntent.setType(IMAGE_UNSPECIFIED);

		// Wrapping in a chooser lets the user pick the gallery app each time instead of using a
		// default.
		Intent wrapperIntent = Intent.createChooser(getPictureIntent, "选择图片");
		startActivityForResult(wrapperIntent, RET_GALLERY);
		}
		
		//裁剪完成
		private void  doneGetPhotoFromCamera(Intent data) {
		// 裁剪结果在extras的"data"中，是一个BITMAP对象
		Bundle extras = data.getExtras();
		if (extras != null) {
			// The cropper's "data" extra may be absent, so both the Bundle and the bitmap are
			// checked before the photo is replaced.
			Bitmap bmp = extras.getParcelable("data");
			// 进行空检测
			if (bmp != null) {
				//保存图片
				mPhotoBmp = bmp;
				
				//设置用户头像
				Log.v("time", "mivPhoto--------------------" + mivPhoto);
				mivPhoto.setImageBitmap(bmp);
			}
		}
		}
		
		//相册选取完成
		private void  doneGetPhotoFromGallery(Intent data) {
		// Resolves the Uri to a file path through MediaStore and decodes that file. RGB_565 uses 2
		// bytes per pixel instead of 4, so a 1000x1000 image takes about 2 MB rather than 4 MB.
		if (data != null) {
			Uri originalUri = data.getData(); // 获得图片的uri

			String thisPhotoPath = getAbsoluteImagePath(originalUri);

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			opts.inDither = false;
			opts.inJustDecodeBounds = false;

			// 提前设置生成图片的宽高
			opts.outWidth = 160;
			opts.outHeight = 160;

			// 使用RGB_565以减少内存占用
			opts.inPreferredConfig = Bitmap.Config.RGB_565;

			Bitmap bmp = BitmapFactory.decodeFile(thisPhotoPath, opts);
			if (null != bmp) {
				mPhotoBmp = bmp;
				mivPhoto.setImageBitmap(bmp);
			}
		}
		}
		
		private String getAbsoluteImagePath(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// managedQuery ties the cursor's lifetime to this activity; the DATA column of the first
		// row is taken as the image's file path.
		Cursor cursor = managedQuery(uri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
		}
		
		@Override
		public void onResume() {
			// Paired with StatisticsTool.onPause and MobclickAgent.onPause in onPause, so each
			// visit is counted between resume and pause.
			StatisticsTool.onResume("901110", "");
			
			super.onResume();
			
			// Keeps the display on while this screen is in front; the flag belongs to this
			// activity's window only.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			MobclickAgent.onResume(this);		
		}

		@Override
		public void onPause() {
			StatisticsTool.onPause();
			
			super.onPause();
			
			MobclickAgent.onPause(this);
		}
		
		/**
		 * Runs for every key code, not only Back. When the input method manager reports active,
		 * the keyboard is hidden; otherwise the screen finishes. In both cases the event is still
		 * passed on to super.
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event) {
	    	// 判断指定键盘输入法是否处于激活状态   
			InputMethodManager manager   =    (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);   
			
			//软键盘面板处于显式状态   
			boolean isOpen = manager.isActive();    
			
			if (isOpen)   
			{       
				//关闭输入法面板   
				manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			else
			{
				finish();
			}
	        return super.onKeyDown(keyCode, event);
	    }
}
