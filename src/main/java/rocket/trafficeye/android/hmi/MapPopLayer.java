/*
 * Shows a popup with two toggles, one for the live traffic layer and one for shared tracks on a
 * map view. Both states are kept in `MyMapActivity` static fields, where 1 means on. The toggle
 * handlers flip those flags and update the map. The caller must assign `mMapView` and `myLoc`
 * before either toggle is used. `displayTrack` fetches tracks near the map centre on a worker
 * thread, decodes each into points, and adds one overlay per track on the view's thread.
 */
package rocket.trafficeye.android.hmi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.map.CNMapView;
import vallavia.cenmapsdk.android.map.CNOverlayMyLocation;

import com.alibaba.fastjson.JSON;
import com.vallavia.CNOverlayTrack;
import com.vallavia.GetXMLByHTTP;
import com.vallavia.Track;

import java.util.ArrayList;
import java.util.List;

public class MapPopLayer {
	public PopupWindow popupWindow;
	/**
	 * Not assigned in this class; every toggle handler and `displayTrack` dereference it.
	 */
	public CNMapView mMapView; // 地图View的引用
	public CNOverlayMyLocation myLoc = null; // 自己的位置图层
	private ToggleButton toggleButton_transform;//交通信息
	private ToggleButton toggleButton_track;//分享轨迹
	public TextView tv_transform = null;//交通信息显示的内容
	public TextView tv_track = null;//分享轨迹显示的内容
	public Context cxt ;
	public void showPop(final Context context, final View v) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.map_pop_layer_layout,
				null);
		cxt = context;
		toggleButton_transform = (ToggleButton) view.findViewById(R.id.togglebutton_transform);
		toggleButton_transform.setChecked(MyMapActivity.transformdisplay == 1);	
		toggleButton_track = (ToggleButton) view.findViewById(R.id.togglebutton_track);
		toggleButton_track.setChecked(MyMapActivity.trackdisplay == 1);	
		
		tv_transform = (TextView) view.findViewById(R.id.toc_tv_transform);
		tv_track = (TextView) view.findViewById(R.id.toc_tv_track);
		tv_transform.setText(MyMapActivity.transformdisplay == 1 ? "显示交通信息":"关闭交通信息");
		tv_track.setText(MyMapActivity.trackdisplay == 1 ? "显示分享轨迹":"关闭分享轨迹");

		
		toggleButton_transform.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The handler ignores `isChecked` and flips the static flag instead. The
				// `setChecked` call below then re-syncs the button, which does not fire the
				// listener again because the state already matches.
				if(MyMapActivity.transformdisplay == 1){
					mMapView.setTraffic(false);
					MyMapActivity.transformdisplay = 0;
					tv_transform.setText("关闭交通信息");
				}else{
					mMapView.setTraffic(true);
					MyMapActivity.transformdisplay = 1;
					tv_transform.setText("显示交通信息");
				}
				toggleButton_transform.setChecked(MyMapActivity.transformdisplay == 1 ? true : false);							
			}
		});
		
		toggleButton_track.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(MyMapActivity.trackdisplay == 1){
					// Turning tracks off clears every overlay and re-adds only the location layer,
					// which removes all track overlays at once.
					mMapView.getOverlays().clear();
					mMapView.getOverlays().add(myLoc);
					MyMapActivity.trackdisplay = 0;
					refeshMap();
					tv_track.setText("关闭分享轨迹");
				}else{
					MyMapActivity.trackdisplay = 1;
					// Tracks are requested for the current centre and zoom; below zoom 11
					// `displayTrack` draws nothing.
					displayTrack(mMapView.getMapCenter(), mMapView.getZoomLevel());
					refeshMap();					
					tv_track.setText("显示分享轨迹");
				}
				toggleButton_track.setChecked(MyMapActivity.trackdisplay == 1 ? true : false);								
			}
		});
		
		// The popup width is the same fraction of the screen width as the x offset, so its right
		// edge lines up with the anchor's left. For example, a width of 480 gives a 350-pixel
		// popup shifted 350 to the left; its height is a quarter of the screen.
		popupWindow = new PopupWindow(view, (int) (0.7291666666666666 * Main.nowWidth), Main.nowHeight / 4);
		popupWindow.showAsDropDown(v, (int) (-0.7291666666666666 * Main.nowWidth), -50);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
	}

	/**
	 * 刷新地图，切换交通信息
	 */
	public void refeshMap(){
		// The first step inverts the current traffic state; the two flag checks then override it,
		// so with the flag at 0 or 1 the result always matches the flag. For flag 1 with traffic
		// on, traffic goes off and then on again.
		if(mMapView.isTraffic()){
			mMapView.setTraffic(false);
		}else{
			mMapView.setTraffic(true);
		}
		if(MyMapActivity.transformdisplay == 0){
			mMapView.setTraffic(false);
		}
		if(MyMapActivity.transformdisplay ==1){
			mMapView.setTraffic(true);
		}
	}
	
	/**
	 * Input is comma-separated "lon lat" integer pairs; the first pair is absolute and each later
	 * pair is a delta from the previous point. For "116000000 39000000,10 -5", the second point is
	 * (lat 38999995, lon 116000010). Slots past the last pair stay null.
	 */
	public GeoPoint[] prasePoints(String line)
	{
		GeoPoint[] points = new GeoPoint[1000];
        String[] coors = line.split(",");
        String[] lonlat1 = coors[0].split(" ");
        int lastlat = Integer.parseInt(lonlat1[1]);
        int lastlon = Integer.parseInt(lonlat1[0]);
        GeoPoint first = new GeoPoint(lastlat, lastlon);
        points[0] = first;
        // 后续坐标为相对前一点的增量
        for (int i=1; i<coors.length; ++i)           
        {
            String[] lonlatx = coors[i].split(" ");
            lastlat = lastlat + Integer.parseInt(lonlatx[1]);
            lastlon = lastlon + Integer.parseInt(lonlatx[0]);
            GeoPoint point = new GeoPoint(lastlat, lastlon);
            points[i] = point;
        }
        return points;
	}	
	
	//获取分享轨迹
	public void displayTrack(GeoPoint pt, final int zoom) {
		if((zoom) >= 11&&MyMapActivity.trackdisplay == 1){
		// E6 integers become degree strings through float division; 39900000 becomes "39.9".
		final String lon = Float.toString((float)pt.getLongitudeE6()/1e6f);
		final String lat = Float.toString((float)pt.getLatitudeE6()/1e6f);
		// The request runs on its own thread; the tracks are added on the map's (UI) thread.
		new Thread(new Runnable() { public void run() {
		GetXMLByHTTP gx = new GetXMLByHTTP();
		final String json = gx.getJsonBylonlat(lat,lon,zoom);
		// Posting to the view moves parsing, overlay list changes and invalidation onto the thread
		// that owns the map view.
		mMapView.post(new Runnable() { public void run() {
		if(json != null && !"".equals(json)){
			List<Track> tracks = new ArrayList<Track>();
			// The parsed list replaces the empty one; each element supplies one line string and
			// one speed.
			tracks=JSON.parseArray(json, Track.class);
			for(int i=0;i<tracks.size();i++)
			{
				String line = tracks.get(i).getLinestring();
				int speed = tracks.get(i).getSpeed();
				GeoPoint[] points = prasePoints(line);
				// Each track gets its own overlay carrying the map view, its speed and the popup's
				// context before its points are set.
				CNOverlayTrack trackOverlay = new CNOverlayTrack();
				trackOverlay.mv = mMapView;
				trackOverlay.speed = speed;
				trackOverlay.context = cxt;
				trackOverlay.setData(points);
				mMapView.getOverlays().add(trackOverlay);						        
			}					
			// A single redraw after all overlays are added, instead of one per track.
			mMapView.invalidate();
		}	
		}});
		}}).start();
		   	
		}	
	}		
}
