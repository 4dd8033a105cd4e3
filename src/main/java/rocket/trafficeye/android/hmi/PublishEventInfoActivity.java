/*
 * Collects the text and optional photo for one traffic event report and sends it to a server.
 * onCreate reads type, degree and a "lon,lat" location from the launching intent, prefills the
 * text box and opens a progress dialog. That dialog closes only when message 0 reaches mHandler,
 * which downscales the static bit, previews it and PNG-encodes it into imageByte. Tapping publish
 * shows a wait dialog and starts ReportEventAsyncTask. It sends the text, coordinates and
 * imageByte in the background. On result code 0 it stores any returned user info, schedules a
 * reward call a second later and closes the screen.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.vallavia.GetXMLByHTTP;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;

import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.controller.TransformController;
import rocket.trafficeye.android.hmi.util.StatisticsTool;

/**
 * 上报信息搜集
 */
public class PublishEventInfoActivity extends Activity implements View.OnTouchListener, View.OnClickListener {
    private EditText info;
    private ImageButton close;
    private ImageButton back;
    private TextView publish;
    private ImageView preview;
    /**
     * Event category from the intent extra; the prefill switch in onCreate handles 1 to 5, and the
     * value is also sent as the report type.
     */
    int type = 1;
    /**
     * Severity within the category; combined with type to choose the prefilled text, and sent with
     * the report.
     */
    int degree = 0;

    /**
     * Limit in calculateLength units, where printable ASCII counts half, so up to 280 ASCII
     * characters or 140 other characters fit.
     */
    int MAX_COUNT = 140;
    /**
     * Written by doInBackground on the worker thread, then read by onPostExecute and by the
     * delayed reward runnable.
     */
    String report_event_jsonResult = "";
    private ProgressDialog mpDialog;

    /**
     * Stay 0 when the intent carries no location, and are sent as 0 in that case.
     */
    float lon = 0;
    float lat = 0;
    /**
     * level, speed and direction stay 0 and eventIndex stays 1 in this class; reportEvent receives
     * them unchanged.
     */
    int level = 0;
    int speed = 0;
    int direction = 0;
    int eventIndex = 1;

    /**
     * PNG bytes of the preview image; stays null until message 0 is handled with a non-null bit,
     * and is passed to reportEvent as it is.
     */
    public byte[] imageByte;
    public static String fileName;
    /**
     * Set to this in onResume and cleared in onPause, so it is non-null only while this screen is
     * in the foreground.
     */
    public static PublishEventInfoActivity infoActivity = null;

    String location;

    /**
     * Static image to preview; mHandler may replace it with a scaled copy, and onDestroy recycles
     * and clears it.
     */
    public static Bitmap bit;

    /**
     * update ui handle .
     */
    public final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // preview
                    if (bit != null) {
                        try {
                            int bmpwidth = bit.getWidth();
                            int bmpheight = bit.getHeight();

                            if (bmpwidth <= 640 && bmpheight <= 640) {
                                preview.setImageBitmap(bit);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                bit.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                imageByte = baos.toByteArray();
                            } else {
                                // Width and height are scaled separately to exactly 640, e.g.
                                // 1280x960 uses factors 0.5 and 0.667 and becomes 640x640; an
                                // image over the limit on one side only is stretched on the other,
                                // e.g. 1280x480 gets height factor 1.333.
                                float scaleWidth = ((float) 640) / bmpwidth;
                                float scaleHeight = ((float) 640) / bmpheight;

                                // 创建操作图片用的matrix对象
                                Matrix matrix = new Matrix();
                                matrix.preScale(scaleWidth, scaleHeight);

                                // 创建新的图片
                                bit = Bitmap.createBitmap(bit, 0, 0, bmpwidth, bmpheight, matrix, true);

                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                bit.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                imageByte = baos.toByteArray();

                                preview.setImageBitmap(bit);
                            }
                        } catch (OutOfMemoryError e) {
                            Toast.makeText(PublishEventInfoActivity.this, "图片处理异常，请谅解！", Toast.LENGTH_LONG).show();
                        }
                    }
                    disMissProgressDialog();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Queues a message for mHandler so the image work and dialog dismissal run on the main thread
     * whatever thread calls this; param becomes msg.obj, which the handler does not read.
     */
    public void postMessage(int msg, Object param) {
        Message message = mHandler.obtainMessage(msg, param);
        message.sendToTarget();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_publish_info_layout);

        // getExtras returns null for an intent without extras, so the reads below need them; a
        // missing type key reads as 0 and gets no prefilled text.
        Bundle bun = getIntent().getExtras();
        type = bun.getInt("type");
        degree = bun.getInt("degree");
        location = bun.getString("location");

        info = (EditText) findViewById(R.id.publish_event_text);
        close = (ImageButton) findViewById(R.id.publish_event_close);
        close.setOnTouchListener(this);
        back = (ImageButton) findViewById(R.id.publish_back);
        back.setOnTouchListener(this);
        publish = (TextView) findViewById(R.id.publish);
        publish.setOnClickListener(this);
        info.addTextChangedListener(mTextWatcher);
        preview = (ImageView) findViewById(R.id.preview);

        // An unknown type or degree leaves the box empty; an empty box is replaced by its hint
        // when the report is sent.
        switch (type) {
            case 1:
                switch (degree) {
                    case 0:
                        info.setText("一路畅通，走你！");
                        break;
                    case 1:
                        info.setText("走走停停，累死朕了。");
                        break;
                    case 2:
                        info.setText("走走停停，累死朕了。");
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (degree) {
                    case 1:
                        info.setText("小事故，赶紧挪路边儿去吧，别占着路了。");
                        break;
                    case 2:
                        info.setText("喔！！大事故！大家绕着点。");
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (degree) {
                    case 1:
                        info.setText("有人施工，大家注意避让。");
                        break;
                    case 2:
                        info.setText("路上来一大工地，灰多路差车挤车啦。");
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (degree) {
                    case 1:
                        info.setText("啥事儿啊，又把俺们往路边赶？");
                        break;
                    case 2:
                        info.setText("匝道封闭了，上不了高架。");
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (degree) {
                    case 1:
                        info.setText("路上拍街景，这算街拍嘛？！");
                        break;
                    case 2:
                        info.setText("大河向东流啊，大家听我一声吼啊~~");
                        break;
                    case 3:
                        info.setText("我去~~会开车吗？曝光他（ya）的！");
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // The location is "lon,lat": e.g. "116.3,39.9" gives lon 116.3 and lat 39.9.
        if (location != null) {
            lon = (float) (Float.valueOf(location.split(",")[0]) * 1E6 / 1E6);
            lat = (float) (Float.valueOf(location.split(",")[1]) * 1E6 / 1E6);
        } else {
            Toast.makeText(this, "未获取定位信息！", Toast.LENGTH_LONG).show();
        }

        // Stays up until mHandler handles message 0; it is cancelable, so the user can also
        // dismiss it.
        showProgressDialog("获取上报信息中......");
    }

    /**
     * Returns the larger rounded ratio of source to requested size: e.g. a 3000x4000 source with a
     * 640x640 request gives width ratio round(4.69)=5 and height ratio round(6.25)=6, so 6; a
     * source within the request gives 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 源图片的高度和宽度
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;
        }
        return inSampleSize;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // bit is static and the preview shows it until the screen is gone.
        if (bit != null) {
            bit.recycle();
            System.gc();
            bit = null;
        }
    }

    @Override
    protected void onPause() {
        StatisticsTool.onPause();
        infoActivity = null;
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        infoActivity = this;
        // The second argument joins type, degree and coordinates, e.g. type 2, degree 1 at
        // 116.3,39.9 gives "2|1|116.3 39.9".
        StatisticsTool.onResume("101111", type + "|" + degree + "|" + lon + " " + lat);
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the event unconsumed; each button shows its pressed image on
        // down, restores it on up and closes the screen.
        int action = event.getAction();
        switch (v.getId()) {
            case R.id.publish_event_close:
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.icon_close_pressed);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundResource(R.drawable.icon_close);
                        finish();
                        break;
                    default:
                        break;
                }
                break;
            case R.id.publish_back:
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        v.setBackgroundResource(R.drawable.icon_back_pressed);
                        break;
                    case MotionEvent.ACTION_UP:
                        v.setBackgroundResource(R.drawable.icon_back);
                        finish();
                        break;
                    default:
                        break;
                }
            default:
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.publish:
                // Both background changes happen in one main-thread call around reportEvent, which
                // only starts the task and returns.
                v.setBackgroundResource(R.drawable.photo_shape2);
                reportEvent();
                v.setBackgroundResource(R.drawable.photo_shape);
                break;
            default:
                break;
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        private int editStart;
        private int editEnd;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The cursor position sets where deletion starts, so over-long text is trimmed just
            // before the cursor rather than at the end.
            editStart = info.getSelectionStart();
            editEnd = info.getSelectionEnd();
            // The watcher is removed while it edits s, since s.delete would otherwise call
            // afterTextChanged again from inside itself.
            info.removeTextChangedListener(mTextWatcher);
            // 注意这里只能每次都对整个EditText的内容求长度，不能对删除的单个字符求长度
            // 因为是中英文混合，单个字符而言，calculateLength函数都会返回1

            while (calculateLength(s.toString()) > MAX_COUNT) {
                s.delete(editStart - 1, editEnd);
                editStart--;
                editEnd--;
            }

            info.setSelection(editStart);
            info.addTextChangedListener(mTextWatcher);
        }
    };

    /**
     * Characters 1 to 126 add 0.5 and every other char adds 1, and the sum is rounded half up:
     * "ab中" gives 2, and a single "a" gives round(0.5)=1.
     */
    private long calculateLength(CharSequence c) {
        double len = 0;
        for (int i = 0; i < c.length(); i++) {
            int ch = c.charAt(i);
            if (ch > 0 && ch < 127) {
                len += 0.5;
            } else {
                len++;
            }
        }
        return Math.round(len);
    }

    private void setLeftCount() {
    }

    private long getInputCount() {
        return calculateLength(info.getText().toString());
    }

    AlertDialog wait_alertDialog;

    /**
     * The dialog's only button opens PublishEventActivity and finishes this screen.
     */
    private void reportEvent() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.wait_dialog, (ViewGroup) findViewById(R.id.dialog_layout));

        wait_alertDialog = new AlertDialog.Builder(this).setTitle("正在上报").setView(layout).setPositiveButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                wait_alertDialog.dismiss();
                Intent inte = new Intent();
                inte.setClass(PublishEventInfoActivity.this, PublishEventActivity.class);
                startActivity(inte);
                finish();
            }
        }).show();

        ReportEventAsyncTask evt = new ReportEventAsyncTask();
        // doInBackground does not read its string argument.
        evt.execute(new String[]{""});
    }

    /**
     * Each call makes a new dialog and overwrites mpDialog, so disMissProgressDialog closes only
     * the latest one.
     */
    public void showProgressDialog(String str) {
        mpDialog = new ProgressDialog(this);
        mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mpDialog.setIndeterminate(false);
        mpDialog.setCancelable(true);
        mpDialog.setMessage(str);
        mpDialog.show();
    }

    public void disMissProgressDialog() {
        if (mpDialog != null)
            mpDialog.dismiss();
    }

    private class ReportEventAsyncTask extends AsyncTask<String, Void, Boolean> {

        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(String... params) {
            GetXMLByHTTP gxbh = new GetXMLByHTTP();

            // Reads the EditText from the worker thread; an empty box sends its hint text instead.
            String content = info.getText().toString();

            if (content.length() == 0)
                content = info.getHint().toString();

            report_event_jsonResult = gxbh.reportEvent(speed, direction, degree, lat, lon, type, content, 1, level, imageByte, eventIndex, PublishEventInfoActivity.this);

            // A null or empty reply counts as failure; any other reply is parsed in onPostExecute.
            if (report_event_jsonResult == null || "".equals(report_event_jsonResult)) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread and closes the wait dialog first, whatever the outcome.
            if (wait_alertDialog != null) {
                if (wait_alertDialog.isShowing()) {
                    wait_alertDialog.cancel();
                }
            }

            if (result) {
                // {"state":{"code":0,"desc":""}}

                JSONObject json = JSONObject.parseObject(report_event_jsonResult);

                // Code 0 means success; any other code shows the server's state.desc text.
                int code = json.getJSONObject("state").getIntValue("code");

                if (code == 0) {
                    Toast.makeText(getApplicationContext(), "上报成功", Toast.LENGTH_LONG).show();
                    JSONObject userInfo = json.getJSONObject("userInfo");

                    // Stored only when the reply has a non-empty userInfo object; otherwise the
                    // earlier dictionary is kept.
                    if (userInfo != null && !userInfo.isEmpty()) {
                        MeController.userInfoDictionary = userInfo;
                    }

                    // This Handler is created on the main thread, so reportReward runs there one
                    // second later with the saved reply, after finish below has already run.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            TransformController.getInstance().reportReward(report_event_jsonResult);
                        }
                    }, 1000);

                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), json.getJSONObject("state").getString("desc"), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "上报失败", Toast.LENGTH_LONG).show();
            }
        }
    }
}
