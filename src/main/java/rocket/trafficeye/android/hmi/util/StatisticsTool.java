/*
 * Records screen visits as text in a shared buffer. onResume stores a label and an entry time in
 * static fields. onPause then appends them with the app's current coordinates to uploadStr, so
 * each onPause relies on the onResume before it.
 */
package rocket.trafficeye.android.hmi.util;

import android.util.Log;

import java.util.Date;

import rocket.trafficeye.android.hmi.TrafficeyeOlApp;

public class StatisticsTool {

    private static String coding = "A304" ;
    private static String entryTime;
    private static String activityName;
    
    public static StringBuffer uploadStr = new StringBuffer();
    
    public static void onResume(String className,String paramURI){
    	Log.v("upload", "activity onresume");
    	// Null and empty parameters both give the bare label, e.g. class Main gives A304Main,
    	// while Main with parameter x gives A304Main[x].
    	if(paramURI ==null || "".equals(paramURI)){
    		 activityName =coding+className;
    		 Log.v("Statistics", "无参数StatisticsTool activityName="+activityName);
    	}else{
    		activityName =coding+className+"["+paramURI+"]";
    		Log.v("Statistics", "有参数StatisticsTool activityName="+activityName);
    	}
    	 
       Log.v("upload", activityName+" onResume");
       Date date = new Date();
      // Milliseconds since the epoch, kept as text for appending.
      entryTime = date.getTime()+"";
      Log.v("upload", "activity entryTime ="+entryTime);
    }
    
    public static void onPause(){
  
 	   // Each record reads entryTime,label,latitude longitude; and records pile up in uploadStr.
 	   uploadStr.append(entryTime).append(",").append(activityName).append(",").append(TrafficeyeOlApp.mylatitude).append(" ").append(TrafficeyeOlApp.mylongitude).append(";");
 	   Log.v("Statistics", "---------activity onPause---------uploadStr="+uploadStr);
    }
    
}
