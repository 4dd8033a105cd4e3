/*
 * Screen for reporting an accident, construction or traffic control at the position and speed
 * passed in the launching intent's extras. The type value picks the title and degree icons (3
 * construction, 4 control, anything else accident). The user toggles the lane, picks a degree and
 * may add a photo, which goes camera, then crop, then JPEG bytes. Submitting starts
 * ReportEventAsyncTask, which sends every field through GetXMLByHTTP.reportEvent; its result shows
 * a toast, hands a successful response to TransformController one second later, and closes the
 * screen.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavia.GetXMLByHTTP;

import java.io.ByteArrayOutputStream;
import java.io.File;

import rocket.trafficeye.android.hmi.controller.TransformController;
import rocket.trafficeye.android.hmi.util.StatisticsTool;

/**
 * 事故上报界面
 */
public class ReportAccidentActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
	
	ImageButton btn_back,degree1,degree2,btn_position;
	ImageView imageView;
	Button btn_report;
	EditText et_content;
	TextView title;

	/**
	 * One file serves as the camera output and as the crop's input and output.
	 */
	String imagePath = Environment.getExternalStorageDirectory() + "/temp.jpg";

	public static final int PHOTOHRAPH = 1;// 拍照
	public static final int PHOTORESOULT = 3;// 结果
	public static final int NONE = 0;
	public static final String IMAGE_UNSPECIFIED = "image/*";
	
	Bitmap image;
	/**
	 * Stays null until a cropped photo arrives, and the report is then sent without a picture.
	 */
	byte[] imageByte;
	
	AlertDialog wait_alertDialog;
	
	//用户选择是第几条线路，默认第1条
	int whichRoute = 1;
	//车辆经纬度(车辆所在位置的经纬度)
    float lon = 0,lat = 0;
    //用户在地图的缩放级别
    int level = 0;
    //事故类型
    int type = 0;
    //车辆当前速度
    float speed = 0;
    //车辆方向角
    float direction = 0;
    //用于判断当前车道选择
    int mark = 0;
    //选择事故程度1或2
    int degree = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The intent must carry extras; a missing key reads as 0.
		Bundle bundle = getIntent().getExtras();
		lon = bundle.getFloat("lon");
		lat = bundle.getFloat("lat");
		level = bundle.getInt("level");
		type = bundle.getInt("type");
		speed = bundle.getFloat("speed");
		direction = bundle.getFloat("direction");

		setContentView(R.layout.report_accident_layout);

		init();
	}

	public void init() {
		btn_back = (ImageButton) findViewById(R.id.report_accident_close);
		btn_report = (Button) findViewById(R.id.report_accident_submit);
		btn_position = (ImageButton) findViewById(R.id.report_accident_lane);
		et_content = (EditText) findViewById(R.id.report_accident_content);
		imageView = (ImageView) findViewById(R.id.report_accident_camera);
		title = (TextView) findViewById(R.id.report_accident_title);

		// The icons only show a first selection; degree keeps its initial value until one of the
		// degree buttons is tapped.
		switch (type) {
		case 3:
			degree1 = (ImageButton) findViewById(R.id.report_accident_degree1);
			degree2 = (ImageButton) findViewById(R.id.report_accident_degree2);
			degree1.setImageResource(R.drawable.report_construction1_dn);
			degree2.setImageResource(R.drawable.report_construction2_up);
			title.setText("施工");
			break;
		case 4:
			degree1 = (ImageButton) findViewById(R.id.report_accident_degree1);
			degree2 = (ImageButton) findViewById(R.id.report_accident_degree2);
			degree1.setImageResource(R.drawable.report_control1_dn);
			degree2.setImageResource(R.drawable.report_control2_up);
			title.setText("交通管制");
			break;
		default:
			degree1 = (ImageButton) findViewById(R.id.report_accident_degree1);
			degree2 = (ImageButton) findViewById(R.id.report_accident_degree2);
			title.setText("事故");
		}
		// 设置监听器
		btn_back.setOnTouchListener(this);
		btn_report.setOnClickListener(this);
		btn_position.setOnClickListener(this);
		degree1.setOnClickListener(this);
		degree2.setOnClickListener(this);
		imageView.setOnClickListener(this);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getAction();
		switch (view.getId()) {
		// Only the close button is handled; every touch is still consumed by returning true.
		case R.id.report_accident_close:
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				view.setBackgroundResource(R.drawable.icon_close_pressed);
				break;
			case MotionEvent.ACTION_UP:
				view.setBackgroundResource(R.drawable.icon_close);
				Log.v("time", "report_accident_back");
				// The captured image is recycled only when the close button is released, not on
				// the other exit paths; the view lets go of it first.
				finish();
				if(image!=null){
					imageView.setImageBitmap(null);
					image.recycle();
				}
				break;
			}
			break;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.report_accident_camera:
			// 启动拍照,并保存到临时文件
			Log.v("time", "accident_camera");
			// The full photo goes to imagePath, and onActivityResult picks it up from there.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imagePath)));
			startActivityForResult(intent, PHOTOHRAPH);
			break;
		case R.id.report_accident_lane:
			Log.v("time", "accident_position");
			//确定路线
			//点击一次置为1，再点一次置为0
			if(mark==1){
				// mark alternates 0 and 1: the first tap sets lane 2 and mark 1, the next sets
				// lane 1 and mark 0.
				btn_position.setImageResource(R.drawable.report_lane1);
				whichRoute = 1;
				mark = 0;
			}else{
				btn_position.setImageResource(R.drawable.report_lane2);
				whichRoute = 2;
				mark++;
			}
			break;
		case R.id.report_accident_degree1:
			Log.v("time", "accident_degree1");
			switch (type) {
			case 3:
				degree1.setImageResource(R.drawable.report_construction1_dn);
				degree2.setImageResource(R.drawable.report_construction2_up);
				break;
			case 4:
				degree1.setImageResource(R.drawable.report_control1_dn);
				degree2.setImageResource(R.drawable.report_control2_up);
				break;
			default:
				degree1.setImageResource(R.drawable.report_accident1_dn);
				degree2.setImageResource(R.drawable.report_accident2_up);
			}
			// Besides the icons, degree is what the report sends.
			degree = 1;
			break;
		case R.id.report_accident_degree2:
			Log.v("time", "accident_degree2");
			switch (type) {
			case 3:
				degree1.setImageResource(R.drawable.report_construction1_up);
				degree2.setImageResource(R.drawable.report_construction2_dn);
				break;
			case 4:
				degree1.setImageResource(R.drawable.report_control1_up);
				degree2.setImageResource(R.drawable.report_control2_dn);
				break;
			default:
				degree2.setImageResource(R.drawable.report_accident2_dn);
				degree1.setImageResource(R.drawable.report_accident1_up);
			}
			degree = 2;
			break;
		case R.id.report_accident_submit:
			Log.v("time", "accident_submit");
			// The pressed look is never reset here, because the screen finishes once the report
			// returns.
			btn_report.setBackgroundResource(R.drawable.button_green_dn);

			reportEvent();
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// NONE equals Activity.RESULT_CANCELED, so a cancelled camera or crop does nothing.
		if (resultCode == NONE)
			return;

		// 拍照
		if (requestCode == PHOTOHRAPH) {
			// 设置文件保存路径这里放在跟目录下
			File picture = new File(imagePath);
			// The camera result is read from the file it was told to write, not from data, which
			// is why this step comes before the null check below.
			startPhotoZoom(Uri.fromFile(picture));
		}

		// Only the crop result needs data; it carries the bitmap.
		if (data == null)
			return;

		// 处理结果
		if (requestCode == PHOTORESOULT) {
			Bundle extras = data.getExtras();
			if (extras != null && extras.getParcelable("data") != null) {
				// return-data was requested, so the 340x340 bitmap comes back in the "data" extra.
				image = extras.getParcelable("data");
				
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// Quality 75; the bitmap is shown while the bytes are kept for upload.
				image.compress(Bitmap.CompressFormat.JPEG, 75, stream);
				
				imageView.setImageBitmap(image);
				
				imageByte = stream.toByteArray();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 裁剪图片方法实现
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 340);
		// With a 1:1 aspect the crop frame stays square, and the result is scaled to 340 by 340
		// pixels.
		intent.putExtra("outputY", 340);
		intent.putExtra("return-data", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imagePath)));
		startActivityForResult(intent, PHOTORESOULT);
	}

	// 直接调用后台服务
	private void reportEvent() {
		// The task starts before the dialog is shown; its onPostExecute closes the dialog if it is
		// still up. The dialog's cancel button has no listener, so it only hides the dialog and
		// the report continues.
		new ReportEventAsyncTask().execute("");
		
		//显示等待框
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.wait_dialog,
		(ViewGroup) findViewById(R.id.dialog_layout));
		//alertDialog生成
		wait_alertDialog = new AlertDialog.Builder(this)
		.setTitle("正在上报")
		.setView(layout)
		.setPositiveButton("取消", null)
		.show();
	}

	/**
	 * Written on the background thread, then read in onPostExecute and in the delayed reward call.
	 */
	String report_event_jsonResult;

	/**
	 * 上报异步加载
	 */
	private class ReportEventAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(String... params) {
			GetXMLByHTTP gxbh = new GetXMLByHTTP();
			String content = et_content.getText().toString();
			long startTime = System.currentTimeMillis();
			report_event_jsonResult = gxbh.reportEvent(speed,direction,degree,lat,lon,type,content,whichRoute,level,imageByte,ReportAccidentActivity.this);
			long endTime = System.currentTimeMillis();
			Log.v("tiem", "上报数据耗时" + (endTime-startTime));
			
			// Success means only a non-null, non-empty response; its content is not checked.
			if (report_event_jsonResult == null || "".equals(report_event_jsonResult)) {// 上报不成功
				return false;
			}else{
				return true;
			}
		}
		

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Toast.makeText(getApplicationContext(), "上报成功", Toast.LENGTH_LONG).show();
				
				// The Handler is created on the main thread, so the reward call runs there one
				// second later, after finish() below has been called.
				new Handler().postDelayed(new Runnable(){
	                public void run() {
	                	TransformController.getInstance().reportReward(report_event_jsonResult);
	                }
	 
	            }, 1000);
			} else {
				Toast.makeText(getApplicationContext(), "上报失败", Toast.LENGTH_LONG).show();
			}
			
			if(wait_alertDialog!=null && wait_alertDialog.isShowing()){
				wait_alertDialog.cancel();
			}
			
			// Reached on both success and failure, so a failed report also closes the screen.
			finish();
		}
	}

	@Override
	protected void onResume() {
		// Each report type is recorded as its own page, using the same type mapping as init;
		// onPause closes the record.
		switch (type) {
		case 3:
			StatisticsTool.onResume("101106", "");
			break;
		case 4:
			StatisticsTool.onResume("101107", "");
			break;
		default:
			StatisticsTool.onResume("101105", "");
		}
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		StatisticsTool.onPause();
		super.onPause();
	}
	
}
