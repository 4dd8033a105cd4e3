/*
 * Shows a paged list of posts from a remote service in a WebView, filtered by region and category
 * labels saved in shared preferences. initpargram reads those comma-separated Chinese labels and
 * turns them into the province, city and type query values kept in fields. It then loads the page
 * for curry_page, and onResume, the refresh button and the four paging buttons all go through it.
 * Touch handlers swap button images between pressed and normal drawables and act only on
 * ACTION_UP. A spinner dialog covers each load until the page finishes, and links tapped inside
 * the page are handed to other apps through a VIEW intent.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import rocket.trafficeye.android.hmi.util.StatisticsTool;

/**
 * Registered as both touch and click listener for its own buttons, but all work happens in
 * onTouch; the filter fields and curry_page are shared between onTouch and initpargram.
 */
public class WeiboActivity  extends Activity  implements View.OnTouchListener,View.OnClickListener{
	ImageButton button_back;
	ImageButton weibo_set,weibo_refresh;
	ImageView page_first,page_previous,page_next,page_last;
	TextView page_num;
	/**
	 * Fixed page count: nothing in this class changes it, so the next and last buttons stop at 10.
	 */
	int totle_page = 10;
	 public static String weiboURL = "";
	 public static String weiboURL1 = "http://mobile.roadinfo.example:8091/WeiboService/weibo2";
	/**
	 * One-based page sent as pageno on every load; it is kept across onResume, so coming back from
	 * the settings screen reloads the same page number.
	 */
	int curry_page = 1;
	 WebView content;
	 /**
	  * Query values start as "all" and keep their last value whenever the matching preference is
	  * missing, because initpargram rewrites a group only when its saved string is non-null;
	  * weibo_city_parm keeps the Chinese names for statistics.
	  */
	 String weibo_type="all",weibo_city="all",weibo_province="all",weibo_city_parm="all";
	 TextView textView;
     private ProgressDialog progressBar; 
     String seleectType=null,seleectCity=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws; this
		// enables the title-bar progress fed by onProgressChanged below.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);  
		setContentView(R.layout.weibo_layout);
		weibo_set = (ImageButton) findViewById(R.id.weibo_settting);
		weibo_refresh= (ImageButton) findViewById(R.id.weibo_refresh);
		page_first = (ImageView) findViewById(R.id.page_first);
		page_previous = (ImageView) findViewById(R.id.page_previous);
		page_num = (TextView) findViewById(R.id.weibo_pagenum);
		page_next = (ImageView) findViewById(R.id.page_next);
		page_last = (ImageView) findViewById(R.id.page_last);
		content = (WebView) findViewById(R.id.webview);
		 WebSettings webSettings = content.getSettings();
		 webSettings.setJavaScriptEnabled(true);  
		 webSettings.setBuiltInZoomControls(true);
		 webSettings.setUseWideViewPort(true);
		 // Starts the page at 100 percent, with pinch zoom available through the built-in
		 // controls.
		 content.setInitialScale(100);
		 content.setWebChromeClient(new WebChromeClient() {
			 @Override  
			 public void onProgressChanged(WebView view, int progress) {   
			 // Activities and WebViews measure progress with different scales.   
			 // The progress meter will automatically disappear when we reach 100%   
			     WeiboActivity.this.setProgress(progress * 100);   
			    }   
			  });
		 // Adding click listeners makes the image views clickable, so their own touch handling
		 // takes ACTION_DOWN and ACTION_UP keeps reaching onTouch even though it returns false.
		 page_last.setOnClickListener(this);
		 page_first.setOnClickListener(this);
		 page_next.setOnClickListener(this);
		 page_previous.setOnClickListener(this);
		 page_last.setOnTouchListener(this);
		 page_first.setOnTouchListener(this);
		 page_next.setOnTouchListener(this);
		 page_previous.setOnTouchListener(this);
		 weibo_refresh.setOnTouchListener(this);
		 weibo_set.setOnTouchListener(this);
		 
		 button_back = (ImageButton) findViewById(R.id.button_back);
		 // The back button has its own listener: pressed image on down, normal image and finish()
		 // on up.
		 button_back.setOnTouchListener(new View.OnTouchListener(){

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						button_back.setImageResource(R.drawable.icon_web_back_on);
						break;
					case MotionEvent.ACTION_UP:{
						button_back.setImageResource(R.drawable.icon_web_back);
						finish();
						break;
					}
					}
					// Consuming every event keeps the gesture going, so ACTION_UP arrives and the
					// activity closes.
					return true;
				}
				 
			 });
	}
	
	/**
	 * Rebuilds the query from preferences on every call, so settings changed elsewhere take effect
	 * at the next load, refresh or page change.
	 */
	void initpargram(){
		SharedPreferences sharedPreferences = TrafficeyeOlApp.sharedPreferences;
		seleectType = sharedPreferences.getString("weiboSel_type",null);//信息类型
		seleectCity = sharedPreferences.getString("weiboSel_city",null);//信息地区   
		String[] cityArry=null,typrArry=null;
		
		if(seleectCity!=null){
			cityArry = seleectCity.split(",");
		}
		if(seleectType!=null){
			typrArry = seleectType.split(",");
		}
		// Position within the list; entries after the first get a leading comma.
		int i=0;
		if(cityArry!=null){
			// Cleared only when a region selection exists, so each call builds the strings from
			// scratch instead of appending to the previous result.
			weibo_city="";
			weibo_province="";
			weibo_city_parm="";
			for(String cityName:cityArry){
				if(i==0){
					if("北京".equals(cityName.trim())){
						// Beijing and Shanghai add "all" to the city list only if the saved
						// selection names neither Shenzhen nor Guangzhou and "all" is not yet
						// there, e.g. "北京,上海" gives city "all" and province "beijing,shanghai".
						if(seleectCity.indexOf("深圳")<=-1&&seleectCity.indexOf("广州")<=-1&&weibo_city.indexOf("all")<=-1){
							weibo_city+="all";
						}
						weibo_province+="beijing";
						weibo_city_parm+="北京";
					}else if("上海".equals(cityName.trim())){
						if(seleectCity.indexOf("深圳")<=-1&&seleectCity.indexOf("广州")<=-1&&weibo_city.indexOf("all")<=-1){
							weibo_city+="all";
						}
						weibo_province+="shanghai";
						weibo_city_parm+="上海";
						
					}else if("深圳".equals(cityName.trim())){
						// Shenzhen and Guangzhou both map to province "guangdong" and add their
						// own city value.
						weibo_city+="shenzhen";
						weibo_city_parm+="深圳";
						weibo_province+="guangdong";
					}else if("广州".equals(cityName)){
						weibo_city+="guangzhou";
						weibo_province+="guangdong";
						weibo_city_parm+="广州";
					}
				}else{
					if("北京".equals(cityName.trim())){
						if(seleectCity.indexOf("深圳")<=-1&&seleectCity.indexOf("广州")<=-1&&weibo_city.indexOf("all")<=-1){
							weibo_city+=",all";
						}
						weibo_province+=",beijing";
						weibo_city_parm+=",北京";
					}else if("上海".equals(cityName.trim())){
						if(seleectCity.indexOf("深圳")<=-1&&seleectCity.indexOf("广州")<=-1&&weibo_city.indexOf("all")<=-1){
							weibo_city+=",all";
						}
						weibo_province+=",shanghai";
						weibo_city_parm+=",上海";
					}else if("深圳".equals(cityName.trim())){
						// The length check is needed because an earlier Beijing or Shanghai may
						// have left the city list empty, e.g. "北京,深圳" gives city "shenzhen",
						// province "beijing,guangdong" and parm "北京,深圳".
						if(weibo_city.length()==0){
							weibo_city+="shenzhen";	
						}else{
							weibo_city+=",shenzhen";	
						}
						
						weibo_province+=",guangdong";
						weibo_city_parm+=",深圳";
					}else if("广州".equals(cityName.trim())){
						if(weibo_city.length()==0){
							weibo_city+="guangzhou";
						}else{
							weibo_city+=",guangzhou";
						}
						weibo_city_parm+=",广州";
						weibo_province+=",guangdong";
					}
				}
				i++;
			}
		
		}
		// Each category label maps to one English key in list order, e.g. "交通,气象" gives
		// "transport,meteoro"; a label not listed here adds nothing.
		if(typrArry!=null){
			weibo_type="";
			i=0;
			for(String typeName:typrArry){
				if(i==0){
					if("交通".equals(typeName.trim())){
						weibo_type+="transport";
					}else if("公安".equals(typeName.trim())){
						weibo_type+="police";
					}else if("媒体".equals(typeName.trim())){
						weibo_type+="media";
					}else if("气象".equals(typeName.trim())){
						weibo_type+="meteoro";
					}else if("铁路".equals(typeName.trim())){
						weibo_type+="rail";
					}else if("民航".equals(typeName.trim())){
						weibo_type+="air";
					}else if("地铁".equals(typeName.trim())){
						weibo_type+="subway";
					}else if("旅游".equals(typeName.trim())){
						weibo_type+="tour";
					}
				}else{
					if("交通".equals(typeName.trim())){
						weibo_type+=",transport";
					}else if("公安".equals(typeName.trim())){
						weibo_type+=",police";
					}else if("媒体".equals(typeName.trim())){
						weibo_type+=",media";
					}else if("气象".equals(typeName.trim())){
						weibo_type+=",meteoro";
					}else if("铁路".equals(typeName.trim())){
						weibo_type+=",rail";
					}else if("民航".equals(typeName.trim())){
						weibo_type+=",air";
					}else if("地铁".equals(typeName.trim())){
						weibo_type+=",subway";
					}else if("旅游".equals(typeName.trim())){
						weibo_type+=",tour";
					}
				}
				i++;
			}
			
		}
			// A new client is set on every call and replaces the previous one; it closes the
			// spinner once a page has loaded.
			content.setWebViewClient(new WebViewClient(){
					         @Override
					         public void onPageFinished(WebView view, String url) {
					             super.onPageFinished(view, url);
					            disMissProgressDialog();
					        }
					         
					         // links inside the page are opened in the external browser
					         @Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								super.shouldOverrideUrlLoading(view, url);
								
								Intent intent = new Intent();
					            intent.setAction("android.intent.action.VIEW");
					            intent.setData(Uri.parse(url));
					            try {
					            	startActivity(intent);
					            } catch (ActivityNotFoundException e) {
					            	// no installed app opens this link; the page stays
					            }
					            
								// Returning true stops the WebView from loading the link itself,
								// whether or not an app was found for it.
								return true;
							}
					         
					     });
				// Shown before the load starts and dismissed from onPageFinished.
				showProgressDialog("正在加载数据.....");
			    // With "北京,深圳", "交通" and page 1 this requests the base address with
			    // province=beijing,guangdong, city=shenzhen, type=transport and pageno=1.
			    content.loadUrl(weiboURL1+"?province="+weibo_province+"&"+"city="+weibo_city+"&"+"type="+weibo_type+"&&pageno="+curry_page);
			    Log.v("zc","0000000000000000"+weiboURL1+"?province="+weibo_province+"&"+"city="+weibo_city+"&"+"type="+weibo_type+"&&pageno="+curry_page);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		  // Each button below shows its pressed drawable on ACTION_DOWN and acts on ACTION_UP
		  // after restoring the normal drawable.
		  int act = event.getAction();
		  switch(v.getId()){
		   case R.id.weibo_refresh:
		        switch (act)
		          {
		        case MotionEvent.ACTION_DOWN:
		        	weibo_refresh.setBackgroundResource(R.drawable.icon_refresh_pressed);
		          break;
		        case MotionEvent.ACTION_UP:
		        			weibo_refresh.setBackgroundResource(R.drawable.icon_refresh);
		        			// Refresh keeps curry_page and reloads it with preferences read again.
		        			initpargram();
		        	 break;
		          }  
		        break;
		   case R.id.weibo_settting:
		        switch (act)
		          {
		        case MotionEvent.ACTION_DOWN:
		        	weibo_set.setBackgroundResource(R.drawable.icon_setting_pressed);
		          break;
		        case MotionEvent.ACTION_UP:
		        			weibo_set.setBackgroundResource(R.drawable.icon_setting);
		        			 // The static tab name is set before the settings screen starts, so
		        			 // that screen can read which tab to open.
		        			 MoreSettingIndexAndWBActivity.TabName="WEIBO";
		        			 Intent intent = new Intent(); 
		        			 intent.setClass(this,
		        					 MoreSettingIndexAndWBActivity.class);
		        			 startActivity(intent);
		        	 break;
		          }  
		        break;
		   case R.id.page_first:
		        switch (act)
		          {
		        case MotionEvent.ACTION_DOWN:
		        	page_first.setBackgroundResource(R.drawable.list_arrow_first_pressed);
		          break;
		        case MotionEvent.ACTION_UP:{
		        	page_first.setBackgroundResource(R.drawable.list_arrow_first);
		        	// On page 1 only a toast appears and nothing reloads.
		        	if(curry_page==1){
		                Toast.makeText(getApplicationContext() ,"当前已经是第一页！" , Toast.LENGTH_SHORT).show();  
		        	}else{
		        		curry_page = 1;
		        		initpargram();
		        		// The label is updated right after the load is requested, not when the
		        		// page finishes.
		        		page_num.setText(curry_page+"/"+totle_page);
		        	}
		        }
		        	 break;
		          }  
		        break;
		   case R.id.page_previous:
		        switch (act)
		          {
		        case MotionEvent.ACTION_DOWN:{
		        	page_previous.setBackgroundResource(R.drawable.list_arrow_previous_pressed);
		        }
		          break;
		        case MotionEvent.ACTION_UP:{
		        	page_previous.setBackgroundResource(R.drawable.list_arrow_previous);
		        	if(curry_page==1){
		                Toast.makeText(getApplicationContext() ,"当前已经是第一页！" , Toast.LENGTH_SHORT).show();  
		        	}else if(curry_page>1){
		        		// The else-if guard keeps curry_page from going below 1.
		        		curry_page -=1;
		        		initpargram();
		        		page_num.setText(curry_page+"/"+totle_page);
		        	}
		        }
		        	 break;
		          }  
		        break;
		   case R.id.page_next:
		        switch (act)
		          {
		        case MotionEvent.ACTION_DOWN:{
		        	page_next.setBackgroundResource(R.drawable.list_arrow_next_pressed);
		        }
		          break;
		        case MotionEvent.ACTION_UP:
		        	page_next.setBackgroundResource(R.drawable.list_arrow_next);
		        	// At the last page only a toast appears; below it, the page number advances by
		        	// one and reloads.
		        	if(curry_page==totle_page){
		                Toast.makeText(getApplicationContext() ,"当前已经是最后一页！" , Toast.LENGTH_SHORT).show();  
		        	}else if(curry_page<totle_page){
		        		curry_page+=1;
		        		initpargram();
		        		page_num.setText(curry_page+"/"+totle_page);
		        	}
		        	 break;
		          }  
		        break;
		   case R.id.page_last:
		        switch (act)
		          {
		        case MotionEvent.ACTION_DOWN:
		        	page_last.setBackgroundResource(R.drawable.list_arrow_last_pressed);
		          break;
		        case MotionEvent.ACTION_UP:{
		        	page_last.setBackgroundResource(R.drawable.list_arrow_last);
		        	if(curry_page==totle_page){
		                Toast.makeText(getApplicationContext() ,"当前已经是最后一页！" , Toast.LENGTH_SHORT).show();  
		        	}else{
		        		// Jumps straight to the fixed last page and reloads.
		        		curry_page = totle_page;
		        		initpargram();
		        		page_num.setText(curry_page+"/"+totle_page);
		        	}
		        }
		        	 break;
		          }  
		        break;
		  }

		  // Touches are never consumed here, so the views' own handling still runs after the image
		  // swaps.
		  return false;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		
		}
	}
	@Override
	protected void onResume() {
		// initpargram runs first so weibo_city_parm holds the current region names when it is
		// passed to StatisticsTool.
		initpargram();
		StatisticsTool.onResume("105101", weibo_city_parm);
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		StatisticsTool.onPause();
		super.onPause();
		MobclickAgent.onPause(this);
	}
 
    public void showProgressDialog(String title) {
        // A fresh dialog is created on each call and stored in progressBar, which
        // disMissProgressDialog later closes.
        progressBar = new ProgressDialog(this); 
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);  
        progressBar.setIndeterminate(false);  
        // Cancelable, so the back key can close the spinner while the page keeps loading.
        progressBar.setCancelable(true);  
        progressBar.setMessage(title);  
        progressBar.show();
    }
    
    public void disMissProgressDialog() {
        // The null check covers a call made before any dialog has been created.
        if (progressBar != null) {
            progressBar.dismiss();
        }
    }
}
