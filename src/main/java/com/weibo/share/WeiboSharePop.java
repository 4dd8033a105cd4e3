/*
 * A full-width, focusable popup that shows the share layout over a translucent dark background.
 * The caller supplies the behaviour: the four share icons report to its click listener and the
 * cancel button to its touch listener. A touch released above the share area dismisses the popup,
 * while touches inside it are left to those listeners.
 */
package com.weibo.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import rocket.trafficeye.android.hmi.R;

public class WeiboSharePop extends PopupWindow {
	
	 private Activity mContext;  
     private ImageView toSina,toTencent,toWeChat,toWeChatFriends;  
     private Button shareCancel;  
     /**
      * Static, so every instance shares it and each construction replaces it; the dismiss listener
      * below reads this field when a touch arrives.
      */
     public static View view;
     private Object mItemOnClickListener;  
	
	public WeiboSharePop(Activity context, View.OnClickListener itemsOnClick,View.OnTouchListener itemsOnTouch){  
        super(context);  
        mContext = context;  
        this.mItemOnClickListener=itemsOnClick;  
        LayoutInflater inflater = (LayoutInflater) context  
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        view = inflater.inflate(R.layout.weibo_share_layout,null);  
        toSina = (ImageView) view  
                .findViewById(R.id.iv_weibo_sina);  
        toTencent = (ImageView) view  
                .findViewById(R.id.iv_weibo_tencent);  
        toWeChat = (ImageView) view  
        		.findViewById(R.id.iv_webchat);
        toWeChatFriends = (ImageView) view  
        		.findViewById(R.id.iv_weChat_friends);
        shareCancel = (Button) view  
                .findViewById(R.id.weibo_share_cancel);  
        //设置各按钮的监听  
        toSina.setOnClickListener(itemsOnClick);  
        toTencent.setOnClickListener(itemsOnClick);
        toWeChat.setOnClickListener(itemsOnClick);
        toWeChatFriends.setOnClickListener(itemsOnClick);
        // Cancel gets a touch listener, not a click listener, so the caller sees raw down and up
        // events and must dismiss the popup itself.
        shareCancel.setOnTouchListener(itemsOnTouch);  
        //设置弹出窗体的View  
        this.setContentView(view);  
        //设置弹出窗体的宽  
        this.setWidth(LayoutParams.FILL_PARENT);  
        //设置弹出窗体的高  
        this.setHeight(LayoutParams.WRAP_CONTENT);  
        //设置弹出窗体可获得焦点  
        this.setFocusable(true);  
        //实例化一个ColorDrawable颜色为半透明  
        ColorDrawable dw = new ColorDrawable(0xb0000000);  
        //设置弹出窗体的背景  
        this.setBackgroundDrawable(dw);
        //点击分享区域以上的部分时关闭弹出窗体
        view.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getTop is in the root view's coordinates, the same space as event.getY, so the
                // two compare directly.
                int height = view.findViewById(R.id.share_way).getTop();
                int y=(int) event.getY();
                // Only the release closes the popup; for example, with the share area's top at
                // 600, lifting at y=300 dismisses and lifting at y=700 does not.
                if(event.getAction()==MotionEvent.ACTION_UP){
                    if(y<height){
                    	WeiboSharePop.this.dismiss();
                    }
                }                
                // Returning true consumes every event, including the down, so the rest of the
                // gesture keeps arriving here.
                return true;
            }
        });
	}
	

}
