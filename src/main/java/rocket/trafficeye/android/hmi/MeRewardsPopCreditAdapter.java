/*
 * Shows a list of MeController.RewardPoint entries as rows, one per entry. Each row gets the
 * entry's title and its point count with a plus sign in front.
 */
package rocket.trafficeye.android.hmi;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import rocket.trafficeye.android.hmi.controller.MeController;

public class MeRewardsPopCreditAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * The list passed to the constructor is kept as this reference. It must be non-null, because
	 * getCount, getItem and getView use it directly.
	 */
	private List<MeController.RewardPoint> mRewardPoints;

	public MeRewardsPopCreditAdapter(Context context,
			List<MeController.RewardPoint> data) {
		this.mInflater = LayoutInflater.from(context);
		mRewardPoints = data;

	}

	@Override
	public int getCount() {
		return mRewardPoints.size();
	}

	@Override
	public Object getItem(int position) {
		return mRewardPoints.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the item id, so an id follows its row only while the list order
		// stays the same.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are recycled. A new row is inflated once and its two TextViews are cached in a
		// ViewHolder stored as the view's tag. A reused row gets the holder back from the tag
		// instead of looking the views up again.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.me_rewards_pop_credit_adapter, null);
			holder.mTitle = (TextView) convertView.findViewById(R.id.adapter_score_des);
			holder.mPoint = (TextView) convertView.findViewById(R.id.adapter_score_point);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Log.v("time", "积分明细");
		holder.mTitle.setText(mRewardPoints.get(position).mTitle);
		
		// The point is shown with a leading plus, so a point of 20 reads "+20".
		holder.mPoint.setText("+"+mRewardPoints.get(position).mPoint);
		return convertView;
	}

	public final class ViewHolder {
		public TextView mTitle, mPoint; 
	}

}
