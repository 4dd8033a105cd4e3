/*
 * Strokes a line through geographic points. Each draw asks the map view's projection for every
 * point's pixel and joins the pixels into one path.
 */
package vallavia.cenmapsdk.android.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import vallavia.cenmapsdk.android.GeoPoint;

/**
 * A line through map points, stroked with the given paint.
 */
public class CNOverlayPolyline extends CNOverlay {
	private GeoPoint[] mPoints = new GeoPoint[0];
	private Paint mPaint = new Paint();

	public void setData(GeoPoint[] points) {
		// Keeps the caller's array itself, so later changes to its elements show on the next draw.
		mPoints = points;
	}

	public void setPaint(Paint paint) {
		mPaint = paint;
		// Forces stroke style, so the path is drawn as a line and never filled, whatever style the
		// caller set.
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
	}

	@Override
	public void draw(Canvas canvas, CNMapView mapView, boolean shadow) {
		Path path = new Path();
		Point pt = new Point();
		for (int i = 0; i < mPoints.length; i++) {
			mapView.getProjection().toPixels(mPoints[i], pt);
			// The first point starts the path and each later point adds a segment. A single point
			// draws nothing visible, and an empty array gives an empty path.
			if (i == 0)
				path.moveTo(pt.x, pt.y);
			else
				path.lineTo(pt.x, pt.y);
		}
		canvas.drawPath(path, mPaint);
	}
}
