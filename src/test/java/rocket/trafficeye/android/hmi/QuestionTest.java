/*
 * Tests the survey entry screen and the survey page against the server replacement. The entry
 * button's label follows the login and profile state, and the page address is built from the
 * user's profile, location, pid and version. The expected title is read from the server
 * replacement's own data.json, so the test follows whatever survey it serves.
 */
package rocket.trafficeye.android.hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vallavia.GetXMLByHTTP;

import rocket.trafficeye.android.hmi.controller.MeController;
import stubserver.Accounts;
import stubserver.StubServer;

/** The survey: its entry screen against the server, and the survey page's address. */
@RunWith(RobolectricTestRunner.class)
public class QuestionTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void surveyShowsTheServersTextOpensThePageAndChecksTheUserOnReturn() throws Exception {
		ActivityController<MainQuestionActivity> screen = Robolectric.buildActivity(MainQuestionActivity.class).setup();
		MainQuestionActivity q = screen.get();
		TextView desc = q.findViewById(R.id.info_desc);
		JSONObject survey;
		try (InputStream in = StubServer.class.getResourceAsStream("data.json")) {
			survey = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("survey");
		}
		// The title arrives from the server asynchronously, so the test polls for it.
		Jobs.until(() -> survey.getString("title").equals(desc.getText().toString()));
		TextView button = q.findViewById(R.id.question_button);
		// Logged out, the button offers register or login.
		assertEquals("注册/登录", button.getText().toString());
		desc.performClick(); // the survey's description, logged out
		// Tapping the description opens the survey page at the app's survey address.
		MoreQuestionActivity about = Robolectric.buildActivity(MoreQuestionActivity.class, shadowOf(q).getNextStartedActivity()).setup().get();
		assertEquals(stub.server.url() + "/survey/v1/page?app=android", Jobs.loaded((WebView) about.findViewById(R.id.index_webview_test)));

		Jobs.login(stub.server, null); // without real name and phone, back from the login page
		// The screen re-checks the login on resume; pausing and resuming here match coming back
		// from the login page.
		screen.pause().resume();
		assertEquals("进入有奖调查", button.getText().toString());
		Jobs.tap(button);
		// Started for a result, which is handed back by hand below.
		ShadowActivity.IntentForResult open = shadowOf(q).getNextStartedActivityForResult();
		MoreQuestionActivity more = Robolectric.buildActivity(MoreQuestionActivity.class, open.intent).setup().get();
		WebView page = more.findViewById(R.id.index_webview_test);
		assertTrue(Jobs.loaded(page).startsWith(stub.server.url() + "/api2/v3/answerQualifications_v2?uid="));
		// Calls goBack on the page's "question" interface, which finishes the page.
		Jobs.call(page, "question", "goBack");
		assertTrue(more.isFinishing());
		// On return the screen checks the user; lacking a real name and phone it toasts and
		// relabels the button.
		shadowOf(q).receiveResult(open.intent, shadowOf(more).getResultCode(), new Intent());
		Jobs.until(() -> "补充个人信息".equals(button.getText().toString()));
		assertEquals("请补充真实姓名和手机号码", ShadowToast.getTextOfLatestToast());
		Jobs.tap(button);
		assertEquals(WebLevel1Activity.class.getName(), shadowOf(q).getNextStartedActivity().getComponent().getClassName());
		// The button now opens the base-info page.
		assertEquals("pre_baseinfo.html", WebLevel1Activity.entryHTML);
	}

	@Test
	public void surveyAddressCarriesTheUsersProfileAndTheServerAnswersIt() throws Exception {
		Accounts.User me = Jobs.login(stub.server, "张三");
		me.mobile = "13800000000";
		me.gender = "M";
		me.birthdate = "1990-01-01";
		// The page reads the profile from userInfoDictionary, so it is set here to match the
		// server user.
		MeController.userInfoDictionary = JSON.parseObject("{\"uid\":\"" + me.uid + "\",\"username\":\"" + me.username
				+ "\",\"realName\":\"张三\",\"mobile\":\"13800000000\",\"gender\":\"M\",\"birthdate\":\"1990-01-01\"}");
		TrafficeyeOlApp.mylatitude = 39.9;
		TrafficeyeOlApp.mylongitude = 116.4;
		MoreQuestionActivity more = Robolectric.buildActivity(MoreQuestionActivity.class).setup().get();
		String url = Jobs.loaded((WebView) more.findViewById(R.id.index_webview_test));
		// Gender M appears as 男, and location is latitude and longitude joined by a space; the
		// loaded URL is compared unencoded.
		String query = "uid=" + me.uid + "&pid=" + GetXMLByHTTP.pid + "&location=39.9 116.4&phone=13800000000&username=" + me.username
				+ "&realName=张三&gender=男&version=3.0.4&birthday=1990-01-01&type=android";
		assertEquals(stub.server.url() + "/api2/v3/answerQualifications_v2?" + query, url);

		// The address as a browser sends it: the survey's questions for this user.
		URL sent = new URL(new URI("http", null, "127.0.0.1", stub.server.port(), "/api2/v3/answerQualifications_v2", query, null).toASCIIString());
		HttpURLConnection con = (HttpURLConnection) sent.openConnection();
		String html = new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The reply must hold the first question, q0, and the user's uid.
		assertTrue(html, html.contains("name=\"q0\"") && html.contains("value=\"" + me.uid + "\""));
	}
}
