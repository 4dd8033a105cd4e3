/*
 * Collects a traffic-jam report and sends it to a server. onCreate takes the position, level,
 * type, speed and direction from the launching intent. The buttons then set the jam degree and the
 * lane, and tapping the image opens the camera; the photo is cropped and kept as JPEG bytes.
 * Submit runs ReportEventAsyncTask, which passes all these fields to GetXMLByHTTP.reportEvent off
 * the main thread while a wait dialog shows. On a non-empty reply the screen closes, and one
 * second later the reply goes to TransformController.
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
import android.widget.Toast;

import com.vallavia.GetXMLByHTTP;

import java.io.ByteArrayOutputStream;
import java.io.File;

import rocket.trafficeye.android.hmi.controller.TransformController;
import rocket.trafficeye.android.hmi.util.StatisticsTool;

public class ReportJamActivity extends Activity implements
		View.OnClickListener, View.OnTouchListener {
	public static final int NONE = 0;
	public static final int PHOTOHRAPH = 1;// 拍照
	public static final int PHOTORESOULT = 3;// 结果
	public static final String IMAGE_UNSPECIFIED = "image/*";
	ImageButton btn_back, degree1, degree2, degree3;
	ImageView imageView;
	Button btn_report;
	ImageButton btn_position;
	EditText et_content;

	AlertDialog wait_alertDialog;
	/**
	 * Both the camera and the crop intent write to this one file on external storage, so the crop
	 * reads the photo the camera just saved.
	 */
	String imagePath = Environment.getExternalStorageDirectory()+ "/temp.jpg";

	Bitmap image;
	/**
	 * Stays null until a crop result arrives, and it is passed to the upload as it stands.
	 */
	byte[] imageByte;
	/**
	 * Lane sent with the report, either 1 or 2, chosen by the lane button.
	 */
	int whichRoute =1;
	float lon = 0, lat = 0;
	int level = 0, type = 0;
	float speed = 0, direction = 0;
	/**
	 * Toggle flag for the lane button: 0 shows lane 1 and 1 shows lane 2.
	 */
	int mark = 0;
	/**
	 * Stays 4 until a degree button is pressed; the three buttons set 0, 1 or 2.
	 */
	int degree = 4;
	/**
	 * Written on the background thread, then read in onPostExecute and in the delayed reward
	 * callback.
	 */
	String report_event_jsonResult = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();

		// A key missing from the bundle reads as 0, matching the field defaults.
		lon = bundle.getFloat("lon");
		lat = bundle.getFloat("lat");
		level = bundle.getInt("level");
		type = bundle.getInt("type");
		speed = bundle.getFloat("speed");
		direction = bundle.getFloat("direction");
		
		Log.v("time", "lon" + lon);
		Log.v("time", "lat" + lat);

		setContentView(R.layout.report_jam_layout);
		init();
	}

	public void init() {
		btn_back = (ImageButton) findViewById(R.id.report_jam_close);
		btn_report = (Button) findViewById(R.id.report_jam_submit);
		btn_position = (ImageButton) findViewById(R.id.report_jam_lane);
		et_content = (EditText) findViewById(R.id.report_jam_content);
		imageView = (ImageView) findViewById(R.id.report_jam_camera);

		degree1 = (ImageButton) findViewById(R.id.report_jam_degree1);
		degree2 = (ImageButton) findViewById(R.id.report_jam_degree2);
		degree3 = (ImageButton) findViewById(R.id.report_jam_degree3);
		btn_back.setOnTouchListener(this);
		btn_report.setOnClickListener(this);
		btn_position.setOnClickListener(this);
		degree1.setOnClickListener(this);
		degree2.setOnClickListener(this);
		degree3.setOnClickListener(this);
		imageView.setOnClickListener(this);

	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getAction();
		switch (view.getId()) {
		case R.id.report_jam_close:
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// The pressed image is swapped in by hand on ACTION_DOWN and restored on
				// ACTION_UP.
				view.setBackgroundResource(R.drawable.icon_close_pressed);
				break;
			case MotionEvent.ACTION_UP:
				view.setBackgroundResource(R.drawable.icon_close);
				Log.v("time", "report_jam_back");
				// The bitmap is recycled as the screen closes, once the ImageView no longer
				// draws it.
				this.finish();
				if (image != null) {
					imageView.setImageBitmap(null);
					image.recycle();
				}
				break;
			}
			break;

		}
		// Returning true consumes every touch event, so the close button never receives a click
		// callback.
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.report_jam_submit:
			Log.v("time", "report_event_report");
			btn_report.setBackgroundResource(R.drawable.button_green_dn);
			reportEvent();
			break;
		case R.id.report_jam_lane:
			Log.v("time", "report_event");
			// Each tap flips the lane: from mark 0 it shows lane 2 and sets mark to 1; the next
			// tap returns to lane 1 and mark 0.
			if (mark == 1) {
				btn_position.setImageResource(R.drawable.report_lane1);
				whichRoute = 1;
				mark = 0;
			} else {
				btn_position.setImageResource(R.drawable.report_lane2);
				whichRoute = 2;
				mark++;
			}
			break;
		case R.id.report_jam_degree1:
			Log.v("time", "event_degree1");
			degree1.setImageResource(R.drawable.report_jam1_dn);
			degree2.setImageResource(R.drawable.report_jam2_up);
			degree3.setImageResource(R.drawable.report_jam3_up);
			// Each degree button highlights itself, resets the other two and stores its own value.
			degree = 0;
			break;

		case R.id.report_jam_degree2:
			Log.v("time", "event_degree2");
			degree2.setImageResource(R.drawable.report_jam2_dn);
			degree1.setImageResource(R.drawable.report_jam1_up);
			degree3.setImageResource(R.drawable.report_jam3_up);
			degree = 1;
			break;
		case R.id.report_jam_degree3:
			Log.v("time", "event_degree3");
			degree3.setImageResource(R.drawable.report_jam3_dn);
			degree2.setImageResource(R.drawable.report_jam2_up);
			degree1.setImageResource(R.drawable.report_jam1_up);
			degree = 2;
			break;
		case R.id.report_jam_camera:
			Log.v("time", "report_event_camera");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(imagePath)));
			startActivityForResult(intent, PHOTOHRAPH);

			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 0 is Activity.RESULT_CANCELED, so a cancelled camera or crop changes
		// nothing.
		if (resultCode == NONE)
			return;
		if (requestCode == PHOTOHRAPH) {
			// 设置文件保存路径这里放在跟目录下
			File picture = new File(imagePath);
			// A finished photo goes straight to the crop screen, whose result comes back under
			// PHOTORESOULT.
			startPhotoZoom(Uri.fromFile(picture));
		}

		// A camera result with no intent stops here; with an intent it falls through, and the
		// PHOTORESOULT check below skips it.
		if (data == null)
			return;
		if (requestCode == PHOTORESOULT) {
			Bundle extras = data.getExtras();
			if (extras != null && extras.getParcelable("data") != null) {
				image = extras.getParcelable("data");
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Quality 75 JPEG bytes are what gets uploaded, while the bitmap itself is only
				// shown in the view.
				image.compress(Bitmap.CompressFormat.JPEG, 75, baos);
				imageView.setImageBitmap(image);
				imageByte = baos.toByteArray();

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 剪裁图片
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*"); // uri是照片的Uri
		// 下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
		intent.putExtra("crop", "true");

		// aspectX,aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		// A 1:1 ratio with a 340 by 340 output gives a square thumbnail, and return-data puts it
		// in the result extras under "data".
		intent.putExtra("aspectY", 1);

		// outputX,outputY 是裁剪图片宽高
		intent.putExtra("outputX", 340);
		intent.putExtra("outputY", 340);
		intent.putExtra("return-data", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(imagePath)));
		startActivityForResult(intent, PHOTORESOULT);
	}

	private void reportEvent() {
		// The task starts before the dialog is built, and its "取消" button has no listener, so it
		// only closes the dialog.
		new ReportEventAsyncTask().execute("");
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.wait_dialog, (ViewGroup)findViewById(R.id.dialog_layout));
		wait_alertDialog = new AlertDialog.Builder(this).setTitle("正在上报")
				.setView(layout).setPositiveButton("取消", null).show();

	}

	private class ReportEventAsyncTask extends
			AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... params) {
			
			GetXMLByHTTP gxbh = new GetXMLByHTTP();
			String content = et_content.getText().toString();
			
			long time_start = System.currentTimeMillis();
			report_event_jsonResult = gxbh.reportEvent(speed,
					direction, degree, lat, lon, type, content, whichRoute,
					level, imageByte,ReportJamActivity.this);
			long time_end = System.currentTimeMillis();
			Log.v("time", "上报数据耗时"+(time_end - time_start));
			// Any non-null, non-empty reply counts as success, whatever its content.
			if (report_event_jsonResult != null
					&& !"".equals(report_event_jsonResult))
				return true;
			else
				return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (wait_alertDialog != null && wait_alertDialog.isShowing())
				wait_alertDialog.cancel();
			// The toasts use the application context because the activity is already finishing.
			ReportJamActivity.this.finish();
			if (result) {
				Toast.makeText(getApplicationContext(), "上报成功",
						Toast.LENGTH_LONG).show();
				// The Handler is made on the main thread, since onPostExecute runs there, so the
				// reward call runs there 1000 ms later.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						TransformController
								.getInstance()
								.reportReward(
										report_event_jsonResult);
					}
					
				}, 1000);

			} else {
				Toast.makeText(getApplicationContext(), "上报失败",
						Toast.LENGTH_LONG).show();
			}
		}

	}

	@Override
	protected void onResume() {
		// Reports this screen to StatisticsTool when it becomes visible, paired with onPause
		// below.
		StatisticsTool.onResume("101104", "");
		super.onResume();
	}

	@Override
	protected void onPause() {
		StatisticsTool.onPause();
		super.onPause();
	}

}
