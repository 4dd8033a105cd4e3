/*
 * Adapts a list of UserPointBean records to list rows, filling one inflated row per record with
 * its description, points and time.
 */
package rocket.trafficeye.android.hmi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vallavia.UserPointBean;

import java.util.List;

/**
 * Rows of the user's points, mileage and event records: what each was for, its points and its
 * time.
 */
public class MePointListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * The caller's list itself, not a copy: changes to it show after the list view is told to
	 * refresh, and a null list fails in getCount.
	 */
	private List<UserPointBean> mData;

	public MePointListAdapter(Context context, List<UserPointBean> data) {
		mInflater = LayoutInflater.from(context);
		mData = data;
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled: a new row is inflated only when the list has none to reuse, and every
		// field is set again either way.
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.me_point_list_adapter, null);
		UserPointBean bean = mData.get(position);
		((TextView) convertView.findViewById(R.id.point_desc)).setText(bean.getDesc());
		((TextView) convertView.findViewById(R.id.point_num)).setText(bean.getPoint());
		((TextView) convertView.findViewById(R.id.point_time)).setText(bean.getTime());
		return convertView;
	}
}
