/*
 * Draws a speed-coloured route on the map with direction arrows and a speed bubble at its end. The
 * caller sets `context`, `bmppop`, `mSpeed` and the points before each draw. `draw` projects the
 * points to pixels and makes three passes over the same segments: a wide white underlay, a
 * narrower speed-coloured line, then arrow bitmaps. The arrows are rotated by `calAngle` and
 * `rotate`, and placed along each segment by `drawALine`. The `distance` field carries arrow
 * spacing from one segment to the next within a single draw.
 */
package rocket.trafficeye.android.hmi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Point;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.map.CNMapView;
import vallavia.cenmapsdk.android.map.CNOverlay;

import java.io.InputStream;

public class MyTrack extends CNOverlay {
	
	public GeoPoint[] mGeoPoints;
	public Context context;
	
	/**
	 * The array may hold trailing null slots, because `draw` stops at the first null. Element 0
	 * must be non-null, since it is projected before any check.
	 */
	public void setPoints(GeoPoint[] aryPoints)
	{
		mGeoPoints = aryPoints;
	}
	/**
	 * Picks the line colour (red below 20, orange from 20 to 40, green above 40) and is the text
	 * shown in the end bubble.
	 */
	public int mSpeed = 0;
	@Override
	public void draw(Canvas canvas, CNMapView mapView, boolean shadow) {
		
		Point pos = mapView.getProjection().toPixels(mGeoPoints[0], null);
		int nPreX;
		int nPreY;
		int size = mGeoPoints.length;
		int n;		
		// Finds the first null entry, so `size` becomes the count of leading non-null points.
		for(n = 0; n < size; n++)
		{
			if(mGeoPoints[n] == null)
				break;
		}
		size = n;
		
		// Reset on every draw so that arrow spacing does not carry over between frames.
		distance =0;
		Paint bottomPaint = new Paint();
		bottomPaint.setColor(Color.WHITE);
		// The 25 px white stroke sits under the 17 px coloured stroke, leaving a 4 px white border
		// on each side.
		bottomPaint.setStrokeWidth(25);
		bottomPaint.setStrokeCap(Cap.ROUND);
		bottomPaint.setAntiAlias(true);
		
		Paint speedPaint = new Paint();
		speedPaint.setAntiAlias(true);
		speedPaint.setStrokeWidth(17);
		speedPaint.setStrokeCap(Cap.ROUND);
		Paint line = new Paint();
		line.setStrokeWidth(2);
		line.setColor(Color.WHITE);
		
        if (mSpeed < 20) {
            speedPaint.setARGB(250, 255, 0, 0);
        }
		if (mSpeed >= 20 && mSpeed <=40) {
			speedPaint.setARGB(250, 255, 126, 0);
		}
       if (mSpeed > 40) {
            speedPaint.setARGB(250, 50, 178, 0);
        }
       
		nPreX = pos.x;
		nPreY = pos.y;
		// Slot 0 is never filled; each later pass starts from `pos` instead and reads only indices
		// 1 and up.
		Point [] points_px = new Point [size];
		Point screenPt = new Point();
		for(int i = 1; i < size; i++)
		{
			screenPt = mapView.getProjection().toPixels(mGeoPoints[i], null);
			points_px[i] = screenPt;
			
			int x = screenPt.x;
			int y = screenPt.y;
			
			canvas.drawLine(nPreX, nPreY, x, y, bottomPaint);
			nPreX = x;
			nPreY = y;
		}
		
		nPreX = pos.x;
		nPreY = pos.y;
		
		for(int i = 1; i < size; i++)
		{
			screenPt = points_px[i];
			
			int x = screenPt.x;
			int y = screenPt.y;
			
			canvas.drawLine(nPreX, nPreY, x, y, speedPaint);
			nPreX = x;
			nPreY = y;
		}
		
		nPreX = pos.x;
		nPreY = pos.y;
		Bitmap bmp = getBitmapAsset("sanjiao.png");
		for(int i = 1; i < size; i++)
		{
			screenPt = points_px[i];
			
			Point point_end;

			int x = screenPt.x;
			int y = screenPt.y;
			
			int this_dis = (int) Math.sqrt((x- nPreX) * (x - nPreX)
					+ (y - nPreY) * (y - nPreY));
			// Long segments get evenly spaced arrows every 30 px, excluding both ends. For
			// example, a 95 px segment gives 95/30 = 3, so k is 1 and 2, with arrows at 30 and 60
			// px.
			if (this_dis / 30 >= 2) {
				for(int k = 1; k<this_dis / 30; k++){
					point_end = (drawALine(nPreX,nPreY,x,y,k*30));
					double degrees = calAngle(nPreX, nPreY, x, y);
					Bitmap arrow = rotate(bmp, (float) degrees);
					canvas.drawBitmap(arrow, point_end.x - 5, point_end.y - 5 , null);
					arrow.recycle();
					System.gc();
					// `rotate` recycles its input when it returns a new bitmap, so the asset must
					// be reloaded before the next use.
					bmp = getBitmapAsset("sanjiao.png");
					}
			}
			distance += this_dis;
			// Short segments add up until at least 30 px of path has passed, then an arrow is
			// drawn at the current segment's start.
			if (distance >= 30) {
			   double degrees = calAngle(nPreX, nPreY, x, y);
				Bitmap arrow = rotate(bmp, (float) degrees);
				canvas.drawBitmap(arrow, nPreX - 5, nPreY - 5, null);
				distance = 0;
				}
			nPreX = x;
			nPreY = y;
			bmp = getBitmapAsset("sanjiao.png");
		}
		
		// `bmppop` must be set before each draw, because it is recycled below once the bubble is
		// drawn at the last point.
		Bitmap bubble = drawTextAtBitmap(bmppop,mSpeed+"");
		canvas.drawBitmap(bubble, nPreX - bmppop.getWidth() / 2 + 6,
				nPreY - bmppop.getHeight() + 2, null);
		bubble.recycle();
		bmppop.recycle();
		System.gc();
	}

	public int distance = 0;
	/**
	 * Gives a clockwise heading in degrees on screen axes (y grows downward): 0 is up, 90 right,
	 * 180 down, 270 left. For example, (0,0) to (10,10) takes the `y1 < y2`, `x1 < x2` branch:
	 * atan(1) = 45, plus 90 gives 135.
	 */
	public double calAngle(int x1, int y1, int x2, int y2) {
		double deta_x = 0;
		double deta_y = 0;
		double angle = 0;
		if (x1 == x2) {
			if (y2 > y1) {
				angle = 180;
			} else {
				angle = 0;
			}
		} else if (y1 < y2) {
			if (x1 < x2) {
				deta_x = x2 - x1;
				deta_y = y2 - y1;
				angle = Math.atan(deta_y / deta_x) * 180 / Math.PI;
				angle += 90;
			} else {
				deta_x = x1 - x2;
				deta_y = y2 - y1;
				angle = Math.atan(deta_y / deta_x) * 180 / Math.PI;
				angle = 270 - angle;
			}
		} else {
			if (x1 < x2) {
				deta_x = x2 - x1;
				deta_y = y1 - y2;
				angle = Math.atan(deta_y / deta_x) * 180 / Math.PI;
				angle = 90 - angle;
			} else {
				deta_x = x1 - x2;
				deta_y = y1 - y2;
				angle = Math.atan(deta_y / deta_x) * 180 / Math.PI;
				angle += 270;
			}
		}
		return angle;
	}

	/**
	 * Rotates about the bitmap's centre. The input is returned unchanged for 0 degrees, for null,
	 * or when memory runs out.
	 */
	public Bitmap rotate(Bitmap bitmap, float degrees) {
		if (degrees != 0 && bitmap != null) {
			Matrix matrix = new Matrix();
			matrix.setRotate(degrees, bitmap.getWidth() / 2.0F, bitmap.getHeight() / 2.0F);
			try {
				Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), matrix, true);
				if (bitmap != rotated) {
					bitmap.recycle();
					bitmap = rotated;
				}
			} catch (OutOfMemoryError e) {
			}
		}
		return bitmap;
	}
	Bitmap bmppop = null;
	
	/**
	 * Copies the bubble into a new ARGB bitmap and writes the speed, shifting it further left as
	 * the digit count grows, with a smaller unit label below.
	 */
	private Bitmap drawTextAtBitmap(Bitmap bitmap,String text) {

		int x = bitmap.getWidth();
		int y = bitmap.getHeight();

		Bitmap newbit = Bitmap.createBitmap(x, y, Config.ARGB_8888);
		Canvas canvas = new Canvas(newbit);

		Paint paint = new Paint();
		
		canvas.drawBitmap(bitmap, 0, 0, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize(28);
		if(mSpeed < 10){
			canvas.drawText(text, x / 2-8, y / 3, paint); 
		}
		if(mSpeed>=10 && mSpeed<100){
			canvas.drawText(text, x / 3-5, y / 3, paint);
		}
		
		if(mSpeed >= 100){
			canvas.drawText(text, x / 4-5, y / 3, paint); 
		}
		
		paint.setTextSize(20);
		canvas.drawText("kmh", x / 4 , y / 2+5, paint); 
		// 保存
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return newbit;
	}
	
	/**
	 * Needs `context` to be set. If opening the asset fails, the exception is only printed and
	 * decoding gets a null stream.
	 */
	public Bitmap getBitmapAsset(String picname) {
		Bitmap bmp;
		InputStream is = null;
		try {
			is = context.getResources().getAssets().open(picname);
		} catch (Exception e) {
			e.printStackTrace();
		}
		bmp = BitmapFactory.decodeStream(is);
		try {
			if (is != null)
				is.close();
		} catch (Exception e) {
		}
		return bmp;
	}
	/**
	 * Returns the point `value` px from (x1,y1) towards (x2,y2). For example, (0,0) to (60,80) is
	 * 100 px long, so value 30 gives (18,24).
	 */
	public Point drawALine(int x1, int y1, int x2, int y2, int value) {

		double dis = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
		int end_x = (int) (x1 + value / dis * (x2 - x1));
		int end_y = (int) (y1 + value / dis * (y2 - y1));

		return new Point(end_x, end_y);
	}
	
}
