/*
 * Fetches a city's traffic text and a route's base picture and coordinate text through
 * TransformBuffer, has GetXMLByHTTP draw the traffic onto the picture, and saves the result under
 * the route id with FileIOUtils. The drawn bitmap lives in the field bmp_final only between
 * drawing and saving, then is recycled and cleared, so each call starts with it null.
 */
package com.vallavia;

import android.graphics.Bitmap;
import android.util.Log;

import com.vallavia.prase.InitialCityAndRoute;

public class MyTransform {
	
	TransformBuffer tb = new TransformBuffer();
	GetXMLByHTTP gxbh = new GetXMLByHTTP();
	FileIOUtils fio = new FileIOUtils();
	Bitmap bmp_final;
	
	/**
	 * 下载指定城市的交通信息和线路简图，将交通信息绘制到简图上后储存下来。
	 */
	public void drawAndSavePic(int cityid,int routeid){
		
		Log.v("tr", "-------------开始下载交通信息--------------------------------------------------");
		
		long Time1,Time2,Time3;
		Time1 = System.currentTimeMillis();
		String transformString_temp = "";
		String XYString_temp = "";
		Bitmap bmp_temp = null;
		
		Log.v("time", "routeid=" + routeid);
		transformString_temp = tb.getTransformString(cityid);
		Time2 = System.currentTimeMillis();
		Log.v("tr", "交通信息" + transformString_temp);
		// routeid indexes routesArray directly, so it must be a valid index into that array.
		bmp_temp = tb.getPic(InitialCityAndRoute.routesArray[routeid].getImgid());
		Time3 = System.currentTimeMillis();
		XYString_temp = tb.getXYString(InitialCityAndRoute.routesArray[routeid].getImgid());
		Log.v("tr", "坐标文件" + (XYString_temp == null ? 0 : XYString_temp.length()));
		Log.v("tr", "得到交通信息时间" + (Time2-Time1));
		Log.v("tr", "得到简图时间" + (Time3-Time2));
		// Empty strings count as missing, so drawing needs real traffic text, real coordinates and
		// a decoded picture.
		if(	transformString_temp!=null && !"".equals(transformString_temp) && 
			XYString_temp!=null && !"".equals(XYString_temp) && bmp_temp != null){
			bmp_final = gxbh.drawBitmap(bmp_temp, transformString_temp, XYString_temp);
		}
		// bmp_final is only non-null when drawing ran, which required bmp_temp to be non-null, so
		// recycling bmp_temp here is covered.
		if(bmp_final != null){
			//将图片储存下来
			fio.saveFile(bmp_final,"" + routeid);
			bmp_temp.recycle();
			bmp_final.recycle();
			// Clearing the field means a later call whose inputs are missing saves nothing rather
			// than the previous picture.
			bmp_final = null;
		}
		System.gc();
	}

}
