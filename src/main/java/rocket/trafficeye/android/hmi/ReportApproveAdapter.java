/*
 * Feeds a ListView one row per User4TrackOption in mData, showing a user name and an elapsed time
 * followed by 前. Entries whose id is "0" show 未登录用户 in place of a name.
 */
package rocket.trafficeye.android.hmi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.vallavia.User4TrackOption;

import java.util.List;

public class ReportApproveAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	EditText et;
	/**
	 * Public and holding the caller's list by reference; after changing it, call
	 * notifyDataSetChanged so the list redraws.
	 */
	public List<User4TrackOption> mData;

	public ReportApproveAdapter(Context context,
			List<User4TrackOption> data) {
		mInflater = LayoutInflater.from(context);
		mData = data;

	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return mData.get(position);
	}

	/**
	 * The position serves as the id, so an item's id changes when it moves.
	 */
	public long getItemId(int position) {

		return position;
	}

	// get View to row construction

	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused.
		ViewHolder holder = new ViewHolder();

		convertView = mInflater.inflate(
				R.layout.report_event_detail_vote_list_adapter, null);
		holder.username = (TextView) convertView
				.findViewById(R.id.track_list_username); // user name txt
		holder.time = (TextView) convertView.findViewById(R.id.track_list_time); // interval time txt
		
		// "0".equals is null-safe, so an entry with a null id takes the else branch and shows its
		// username.
		if("0".equals( mData.get(position).getId() )){
			holder.username.setText("未登录用户");
			holder.time.setText( mData.get(position).getMinis() + "前");
		}else{
			holder.username.setText(mData.get(position).getUsername());
			holder.time.setText( mData.get(position).getMinis() + "前");
		}	
		convertView.setTag(holder);
		return convertView;
	}
	public final class ViewHolder {
		public TextView username; // user name txt
		public TextView time; // intervel time txt
		
	}

}
