/*
 * Checks the rewards popup end to end: a login, then a reward reported the way the web page hands
 * it over, which starts the popup. The popup's intent is taken from the application's started
 * activities and built as an activity of its own, so its score, level text and badge row can be
 * read. Sharing runs through an authorized test platform session and is recorded by the stub
 * server. The popup also has to close itself on a real-time delay.
 */
package rocket.trafficeye.android.hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rocket.trafficeye.android.hmi.Jobs.tap;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.controller.TransformController;

/** The rewards popup: points, level-up and badges of a reward; share; it closes itself after 10 s. */
@RunWith(RobolectricTestRunner.class)
public class MeRewardsPopActivityTest extends MeTestBase {
	@Test
	public void showsRewardSharesItAndClosesItself() throws Exception {
		user(7, "a@b.cn", "alice", "secret1");
		// Logging in must succeed first, so the reward is credited to a known user on the stub
		// server.
		assertTrue(MeController.getInstance().login(RuntimeEnvironment.getApplication(), "a@b.cn", "secret1", false));
		shadowOf(Looper.getMainLooper()).idle();
		// Clearing the started activities left over from the login means the next one started is
		// the reward popup.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// A reward the page hands over (updateUserInfo).
		TransformController.getInstance().reportRewardFromHTML("{\"totalPoints\":32,\"totalMilage\":0,\"totalTrackMilage\":0,\"eventNum\":0,"
				+ "\"points\":[{\"point\":10,\"title\":\"注册\"},{\"point\":21,\"title\":\"完善资料\"}],\"badge\":[{\"id\":1,\"name\":\"新人报到\"}]}");
		shadowOf(Looper.getMainLooper()).idle();

		Intent show = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		MeRewardsPopActivity pop = Robolectric.buildActivity(MeRewardsPopActivity.class, show).setup().get();
		// The score shown is 31, the sum of the point entries (10 + 21), not the totalPoints value
		// of 32.
		assertEquals("31", ((TextView) pop.findViewById(R.id.reward_tv_score)).getText().toString());
		assertEquals("恭喜您升级至1级", ((TextView) pop.findViewById(R.id.reward_tv_level)).getText().toString());
		ListView badges = (ListView) pop.findViewById(R.id.reward_list_badge);
		assertEquals(View.VISIBLE, pop.findViewById(R.id.reward_layout_badge).getVisibility());
		// Populating the list creates its rows, so that row 0 exists and can be read.
		shadowOf(badges).populateItems();
		View row = badges.getChildAt(0);
		assertEquals("新人报到", ((TextView) row.findViewById(R.id.adapter_badge_name)).getText().toString());
		assertEquals("注册账号", ((TextView) row.findViewById(R.id.adapter_badge_condition)).getText().toString());
		// The badge image is checked by the drawable resource it was created from.
		assertEquals(R.drawable.badge_register, shadowOf(((ImageView) row.findViewById(R.id.adapter_badge_image)).getDrawable()).getCreatedFromResId());

		// A ready-made platform authorization lets the share go ahead without any login interface.
		ShareSDK.authorizeForTest(SinaWeibo.NAME, "s42", "alice", "m", "token");
		tap(pop.findViewById(R.id.rewardPop_btn_share));
		// The stub records the share on the user, with platform code 0 for this platform.
		assertTrue(stub.server.accounts.users.get(7).sharedTo.contains(0));
		// The share's own reward pops up next.
		assertEquals(MeRewardsPopActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		// The popup is checked to be still open right after the share, so the close that follows
		// comes from its delay.
		assertFalse(pop.isFinishing());
		// Polls for up to 120 × 100 ms, which is 12 s of real time, enough to see the close that
		// comes after 10 s.
		for (int i = 0; i < 120 && !pop.isFinishing(); i++)
			Thread.sleep(100);
		assertTrue(pop.isFinishing());
	}
}
