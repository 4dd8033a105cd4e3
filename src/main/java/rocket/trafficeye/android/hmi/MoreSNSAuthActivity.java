/*
 * Lists three sign-in platforms, each row showing its logo, its name and whether the user is bound
 * to it. Row state is never cached: the adapter asks SNSHandler on every draw, so each change only
 * needs notifyDataSetChanged. Unbinding happens at once on a tap. Binding goes through ShareSDK
 * and comes back through this activity's PlatformActionListener methods, which switch to the UI
 * thread before touching the list or showing a toast.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

/**
 * Lists the sign-in platforms, each bound or not. A tap on an unbound one binds it through
 * SNSHandler.authSNS; a tap on a bound one unbinds it.
 */
public class MoreSNSAuthActivity extends Activity implements AdapterView.OnItemClickListener,
		PlatformActionListener {
	/**
	 * Parallel tables indexed by row position: TYPES sets the row count, so NAMES and LOGOS must
	 * hold the same number of entries in the same order.
	 */
	private static final String[] TYPES = { "sinaweibo", "qqweibo", "qzone" };
	private static final int[] NAMES = { R.string.sinaweibo, R.string.tencentweibo, R.string.qzone };
	private static final int[] LOGOS = { R.drawable.logo_sinaweibo, R.drawable.logo_tencentweibo,
			R.drawable.logo_qzone };

	/**
	 * Kept as a field so the click handler and the sign-in callbacks can refresh the list.
	 */
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_sns_auth_layout);
		findViewById(R.id.more_sns_auth_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		adapter = new BaseAdapter() {
			public int getCount() {
				return TYPES.length;
			}

			public Object getItem(int position) {
				return TYPES[position];
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.auth_page_item, parent, false);
				}
				// Bound state is read on every draw rather than stored, which is what lets a plain
				// refresh show a new binding.
				boolean bound = SNSHandler.isSNSAuth(MoreSNSAuthActivity.this, TYPES[position]);
				((ImageView) convertView.findViewById(R.id.ivLogo)).setImageResource(LOGOS[position]);
				CheckedTextView name = (CheckedTextView) convertView.findViewById(R.id.ctvName);
				name.setText(getString(NAMES[position]) + "  "
						+ getString(bound ? R.string.sns_auth_bound : R.string.sns_auth_unbound));
				name.setCheckMarkDrawable(bound ? R.drawable.auth_follow_cb_chd : R.drawable.auth_follow_cb_unc);
				return convertView;
			}
		};
		ListView list = (ListView) findViewById(R.id.more_sns_auth_listview);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (SNSHandler.isSNSAuth(this, TYPES[position])) {
			SNSHandler.removeSNSAuth(this, TYPES[position]);
			adapter.notifyDataSetChanged();
		} else {
			// The listener goes in first because authSNS attaches whatever auth listener is set at
			// the moment it builds the platform.
			SNSHandler.setAuthListener(this);
			SNSHandler.authSNS(this, TYPES[position]);
		}
	}

	// The sign-in service may answer on its own thread.
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		runOnUiThread(new Runnable() {
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	public void onError(Platform platform, int action, Throwable t) {
		// A failed binding is reported the same way as a cancelled one.
		onCancel(platform, action);
	}

	public void onCancel(Platform platform, int action) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The toast text is the unbound label, telling the user the platform stays
				// unbound.
				Toast.makeText(MoreSNSAuthActivity.this, R.string.sns_auth_unbound, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
