/*
 * Checks MeController's validation rules, level table, reward handling and badge tables under
 * Robolectric. The reward test works on the getInstance singleton. Parsed rewards go through
 * updateReward, and startRewardTishi hands the merged result to the popup through the static
 * MeRewardsPopActivity.mReward, which the test reads back. The badge test checks every id in
 * StubServer's data.json against filterBadge and against the popup adapter's picture and condition
 * lookups.
 */
package rocket.trafficeye.android.hmi.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rocket.trafficeye.android.hmi.Main;
import rocket.trafficeye.android.hmi.MeRewardsPopActivity;
import rocket.trafficeye.android.hmi.MeRewardsPopBadgeAdapter;
import rocket.trafficeye.android.hmi.MeTestBase;
import stubserver.StubServer;

/** MeController's rules: password and nickname checks, the level table, reward parsing and the badge tables. */
@RunWith(RobolectricTestRunner.class)
public class MeControllerTest extends MeTestBase {
	@Test
	public void passwordIs6To30LettersDigitsOrMarks() {
		// Six characters with one mark is the shortest passing case. The rest fail on length (5
		// and 31 characters), on a space inside or in front, and on Chinese characters.
		assertTrue(MeController.checkPasswordValid("abc12#"));
		assertFalse(MeController.checkPasswordValid("abc12"));
		assertFalse(MeController.checkPasswordValid("abcdefghij0123456789abcdefghij0"));
		assertFalse(MeController.checkPasswordValid("abc 123"));
		assertFalse(MeController.checkPasswordValid(" abc123"));
		assertFalse(MeController.checkPasswordValid("密码abcd"));
	}

	@Test
	public void nicknameIs4To30BytesCountingChineseAsTwo() {
		assertFalse(MeController.checkNikeName("abc"));
		assertTrue(MeController.checkNikeName("abcd"));
		// A Chinese character counts as two, so "张" is 2 and fails, while "张三" reaches the minimum
		// of 4.
		assertFalse(MeController.checkNikeName("张"));
		assertTrue(MeController.checkNikeName("张三"));
		// Thirty single-byte characters is the longest accepted; one more fails.
		assertTrue(MeController.checkNikeName("abcdefghij0123456789abcdefghij"));
		assertFalse(MeController.checkNikeName("abcdefghij0123456789abcdefghij0"));
		assertFalse(MeController.checkNikeName(""));
	}

	@Test
	public void levelTable() {
		MeController c = new MeController();
		// Each pair sits on a threshold: 29 is still level 0 and 30 starts level 1, while 876831
		// is level 99 and 876832 reaches 100.
		assertEquals(0, c.calcLevel(29));
		assertEquals(1, c.calcLevel(30));
		assertEquals(99, c.calcLevel(876831));
		assertEquals(100, c.calcLevel(876832));
		c.mPoints = 100;
		assertEquals(106, c.getNextLevelPoints());
		assertEquals(85, c.getRatioInCurrentLevel());
	}

	@Test
	public void rewardParsingKeepsKnownBadgesAndMergesUntilShown() {
		MeController.Reward r = new MeController.Reward();
		MeController.parseRewardInfo(JSON.parseObject("{\"totalPoints\":40,\"totalMilage\":3000,\"totalTrackMilage\":50000,\"eventNum\":2,"
				+ "\"points\":[{\"point\":5,\"title\":\"上报\"}],\"badge\":[{\"id\":28,\"name\":\"轨迹50公里\"},{\"id\":5,\"name\":\"?\"},{\"id\":99}]}"), r);
		// The keys totalMilage and totalTrackMilage fill mTotalMiles and mTrackMiles.
		assertEquals("40 3000 50000 2", r.mTotalPoints + " " + r.mTotalMiles + " " + r.mTrackMiles + " " + r.mEventNum);
		assertEquals("上报", r.mRewardPoints.get(0).mTitle);
		// Of badge ids 28, 5 and 99, only 28 is kept; 99 also has no name.
		assertEquals(1, r.mBadges.size());
		assertEquals(28, r.mBadges.get(0).mId);

		MeController.Reward none = new MeController.Reward();
		MeController.parseRewardInfo(JSON.parseObject("{\"points\":[{\"point\":5,\"title\":\"上报\"}]}"), none);
		assertEquals(0, none.mTotalPoints);

		// Two rewards before the popup shows: one popup with both.
		MeController c = MeController.getInstance();
		c.updateReward(r, false);
		c.updateReward(none, false); // no total: nothing to show
		MeController.Reward more = new MeController.Reward();
		MeController.parseRewardInfo(JSON.parseObject("{\"totalPoints\":42,\"totalMilage\":3000,\"totalTrackMilage\":50000,\"eventNum\":2,"
				+ "\"points\":[{\"point\":2,\"title\":\"分享\"}],\"badge\":[{\"id\":4,\"name\":\"首次分享\"}]}"), more);
		c.updateReward(more, false);
		// 42 is the last total, not 40 + 42: a new total replaces the old one.
		assertEquals(42, c.mPoints);
		// The rewards carried badge ids 28 and 4, and hasBadge is asked for 27 and 3, one below
		// each.
		assertTrue(c.hasBadge(27) && c.hasBadge(3));
		c.startRewardTishi(Main.mInstance);
		// The popup holds 上报 and 分享 and the badges 28 and 4. The 上报 point that none carried is not
		// among them.
		assertEquals(2, MeRewardsPopActivity.mReward.mRewardPoints.size());
		assertEquals(2, MeRewardsPopActivity.mReward.mBadges.size());
	}

	@Test
	public void everyServerBadgeHasPictureAndCondition() throws Exception {
		JSONArray badges;
		// The resource is looked up relative to StubServer's package. If it is missing, the stream
		// is null and readAllBytes throws NullPointerException.
		try (InputStream in = StubServer.class.getResourceAsStream("data.json")) {
			badges = JSON.parseObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("badges");
		}
		// An empty list is enough, since only the id lookups getPicName and getcondition are used.
		MeRewardsPopBadgeAdapter table = new MeRewardsPopBadgeAdapter(RuntimeEnvironment.getApplication(),
				new ArrayList<MeController.RewardBadge>());
		for (int i = 0; i < badges.size(); i++) {
			JSONObject b = badges.getJSONObject(i);
			int id = b.getIntValue("id");
			// Each message is the badge's name, so a failure names the badge that is filtered out,
			// has picture 0 or has an empty condition.
			assertFalse(b.getString("name"), MeController.filterBadge(id));
			assertNotEquals(b.getString("name"), 0, table.getPicName(id));
			assertNotEquals(b.getString("name"), "", table.getcondition(id));
		}
	}
}
