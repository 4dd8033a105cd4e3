/*
 * Downloads the image for a URL on a new background thread for each call and posts the decoded
 * bitmap to a main-looper Handler, because views may only change on the UI thread. Calls are not
 * ordered, so after two quick calls the download that finishes last is the one shown.
 */
package com.vallavia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An ImageView that shows a picture from a URL. The download runs on its own thread and the
 * picture is set on the UI thread, so setImageUrl may be called from any thread.
 */
public class RemoteImageView1 extends ImageView {
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public RemoteImageView1(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Starts loading url. When it fails the view keeps what it showed.
	 */
	public void setImageUrl(final String url) {
		new Thread() {
			public void run() {
				final Bitmap bmp = download(url);
				if (bmp == null)
					return;
				mHandler.post(new Runnable() {
					public void run() {
						setImageBitmap(bmp);
					}
				});
			}
		}.start();
	}

	private static Bitmap download(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Ten-second limits on connecting and on each read bound how long a stalled host holds
			// the download thread.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			try {
				InputStream in = conn.getInputStream();
				try {
					// decodeStream gives null for data that is not an image, and setImageUrl
					// treats that like a failed download.
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} finally {
				conn.disconnect();
			}
		} catch (Exception e) {
			Log.v("RemoteImageView1", "load " + url + " failed: " + e);
			return null;
		}
	}
}
