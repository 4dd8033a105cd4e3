/*
 * Checks the sign-in settings list against ShareSDK's test hooks. A platform authorized before the
 * screen is built shows as bound, and a tap on it unbinds it. A tap on an unbound platform binds
 * it only once an account has been readied. populateItems lays the adapter's rows out as child
 * views, so it runs again after every tap before rows are read.
 */
package rocket.trafficeye.android.hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The sign-in settings page: a bound platform is shown bound, and a tap unbinds it; a tap on an unbound one binds it. */
@RunWith(RobolectricTestRunner.class)
public class MoreSNSAuthActivityTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void tapOnBoundPlatformUnbindsIt() {
		// Authorized before the activity is built, so Sina Weibo's row starts out bound.
		ShareSDK.authorizeForTest(SinaWeibo.NAME, "42", "user", "m", "token");
		MoreSNSAuthActivity activity = Robolectric.buildActivity(MoreSNSAuthActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.more_sns_auth_listview);
		shadowOf(list).populateItems();
		assertEquals("新浪微博  已绑定", row(list, 0));
		assertEquals("腾讯微博  未绑定", row(list, 1));

		shadowOf(list).performItemClick(0);
		shadowOf(list).populateItems();
		// The platform key "sinaweibo" is checked as well as the row text, so both the stored auth
		// and the label must change.
		assertFalse(SNSHandler.isSNSAuth(activity, "sinaweibo"));
		assertEquals("新浪微博  未绑定", row(list, 0));
	}

	@Test
	public void tapOnUnboundPlatformBindsOnlyAReadiedAccount() {
		MoreSNSAuthActivity activity = Robolectric.buildActivity(MoreSNSAuthActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.more_sns_auth_listview);
		// No Tencent account has been readied yet, so this tap leaves row 1 unbound.
		shadowOf(list).performItemClick(1);
		shadowOf(list).populateItems();
		assertEquals("腾讯微博  未绑定", row(list, 1));

		ShareSDK.readyAccountForTest(TencentWeibo.NAME, "7", "user", "f", "token");
		shadowOf(list).performItemClick(1);
		// The bind finishes through the main looper, so it is idled before the rows are laid out
		// again.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(list).populateItems();
		assertEquals("腾讯微博  已绑定", row(list, 1));
	}

	private static String row(ListView list, int position) {
		// Reads the name label of the row at position; getChildAt returns null until populateItems
		// has laid the rows out.
		return ((TextView) list.getChildAt(position).findViewById(R.id.ctvName)).getText().toString();
	}
}
