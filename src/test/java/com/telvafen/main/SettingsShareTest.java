/*
 * Robolectric tests cover the settings list, the feedback form, the about screen, the rate and
 * invite entries on the profile screen, the TTS voice-data check, and article or invite sharing.
 * They assert on started intents, toasts, dialogs, stored prefs and server records read back
 * through api. Several helpers are shared: row clicks a settings row by caption prefix and returns
 * whatever activity that click started, records parses the JSON array for one record kind, and
 * wxSent collects the messages logged under the IWXAPI tag.
 */
package com.telvafen.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.push_main.wxapi.WXEntryActivity;
import com.example.push_sns.OauthXLActivity;
import com.example.push_sns.SendToWXActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.main.utils.Constant;
import com.telvafen.fragments.AboutusFragment;
import com.telvafen.fragments.ShowProfileFragment;
import com.telvafen.fragments.UserProfileFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Settings, feedback, about, rating, TTS setup; sharing. */
public class SettingsShareTest extends JobTestBase {

	/**
	 * Runs before every test. ShadowLog is cleared after bindChat, so log entries from setup and
	 * from earlier tests never reach wxSent's list.
	 */
	@Before
	public void chatBinder() {
		bindChat();
		ShadowLog.clear();
	}

	/**
	 * Runs SetupActivity through create, start and resume, so its list view is filled before any
	 * row is looked up.
	 */
	private SetupActivity setup() {
		return Robolectric.buildActivity(SetupActivity.class).setup().get();
	}

	/**
	 * Scans the adapter in order and clicks the first item whose toString starts with caption, so
	 * a short caption matches the earliest row with that prefix. It returns the next activity the
	 * shadow recorded, which is null when the click only shows a toast or a dialog. If no row
	 * matches, it fails with an AssertionError naming the caption.
	 */
	private Intent row(SetupActivity a, String caption) {
		ListView list = (ListView) a.findViewById(R.id.listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).toString().startsWith(caption)) {
				// The row view is taken from getView with no recycled view, and the position is
				// passed as both position and id.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return shadowOf(a).getNextStartedActivity();
			}
		}
		throw new AssertionError("no row " + caption);
	}

	/**
	 * Sends a getrecords request for the given kind and expects a JSON array back; any other reply
	 * makes getAsJsonArray throw. The tests then read element 0 as the record to check.
	 */
	private static JsonArray records(String kind) throws Exception {
		return JsonParser.parseString(api("m=other&a=getrecords&kind=" + kind)).getAsJsonArray();
	}

	/**
	 * Copies each message logged under the IWXAPI tag, in logging order. Because the log is
	 * cleared before each test, the list holds only this test's requests.
	 */
	private static List<String> wxSent() {
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("IWXAPI")) {
			out.add(l.msg);
		}
		return out;
	}

	/**
	 * Signs in with "10000" as the third argument, which the first test later expects as the "mid"
	 * extra. It then opens ChildFragmentActivity hosting UserProfileFragment, named through the
	 * "classname" extra.
	 */
	private ChildFragmentActivity me() {
		signedIn("2", "IELTS", "10000");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ChildFragmentActivity.class);
		i.putExtra("classname", UserProfileFragment.class.getName());
		return Robolectric.buildActivity(ChildFragmentActivity.class, i).setup().get();
	}

	/**
	 * Settings is reached through the HomePage popup: ibtn_next shows a popup window, and its tv_3
	 * entry starts SetupActivity. Row 0 must hold only the heading text, and row 8 must contain
	 * the cache caption.
	 */
	@Test
	public void homeMenuOpensSettingsAndEachRowItsScreen() throws Exception {
		signedIn("2", "IELTS", "10000");
		HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
		home.findViewById(R.id.ibtn_next).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_3).performClick();
		SetupActivity a = follow(home);
		ListView list = (ListView) a.findViewById(R.id.listview);
		assertEquals(List.of("账号&学习"), texts(list.getAdapter().getView(0, null, list)));
		assertTrue(texts(list.getAdapter().getView(8, null, list)).contains("清理缓存"));
		// Each row() call pops the next started intent, so each click here has to start its own
		// activity for the assertion to see the right intent.
		assertEquals(TopicListActivity.class.getName(), row(a, "更换主题").getComponent().getClassName());
		assertEquals(TTSSetup.class.getName(), row(a, "语音朗读设置").getComponent().getClassName());
		assertEquals(AdviseActivity.class.getName(), row(a, "您的建议").getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, row(a, "隐私条款").getAction());
		assertEquals("market://details?id=com.telvafen.main", row(a, "点评").getDataString());
		assertEquals(Intent.ACTION_CHOOSER, row(a, "分享给好友").getAction());
		// The account row names the profile fragment through "classname" and passes the signed-in
		// "10000" as "mid".
		Intent account = row(a, "个人账号");
		assertEquals(ShowProfileFragment.class.getName(), account.getStringExtra("classname"));
		assertEquals("10000", account.getStringExtra("mid"));
	}

	/**
	 * Only prefs() runs here, with no signedIn call. A file named "old" is placed in the voice
	 * cache folder first, so the effect of the cache row shows up as that file being deleted.
	 */
	@Test
	public void settingsRowsForVersionCacheAndAccountWithoutSignIn() throws Exception {
		prefs();
		File voice = new File(Constant.VOICE_CACHE_FOLDER, "old");
		voice.getParentFile().mkdirs();
		assertTrue(voice.createNewFile());
		SetupActivity a = setup();
		row(a, "清理缓存");
		assertFalse(voice.exists());
		row(a, "当前版本");
		// The version row starts nothing; instead it shows a toast built from
		// R.string.misc_version with "1.0".
		assertEquals(a.getString(R.string.misc_version, "1.0"), ShadowToast.getTextOfLatestToast());
		// Without sign-in the account row starts no activity, so row() returns null, and a dialog
		// is shown instead.
		assertEquals(null, row(a, "个人账号"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * The email and content fields are filled and submitted with btn_ok. The activity finishing is
	 * taken as the sign that the post completed, and only then is the first postadvise record
	 * read.
	 */
	@Test
	public void feedbackReachesTheServer() throws Exception {
		signedIn("2", "IELTS", "10000");
		AdviseActivity a = Robolectric.buildActivity(AdviseActivity.class).setup().get();
		((EditText) a.findViewById(R.id.et_email)).setText("me@example.com");
		((EditText) a.findViewById(R.id.et_content)).setText("More courses please");
		a.findViewById(R.id.btn_ok).performClick();
		waitFor("sent", a::isFinishing);
		JsonObject r = records("other/postadvise").get(0).getAsJsonObject();
		// The stored mid joins the typed email and the signed-in "10000", with "|" between them.
		assertEquals("me@example.com|10000", r.get("mid").getAsString());
		assertEquals("More courses please", r.get("content").getAsString());
	}

	/**
	 * With no email typed, the form refuses: the wanshanziliao toast appears and the activity
	 * stays open. The 300 ms sleep gives any background post time to arrive before every
	 * postadvise record is checked for the typed text.
	 */
	@Test
	public void feedbackWithoutEmailIsRefused() throws Exception {
		prefs();
		AdviseActivity a = Robolectric.buildActivity(AdviseActivity.class).setup().get();
		((EditText) a.findViewById(R.id.et_content)).setText("Nothing else");
		a.findViewById(R.id.btn_ok).performClick();
		assertEquals(a.getString(R.string.wanshanziliao), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		Thread.sleep(300);
		for (int i = 0; i < records("other/postadvise").size(); i++) {
			assertFalse(records("other/postadvise").get(i).toString().contains("Nothing else"));
		}
	}

	@Test
	public void aboutUsShowsTheText() throws Exception {
		prefs();
		// About is reached through its settings row, which carries AboutusFragment in "classname".
		// That same intent is then reused to build ChildFragmentActivity directly.
		Intent about = row(setup(), "关于我们");
		assertEquals(AboutusFragment.class.getName(), about.getStringExtra("classname"));
		Activity a = Robolectric.buildActivity(ChildFragmentActivity.class, about).setup().get();
		// The title must match one collected string exactly. The body line is only searched for
		// inside the joined list string, so it may sit within a longer text.
		List<String> t = texts(a.getWindow().getDecorView());
		assertTrue(t.contains("关于我们"));
		assertTrue(t.toString().contains("A place to practise spoken English."));
	}

	/**
	 * layout_dianping on the profile screen opens the same market details URI as the rating row in
	 * settings.
	 */
	@Test
	public void meRateOpensTheMarket() throws Exception {
		ChildFragmentActivity a = me();
		a.findViewById(R.id.layout_dianping).performClick();
		Intent market = nextStarted(a);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.telvafen.main", market.getDataString());
	}

	/**
	 * layout_yaoqing wraps an ACTION_SEND intent inside a chooser, with the yaoqinghuayu string as
	 * its text; the inner intent is read back from EXTRA_INTENT.
	 */
	@Test
	public void meInviteOpensTheShareSheet() throws Exception {
		ChildFragmentActivity a = me();
		a.findViewById(R.id.layout_yaoqing).performClick();
		Intent chooser = nextStarted(a);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(a.getString(R.string.yaoqinghuayu), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * On create, TTSSetup starts ACTION_CHECK_TTS_DATA for a result. A MISSING_DATA reply makes it
	 * start ACTION_INSTALL_TTS_DATA and set btn_go to the chushihuashibai string. A later PASS
	 * reply stores "1" under prefs key "14" and changes the button text, and btn_back then
	 * finishes the activity.
	 */
	@Test
	public void ttsSetupChecksVoiceDataAndOffersDownload() throws Exception {
		prefs();
		TTSSetup a = Robolectric.buildActivity(TTSSetup.class).setup().get();
		Intent check = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		// receiveResult answers the recorded request, so the same check intent can be answered
		// twice in a row with different codes.
		shadowOf(a).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA, null);
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, nextStarted(a).getAction());
		assertEquals(a.getString(R.string.chushihuashibai), ((Button) a.findViewById(R.id.btn_go)).getText().toString());
		shadowOf(a).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		assertEquals("1", prefs().get("14"));
		assertEquals("语音朗读设置成功", ((Button) a.findViewById(R.id.btn_go)).getText().toString());
		a.findViewById(R.id.btn_back).performClick();
		assertTrue(a.isFinishing());
	}

	/**
	 * Article "1" opens in VOAExpandActivity, and the share bar only becomes visible once the
	 * article has loaded, hence the wait. The first layout_weibo click goes through
	 * OauthXLActivity, which must finish with RESULT_OK. The share held back until then is posted
	 * once, which the count reaching before + 1 confirms.
	 */
	@Test
	public void articleSharedToWeiboAfterSignInThenToWeChat() throws Exception {
		signedIn("2", "IELTS", "10000");
		Bundle b = new Bundle();
		b.putString("id", "1");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), VOAExpandActivity.class).putExtra("bundle", b);
		VOAExpandActivity a = Robolectric.buildActivity(VOAExpandActivity.class, i).setup().get();
		View share = a.findViewById(R.id.layout_share);
		waitFor("article", () -> share.getVisibility() == View.VISIBLE);
		// The count is taken before any click, so the later waits look for growth rather than an
		// absolute size.
		int before = records("other/postshareinfo").size();
		share.findViewById(R.id.layout_weibo).performClick();
		OauthXLActivity oauth = follow(a);
		waitFor("weibo sign-in", oauth::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
		waitForCheck("pending share posted", () -> records("other/postshareinfo").size() == before + 1);
		JsonObject r = records("other/postshareinfo").get(0).getAsJsonObject();
		assertEquals("1", r.get("eventid").getAsString());
		assertEquals("1", r.get("snstype").getAsString());
		// The record's mid must equal whatever prefs holds under key "9" after sign-in.
		assertEquals(prefs().get("9"), r.get("mid").getAsString());
		OauthXLActivity.sendMegToXL();

		// The second click reuses the sign-in from the first. It starts no activity and posts a
		// second record directly, and prefs key "5" now holds text containing "screen_name".
		share.findViewById(R.id.layout_weibo).performClick();
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		waitForCheck("direct share", () -> records("other/postshareinfo").size() == before + 2);
		assertEquals("v", records("other/postshareinfo").get(0).getAsJsonObject().get("eventtype").getAsString());
		assertTrue(prefs().get("5").contains("screen_name"));

		// layout_weixin and layout_pengyouquan each start WXEntryActivity, which finishes at once.
		// The two logged requests end in "2" and "3", the same values the other tests pass as
		// snstype.
		share.findViewById(R.id.layout_weixin).performClick();
		Activity wx = follow(a);
		assertEquals(WXEntryActivity.class, wx.getClass());
		assertTrue(wx.isFinishing());
		share.findViewById(R.id.layout_pengyouquan).performClick();
		follow(a);
		assertEquals(List.of("sendReq Req transaction=1,2", "sendReq Req transaction=1,3"), wxSent());
	}

	@Test
	public void expiredWeiboTokenSignsInAgain() throws Exception {
		signedIn("2", "IELTS", "10000");
		prefs().put("6", "tok");
		prefs().put("8", "7200");
		prefs().put("20", String.valueOf(System.currentTimeMillis() - 7201 * 1000L));
		InviteShareActivity a = Robolectric.buildActivity(InviteShareActivity.class).setup().get();
		a.findViewById(R.id.layout_weibo).performClick();
		Intent next = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(OauthXLActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("i", next.getBundleExtra("bundle").getString("eventtype"));
	}

	@Test
	public void invitePartnersSharesTheTypedText() throws Exception {
		signedIn("2", "IELTS", "10000");
		InviteShareActivity a = Robolectric.buildActivity(InviteShareActivity.class).setup().get();
		assertEquals(a.getString(R.string.yaoqingxuexihuoban), ((TextView) a.findViewById(R.id.btn_back)).getText().toString());
		((EditText) a.findViewById(R.id.et_content)).setText("Practise with me");
		a.findViewById(R.id.layout_weixin).performClick();
		Intent wx = nextStarted(a);
		Bundle b = wx.getBundleExtra("bundle");
		assertEquals("Practise with me", b.getString("title"));
		assertEquals("2", b.getString("snstype"));
		// Building WXEntryActivity from the intent that was started is what produces the single
		// logged request.
		Robolectric.buildActivity(WXEntryActivity.class, wx).setup();
		assertEquals(List.of("sendReq Req transaction=1,2"), wxSent());
	}

	@Test
	public void webPageSentToWeChatTimelineOnlyWithAPicture() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SendToWXActivity.class).putExtra("snstype", "3")
				.putExtra("eventtype", "v").putExtra("id", "7").putExtra("title", "T").putExtra("content", "C");
		SendToWXActivity none = Robolectric.buildActivity(SendToWXActivity.class, i).setup().get();
		assertTrue(none.isFinishing());
		assertTrue(wxSent().isEmpty());
		SendToWXActivity sent = Robolectric.buildActivity(SendToWXActivity.class, i.putExtra("image", "/no/such.png")).setup().get();
		assertTrue(sent.isFinishing());
		assertEquals(List.of("sendReq Req transaction=7,3"), wxSent());
	}
}
