/*
 * Covers the account flow from launch to log-out: daily sign-in points and the penalty for
 * absence, the sign-up chooser, and email registration and login on both the fragment screens and
 * RegisterChooseActivity. It also covers Weibo sign-up, profile completion, push registration, the
 * start-up user report and log-out. Users are created on the server through api() with random
 * emails so tests do not clash. The app's screens are then driven and their effects checked in
 * shared preferences, the local point table and the server's records. Point rules are tested by
 * moving the stored last sign-in date to chosen days before the check runs.
 */
package com.telvafen.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.example.push_sns.OauthXLActivity;
import com.example.service.ChatService;
import com.example.sql.DBHelper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.main.utils.MD5Util;
import com.main.utils.Utils;
import com.telvafen.fragments.LoginFragment;
import com.telvafen.fragments.ModifyProfileFragment;
import com.telvafen.fragments.RegistrationFragment;
import com.telvafen.fragments.UserRegistrationLoginFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Sign-in points, sign-up, log-in, Weibo, profile completion, push registration, start report, log-out. */
public class AccountTest extends JobTestBase {

	/** A user registered straight on the server; returns its profile JSON. */
	private JsonObject newUser(String email, String password) throws Exception {
		// Registers directly through the API with the MD5 of the password, name Ann, gender f and
		// topic 2; the profile comes back as a JSON string under "message", so it is parsed twice.
		String r = api("m=profile&a=postregister&email=" + email + "&password=" + MD5Util.getMD5String(password) + "&screenname=Ann&gender=f&topicid=2");
		return JsonParser.parseString(JsonParser.parseString(r).getAsJsonObject().get("message").getAsString()).getAsJsonObject();
	}

	/** The sign-up points (type 19) reach the server. */
	private void waitForSignUpPoints(String mid) {
		// Polls the server's point list until it contains an entry of type 19.
		waitForCheck("register points", () -> api("m=other&a=getpointlist&mid=" + mid).contains("\"typeid\":19"));
	}

	private static String mail() {
		// Eight characters of a random UUID give a new address on each call, so registrations in
		// different tests do not meet an existing account.
		return UUID.randomUUID().toString().substring(0, 8) + "@mail.test";
	}

	private static String mid(JsonObject u) {
		return u.get("mid").getAsString();
	}

	private LoginFragmentActivity signUpChoice() {
		// Opens the chooser screen by naming UserRegistrationLoginFragment in the "classname"
		// extra.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), LoginFragmentActivity.class)
				.putExtra("classname", UserRegistrationLoginFragment.class.getName());
		return Robolectric.buildActivity(LoginFragmentActivity.class, i).setup().get();
	}

	private static Fragment topFragment(LoginFragmentActivity a) {
		// Idles the main looper first, so a fragment transaction started by a click is committed
		// before R.id.frame is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return a.getSupportFragmentManager().findFragmentById(R.id.frame);
	}

	private static View top(LoginFragmentActivity a) {
		return topFragment(a).getView();
	}

	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	private List<String> pointTypes(String mid) {
		List<String> out = new ArrayList<String>();
		// Ordering by id makes the list follow the order in which points were recorded locally.
		for (java.util.HashMap<String, String> r : new DBHelper(RuntimeEnvironment.getApplication())
				.rawQueryList("select typeid from point where mid=? order by id", new String[] { mid })) {
			out.add(r.get("typeid"));
		}
		return out;
	}

	private static String day(int daysAgo) {
		// The long literal keeps the product in long arithmetic; with an int, 25 days would be
		// 2,160,000,000 ms, past the int limit of 2,147,483,647.
		return Utils.getDateFormatByPatern("yyyy/MM/dd", System.currentTimeMillis() - daysAgo * 86400000L);
	}

	@Test
	public void absenceOfThreeDaysCostsPointsOnStart() throws Exception {
		String mid = mid(newUser(mail(), "pw"));
		signedIn("2", "Topic", mid);
		prefs().put("lastsignindate", day(3));
		Robolectric.buildActivity(Laucher.class).setup();
		waitForCheck("penalty on the server", () -> api("m=other&a=getpointlist&mid=" + mid).contains("\"typeid\":12"));
		assertEquals(day(0), prefs().get("lastsignindate"));
		waitFor("row marked uploaded", () -> new DBHelper(RuntimeEnvironment.getApplication())
				.rawQueryList("select id from point where status=0 and mid=?", new String[] { mid }).isEmpty());
		assertTrue(api("m=other&a=gettotalpoint&mid=" + mid).contains("-50"));
	}

	@Test
	public void signInPointRulesAndToast() throws Exception {
		String mid = mid(newUser(mail(), "pw"));
		signedIn("2", "Topic", mid);
		// With today's date stored, launching records no point.
		prefs().put("lastsignindate", day(0));
		Laucher a = Robolectric.buildActivity(Laucher.class).setup().get();
		assertTrue(pointTypes(mid).isEmpty());
		// The calls for one, four and six days back, then for an unparsable date, then a repeat on
		// the same day, together leave the three rows checked below in that order, with the date
		// set to today.
		prefs().put("lastsignindate", day(1));
		a.checkLastSignInDate();
		prefs().put("lastsignindate", day(4));
		a.checkLastSignInDate();
		prefs().put("lastsignindate", day(6));
		a.checkLastSignInDate();
		prefs().put("lastsignindate", "not a date");
		a.checkLastSignInDate();
		assertEquals(day(0), prefs().get("lastsignindate"));
		a.checkLastSignInDate();
		assertEquals(List.of("1", "13", "13"), pointTypes(mid));
		// With preference "9" empty, the check leaves the stored date empty.
		prefs().put("9", "");
		prefs().put("lastsignindate", "");
		a.checkLastSignInDate();
		assertEquals("", prefs().get("lastsignindate"));
		prefs().put("9", mid);
		// Clears earlier SuperToasts so the text found next comes from this award.
		com.github.johnpersano.supertoasts.SuperToast.cancelAllSuperToasts();
		// The toast that follows this award is found by collecting text from every root view the
		// window manager holds, and it must include "150".
		new com.solbefen.handler.PointHandler(a).addPoint(19, true);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		List<String> shown = new ArrayList<String>();
		android.view.WindowManagerGlobal g = android.view.WindowManagerGlobal.getInstance();
		for (String n : g.getViewRootNames()) {
			shown.addAll(texts(g.getRootView(n)));
		}
		assertTrue(shown.toString(), shown.contains("150"));
	}

	@Test
	public void signUpChoiceOpensEachWay() throws Exception {
		// signedIn is given no member id here, so the sign-up screens start with nobody signed in.
		signedIn("2", "Topic", null);
		LoginFragmentActivity a = signUpChoice();
		top(a).findViewById(R.id.tv_registration).performClick();
		assertTrue(topFragment(a) instanceof RegistrationFragment);
		// Popping the back stack returns to the chooser before the next option is tried.
		a.getSupportFragmentManager().popBackStackImmediate();
		top(a).findViewById(R.id.tv_email_login).performClick();
		assertTrue(topFragment(a) instanceof LoginFragment);
		a.getSupportFragmentManager().popBackStackImmediate();
		top(a).findViewById(R.id.tv_weibo_login).performClick();
		Intent weibo = nextStarted(a);
		assertEquals(OauthXLActivity.class.getName(), weibo.getComponent().getClassName());
		// Even a cancelled Weibo result moves on to profile completion with status "wanshan" and
		// finishes the chooser.
		shadowOf(a).receiveResult(weibo, Activity.RESULT_CANCELED, null);
		Intent next = nextStarted(a);
		assertEquals(ModifyProfileFragment.class.getName(), next.getComponent().getClassName());
		assertEquals("wanshan", next.getStringExtra("status"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void registerWithEmail() throws Exception {
		signedIn("2", "Topic", null);
		LoginFragmentActivity a = signUpChoice();
		top(a).findViewById(R.id.tv_registration).performClick();
		View v = top(a);
		String email = mail();
		type(v, R.id.et_email, email);
		type(v, R.id.et_password, "secret");
		type(v, R.id.et_name, "Bob");
		v.findViewById(R.id.tv_registration).performClick();
		// Waits until the screen finishes, then expects profile completion to be started next and
		// ChatService to have been started.
		waitFor("profile screen", () -> a.isFinishing());
		Intent next = nextStarted(a);
		assertEquals(ModifyProfileFragment.class.getName(), next.getComponent().getClassName());
		assertEquals(ChatService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		String mid = prefs().getMid();
		// The server profile must carry the typed name and the user id stored in preferences, and
		// a login with the plain password must return code 200.
		JsonObject u = JsonParser.parseString(api("m=profile&a=getprofilebymid&mid=" + mid)).getAsJsonObject();
		assertEquals("Bob", u.get("screen_name").getAsString());
		assertEquals(prefs().getUserid(), u.get("user_id").getAsString());
		assertTrue(api("m=profile&a=postlogin&email=" + email + "&password=secret").contains("\"code\":\"200\""));
		waitForSignUpPoints(mid);
	}

	@Test
	public void registerRefusesEmptyFieldAndTakenEmail() throws Exception {
		signedIn("2", "Topic", null);
		LoginFragmentActivity a = signUpChoice();
		top(a).findViewById(R.id.tv_registration).performClick();
		View v = top(a);
		type(v, R.id.et_email, mail());
		type(v, R.id.et_password, "secret");
		// Leaving the name empty stops registration with the required-field toast.
		v.findViewById(R.id.tv_registration).performClick();
		assertEquals("有1项得必填哦！", ShadowToast.getTextOfLatestToast());
		String taken = mail();
		// The same email registered again from RegisterChooseActivity is refused with a toast and
		// no member id is stored; a fresh email then gets through to profile completion.
		newUser(taken, "pw");
		RegisterChooseActivity c = Robolectric.buildActivity(RegisterChooseActivity.class).setup().get();
		type(c.getWindow().getDecorView(), R.id.et_email, taken);
		type(c.getWindow().getDecorView(), R.id.et_password, "pw2");
		type(c.getWindow().getDecorView(), R.id.et_screenname, "Cy");
		c.findViewById(R.id.btn_register).performClick();
		waitFor("refusal", () -> "Registion faild".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", prefs().getMid());
		type(c.getWindow().getDecorView(), R.id.et_email, mail());
		c.findViewById(R.id.btn_register).performClick();
		waitFor("profile screen", () -> c.isFinishing());
		assertEquals(ModifyProfileFragment.class.getName(), nextStarted(c).getComponent().getClassName());
		String mid = prefs().getMid();
		waitForSignUpPoints(mid);
	}

	@Test
	public void logInWithEmail() throws Exception {
		String email = mail();
		JsonObject u = newUser(email, "secret");
		signedIn("2", "Topic", null);
		LoginFragmentActivity a = signUpChoice();
		top(a).findViewById(R.id.tv_email_login).performClick();
		View v = top(a);
		type(v, R.id.et_email, email);
		type(v, R.id.et_password, "secret");
		// tv_registration also serves as the submit button on the email login screen.
		v.findViewById(R.id.tv_registration).performClick();
		waitFor("profile screen", () -> a.isFinishing());
		assertEquals(ModifyProfileFragment.class.getName(), nextStarted(a).getComponent().getClassName());
		// After login, the member id matches the server user and preference "5" holds the profile
		// JSON with its screen name.
		assertEquals(mid(u), prefs().getMid());
		assertEquals("Ann", JsonParser.parseString(prefs().get("5")).getAsJsonObject().get("screen_name").getAsString());
	}

	@Test
	public void logInErrors() throws Exception {
		String email = mail();
		newUser(email, "secret");
		signedIn("2", "Topic", null);
		LoginFragmentActivity a = signUpChoice();
		top(a).findViewById(R.id.tv_email_login).performClick();
		View v = top(a);
		type(v, R.id.et_email, email);
		type(v, R.id.et_password, "wrong");
		v.findViewById(R.id.tv_registration).performClick();
		// A wrong password shows the failure toast and keeps the screen open.
		waitFor("failure toast", () -> "登录失败,请重新输入用户名和密码".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(a.isFinishing());
		RegisterChooseActivity c = Robolectric.buildActivity(RegisterChooseActivity.class).setup().get();
		// With only the email filled in, the dialog shows R.string.bitian at once; with a wrong
		// password it shows the server's own message.
		c.findViewById(R.id.btn_login).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		type(d.getWindow().getDecorView(), R.id.et_email, email);
		d.findViewById(R.id.layout_login).performClick();
		assertEquals(c.getString(R.string.bitian), ShadowToast.getTextOfLatestToast());
		type(d.getWindow().getDecorView(), R.id.et_password, "wrong");
		d.findViewById(R.id.layout_login).performClick();
		waitFor("server's message", () -> "邮箱或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", prefs().getMid());
		type(d.getWindow().getDecorView(), R.id.et_password, "secret");
		d.findViewById(R.id.layout_login).performClick();
		waitFor("profile screen", () -> c.isFinishing());
		// The correct password closes the dialog and finishes the activity.
		assertFalse(d.isShowing());
		assertEquals(ModifyProfileFragment.class.getName(), nextStarted(c).getComponent().getClassName());
	}

	@Test
	public void weiboSignUp() throws Exception {
		signedIn("2", "Topic", null);
		LoginFragmentActivity a = signUpChoice();
		top(a).findViewById(R.id.tv_weibo_login).performClick();
		Intent weibo = nextStarted(a);
		// Runs the Weibo activity on the intent the chooser started. It must finish with RESULT_OK
		// after creating a member named "weibo_" plus the id, with gender m, whose id is also
		// stored under preference "7".
		OauthXLActivity w = Robolectric.buildActivity(OauthXLActivity.class, weibo).setup().get();
		waitFor("weibo done", () -> w.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
		String mid = prefs().getMid();
		assertEquals(mid, prefs().get("7"));
		JsonObject u = JsonParser.parseString(api("m=profile&a=getprofilebymid&mid=" + mid)).getAsJsonObject();
		assertEquals("weibo_" + mid, u.get("screen_name").getAsString());
		assertEquals("m", u.get("user_gender").getAsString());
		waitForSignUpPoints(mid);
		// Feeding the OK result back to the chooser leads on to profile completion.
		shadowOf(a).receiveResult(weibo, Activity.RESULT_OK, null);
		assertEquals("wanshan", nextStarted(a).getStringExtra("status"));
	}

	@Test
	public void completeProfileAfterSignUp() throws Exception {
		JsonObject u = newUser(mail(), "pw");
		signedIn("2", "Topic", mid(u));
		prefs().put("5", u.toString());
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ModifyProfileFragment.class).putExtra("status", "wanshan");
		// In "wanshan" mode the nickname field is filled from the profile stored in preference
		// "5".
		ModifyProfileFragment m = Robolectric.buildActivity(ModifyProfileFragment.class, i).setup().get();
		assertEquals("Ann", ((EditText) m.findViewById(R.id.et_nickname_profile)).getText().toString());
		type(m.getWindow().getDecorView(), R.id.et_nickname_profile, "Annie");
		type(m.getWindow().getDecorView(), R.id.et_introc_profile, "hi there");
		// Saving sends the new name and introduction to the server, updates preference "5" and
		// moves on to HomePage.
		m.findViewById(R.id.btn_ok).performClick();
		waitFor("home", () -> m.isFinishing());
		assertEquals(HomePage.class.getName(), nextStarted(m).getComponent().getClassName());
		JsonObject s = JsonParser.parseString(api("m=profile&a=getprofilebymid&mid=" + mid(u))).getAsJsonObject();
		assertEquals("Annie", s.get("screen_name").getAsString());
		assertEquals("hi there", s.get("introc").getAsString());
		assertTrue(prefs().get("5").contains("Annie"));
	}

	@Test
	public void homeRegistersDeviceForPush() throws Exception {
		JsonObject u = newUser(mail(), "pw");
		signedIn("2", "Topic", mid(u));
		prefs().put("5", u.toString());
		bindChat();
		Robolectric.buildActivity(HomePage.class).setup();
		// The token is read from the "xgpush_stub" preferences after the home screen is built; the
		// wait then expects it in preference "1", with "xgpush4" set to "1".
		String token = RuntimeEnvironment.getApplication().getSharedPreferences("xgpush_stub", 0).getString("token", "");
		waitFor("push id stored", () -> token.equals(prefs().get("1")) && prefs().get("xgpush4").equals("1"));
		// The profile must then be posted again with that token as user_id.
		waitForCheck("profile re-posted", () -> api("m=profile&a=getprofilebymid&mid=" + mid(u)).contains("\"user_id\":\"" + token + "\""));
	}

	@Test
	public void pushRegistrationResults() throws Exception {
		signedIn("2", "Topic", "m1");
		// Delivery is limited to the app's own package, and error code 3 in the feedback must
		// bring a failure toast and leave "xgpush4" empty.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(com.tencent.android.tpush.XGPushManager.ACTION_FEEDBACK)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("token", "t1").putExtra("errorCode", 3));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("亲，推送服务注册失败"));
		assertEquals("", prefs().get("xgpush4"));
		// A bind message on this action must store user_id under preference "1" and channel_id
		// under "2".
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.baidu.android.pushservice.action.RECEIVE")
				.setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("method", "method_bind")
				.putExtra("user_id", "bu1").putExtra("channel_id", "ch1"));
		waitFor("baidu ids stored", () -> prefs().get("2").equals("ch1"));
		assertEquals("bu1", prefs().get("1"));
	}

	@Test
	public void homeReportsUserAndVersion() throws Exception {
		signedIn("2", "Topic", "m7");
		prefs().put("1", "u7");
		bindChat();
		Robolectric.buildActivity(HomePage.class).setup();
		// Polls the first profile/postuser record until it carries member m7, user id u7 from
		// preference "1", topic 2 and a version code.
		waitForCheck("user report", () -> {
			JsonObject r = JsonParser.parseString(api("m=other&a=getrecords&kind=profile/postuser")).getAsJsonArray().get(0).getAsJsonObject();
			return r.get("mid").getAsString().equals("m7") && r.get("user_id").getAsString().equals("u7")
					&& r.get("topicid").getAsString().equals("2") && r.has("versioncode");
		});
	}

	@Test
	public void logOutClearsProfile() throws Exception {
		JsonObject u = newUser(mail(), "pw");
		signedIn("2", "Topic", mid(u));
		prefs().put("5", u.toString());
		MyZoneActivity z = Robolectric.buildActivity(MyZoneActivity.class).setup().get();
		// Confirming the dialog clears the stored profile, opens RegisterChooseActivity and
		// finishes the zone screen.
		z.unRegisterProfile();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		assertEquals("", prefs().get("5"));
		assertEquals(RegisterChooseActivity.class.getName(), nextStarted(z).getComponent().getClassName());
		assertTrue(z.isFinishing());
	}
}
