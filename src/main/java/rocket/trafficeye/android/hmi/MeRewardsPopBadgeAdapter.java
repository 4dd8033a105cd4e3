package rocket.trafficeye.android.hmi;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import rocket.trafficeye.android.hmi.controller.MeController;

/**
 * Badge rows for the reward pop-up. The list must be non-null, since getCount calls size on it.
 */
public class MeRewardsPopBadgeAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<MeController.RewardBadge> mBadges;
	
	/**
	 * 构造函数
	 * 
	 * @param context
	 * @param data 徽章列表
	 */
	public MeRewardsPopBadgeAdapter(Context context,
			List<MeController.RewardBadge> data) {
		this.mInflater = LayoutInflater.from(context);
		this.mBadges = data;

	}

	@Override
	public int getCount() {
		return mBadges.size();
	}

	@Override
	public Object getItem(int position) {
		return mBadges.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Reuse the recycled row and its holder from the tag, so the child lookups run once per
		// row view.
		if (convertView == null) {
			holder = new ViewHolder();
			// With a null parent, the root's layout_ attributes from the XML are ignored.
			convertView = mInflater.inflate(R.layout.me_rewards_pop_badge_adapter,
					null);
			holder.image = (ImageView) convertView
					.findViewById(R.id.adapter_badge_image);
			holder.badge_name = (TextView) convertView.findViewById(R.id.adapter_badge_name);
			holder.badge_condition = (TextView) convertView.findViewById(R.id.adapter_badge_condition);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Log.v("time","获得徽章");
			// The image and the condition text are both looked up by the badge mId.
			holder.image.setImageResource(getPicName(mBadges.get(position).mId));
			holder.badge_name.setText(mBadges.get(position).mName);
			holder.badge_condition.setText(getcondition(mBadges.get(position).mId));
		return convertView;
	}

	public final class ViewHolder {
		public ImageView image;
		public TextView badge_name;
		public TextView badge_condition;

	}
	
	/**
	 * Maps a badge id to its drawable. Ids that are not listed (5, 10 to 12, 16, above 35) return
	 * 0, which is not a resource id, so the image stays empty.
	 */
	public int getPicName(int badgeId){
		int id = 0;
		switch(badgeId){
		 case 1:id = R.drawable.badge_register;break;//#徽章1 注册账号
		 case 2:id = R.drawable.badge_register_complete;break;//#徽章2 个人资料完整度100%
		 case 3:id = R.drawable.badge_login_7days;break;//#徽章3 连续7天登录
		 case 4:id = R.drawable.badge_weibo_first;break;//#徽章4 第一次分享微博
		 case 6:id = R.drawable.badge_weibo_sina_qq;break;// #徽章6 新浪微博、腾讯微博各分享一次
		 case 7:id = R.drawable.badge_milage_3km;break;// #徽章7 累计行驶3km
		 case 8:id = R.drawable.badge_milage_100km;break;// #徽章8 累计行驶100km
		 case 9:id = R.drawable.badge_milage_500km;break;//#徽章9 累计行驶500km
		 case 13:id = R.drawable.badge_login_21days;break;// #徽章13 连续21日登录
		 case 14:id = R.drawable.badge_milage_50km;break;// #徽章14 累计行驶50km
		 case 15:id = R.drawable.badge_milage_1000km;break;//#徽章15 累计行驶1000km
		 case 17:id = R.drawable.badge_event_1;break;// #徽章17 首次上报交通事件
		 case 18:id = R.drawable.badge_event_200;break;//#徽章18 上报 200件交通事件
		 case 19:id = R.drawable.badge_event_100;break;//#徽章19 上报 100 件交通事件
		 case 20:id = R.drawable.badge_event_50;break;//#徽章20 上报 50 件交通事件
		 case 21:id = R.drawable.badge_event_20;break;//#徽章21 上报 20 件交通事件
		 case 22:id = R.drawable.badge_event_10;break;//#徽章22 上报 10 件交通事件
		 case 23:id = R.drawable.badge_event_5;break;//#徽章23 上报 5 件交通事件
		 case 24:id = R.drawable.badge_track_5000km;break;//#徽章24  累计行驶5000km
		 case 25:id = R.drawable.badge_track_1000km;break;//#徽章25  累计行驶1000km
		 // Ids 24 to 30 use the badge_track images, separate from the badge_milage ones for the
		 // same distances.
		 case 26:id = R.drawable.badge_track_500km;break;
		 case 27:id = R.drawable.badge_track_100km;break;
		 case 28:id = R.drawable.badge_track_50km;break;
		 case 29:id = R.drawable.badge_track_10km;break;
		 case 30:id = R.drawable.badge_track_3km;break;
		 case 31:id = R.drawable.badge_milage_10km;break;
		 case 32:id = R.drawable.badge_milage_5000km;break;
		 case 33:id = R.drawable.badge_milage_10000km;break;
		 case 34:id = R.drawable.badge_event_500;break;
		 case 35:id = R.drawable.badge_track_10000km;break;
		}
		return id;
	}
	
	/**
	 * Must cover the same ids as getPicName. Unknown ids give an empty condition.
	 */
	public String getcondition(int badgeId){
		String condition = "";
		switch(badgeId){
		 case 1:condition ="注册账号";break;//#徽章1 注册账号
		 case 2:condition ="个人资料完整度100%";break;//#徽章2 个人资料完整度100%
		 case 3:condition ="连续七日登录";break;//#徽章3 连续7天登录
		 case 4:condition ="第一次分享微博";break;//#徽章4 第一次分享微博
		 case 6:condition ="新浪与腾讯微博各分享一次";break;// #徽章6 新浪微博、腾讯微博各分享一次
		 case 7:condition ="累计行驶3km";break;// #徽章7 累计行驶3km
		 case 8:condition ="累计行驶100km";break;// #徽章8 累计行驶100km
		 case 9:condition ="累计行驶500km";break;//#徽章9 累计行驶500km
		 case 13:condition ="连续21日登录";break;// #徽章13 连续21日登录
		 case 14:condition ="累计行驶50km";break;// #徽章14 累计行驶50km
		 case 15:condition ="累计行驶1000km";break;//#徽章15 累计行驶1000km
		 case 17:condition ="首次上报交通事件";break;// #徽章17 首次上报交通事件
		 case 18:condition ="上报 200件交通事件";break;//#徽章18 上报 200件交通事件
		 case 19:condition ="上报 100 件交通事件";break;//#徽章19 上报 100 件交通事件
		 case 20:condition ="上报 50 件交通事件";break;//#徽章20 上报 50 件交通事件
		 case 21:condition ="上报 20 件交通事件";break;//#徽章21 上报 20 件交通事件
		 case 22:condition ="上报 10 件交通事件";break;//#徽章22 上报 10 件交通事件
		 case 23:condition ="上报 5 件交通事件";break;//#徽章23 上报 5 件交通事件
		 case 24:condition ="累计行驶5000km";break;//#徽章24  累计行驶5000km
		 case 25:condition ="累计行驶1000km";break;//#徽章25  累计行驶1000km
		 // Ids 26 to 30 are traffic-contribution distances, not distance driven.
		 case 26:condition ="路况贡献 500km";break;
		 case 27:condition ="路况贡献 100km";break;
		 case 28:condition ="路况贡献 50km";break;
		 case 29:condition ="路况贡献 10km" ;break;
		 case 30:condition ="路况贡献 3km";break;
		 case 31:condition ="累计行驶 10km";break;
		 case 32:condition ="累计行驶 5000km";break;
		 case 33:condition ="累计行驶10000km";break;
		 case 34:condition ="上报 500 件交通事件";break;
		 case 35:condition ="路况贡献 10000km";break;
		}
		return condition;
	}
	
}
