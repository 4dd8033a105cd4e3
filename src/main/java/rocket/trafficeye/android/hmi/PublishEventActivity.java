/*
 * Shows a live back-camera preview with a square framing overlay and a grid of eleven event
 * options, then hands a picture to PublishEventInfoActivity. Tapping an option sets the type and
 * degree pair. Tapping the shutter autofocuses, shows a wait dialog and takes a JPEG, while the
 * gallery button asks another app for a 1:1 cropped image. Both paths put the bitmap in the static
 * PublishEventInfoActivity.bit, start that activity with type, degree and a "lon,lat" location
 * extra, finish this one, and one second later call postMessage(0, "") on
 * PublishEventInfoActivity.infoActivity. onResume opens the camera into the preview container, and
 * onPause removes the preview view, which releases the camera through MirrorView.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import rocket.trafficeye.android.hmi.util.StatisticsTool;

/**
 * Acts as PictureCallback so onPictureTaken receives the shutter's JPEG, as OnTouchListener for
 * pressed-state images, and as OnClickListener for the gallery button and the event options.
 */
public class PublishEventActivity extends Activity implements PictureCallback,
		OnTouchListener, OnClickListener {
	private static final String DEBUG_TAG = "PublishEventActivity";
	private ImageButton close;// 关闭按钮
	private ImageButton photos;// 从相册选择
	private ImageButton nextPage;// 下一页
	private ImageView takePhoto;// 拍照
	private FrameLayout mPreviewLayout;// 预览view容器
	private Camera mCam;// 摄像头实例
	/**
	 * Set by findFirstBackFacingCamera; stays 0 if the device lacks the camera feature and becomes
	 * -1 when no back-facing camera is found.
	 */
	private int mCameraId = 0;// 摄像头编号
	private MirrorView mCamPreview;// 摄像头预览view
	private RelativeLayout top, buttom, left, right, center, meng;
	/**
	 * JPEG bytes from the last onPictureTaken, decoded later by the delayed runnable there.
	 */
	byte[] images;
	private OrientationEventListener mOrientationListener; // 屏幕方向改变监听器
	/**
	 * Latest device angle in degrees from mOrientationListener; read only when rotating the taken
	 * picture.
	 */
	int orientations;
	/**
	 * Lives on the activity, so it is shared by every MirrorView: the first surfaceChanged only
	 * sets it, and later calls start the preview.
	 */
	boolean isStartPreview = false;
	/**
	 * Filled by initLayout in a fixed order; the array index is what onClick's switch compares
	 * with the RE_ constants.
	 */
	private RelativeLayout eventType[] = new RelativeLayout[11];// 事件选项
	// 事件种类与图片关联
	private final int RE_2B = 0;
	private final int RE_ACC1 = 1;
	private final int RE_ACC2 = 2;
	private final int RE_CON1 = 3;
	private final int RE_CON2 = 4;
	/**
	 * Index 5 (report_control1) matches RE_COR2 and gets degree 1, and index 6 (report_control2)
	 * matches RE_COR1 and gets degree 2.
	 */
	private final int RE_COR1 = 6;
	private final int RE_COR2 = 5;
	private final int RE_JAM1 = 7;
	private final int RE_JAM2 = 8;
	private final int RE_JAM3 = 9;
	private final int RE_STR = 10;
	// 下一页的参数传递
	int type = 5, degree = 1;
	String location;
	/**
	 * Last display orientation in degrees, written by setCameraDisplayOrientationAndSize.
	 */
	int drection;
	private AlertDialog mpDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.event_publish_layout);
		top = (RelativeLayout) findViewById(R.id.top);
		buttom = (RelativeLayout) findViewById(R.id.buttom);
		left = (RelativeLayout) findViewById(R.id.left);
		right = (RelativeLayout) findViewById(R.id.right);
		center = (RelativeLayout) findViewById(R.id.center);
		meng = (RelativeLayout) findViewById(R.id.meng);
		// 检测摄像头功能
		if (!getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			Toast.makeText(this, "No camera feature on this device",
					Toast.LENGTH_LONG).show();
		} else {
			mCameraId = findFirstBackFacingCamera();
			// With no back camera, mPreviewLayout stays null, so onResume opens no camera and the
			// shutter never gets its listeners.
			if (mCameraId >= 0) {
				// 如果使用后置摄像头
				mPreviewLayout = (FrameLayout) findViewById(R.id.camPreview);
				takePhoto = (ImageView) findViewById(R.id.publish_take_photo);
				// onTouch returns false for this view, so the click handler below still receives
				// the tap.
				takePhoto.setOnTouchListener(this);
				takePhoto.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The picture is taken whether or not focusing succeeded. The dialog
						// opened here is closed in onPictureTaken. The shutter takes no further
						// tap until onResume opens the camera again.
						takePhoto.setEnabled(false);
						mCam.autoFocus(new AutoFocusCallback() {

							@Override
							public void onAutoFocus(boolean success, Camera camera) {

								mCam.takePicture(null, null,
										PublishEventActivity.this);
								showProgressDialog("");
							}
						});
					}
				});

			} else {
				Toast.makeText(this, "No front facing camera found.",
						Toast.LENGTH_LONG).show();
			}
		}
		initLayout();
		// 加速度传感器监听
		Log.v("time", "现在是横屏");

		// Enabled in onResume and disabled in onPause; each callback overwrites orientations,
		// which onPictureTaken reads to pick the rotation.
		mOrientationListener = new OrientationEventListener(this) {

			@Override
			public void onOrientationChanged(int orientation) {
				orientations = orientation;
				Log.v("time", "现在是横屏" + orientation);
			}
		};
	}

	/**
	 * 根据当前分辨设置取得拍照位图尺寸
	 */
	private Size getCurrentScreenSize(List<Size> sizes, int rate) {
		// Picks the size whose width is nearest Main.nowWidth * rate; on a tie the earlier entry
		// wins because only a strictly smaller gap replaces the minimum. Example: nowWidth 720,
		// rate 1, widths 640, 800, 1280 give gaps 80, 80, 560 and return 640. Null or empty input
		// returns null.
		if (sizes != null && sizes.size() > 0) {
			int targetWidth = Main.nowWidth * rate;
			int[] gaps = new int[sizes.size()];
			int i = 0;
			for (Size s : sizes) {
				gaps[i++] = Math.abs(s.width - targetWidth);
			}
			int minGap = 0;
			int minIndex = 0;
			for (int j = 0; j < gaps.length; j++) {
				if (j == 0) {
					minGap = gaps[j];
					minIndex = 0;
				} else {
					if (gaps[j] < minGap) {
						minGap = gaps[j];
						minIndex = j;
					}
				}
			}
			return sizes.get(minIndex);
		} else {
			return null;
		}
	}

	/**
	 * Binds the close button to onTouch, and the gallery button plus each option to onClick; the
	 * array slots must match the RE_ constants used in onClick.
	 */
	public void initLayout() {
		close = (ImageButton) findViewById(R.id.publish_event_close);
		close.setOnTouchListener(this);
		photos = (ImageButton) findViewById(R.id.publish_photos);
		photos.setOnClickListener(this);
		eventType[0] = (RelativeLayout) findViewById(R.id.report_2b);
		eventType[0].setOnClickListener(this);
		eventType[1] = (RelativeLayout) findViewById(R.id.report_accident1);
		eventType[1].setOnClickListener(this);
		eventType[2] = (RelativeLayout) findViewById(R.id.report_accident2);
		eventType[2].setOnClickListener(this);
		eventType[3] = (RelativeLayout) findViewById(R.id.report_construction1);
		eventType[3].setOnClickListener(this);
		eventType[4] = (RelativeLayout) findViewById(R.id.report_construction2);
		eventType[4].setOnClickListener(this);
		eventType[5] = (RelativeLayout) findViewById(R.id.report_control1);
		eventType[5].setOnClickListener(this);
		eventType[6] = (RelativeLayout) findViewById(R.id.report_control2);
		eventType[6].setOnClickListener(this);
		eventType[7] = (RelativeLayout) findViewById(R.id.report_jam1);
		eventType[7].setOnClickListener(this);
		eventType[8] = (RelativeLayout) findViewById(R.id.report_jam2);
		eventType[8].setOnClickListener(this);
		eventType[9] = (RelativeLayout) findViewById(R.id.report_jam3);
		eventType[9].setOnClickListener(this);
		eventType[10] = (RelativeLayout) findViewById(R.id.report_street);
		eventType[10].setOnClickListener(this);
	}

	/** 查找第一个后置摄像头 */
	private int findFirstBackFacingCamera() {
		// Stays -1 when no camera reports CAMERA_FACING_BACK or when the camera query throws,
		// since the exception is swallowed.
		int foundId = -1;
		try {
			int numCams = Camera.getNumberOfCameras();
			for (int camId = 0; camId < numCams; camId++) {
				CameraInfo info = new CameraInfo();
				Camera.getCameraInfo(camId, info);
				if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
					Log.d(DEBUG_TAG, "Found front facing camera");
					foundId = camId;
					break;
				}
			}
		} catch (Exception e) {
		}

		return foundId;
	}

	/** 在容器中加载摄像头预览 */
	private void startCameraInLayout(FrameLayout layout, int cameraId) {
		// Releases a camera still held by this field before opening another.
		if (mCam != null) {
			mCam.release();
		}
		try {
			// If the chosen id cannot be opened, Camera.open() opens the first back-facing camera
			// instead. It returns null when there is none, and throws too when another app holds
			// the camera; then no preview is added.
			mCam = Camera.open(cameraId);
		} catch (RuntimeException e) {
			try {
				mCam = Camera.open();
			} catch (RuntimeException e1) {
				mCam = null;
			}
		}
		// The new view receives the camera and configures it from its surface callbacks.
		if (mCam != null) {
			mCamPreview = new MirrorView(this, mCam);
			layout.addView(mCamPreview);
		}
	}

	/** Camera preview view */
	public class MirrorView extends SurfaceView implements
			SurfaceHolder.Callback {
		private SurfaceHolder mHolder;
		private Camera mCamera;

		public MirrorView(Context context, Camera camera) {
			super(context);
			mCamera = camera;

			mHolder = getHolder();
			mHolder.addCallback(this);
			// Push-buffer type lets the camera feed frames into the surface; newer platforms set
			// this themselves and ignore the call.
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		public void surfaceCreated(SurfaceHolder holder) {
			try {
				// Only attaches the surface; the preview is started from surfaceChanged.
				mCamera.setPreviewDisplay(holder);
			} catch (Exception error) {
				Log.d(DEBUG_TAG, "Error starting mPreviewLayout: "
						+ error.getMessage());
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			// Runs when the view is removed in onPause or onResume: stops and releases the camera
			// and clears this view's reference to it.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}

		private int getAndroidSDKVersion() {
			int version = 0;
			try {
				// Build.VERSION.SDK is a string; a value that does not parse leaves 0, which skips
				// the API 14 branch below.
				version = Integer.valueOf(android.os.Build.VERSION.SDK);
			} catch (NumberFormatException e) {
			}
			return version;
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {
			if (mHolder.getSurface() == null) {
				return;
			}

			try {
				// The preview is stopped before parameters change; a failure, such as no preview
				// running, is ignored.
				mCamera.stopPreview();
			} catch (Exception e) {
			}
			int sdklevel = getAndroidSDKVersion();
			try {

				Camera.Parameters parameters = mCamera.getParameters();
				parameters.setPictureFormat(ImageFormat.JPEG);

				// Sizes the view to the full width and five sixths of the height from Main; a
				// 1280-pixel height gives 1280*5/6 = 1066 with integer division.
				FrameLayout.LayoutParams pParams = new FrameLayout.LayoutParams(Main.nowWidth,
						Main.nowHeight * 5 / 6);
				setLayoutParams(pParams);
				mCamera.setParameters(parameters);
				setCameraDisplayOrientationAndSize();
				mCamera.setPreviewDisplay(mHolder);
				if (isStartPreview == false) {
					isStartPreview = true;
				} else {
					mCamera.startPreview();
				}
				// cancelAutoFocus is called only on API level 14 and above.
				if (sdklevel >= 14) {
					mCamera.cancelAutoFocus();
				}
			} catch (Exception error) {
				Log.d(DEBUG_TAG, "Error starting mPreviewLayout: "
						+ error.getMessage());
			}
		}

		public void setCameraDisplayOrientationAndSize() {
			int result = getDrection();
			mCamera.setDisplayOrientation(result);
			drection = result;
			// Reads the preview size through the activity's mCam, the same camera that
			// startCameraInLayout gave this view.
			Camera.Size previewSize = mCam.getParameters().getPreviewSize();

			// At 90 or 270 degrees the preview is shown sideways, so the buffer takes height and
			// width swapped; a 1280x720 preview gives 720x1280.
			if (result == 90 || result == 270) {
				mHolder.setFixedSize(previewSize.height, previewSize.width);
			} else {
				mHolder.setFixedSize(previewSize.width, previewSize.height);
			}
			// The clear center square takes the shorter side of meng, e.g. 720 for a 720x1066
			// container, and the four border panels around it are dimmed to alpha 150 of 255.
			int width = meng.getWidth();
			if (meng.getWidth() > meng.getHeight()) {
				width = meng.getHeight();
			}

			top.getBackground().setAlpha(150);
			buttom.getBackground().setAlpha(150);
			left.getBackground().setAlpha(150);
			right.getBackground().setAlpha(150);
			ViewGroup.LayoutParams laytoutParams = center.getLayoutParams();
			laytoutParams.height = width;
			laytoutParams.width = width;

			center.setLayoutParams(laytoutParams);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		StatisticsTool.onPause();
		// Removing the preview view destroys its surface, and MirrorView.surfaceDestroyed then
		// stops and releases the camera.
		if (mPreviewLayout != null) {
			mPreviewLayout.removeAllViews();
		}
		if (mOrientationListener!=null) {
			mOrientationListener.disable();
		}
		
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		// 加速度传感器启监听
		if (mOrientationListener!=null) {
			mOrientationListener.enable();
		}
		StatisticsTool.onResume("101108", "");
		super.onResume();

		MobclickAgent.onResume(this);
		// The old preview is removed first so that only one MirrorView holds the newly opened
		// camera. The shutter works only while a camera is open.
		if (mPreviewLayout != null) {
			mPreviewLayout.removeAllViews();
			startCameraInLayout(mPreviewLayout, mCameraId);
			takePhoto.setEnabled(mCam != null);
		}
	}

	// 拍照后回调
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {

		// Closes the wait dialog opened in the autofocus callback.
		disMissProgressDialog();
		this.images = data;
		// Decoding, rotating and cropping run one second later on this thread's looper, after the
		// next screen has been started and this activity finished below.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				try {

					BitmapFactory.Options opts = new BitmapFactory.Options();
					// RGB_565 uses 2 bytes per pixel instead of 4, halving memory for the decoded
					// photo.
					opts.inPreferredConfig = Config.RGB_565;
					Bitmap bmp = BitmapFactory.decodeByteArray(images, 0,
							images.length, opts);
					Matrix matrixs = new Matrix();

					// Maps the device angle to a rotation: 326 to 359 or up to 45 rotates 90, 46
					// to 135 rotates 180, 136 to 224 rotates 270, and 225 to 325 not at all; e.g.
					// 100 gives 180. An unknown angle of -1 falls in the first range.
					if (orientations > 325 || orientations <= 45) {
						Log.v("time", "Surface.ROTATION_0;" + orientations);
						matrixs.setRotate(90);
					} else if (orientations > 45 && orientations <= 135) {
						Log.v("time", " Surface.ROTATION_270" + orientations);
						matrixs.setRotate(180);
					} else if (orientations > 135 && orientations < 225) {
						Log.v("time", "Surface.ROTATION_180;" + orientations);
						matrixs.setRotate(270);
					} else {
						Log.v("time", "Surface.ROTATION_90" + orientations);
						matrixs.setRotate(0);
					}
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
							bmp.getHeight(), matrixs, true);
					// Crops to a centered square, scaled to 640x640 when both sides exceed 640.
					Bitmap croppedImage = ImageCrop(bmp);
					if (bmp != null) {
						bmp.recycle();
						System.gc();
					}
					// The bitmap travels through a static field rather than the intent, and then
					// postMessage(0, "") is called on the info screen's static instance.
					PublishEventInfoActivity.bit = croppedImage;
					PublishEventInfoActivity.infoActivity.postMessage(0, "");
				} catch (OutOfMemoryError e) {
					// Only OutOfMemoryError is caught; the user gets a toast and no bitmap is
					// assigned.
					Toast.makeText(PublishEventActivity.this, "图片处理异常，请谅解！", Toast.LENGTH_LONG).show();
				}

			}
		}, 1000);

		// The info screen starts right away with the option pair and a "lon,lat" location, before
		// the delayed bitmap work has run.
		Intent inte = new Intent();

		Bundle bun = new Bundle();
		bun.putInt("type", type);
		bun.putInt("degree", degree);
		bun.putString("location", TrafficeyeOlApp.lon02frombaidu + ","
				+ TrafficeyeOlApp.lat02frombaidu);
		inte.setClass(PublishEventActivity.this, PublishEventInfoActivity.class);
		inte.putExtras(bun);
		startActivity(inte);
		finish();

	}

	int getDrection() {
		CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		int rotation = this.getWindowManager().getDefaultDisplay()
				.getRotation();
		// Surface.ROTATION_* values are 0 to 3, so multiplying by 90 already gives the degrees;
		// the switch sets the same values explicitly.
		int degrees = rotation * 90;
		switch (rotation) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		int result;
		// Front cameras add and then mirror, back cameras subtract. A back sensor at 90 with
		// display rotation 90 gives (90 - 90 + 360) % 360 = 0; a front sensor at 270 with rotation
		// 0 gives (360 - 270) % 360 = 90.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;

		}
		Log.v("time", "1111111111111" + result);
		return result;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		switch (v.getId()) {
		case R.id.publish_event_close:
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.icon_close_pressed);
				break;
			// On release, restores the normal image and closes this screen without handing
			// anything on.
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.icon_close);
				finish();// 结束当前界面
				break;
			default:
				break;
			}
			break;
		// Builds the same hand-off as a taken picture but assigns no bitmap in this branch.
		case R.id.publish_next:
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.icon_forward_pressed);

				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.icon_forward);
				Intent inte = new Intent();
				Bundle bun = new Bundle();
				// 获取选项的参数传递
				bun.putString("location", TrafficeyeOlApp.lon02frombaidu + ","
						+ TrafficeyeOlApp.lat02frombaidu);
				bun.putInt("type", type);
				bun.putInt("degree", degree);
				inte.setClass(PublishEventActivity.this,PublishEventInfoActivity.class);
				inte.putExtras(bun);
				startActivity(inte);
				finish();
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						PublishEventInfoActivity.infoActivity.postMessage(0, "");
					}
				}, 1000);

				break;
			default:
				break;
			}
		default:
			break;
		}
		// Returning false leaves the tap to the views' click listeners.
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.publish_photos) {
			// Asks an image picker for a 1:1 crop at 640x640 returned inline as data; the result
			// arrives in onActivityResult with request code 0.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			intent.putExtra("crop", "true");

			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);

			intent.putExtra("outputX", 640);
			intent.putExtra("outputY", 640);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, 0);
		} else {
			// Highlights the tapped option with photo_shape2 and resets all others to photo_shape,
			// so only one looks selected; the matched index chooses the type and degree.
			for (int i = 0; i < eventType.length; i++) {

				if (v.getId() == eventType[i].getId()) {
					eventType[i].setBackgroundResource(R.drawable.photo_shape2);
					switch (i) {
					case RE_2B:
						type = 5;
						degree = 3;
						break;
					case RE_ACC1:/* 1 */
						type = 2;
						degree = 1;
						break;
					case RE_ACC2:
						type = 2;
						degree = 2;
						break;
					case RE_CON1:
						type = 3;
						degree = 1;
						break;
					case RE_CON2:
						type = 3;
						degree = 2;
						break;
					case RE_COR2:/* 5 */
						type = 4;
						degree = 1;
						break;
					case RE_COR1:
						type = 4;
						degree = 2;
						break;
					case RE_JAM1:
						type = 1;
						degree = 0;
						break;
					case RE_JAM2:
						type = 1;
						degree = 1;
						break;
					case RE_JAM3:
						type = 1;
						degree = 2;
						break;
					case RE_STR:
						type = 5;
						degree = 1;
						break;
					default:
						break;
					}

				} else {
					eventType[i].setBackgroundResource(R.drawable.photo_shape);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code is handled; a cancel or failure shows a toast and stays on this screen.
		if (resultCode == Activity.RESULT_OK) {
			
			Bitmap bmp = null;
			// A picked file comes as a uri and is decoded through the content resolver; a crop
			// result without a uri carries the bitmap in the "data" extra.
			Uri uri = data.getData();
			if (uri != null) {
				ContentResolver cr = this.getContentResolver();
				try {
					if (bmp != null) {
						bmp.recycle();
					}
					try (InputStream in = cr.openInputStream(uri)) {
						bmp = BitmapFactory.decodeStream(in);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}  catch (OutOfMemoryError e) {
					// On memory exhaustion the stream is reopened and decoded at half width and
					// height (inSampleSize 2, a quarter of the pixels) in RGB_565.
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inPreferredConfig = Config.RGB_565;
					opts.inSampleSize = 2;
					try (InputStream in = cr.openInputStream(uri)) {
						bmp = BitmapFactory.decodeStream(in,null,opts);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				} 
			} else {
				Bundle extras = data.getExtras();
				bmp = (Bitmap) extras.get("data");
			}
			// Null if decoding failed; the hand-off below proceeds the same way as for a taken
			// picture.
			PublishEventInfoActivity.bit = bmp;
			Intent inte = new Intent();
			Bundle bun = new Bundle();
			bun.putString("location", TrafficeyeOlApp.lon02frombaidu + ","
					+ TrafficeyeOlApp.lat02frombaidu);
			bun.putInt("type", type);
			bun.putInt("degree", degree);
			inte.setClass(PublishEventActivity.this,
					PublishEventInfoActivity.class);
			inte.putExtras(bun);
			startActivity(inte);
			finish();
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					PublishEventInfoActivity.infoActivity.postMessage(0, "");
				}
			}, 1000);

		} else {
			Toast.makeText(this, "请重新选择图片", Toast.LENGTH_SHORT).show();
		}
	}

	public void showProgressDialog(String str) {

		LayoutInflater inflater = getLayoutInflater();
		// The cancel button only dismisses the dialog; the capture already requested goes on.
		View layout = inflater.inflate(R.layout.wait_dialog,
				(ViewGroup) findViewById(R.id.dialog_layout));
		mpDialog = new AlertDialog.Builder(PublishEventActivity.this)
				.setTitle("正在获取图片中...").setView(layout)
				.setPositiveButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						disMissProgressDialog();
					}
				}).show();
	}

	public void disMissProgressDialog() {
		// Does nothing before the first showProgressDialog.
		if (mpDialog != null)
			mpDialog.dismiss();
	}

	/**
	 * 对图片进行裁剪
	 */
	public static Bitmap ImageCrop(Bitmap bitmap) {
		int w = bitmap.getWidth(); // 得到图片的宽，高
		int h = bitmap.getHeight();
		// The side is the shorter edge and the offset centers it: 1920x1080 gives side 1080 at x =
		// 420, y = 0.
		int wh = w > h ? h : w;// 裁切后所取的正方形区域边长
		int retX = w > h ? (w - h) / 2 : 0;// 基于原图，取正方形左上角x坐标
		int retY = w > h ? 0 : (h - w) / 2;

		Bitmap square = Bitmap.createBitmap(bitmap, retX, retY, wh, wh, null,
				false);

		// With both edges over 640 the square is scaled by 640 / side, e.g. 640/1080 ≈ 0.593, to
		// 640x640.
		if (w > 640 && h > 640) {
			float scaleWidth = 640.0f / wh;
			float scaleHeight = 640.0f / wh;
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight);
			return Bitmap.createBitmap(square, 0, 0, wh, wh, matrix,
					true);
		}

		// Otherwise the same centered square is cut from the source unscaled; 800x600 gives a
		// 600x600 square at x = 100.
		return Bitmap.createBitmap(bitmap, retX, retY, wh, wh, null, false);

	}

}
