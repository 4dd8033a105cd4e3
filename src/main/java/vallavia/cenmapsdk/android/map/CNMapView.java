/*
 * Shows the shared map manager's map. On every layout the view makes itself the manager's listener
 * and stage and places the anchored children. dispatchDraw paints tiles, then overlays, then
 * children. Touch events go to a tap detector and a pinch detector first, and then to the drag
 * handling. All map access goes through CNManager.getMgr, and gestures do nothing until isMapReady
 * is true.
 */
package vallavia.cenmapsdk.android.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.control.CNManager;
import vallavia.cenmapsdk.android.control.CNMapMgr;
import vallavia.cenmapsdk.android.control.ICNMapUpdateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The map: the view is CNMapMgr's stage, drawn by CNMapMgr.render, then the overlays, then the
 * child views, each placed at its map point (see LayoutParams). A drag moves the map; a double tap
 * zooms in one level about the tapped point, a pinch one level in or out about its fingers. The
 * manager may be created after the view: until it exists and has logged on, the view shows
 * nothing of the map.
 */
public class CNMapView extends ViewGroup implements ICNMapUpdateListener {
	/** The latest map view's context, for the manager's messages. */
	public static Context mContext = null;

	/** A child's size and the map point it is anchored at; gravity says which side of it. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		/**
		 * The map point the child is anchored to; alignment holds Gravity flags that choose which
		 * part of the child sits on that point.
		 */
		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	private CNMapController mController = new CNMapController();
	private CNProjection mProjection = new CNProjection();
	private List<CNOverlay> mOverlays = new ArrayList<CNOverlay>();
	/**
	 * Last finger position used for drag deltas, in view pixels; it keeps any fraction not yet
	 * applied.
	 */
	private float mLastX;
	private float mLastY;
	private GestureDetector mTapDetector;
	private ScaleGestureDetector mPinchDetector;
	/** How far the fingers of the pinch under way have spread (over 1) or closed. */
	private float mPinchScale;

	public CNMapView(Context context) {
		this(context, null);
	}

	public CNMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The static context is overwritten by each new map view.
		mContext = context;
		mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				zoomAbout(e.getX(), e.getY(), 1);
				return true;
			}
		});
		mPinchDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				// Reset at the start of each pinch, so factors never carry over from an earlier
				// pinch.
				mPinchScale = 1;
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Factors multiply: 1.2 and then 1.1 give 1.32, a spread.
				mPinchScale *= detector.getScaleFactor();
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				// Any net spread zooms in exactly one level and any net close zooms out one,
				// whatever the size; exactly 1 leaves the zoom alone.
				if (mPinchScale != 1)
					zoomAbout(detector.getFocusX(), detector.getFocusY(), mPinchScale > 1 ? 1 : -1);
			}
		});
	}

	/** The manager's zoom about a point of the view, within its levels. */
	private void zoomAbout(float x, float y, int levels) {
		// The point is passed as an offset from the view's center: a tap at (300, 100) in a
		// 480x800 view gives (60, -300).
		if (isMapReady())
			mapMgr().moveMapCenterAndZoom((int) x - getWidth() / 2, (int) y - getHeight() / 2,
					mapMgr().getZoom() + levels);
	}

	private static CNMapMgr mapMgr() {
		// null while the manager has not been created.
		return CNManager.getMgr() == null ? null : CNManager.getMgr().getMapMgr();
	}

	private static boolean isMapReady() {
		return CNManager.getMgr() != null && CNManager.getMgr().isPermissionOk();
	}

	public CNMapController getController() {
		return mController;
	}

	public CNProjection getProjection() {
		return mProjection;
	}

	/** Drawn in list order over the tiles. */
	public List<CNOverlay> getOverlays() {
		return mOverlays;
	}

	public void setTraffic(boolean enable) {
		mapMgr().setTraffic(enable);
	}

	public boolean isTraffic() {
		return mapMgr().hasTraffic();
	}

	public void setTaxi(boolean enable) {
		mapMgr().setTaxi(enable);
	}

	/** A copy of the map center. */
	public GeoPoint getMapCenter() {
		GeoPoint pt = mapMgr().getMapCenter();
		return new GeoPoint(pt.getLatitudeE6(), pt.getLongitudeE6());
	}

	public int getZoomLevel() {
		return mapMgr().getZoom();
	}

	@Override
	public void onMapUpdated() {
		// requestLayout re-anchors the children to their map points after the map moves;
		// invalidate repaints the tiles and overlays.
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children are measured with the parent's specs; the view itself takes the size its specs
		// allow.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	/** Makes this view the manager's stage and places the children on the map. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		CNMapMgr mgr = mapMgr();
		if (mgr == null)
			return;
		// This runs on every layout, so the map view laid out most recently is the one that gets
		// updates.
		mgr.setMapUpdateListener(this);
		mgr.setMapStageSize(r - l, b - t);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			// A child without map LayoutParams sits at the top-left corner at its measured size.
			if (!(child.getLayoutParams() instanceof LayoutParams)) {
				child.layout(0, 0, w, h);
				continue;
			}
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// Before the map is ready, anchored children are not laid out again, so they keep any
			// earlier position.
			Point pt = isMapReady() ? mProjection.toPixels(lp.point, null) : null;
			if (pt == null)
				continue;
			int x = pt.x;
			int y = pt.y;
			int horizontal = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
			int vertical = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
			// CENTER_HORIZONTAL | BOTTOM, a 40x60 child and point (200, 300) give left 180 and top
			// 240, so the child's bottom center sits on the point.
			x -= horizontal == Gravity.CENTER_HORIZONTAL ? w / 2 : horizontal == Gravity.RIGHT ? w : 0;
			y -= vertical == Gravity.CENTER_VERTICAL ? h / 2 : vertical == Gravity.BOTTOM ? h : 0;
			child.layout(x, y, x + w, y + h);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Tiles first, then overlays; super.dispatchDraw draws the children last, so they show on
		// top.
		if (isMapReady()) {
			mapMgr().render(canvas);
			for (int i = 0; i < mOverlays.size(); i++)
				mOverlays.get(i).draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	/** A drag moves the map with the finger; with two fingers down the pinch is followed instead. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event before the drag handling, so a double tap or pinch is
		// noticed even though this method returns true.
		mTapDetector.onTouchEvent(event);
		mPinchDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			// The drag goes on from a finger that stays down.
			int still = event.getActionIndex() == 0 && event.getPointerCount() > 1 ? 1 : 0;
			mLastX = event.getX(still);
			mLastY = event.getY(still);
			return true;
		case MotionEvent.ACTION_MOVE:
			// Moves with several fingers down are left to the pinch detector, so a pinch does not
			// also pan.
			if (event.getPointerCount() > 1)
				return true;
			// dx is last minus current: a finger moving right from 100 to 130 gives -30.
			int dx = (int) (mLastX - event.getX());
			int dy = (int) (mLastY - event.getY());
			if (isMapReady() && (dx != 0 || dy != 0)) {
				mapMgr().moveMapCenter(dx, dy);
				// Only the whole pixels applied are taken off: moving from 100 to 130.6 gives dx
				// -30 and mLastX 130, so the 0.6 counts on the next move.
				mLastX -= dx;
				mLastY -= dy;
			}
			return true;
		}
		// Other actions, such as up, cancel and a second finger going down, go to the default
		// handling.
		return super.onTouchEvent(event);
	}
}
