/*
 * Exercises the native account screens against the stub server: login and logout, registration,
 * platform login with nickname choice, password reset and change, profile edit, and the paged
 * point, mile, event, rank and badge screens. Most tests seed a stub user through user, log in
 * through MeController or through the screen, and then build each screen directly with
 * Robolectric. The login state is held by the MeController singleton and by static fields such as
 * MeActivity.mIsLoginPage, so tests set these in order. Asynchronous replies are awaited with
 * until, and network failures are simulated by pointing GetXMLByHTTP.endpoints at a closed port or
 * at a server that gives a reply that is not JSON.
 */
package rocket.trafficeye.android.hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rocket.trafficeye.android.hmi.Jobs.started;
import static rocket.trafficeye.android.hmi.Jobs.tap;
import static rocket.trafficeye.android.hmi.Jobs.text;
import static rocket.trafficeye.android.hmi.Jobs.until;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.vallavia.GetXMLByHTTP;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import rocket.trafficeye.android.hmi.controller.MeController;
import stubserver.Accounts;

/** The native account screens (MeActivity and the screens it opens), each started directly. */
@RunWith(RobolectricTestRunner.class)
public class MeScreensTest extends MeTestBase {
	/**
	 * Sets the text directly; no key events are sent.
	 */
	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * Logs in through the controller, with no screen involved, as the stub user seeded by each
	 * test.
	 */
	private static void login() {
		assertTrue(MeController.getInstance().login(RuntimeEnvironment.getApplication(), "a@b.cn", "secret1", false));
	}

	@Test
	public void meActivityLogsInAndOut() {
		// The user starts with 100 points, and logging in adds one more, which gives the 101
		// checked below.
		user(7, "a@b.cn", "alice", "secret1").points = 100;
		MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
		type(me, R.id.et_email, "a@b.cn");
		type(me, R.id.et_password, "wrong1");
		tap(me.findViewById(R.id.btn_login));
		// A wrong password gives an error toast and leaves the login layout showing.
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, me.findViewById(R.id.login_layout).getVisibility());

		type(me, R.id.et_password, "secret1");
		tap(me.findViewById(R.id.btn_login));
		assertEquals(View.VISIBLE, me.findViewById(R.id.home_layout).getVisibility());
		assertEquals("alice", text(me, R.id.tv_nickname));
		assertEquals("101积分", text(me, R.id.info_credit));
		assertEquals("2等级", text(me, R.id.info_level));

		tap(me.findViewById(R.id.info_btn_logout));
		// Logging out needs the confirm dialog's positive button, and idling the looper then runs
		// the logout.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After logout the stub server holds no sessions, and the controller's user id is back to
		// 0.
		assertTrue(stub.server.accounts.sessions.isEmpty());
		assertEquals(View.VISIBLE, me.findViewById(R.id.login_layout).getVisibility());
		assertEquals(0, MeController.getInstance().getUserId(me));
	}

	/** The register screen that me opens, sent for n@b.cn as newbie with the password. */
	private static MeRegisterActivity register(MeActivity me, String password) {
		// The register button starts the screen for a result, and its intent is used to build that
		// screen.
		tap(me.findViewById(R.id.btn_register));
		MeRegisterActivity reg = Robolectric.buildActivity(MeRegisterActivity.class,
				shadowOf(me).getNextStartedActivityForResult().intent).setup().get();
		type(reg, R.id.et_email, "n@b.cn");
		type(reg, R.id.et_nickname, "newbie");
		type(reg, R.id.et_password, password);
		tap(reg.findViewById(R.id.btn_register_ok));
		return reg;
	}

	@Test
	public void registerThenLoggedIn() {
		MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
		// The password holds +, = and %, so it only arrives intact if it is not mangled by form
		// encoding on the way.
		MeRegisterActivity reg = register(me, "p+q=r%1");
		Accounts.User u = stub.server.accounts.byName("newbie");
		assertEquals("n@b.cn", u.email);
		assertEquals("p+q=r%1", u.passwd); // as typed
		assertTrue(reg.isFinishing());
		// The register screen's result code is handed back to me, as if it had returned, which
		// logs the new account in.
		shadowOf(me).receiveResult(reg.getIntent(), shadowOf(reg).getResultCode(), null);
		assertEquals(View.VISIBLE, me.findViewById(R.id.home_layout).getVisibility());
		assertEquals(u.uid, MeController.getInstance().mId);
		assertEquals("newbie", text(me, R.id.tv_nickname));

		// Changing the password with the same special characters also has to store it exactly as
		// typed.
		MeModifyPasswordActivity pw = Robolectric.buildActivity(MeModifyPasswordActivity.class).setup().get();
		type(pw, R.id.et_old_password, "p+q=r%1");
		type(pw, R.id.et_new_password, "s=t+u%2");
		tap(pw.findViewById(R.id.btn_modify_password));
		assertEquals("s=t+u%2", u.passwd);
	}

	@Test
	public void registerThenFailedLoginStaysOnLoginPage() throws Exception {
		MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
		MeRegisterActivity reg = register(me, "pass123");
		assertTrue(reg.isFinishing());
		// Port 0 picks a free loopback port; closing the socket right after leaves that port
		// refusing connections.
		ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		GetXMLByHTTP.endpoints = "http://127.0.0.1:" + gone.getLocalPort();
		gone.close(); // the network drops before the login
		shadowOf(me).receiveResult(reg.getIntent(), shadowOf(reg).getResultCode(), null);
		// The static flag, like the layouts, shows that me stayed on the login page.
		assertTrue(MeActivity.mIsLoginPage);
		assertEquals(View.VISIBLE, me.findViewById(R.id.login_layout).getVisibility());
		assertEquals(View.GONE, me.findViewById(R.id.home_layout).getVisibility());
	}

	@Test
	public void nicknameReplyThatIsNoJsonFails() throws Exception {
		// Points the app at a local server that answers with HTML, as a network login page would.
		HttpServer portal = Jobs.answering("<html>sign in to the wifi</html>");
		GetXMLByHTTP.endpoints = "http://127.0.0.1:" + portal.getAddress().getPort();
		Intent ask = new Intent(RuntimeEnvironment.getApplication(), SettingNickNameActivity.class);
		ask.putExtra("type", "sinaweibo");
		ask.putExtra("unitId", "s42");
		ask.putExtra("sex", "m");
		ask.putExtra("username", "alice");
		ask.putExtra("headurl", "");
		SettingNickNameActivity nick = Robolectric.buildActivity(SettingNickNameActivity.class, ask).setup().get();
		type(nick, R.id.setting_nickname, "bobby");
		tap(nick.findViewById(R.id.btn_save));
		// Waits for the network-error toast, and the nickname screen has to stay open after it.
		until(() -> "网速不给了，休息一会在设置把！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(nick.isFinishing());
		// Stops the local server at once.
		portal.stop(0);
	}

	@Test
	public void platformLoginAsksForFreeNickname() throws Exception {
		user(7, "a@b.cn", "alice", "secret1");
		ActivityController<MeActivity> screen = Robolectric.buildActivity(MeActivity.class).setup();
		MeActivity me = screen.get();
		ShareSDK.authorizeForTest(SinaWeibo.NAME, "s42", "alice", "m", "token");
		// With the platform already authorized, a first sign-in asks for a nickname and does not
		// log in straight away.
		me.findViewById(R.id.login_sina).performClick();
		Intent ask = started(me);
		assertEquals(SettingNickNameActivity.class.getName(), ask.getComponent().getClassName());
		// me is paused while the nickname screen is in front and resumed after it finishes, so me
		// refreshes as it does on return.
		screen.pause();
		SettingNickNameActivity nick = Robolectric.buildActivity(SettingNickNameActivity.class, ask).setup().get();
		type(nick, R.id.setting_nickname, "bobby");
		tap(nick.findViewById(R.id.btn_save));
		until(nick::isFinishing);
		screen.resume();
		Accounts.User bob = stub.server.accounts.byName("bobby");
		// The new account is bound to the platform user id.
		assertEquals("s42", bob.bindings.get("sinaweibo")[0]);
		assertEquals(bob.uid, MeController.getInstance().mId);
		assertEquals(View.VISIBLE, me.findViewById(R.id.home_layout).getVisibility());
		assertEquals("bobby", text(me, R.id.tv_nickname));

		// Next time the platform's account is known: straight in.
		MeController.getInstance().logout(me);
		// The static flag outlives the screen, so it is set back before the next MeActivity is
		// built.
		MeActivity.mIsLoginPage = true;
		MeActivity again = Robolectric.buildActivity(MeActivity.class).setup().get();
		again.findViewById(R.id.login_sina).performClick();
		until(() -> again.findViewById(R.id.home_layout).getVisibility() == View.VISIBLE);
		assertEquals("bobby", text(again, R.id.tv_nickname));
	}

	@Test
	public void resetPasswordMailsANewOne() throws Exception {
		user(7, "a@b.cn", "alice", "secret1");
		MeResetPasswordActivity reset = Robolectric.buildActivity(MeResetPasswordActivity.class).setup().get();
		type(reset, R.id.reset_email, "a@b.cn");
		tap(reset.findViewById(R.id.btn_reset_password));
		// The screen is not held while the server answers.
		assertEquals("正在提交，请稍候···", ShadowToast.getTextOfLatestToast());
		until(() -> "密码重置成功，请到填写的邮箱查收".equals(ShadowToast.getTextOfLatestToast()));
		// The mail the stub sent has to contain the user's password as it stands after the reset.
		assertTrue(stub.server.accounts.mails.get(0).contains(stub.server.accounts.users.get(7).passwd));
	}

	@Test
	public void editProfileThenPassword() {
		Accounts.User u = user(7, "a@b.cn", "alice", "secret1");
		login();
		MeInfoMgrActivity info = Robolectric.buildActivity(MeInfoMgrActivity.class).setup().get();
		assertEquals("保密", text(info, R.id.et_gender));
		type(info, R.id.et_name, "Alice Li");
		type(info, R.id.et_phone_num, "13800000000");
		info.findViewById(R.id.et_gender).performClick();
		// Choosing item 1 in the gender dialog is stored as F.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		info.findViewById(R.id.et_birthday).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at zero, so month 6 is July and the stored date is 1990-07-05.
		date.updateDate(1990, 6, 5);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		tap(info.findViewById(R.id.btn_save));
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
		assertEquals("Alice Li|13800000000|F|1990-07-05", u.realName + "|" + u.mobile + "|" + u.gender + "|" + u.birthdate);
		// The 11 points are 1 for the login plus 10 for completing the profile.
		assertEquals(11, MeController.getInstance().mPoints); // login 1 + complete profile 10

		tap(info.findViewById(R.id.btn_modify_password));
		MeModifyPasswordActivity pw = Robolectric.buildActivity(MeModifyPasswordActivity.class,
				shadowOf(info).getNextStartedActivity()).setup().get();
		type(pw, R.id.et_old_password, "secret1");
		type(pw, R.id.et_new_password, "secret2");
		tap(pw.findViewById(R.id.btn_modify_password));
		assertEquals("secret2", u.passwd);
		assertTrue(pw.isFinishing());
	}

	@Test
	public void pointListsPageByPage() throws Exception {
		Accounts.User u = user(7, "a@b.cn", "alice", "secret1");
		// 12 entries: the first 3 are miles and the other 9 are report_event, with point values 0
		// to 11.
		for (int i = 0; i < 12; i++)
			u.pointList.add(JSONObject.parseObject("{\"type\":\"" + (i < 3 ? "miles" : "report_event") + "\",\"desc\":\"d" + i
					+ "\",\"point\":" + i + ",\"time\":\"2024-01-01 10:00\"}"));
		login();
		MeCreditActivity credit = Robolectric.buildActivity(MeCreditActivity.class).setup().get();
		ListView list = (ListView) credit.findViewById(R.id.point_list);
		until(() -> list.getAdapter() != null);
		assertEquals(10, list.getAdapter().getCount());
		// Selecting row 9, the last of the first page, and reporting an idle scroll makes the
		// screen fetch the next page.
		list.setSelection(9);
		shadowOf(list).populateItems();
		credit.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		until(() -> list.getAdapter().getCount() > 10);
		// The 12 seeded entries plus the login's own point make 13 rows, and the last row holds
		// d11.
		assertEquals(13, list.getAdapter().getCount()); // and the login's point
		assertEquals("d11", ((TextView) list.getAdapter().getView(12, null, list).findViewById(R.id.point_desc)).getText());

		MeMileActivity mile = Robolectric.buildActivity(MeMileActivity.class).setup().get();
		ListView miles = (ListView) mile.findViewById(R.id.point_list);
		until(() -> miles.getAdapter() != null);
		assertEquals(3, miles.getAdapter().getCount());
		MeEventActivity event = Robolectric.buildActivity(MeEventActivity.class).setup().get();
		until(() -> text(event, R.id.detail_event).length() > 0);
		// The event count shown is 9, one for each report_event entry.
		assertEquals("9件", text(event, R.id.detail_event));
	}

	@Test
	public void milesAskForOnePageAtATime() throws Exception {
		Accounts.User u = user(7, "a@b.cn", "alice", "secret1");
		for (int i = 0; i < 12; i++)
			u.pointList.add(JSONObject.parseObject("{\"type\":\"miles\",\"desc\":\"d" + i + "\",\"point\":1,\"time\":\"2024-01-01 10:00\"}"));
		login();
		MeMileActivity mile = Robolectric.buildActivity(MeMileActivity.class).setup().get();
		ListView miles = (ListView) mile.findViewById(R.id.point_list);
		until(() -> miles.getAdapter() != null);
		miles.setSelection(9);
		shadowOf(miles).populateItems();
		// Running async tasks inline means each fetch is complete before the next scroll callback.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // each page's reply is in before the next stop
		mile.onScrollStateChanged(miles, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		mile.onScrollStateChanged(miles, AbsListView.OnScrollListener.SCROLL_STATE_IDLE); // before the page is shown
		shadowOf(Looper.getMainLooper()).idle();
		// Two idle scrolls at the end still add the second page only once: 10 + 2 = 12 rows, with
		// nothing duplicated.
		assertEquals(12, miles.getAdapter().getCount());
	}

	/** An empty list at its end asks once more and says there is nothing to show. */
	static void settle(AbsListView.OnScrollListener screen, Activity a) throws InterruptedException {
		// Clearing the toasts first means the wait has to see a new toast raised by this scroll.
		ShadowToast.reset();
		screen.onScrollStateChanged((ListView) a.findViewById(R.id.point_list), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		until(() -> "没有可显示的数据".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void emptyPointListsSettleAtTheirEnd() throws Exception {
		// No user is logged in, so each list screen starts empty and shows its own empty-list
		// toast first.
		MeCreditActivity credit = Robolectric.buildActivity(MeCreditActivity.class).setup().get();
		until(() -> "没有可显示的数据".equals(ShadowToast.getTextOfLatestToast()));
		settle(credit, credit);
		MeMileActivity mile = Robolectric.buildActivity(MeMileActivity.class).setup().get();
		until(() -> "您还没有上报数据哦,快去使用把！".equals(ShadowToast.getTextOfLatestToast()));
		settle(mile, mile);
		MeEventActivity event = Robolectric.buildActivity(MeEventActivity.class).setup().get();
		until(() -> "您还没有事件哦,快去体验把吧！".equals(ShadowToast.getTextOfLatestToast()));
		settle(event, event);
	}

	@Test
	public void rankShowsLevelAndProgress() {
		// 99 seeded points plus 1 for the login give the 100 shown on the rank screen.
		user(7, "a@b.cn", "alice", "secret1").points = 99;
		login();
		MeRankActivity rank = Robolectric.buildActivity(MeRankActivity.class).setup().get();
		assertEquals("2等级", text(rank, R.id.detail_level));
		// The score is shown over 106, with progress at 85.
		assertEquals("100/106", text(rank, R.id.tv_score));
		assertEquals(85, ((ProgressBar) rank.findViewById(R.id.pb_scroe_progress)).getProgress());
	}

	@Test
	public void badgesOwnedComeFirst() {
		Accounts.User u = user(7, "a@b.cn", "alice", "secret1");
		// Only badges 1 and 28 are owned, out of 30 on the wall.
		u.badges.put(1, "2024-01-01");
		u.badges.put(28, "2024-01-02"); // track 50 km
		login();
		MeBadgeActivity wall = Robolectric.buildActivity(MeBadgeActivity.class).setup().get();
		assertEquals("2/30", text(wall, R.id.badge_count));
		GridView grid = (GridView) wall.findViewById(R.id.badge_list);
		shadowOf(grid).populateItems();
		// Owned badges are sorted ahead of the rest, in order of badge id.
		assertEquals(R.drawable.badge_register, MeBadgeActivity.lstBageID.get(0).intValue());
		assertEquals(R.drawable.badge_track_50km, MeBadgeActivity.lstBageID.get(1).intValue());

		// Position 2 is the first badge not owned, so clicking it only shows a toast.
		shadowOf(grid).performItemClick(2);
		assertEquals("想要看我的庐山真面目，继续加油吧！", ShadowToast.getTextOfLatestToast());
		// Clicking an owned badge opens its detail screen for a result.
		shadowOf(grid).performItemClick(0);
		MeBadgeDetailActivity detail = Robolectric.buildActivity(MeBadgeDetailActivity.class,
				shadowOf(wall).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("新人徽章", text(detail, R.id.tv_badge_name));
		assertEquals("注册账号", text(detail, R.id.tv_badge_condition));
	}
}
