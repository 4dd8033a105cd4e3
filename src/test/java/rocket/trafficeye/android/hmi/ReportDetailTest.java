/*
 * Drives the event and track detail screens under Robolectric against the stub server. Each test
 * seeds a Reports.Item through item(), opens one or two screens with an Intent carrying the item's
 * id, and waits with Jobs.until for the labels to reach their expected text before it taps. Votes
 * and the owner's news count are then read straight from the stub's objects, so each test checks
 * both what the screen shows and what the server recorded. Two screens loaded from the same Intent
 * before any vote share the server but not their loaded state, and that is how the server's own
 * refusal is reached.
 */
package rocket.trafficeye.android.hmi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static rocket.trafficeye.android.hmi.Jobs.open;
import static rocket.trafficeye.android.hmi.Jobs.text;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.alibaba.fastjson.JSONObject;

import stubserver.Accounts;
import stubserver.Reports;

/**
 * The event and track detail screens, started with an item's id: the item, its voters, one vote
 * counted, a second one refused on the screen and, from a screen opened before the vote, by the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportDetailTest {
	/**
	 * A new stub server for every test, with the app's statics set back, so
	 * stub.server.reports.items starts again for each test.
	 */
	@Rule
	public StubServerRule stub = new StubServerRule();

	/** An item of owner on the server, with one earlier vote by someone else. */
	private Reports.Item item(String type, Accounts.User owner, int earlierVote) {
		Reports.Item i = new Reports.Item();
		// Ids count up from the list size: the first item of a test gets 1, the second 2. Removing
		// an item and adding it back keeps its id, because the id is already set.
		i.id = stub.server.reports.items.size() + 1;
		i.type = type;
		i.owner = owner.uid;
		// The text that eventDetailShowsTheEventAndCountsOneVote expects in event_detail_content.
		i.content = "前方事故";
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 64x48 bitmap encoded as PNG, so the event screen has image bytes to decode into
		// event_detail_img.
		Jobs.picture(64, 48).compress(Bitmap.CompressFormat.PNG, 100, png);
		i.image = png.toByteArray();
		// The earlier vote is stored under "u99", the same "u" + uid key pattern used later for
		// the voter. The tests pass 2 for events, which shows as "反对  1", and 1 for tracks, which
		// shows as "赞同  1".
		i.votes.put("u99", JSONObject.parseObject("{\"id\":\"99\",\"username\":\"路人\",\"time\":0,\"optionType\":" + earlierVote + "}"));
		// Only items in this list are found when a screen loads, which is what the failed-load
		// tests take advantage of.
		stub.server.reports.items.add(i);
		return i;
	}

	/**
	 * Counts the adapter's items, not the rows that are laid out, so it does not depend on the
	 * list having been drawn.
	 */
	private static int rows(Activity a, int id) {
		return ((ListView) a.findViewById(id)).getAdapter().getCount();
	}

	@Test
	public void eventDetailShowsTheEventAndCountsOneVote() throws Exception {
		Accounts.User owner = Jobs.login(stub.server, null);
		Jobs.login(stub.server, null); // the voter
		Reports.Item e = item("event", owner, 2);
		// The same Intent opens both screens below, so both ask for the same item as the same
		// owner.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportEventDetailActivity.class).putExtra("eventid", e.id)
				.putExtra("userid", owner.uid).putExtra("username", owner.username).putExtra("type", 2).putExtra("jamdgree", 2);
		ReportEventDetailActivity first = open(ReportEventDetailActivity.class, intent);
		// The second screen loads before the first one votes and keeps that stale state, so its
		// later tap is not stopped on the screen and goes to the server.
		ReportEventDetailActivity second = open(ReportEventDetailActivity.class, intent);
		// Both screens must finish loading first: the one earlier disagree vote shows as "反对  1"
		// with two spaces.
		Jobs.until(() -> "反对  1".equals(text(first, R.id.event_detail_disagree)) && "反对  1".equals(text(second, R.id.event_detail_disagree)));
		assertEquals("前方事故", text(first, R.id.event_detail_content));
		assertEquals("严重事故", text(first, R.id.event_detail_type));
		assertEquals(owner.username, text(first, R.id.event_detail_username));
		assertEquals("赞同  0", text(first, R.id.event_detail_agree));
		assertEquals(1, rows(first, R.id.event_disagreeList));
		// The picture arrives separately from the texts, so this is a wait and not an assert.
		Jobs.until(() -> ((ImageView) first.findViewById(R.id.event_detail_img)).getDrawable() != null);

		// The agree count goes from 0 to 1, the agree list gains one row, the server item goes
		// from 1 vote to 2, and the owner's news count reads 1.
		Jobs.tap(first.findViewById(R.id.event_detail_agree));
		Jobs.until(() -> "赞同  1".equals(text(first, R.id.event_detail_agree)));
		assertEquals("赞同成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows(first, R.id.event_agreeList));
		assertEquals(2, e.votes.size());
		assertEquals(1, owner.news);

		// The first screen knows it has voted, so it refuses with an alert dialog and sends
		// nothing.
		Jobs.tap(first.findViewById(R.id.event_detail_disagree));
		assertEquals("你已经投过票了哦~~~", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The second screen still holds the pre-vote state, so the refusal comes back from the
		// server as a toast. Its count stays "反对  1" and the server still holds 2 votes.
		Jobs.tap(second.findViewById(R.id.event_detail_disagree));
		Jobs.until(() -> "您已经赞同或反对过了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, e.votes.size());
		assertEquals("反对  1", text(second, R.id.event_detail_disagree));
	}

	@Test
	public void trackDetailCountsOneVoteAndShowsTheServersRefusal() throws Exception {
		Accounts.User owner = Jobs.login(stub.server, null);
		Jobs.login(stub.server, null); // the voter
		// Passing 1 makes the earlier vote an agree, so the track screens load showing "赞同  1".
		Reports.Item t = item("track", owner, 1);
		// The speed extra of 30 becomes the "时速约：30km/h" label checked below.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportTrackDetailActivity.class).putExtra("trackid", t.id)
				.putExtra("userid", owner.uid).putExtra("username", owner.username).putExtra("speed", 30).putExtra("minis", "5分钟");
		ReportTrackDetailActivity first = open(ReportTrackDetailActivity.class, intent);
		ReportTrackDetailActivity second = open(ReportTrackDetailActivity.class, intent);
		Jobs.until(() -> "赞同  1".equals(text(first, R.id.track_agree)) && "赞同  1".equals(text(second, R.id.track_agree)));
		assertEquals("时速约：30km/h", text(first, R.id.track_speed));
		assertEquals(1, rows(first, R.id.track_agree_list));

		// Disagreeing moves the count from 0 to 1 and adds one row to track_disagree_list, leaving
		// the server with 2 votes.
		Jobs.tap(first.findViewById(R.id.track_disagree));
		Jobs.until(() -> "反对  1".equals(text(first, R.id.track_disagree)));
		assertEquals("反对成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows(first, R.id.track_disagree_list));
		assertEquals(2, t.votes.size());

		// This screen was loaded before the vote, so the server refuses and agree stays at 1.
		Jobs.tap(second.findViewById(R.id.track_agree));
		Jobs.until(() -> "您已经赞同或反对过了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("赞同  1", text(second, R.id.track_agree));
		assertEquals(2, t.votes.size());
	}

	@Test
	public void eventWithoutPictureSaysSoAndVotingGoesOn() throws Exception {
		Accounts.User owner = Jobs.login(stub.server, null);
		Jobs.login(stub.server, null); // the voter
		Reports.Item e = item("event", owner, 2);
		// With no image bytes, tapping the picture only toasts, and voting must still work
		// afterwards.
		e.image = null;
		ReportEventDetailActivity a = open(ReportEventDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ReportEventDetailActivity.class).putExtra("eventid", e.id).putExtra("userid", owner.uid));
		Jobs.until(() -> "反对  1".equals(text(a, R.id.event_detail_disagree)));
		Jobs.tap(a.findViewById(R.id.event_detail_img));
		Jobs.until(() -> "用户没有上传图片！".equals(ShadowToast.getTextOfLatestToast()));
		Jobs.tap(a.findViewById(R.id.event_detail_agree));
		Jobs.until(() -> "赞同  1".equals(text(a, R.id.event_detail_agree)));
	}

	@Test
	public void eventVoteAfterAFailedLoadListsTheVoters() throws Exception {
		Accounts.User owner = Jobs.login(stub.server, null);
		Jobs.login(stub.server, null); // the voter
		Reports.Item e = item("event", owner, 2);
		// The screen's load then fails with the "网络请求失败" toast and never shows the item.
		stub.server.reports.items.remove(e); // not found while the screen loads
		ReportEventDetailActivity a = open(ReportEventDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ReportEventDetailActivity.class).putExtra("eventid", e.id).putExtra("userid", owner.uid));
		Jobs.until(() -> "网络请求失败".equals(ShadowToast.getTextOfLatestToast()));
		// The item goes back before the tap, so the vote reaches it on the server.
		stub.server.reports.items.add(e);
		Jobs.tap(a.findViewById(R.id.event_detail_agree));
		Jobs.until(() -> "赞同  1".equals(text(a, R.id.event_detail_agree)));
		// After voting, the screen lists both the new agree vote and the earlier disagree vote,
		// even though it never loaded them.
		assertEquals(1, rows(a, R.id.event_agreeList));
		assertEquals(1, rows(a, R.id.event_disagreeList));
	}

	@Test
	public void eventVoteRefusedByTheServerRedrawsTheVoterLists() throws Exception {
		Accounts.User owner = Jobs.login(stub.server, null);
		Accounts.User voter = Jobs.login(stub.server, null);
		Reports.Item e = item("event", owner, 2);
		ReportEventDetailActivity a = open(ReportEventDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ReportEventDetailActivity.class).putExtra("eventid", e.id).putExtra("userid", owner.uid));
		Jobs.until(() -> "反对  1".equals(text(a, R.id.event_detail_disagree)));
		// The voter agrees elsewhere (another screen) after this one loaded.
		e.votes.put("u" + voter.uid, JSONObject.parseObject("{\"id\":\"" + voter.uid + "\",\"username\":\"" + voter.username
				+ "\",\"time\":0,\"optionType\":1}"));
		Jobs.tap(a.findViewById(R.id.event_detail_agree));
		Jobs.until(() -> "您已经赞同或反对过了".equals(ShadowToast.getTextOfLatestToast()));
		// getChildCount counts the rows that are drawn, so the redraw needs time. Exactly one
		// agree row, the one that came back from the server, must appear.
		Jobs.idle(100);
		assertEquals(1, ((ListView) a.findViewById(R.id.event_agreeList)).getChildCount());
	}

	@Test
	public void trackVoteAfterAFailedLoadListsTheVoters() throws Exception {
		Accounts.User owner = Jobs.login(stub.server, null);
		Jobs.login(stub.server, null); // the voter
		Reports.Item t = item("track", owner, 1);
		stub.server.reports.items.remove(t); // not found while the screen loads
		ReportTrackDetailActivity a = open(ReportTrackDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ReportTrackDetailActivity.class).putExtra("trackid", t.id).putExtra("userid", owner.uid));
		Jobs.until(() -> "网络请求失败".equals(ShadowToast.getTextOfLatestToast()));
		stub.server.reports.items.add(t);
		Jobs.tap(a.findViewById(R.id.track_agree));
		// The earlier agree vote plus the new one gives "赞同  2", and two rows in the list.
		Jobs.until(() -> "赞同  2".equals(text(a, R.id.track_agree)));
		assertEquals(2, rows(a, R.id.track_agree_list));
	}
}
