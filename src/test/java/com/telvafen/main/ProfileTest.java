/*
 * Robolectric tests that drive the profile screens against a live server reached through api(...),
 * checking both what each screen shows and what the server then reports. Most tests first register
 * fresh accounts with account, femaleUser or me. me also signs in as the new account and stores
 * its profile JSON under pref key "5" before any screen is opened. The view helpers take either a
 * Fragment or an Activity. click and choose idle the main looper after acting, so work posted by
 * the click has run before the test asserts. List checks call layout first, because an unmeasured
 * ListView has no child rows to search.
 */
package com.telvafen.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.mmode.Profile;
import com.example.sql.DBHelper;
import com.google.gson.JsonObject;
import com.main.utils.JsonUtils;
import com.telvafen.fragments.ModifyProfileFragment;
import com.telvafen.fragments.QuanziListFragment;
import com.telvafen.fragments.ShowProfileFragment;
import com.telvafen.fragments.UserProfileFragment;
import com.telvafen.fragments.UsersListFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintWriter;
import java.net.Socket;

/** The "Me" page, profiles, follows, likes, reports, topic change and the older profile screens. */
public class ProfileTest extends JobTestBase {

	/**
	 * Runs before each test method, ahead of any account or screen the test creates.
	 */
	@Before
	public void chatBinder() {
		bindChat();
	}

	/** A new account on the server (topic 2); returns its profile as the app stores it under key "5". */
	static JsonObject account(String name, String gender) throws Exception {
		// System.nanoTime makes the email differ on every call, so two tests can register the same
		// display name. Only the screen name goes through enc.
		String r = api("m=profile&a=postregister&password=pw&topicid=2&gender=" + gender + "&username=u" + name + "&screenname=" + enc(name)
				+ "&email=" + System.nanoTime() + "@t.example");
		// The response's message field is itself a JSON string, so it is parsed a second time to
		// get the profile object.
		return obj(obj(r).get("message").getAsString());
	}

	/**
	 * Registers with gender "f" and keeps only the new mid; unlike me, it does not sign in.
	 */
	static String femaleUser(String name) throws Exception {
		return account(name, "f").get("mid").getAsString();
	}

	/**
	 * Registers, signs in on topic "2" as the new mid, and writes the full profile under pref "5".
	 * string2Profile later reads that entry back.
	 */
	String me(String name) throws Exception {
		JsonObject u = account(name, "f");
		signedIn("2", "托福考试口语", u.get("mid").getAsString());
		prefs().put("5", u.toString());
		return u.get("mid").getAsString();
	}

	/**
	 * owner_mid is the user being followed and follow_mid is the follower. For example,
	 * follow(ann, star) adds Ann to Star's fans, which is why the fans test expects a count of 2.
	 */
	static void follow(String fan, String owner) throws Exception {
		api("m=profile&a=postfollows&status=1&owner_mid=" + owner + "&follow_mid=" + fan);
	}

	/**
	 * An empty guestmid asks for the profile as no particular viewer sees it. likeAndReportAUser
	 * passes the viewer's mid instead, to read myawesome.
	 */
	static JsonObject profile(String mid) throws Exception {
		return obj(api("m=profile&a=getprofilebymid&mid=" + mid + "&guestmid="));
	}

	/**
	 * A holder that is neither a Fragment nor an Activity fails with ClassCastException. An id
	 * that is missing from the layout gives a NullPointerException.
	 */
	static String text(Object holder, int id) {
		View root = holder instanceof Fragment ? ((Fragment) holder).getView() : ((Activity) holder).getWindow().getDecorView();
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static void click(Object holder, int id) {
		View root = holder instanceof Fragment ? ((Fragment) holder).getView() : ((Activity) holder).getWindow().getDecorView();
		root.findViewById(id).performClick();
		// Idling the main looper lets handlers and dialogs posted by the click run before the
		// caller's next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Compares each item of the most recent AlertDialog by exact toString equality and clicks the
	 * first match. If nothing matches it throws, so a renamed option fails the test loudly.
	 */
	static void choose(String option) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView items = d.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (option.equals(items.getAdapter().getItem(i).toString())) {
				shadowOf(d).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no option " + option);
	}

	/**
	 * Scans only rows that are laid out, so callers run layout(lv) first. The child index is
	 * passed as both position and id, which assumes no header and no scrolling.
	 */
	static void longPress(ListView lv, String name) {
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView t = lv.getChildAt(i).findViewById(R.id.tv_name);
			if (t != null && name.contentEquals(t.getText())) {
				lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(i), i, i);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/**
	 * 1080 px wide and at most 4000 px tall. Measuring and laying out makes the ListView create
	 * child views, without which getChildCount stays 0.
	 */
	static void layout(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
		v.layout(0, 0, 1080, v.getMeasuredHeight());
	}

	/**
	 * Headers and footers such as the load-more row are left out. For example, 20 fans plus one
	 * footer give an adapter count of 21 and a result of 20.
	 */
	static int rows(ListView lv) {
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	@Test
	public void mePageShowsNameCoinsTopicAndOpensOwnProfile() throws Exception {
		String me = me("Mia");
		// Posts two point entries for this user before the page opens; the coin value expected
		// below is 170.
		api("m=other&a=postpointlist&mid=" + me + "&ids=" + enc("[{\"typeid\":\"19\"},{\"typeid\":\"1\"}]"));
		ChildFragmentActivity a = open(UserProfileFragment.class);
		Fragment f = top(a);
		// The profile loads asynchronously, so the name is polled rather than read at once.
		waitFor("profile", () -> text(f, R.id.tv_name).equals("Mia"));
		waitFor("coins", () -> text(f, R.id.tv_quanbi_value).equals("170"));
		assertEquals("托福考试口语", text(f, R.id.tv_zhuti_value));
		assertEquals("0", text(f, R.id.tv_shoucang_value));
		// Tapping the profile row starts a new host activity whose extras name ShowProfileFragment
		// and carry the signed-in mid.
		click(f, R.id.layout_profile);
		Intent show = nextStarted(a);
		assertEquals(ShowProfileFragment.class.getName(), show.getStringExtra("classname"));
		assertEquals(me, show.getStringExtra("mid"));
	}

	@Test
	public void editProfileSavesFieldsConstellationAndAvatar() throws Exception {
		String me = me("Eve");
		// ModifyProfileFragment is built as an Activity here, so text and click use its decor
		// view.
		ModifyProfileFragment a = Robolectric.buildActivity(ModifyProfileFragment.class).setup().get();
		assertEquals("Eve", text(a, R.id.et_nickname_profile));
		((EditText) a.findViewById(R.id.et_nickname_profile)).setText("Evie");
		((EditText) a.findViewById(R.id.et_introc_profile)).setText("Hi there");
		((EditText) a.findViewById(R.id.et_mail_profile)).setText("evie@t.example");
		((EditText) a.findViewById(R.id.et_topic)).setText("Keep going");
		// The chosen option is expected to save gender as "m", which is checked after the final
		// save.
		click(a, R.id.et_gender_profile);
		choose("大师兄");
		click(a, R.id.tv_xingzuo);
		choose("狮子座");
		// The constellation is polled on the server before OK is pressed, so this choice is saved
		// on its own.
		waitForCheck("constellation", () -> profile(me).get("xingzuo").getAsInt() == 6);
		// Avatar flow: ACTION_PICK, then the chosen image URI is returned, then a CROP request
		// follows, and the crop's "data" bitmap is returned.
		click(a, R.id.img_icon);
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(a).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap bmp = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", bmp));
		// The upload is confirmed through pref "5", whose icon_url gains a /files/ path.
		waitFor("avatar uploaded", () -> JsonUtils.string2Profile(prefs().get("5")).getIcon_url().contains("/files/"));
		click(a, R.id.btn_ok);
		waitFor("saved", a::isFinishing);
		// A successful save finishes the screen and starts HomePage.
		assertEquals(HomePage.class.getName(), nextStarted(a).getComponent().getClassName());
		JsonObject p = profile(me);
		assertEquals("Evie", p.get("screen_name").getAsString());
		assertEquals("Hi there", p.get("introc").getAsString());
		assertEquals("evie@t.example", p.get("email").getAsString());
		assertEquals("Keep going", p.get("fdou").getAsString());
		assertEquals("m", p.get("user_gender").getAsString());
		assertTrue(p.get("icon_url").getAsString().contains("/files/"));
		// The local copy under pref "5" is also updated with the new screen name.
		assertEquals("Evie", JsonUtils.string2Profile(prefs().get("5")).getScreen_name());
	}

	@Test
	public void userProfileShowsStatsOnlineFlagAndCircles() throws Exception {
		me("Viewer");
		JsonObject oli = account("Oli", "m");
		String mid = oli.get("mid").getAsString();
		String c = obj(api("m=quanzi&a=createquanzi&xuanyan=x&addpost=1&topicid=2&name=Club&createusermid=" + mid)).get("message").getAsString();
		api("m=quanzi&a=adduser&mid=" + mid + "&quanid=" + c);
		// Opens a raw socket to the chat host and port from system properties and sends a connect
		// line for Oli. The server reports Oli online only while the socket stays open, so every
		// check runs inside try-with-resources.
		try (Socket so = new Socket(System.getProperty("app.chat.host"), Integer.getInteger("app.chat.port"))) {
			PrintWriter w = new PrintWriter(so.getOutputStream(), true);
			w.println("{\"connect\":1,\"mid\":\"" + mid + "\"}");
			waitForCheck("online", () -> profile(mid).get("isonline").getAsInt() == 1);
			ChildFragmentActivity a = open(ShowProfileFragment.class, "mid", mid, "screen_name", "Oli");
			Fragment f = top(a);
			waitFor("profile", () -> text(f, R.id.tv_screenname).equals("Oli"));
			// Oli created one circle and was added to it, so the circle count reads "1".
			assertEquals("1", text(f, R.id.tv_quanzi));
			assertEquals(View.VISIBLE, f.getView().findViewById(R.id.tv_online).getVisibility());
			assertTrue(text(f, R.id.tv_gender).endsWith(a.getString(R.string.dashixiong)));
			// Tapping circles replaces the top fragment in the same activity and passes Oli's mid
			// as an argument.
			click(f, R.id.layout_quanzis);
			Fragment list = top(a);
			assertTrue(list instanceof QuanziListFragment);
			assertEquals(mid, list.getArguments().getString("mid"));
		}
	}

	@Test
	public void followUserFromProfileMenu() throws Exception {
		String me = me("Fan");
		String idol = femaleUser("Idol");
		ChildFragmentActivity a = open(ShowProfileFragment.class, "mid", idol, "screen_name", "Idol");
		Fragment f = top(a);
		waitFor("profile", () -> text(f, R.id.tv_screenname).equals("Idol"));
		click(f, R.id.ibtn_next);
		// Index 1 of menu_profile is the follow entry. Other tests use index 0 for chat and index
		// 2 for report.
		choose(a.getResources().getStringArray(R.array.menu_profile)[1]);
		waitFor("followed", () -> a.getString(R.string.guanzhuchenggong).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(api("m=profile&a=getfensi&mid=" + idol).contains(me));
	}

	@Test
	public void fansListOfAUserOpensTheirProfiles() throws Exception {
		me("Looker");
		String star = femaleUser("Star");
		// Two fans are added, so the count polled below is "2".
		follow(femaleUser("Ann"), star);
		follow(femaleUser("Ben"), star);
		ChildFragmentActivity a = open(ShowProfileFragment.class, "mid", star, "screen_name", "Star");
		Fragment f = top(a);
		waitFor("profile", () -> text(f, R.id.tv_fensi_value).equals("2"));
		click(f, R.id.layout_fensi);
		// The fans list opens in a new activity, obtained through the base helper
		// follow(Activity).
		ChildFragmentActivity fans = follow(a);
		Fragment l = top(fans);
		assertEquals(fans.getString(R.string.tadefensi), text(l, R.id.btn_back));
		ListView lv = l.getView().findViewById(R.id.listview);
		waitFor("fans", () -> rows(lv) == 2);
		layout(lv);
		assertTrue(texts(lv).contains("Ann") && texts(lv).contains("Ben"));
		// Ann and Ben may come back in either order, so Ben's row index is worked out: if "Ben"
		// appears before "Ann" in texts, the index is 0, otherwise 1.
		int ben = texts(lv).indexOf("Ben") < texts(lv).indexOf("Ann") ? 0 : 1;
		lv.performItemClick(lv.getChildAt(ben), ben, ben);
		// An item click replaces the top fragment inside the fans activity with Ben's profile.
		Fragment p = top(fans);
		assertTrue(p instanceof ShowProfileFragment);
		waitFor("profile", () -> text(p, R.id.tv_screenname).equals("Ben"));
	}

	@Test
	public void longPressBlocksOrDropsAFollowedUser() throws Exception {
		String me = me("Boss");
		String ann = femaleUser("Ann"), ben = femaleUser("Ben");
		follow(me, ann);
		follow(me, ben);
		// Seeds a local profile row for each followed user; the two rows differ only in the fourth
		// argument. After an action, each row is expected to read back as "".
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		db.replaceProfiles(ann, profile(ann).toString(), "1", "1", "2");
		db.replaceProfiles(ben, profile(ben).toString(), "1", "2", "2");
		ChildFragmentActivity a = open(UsersListFragment.class, "type", "guanzhu");
		Fragment f = top(a);
		assertEquals(a.getString(R.string.wodeguanzhu), text(f, R.id.btn_back));
		ListView lv = f.getView().findViewById(R.id.listview);
		waitFor("follows", () -> rows(lv) == 2);
		layout(lv);
		longPress(lv, "Ann");
		assertEquals("Ann", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
		// This option drops the follow on the server and clears Ann's local row, while Ben is
		// still followed.
		choose(a.getString(R.string.laheiwu));
		waitForCheck("blocked", () -> !api("m=profile&a=getguanzhu&mid=" + me).contains(ann));
		assertTrue(api("m=profile&a=getguanzhu&mid=" + me).contains(ben));
		assertEquals("", db.queryStringFromKeyValue("profile", ann));
		longPress(lv, "Ben");
		// This option clears only Ben's local row; the server still lists Ben as followed.
		choose(a.getString(R.string.shanchu));
		assertEquals("", db.queryStringFromKeyValue("profile", ben));
		assertTrue(api("m=profile&a=getguanzhu&mid=" + me).contains(ben));
	}

	@Test
	public void likeAndReportAUser() throws Exception {
		String me = me("Liker");
		String her = femaleUser("Her");
		ChildFragmentActivity a = open(ShowProfileFragment.class, "mid", her, "screen_name", "Her");
		Fragment f = top(a);
		waitFor("profile", () -> text(f, R.id.tv_screenname).equals("Her"));
		assertEquals("0", text(f, R.id.tv_awesome));
		click(f, R.id.layout_awesome);
		// The count rises to 1 at once, before the server has confirmed the like.
		assertEquals("1", text(f, R.id.tv_awesome));
		waitForCheck("liked", () -> profile(her).get("awesomes").getAsInt() == 1);
		// A second tap by the same viewer leaves the count at 1, and the server reports myawesome
		// 1 for this viewer.
		click(f, R.id.layout_awesome);
		assertEquals("1", text(f, R.id.tv_awesome));
		assertEquals(1, obj(api("m=profile&a=getprofilebymid&mid=" + her + "&guestmid=" + me)).get("myawesome").getAsInt());
		click(f, R.id.ibtn_next);
		// Index 2 of menu_profile reports the user; success is shown as a toast.
		choose(a.getResources().getStringArray(R.array.menu_profile)[2]);
		waitFor("reported", () -> "提交成功!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void changeStudyTopicFromMePageAndTopicList() throws Exception {
		String me = me("Tom");
		ChildFragmentActivity a = open(UserProfileFragment.class);
		Fragment f = top(a);
		waitFor("profile", () -> text(f, R.id.tv_name).equals("Tom"));
		// Changing the topic is expected to set pref "3" to "6", set pref "11" to the topic label,
		// refresh the page, and set the server user_tag to "6".
		click(f, R.id.layout_zhuti);
		choose("商务英语口语");
		waitFor("topic changed", () -> prefs().get("3").equals("6"));
		assertEquals("商务英语口语", prefs().get("11"));
		assertEquals("商务英语口语", text(f, R.id.tv_zhuti_value));
		assertEquals("6", profile(me).get("user_tag").getAsString());
		// TopicListActivity's first row sets pref "3" and the server user_tag to that topic's id,
		// which is read from its public list field.
		TopicListActivity t = Robolectric.buildActivity(TopicListActivity.class).setup().get();
		ListView lv = t.findViewById(R.id.listview_topic);
		waitFor("topics", () -> lv.getAdapter().getCount() > 0);
		// The row view is passed as null; only the position is used here.
		lv.performItemClick(null, 0, 0);
		String first = ((com.example.mmode.Topic) t.list.get(0)).getID() + "";
		waitFor("liked topic", () -> prefs().get("3").equals(first));
		assertEquals(first, profile(me).get("user_tag").getAsString());
	}

	@Test
	public void olderCircleOfUsersSearchAndFollows() throws Exception {
		String me = me("Old");
		// nanoTime makes the name unique, so the search below returns exactly one row.
		String pat = "Pat" + System.nanoTime();
		String pmid = femaleUser(pat), topic = "t" + System.nanoTime();
		// Pat likes a new topic, and the test signs in on that same topic. Myquanzi is expected to
		// list Pat and leave out the signed-in user.
		api("m=topic&a=postlikes&mid=" + pmid + "&topicid=" + topic);
		signedIn(topic, "Mine", me);
		Myquanzi q = Robolectric.buildActivity(Myquanzi.class).setup().get();
		ListView lv = q.findViewById(R.id.listview);
		waitFor("circle of users", () -> q.list.stream().anyMatch(p -> p.getMid().equals(pmid)));
		assertFalse(q.list.stream().anyMatch(p -> p.getMid().equals(me)));
		click(q, R.id.ibtn_search);
		SearchActivity s = follow(q);
		((EditText) s.findViewById(R.id.et_query)).setText(pat);
		click(s, R.id.img_done);
		ListView found = s.findViewById(R.id.listview);
		waitFor("search", () -> found.getAdapter().getCount() == 1);
		assertEquals(pmid, ((Profile) found.getAdapter().getItem(0)).getMid());
		follow(me, pmid);
		// Seeds the local profile row that the older follows list and the long-press menu are
		// checked against.
		new DBHelper(RuntimeEnvironment.getApplication()).replaceProfiles(pmid, profile(pmid).toString(), "1", "1", "2");
		MyFollows m = Robolectric.buildActivity(MyFollows.class).setup().get();
		ListView fl = m.findViewById(R.id.listview);
		layout(fl);
		longPress(fl, pat);
		choose(m.getString(R.string.laheiwu));
		waitForCheck("blocked", () -> !api("m=profile&a=getguanzhu&mid=" + me).contains(pmid));
		assertEquals("", new DBHelper(RuntimeEnvironment.getApplication()).queryStringFromKeyValue("profile", pmid));
	}

	@Test
	public void olderProfileScreensShowAndEditTheStoredProfile() throws Exception {
		String me = me("Zed");
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// The older register screen shows the username, which account prefixes with "u".
		assertEquals("uZed", text(r, R.id.et_nickname_profile));
		MyZoneActivity z = Robolectric.buildActivity(MyZoneActivity.class).setup().get();
		assertEquals("Zed", text(z, R.id.et_nickname_profile));
		// The first ibtn_next tap comes before the edit and the second saves it; the screen
		// finishes only after the save.
		click(z, R.id.ibtn_next);
		((EditText) z.findViewById(R.id.et_nickname_profile)).setText("Zeddy");
		click(z, R.id.ibtn_next);
		waitFor("saved", z::isFinishing);
		assertEquals("Zeddy", profile(me).get("screen_name").getAsString());
		// Given a profile in the "bundle" extra, MyZoneActivity shows that user instead of the
		// stored one, and the edit button shows a different label.
		Bundle b = new Bundle();
		b.putSerializable("profile", JsonUtils.string2Profile(profile(femaleUser("Guest")).toString()));
		MyZoneActivity v = Robolectric.buildActivity(MyZoneActivity.class, new Intent().putExtra("bundle", b)).setup().get();
		assertEquals("Guest", text(v, R.id.et_nickname_profile));
		assertEquals(v.getString(R.string.xuanzehuatiduihua), text(v, R.id.btn_edit));
		// With pref "5" empty, the same two taps leave the screen open.
		prefs().put("5", "");
		MyZoneActivity empty = Robolectric.buildActivity(MyZoneActivity.class).setup().get();
		click(empty, R.id.ibtn_next);
		click(empty, R.id.ibtn_next);
		assertFalse(empty.isFinishing());
		MeActivity m = Robolectric.buildActivity(MeActivity.class).setup().get();
		assertEquals(m.getString(R.string.wodexiaowo), text(m, R.id.btn_back));
		// On MeActivity the back button finishes the activity.
		click(m, R.id.btn_back);
		assertTrue(m.isFinishing());
	}

	@Test
	public void guestOnMePageIsAskedToSignUpAndPageReloadsAfter() throws Exception {
		// Signs in with a null mid, so the page opens as a guest and shows a sign-up dialog.
		signedIn("2", "托福考试口语", null);
		ChildFragmentActivity a = open(UserProfileFragment.class);
		Fragment f = top(a);
		AlertDialog asked = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("还没有登录", shadowOf(asked).getTitle().toString());
		// A guest tapping the topic row gets a different dialog, and pref "3" stays "2".
		click(f, R.id.layout_zhuti);
		assertTrue(ShadowAlertDialog.getLatestDialog() != asked);
		assertEquals("2", prefs().get("3"));
		click(f, R.id.layout_profile);
		Intent choose = nextStarted(a);
		assertEquals(RegisterChooseActivity.class.getName(), choose.getComponent().getClassName());
		// Stores Newbie's mid under pref "9" and then returns RESULT_OK from the register chooser.
		// The page is expected to reload with that user.
		prefs().put("9", femaleUser("Newbie"));
		shadowOf(a).receiveResult(choose, Activity.RESULT_OK, null);
		waitFor("reloaded", () -> text(f, R.id.tv_name).equals("Newbie"));
	}

	@Test
	public void someonesFansPageLoadsTheirNextPage() throws Exception {
		me("Reader");
		String star = femaleUser("Popular");
		// 21 fans fill a first page of 20 and leave one row for the second page.
		for (int i = 0; i < 21; i++) {
			follow(femaleUser("F" + i), star);
		}
		ChildFragmentActivity a = open(UsersListFragment.class, "type", "fensi", "mid", star);
		ListView lv = top(a).getView().findViewById(R.id.listview);
		waitFor("first page", () -> rows(lv) == 20);
		// The load-more row sits inside the list. It is visible while more pages remain and gone
		// once all 21 are shown.
		View more = lv.findViewById(R.id.layout_loadmore);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		waitFor("second page", () -> rows(lv) == 21);
		assertEquals(View.GONE, more.getVisibility());
	}

	@Test
	public void profileMenuOffersEditOnOwnAndRefusesChatWithOfflineUser() throws Exception {
		String me = me("Self");
		ChildFragmentActivity own = open(ShowProfileFragment.class, "mid", me, "screen_name", "Self");
		Fragment f = top(own);
		waitFor("own profile", () -> text(f, R.id.tv_screenname).equals("Self"));
		click(f, R.id.ibtn_next);
		// On the user's own profile the menu has exactly one entry.
		assertEquals(1, ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getAdapter().getCount());
		choose("编辑个人资料");
		assertEquals(ModifyProfileFragment.class.getName(), nextStarted(own).getComponent().getClassName());
		String away = femaleUser("Away");
		ChildFragmentActivity a = open(ShowProfileFragment.class, "mid", away, "screen_name", "Away");
		Fragment g = top(a);
		waitFor("profile", () -> text(g, R.id.tv_screenname).equals("Away"));
		assertEquals(View.GONE, g.getView().findViewById(R.id.tv_online).getVisibility());
		click(g, R.id.ibtn_next);
		// Index 0 with an offline user only shows a toast; the top fragment stays the same.
		choose(a.getResources().getStringArray(R.array.menu_profile)[0]);
		assertEquals("当前用户不在线，无法和TA进行英语对练", ShadowToast.getTextOfLatestToast());
		assertTrue(top(a) == g);
		// Emptying pref "9" makes a like ask for sign-in, and the server count stays 0.
		prefs().put("9", "");
		click(g, R.id.layout_awesome);
		assertEquals("还没有登录", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
		assertEquals(0, profile(away).get("awesomes").getAsInt());
	}

	@Test
	public void rejectedEditsAndTopicChangeKeepLocalValues() throws Exception {
		// Swaps in a mid that was never registered, so the server rejects each update made in this
		// test.
		JsonObject ghost = account("Ghost", "f");
		ghost.addProperty("mid", "gone" + System.nanoTime());
		signedIn("2", "托福考试口语", ghost.get("mid").getAsString());
		prefs().put("5", ghost.toString());
		ModifyProfileFragment m = Robolectric.buildActivity(ModifyProfileFragment.class).setup().get();
		click(m, R.id.img_icon);
		// A cancelled pick starts no crop request.
		shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(m).getNextStartedActivity());
		((EditText) m.findViewById(R.id.et_nickname_profile)).setText("Phantom");
		// A rejected save shows a toast, keeps the screen open, and leaves pref "5" unchanged.
		click(m, R.id.btn_ok);
		waitFor("refused", () -> "Sorry,个人资料更新失败了，请重试！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(m.isFinishing());
		assertEquals("Ghost", JsonUtils.string2Profile(prefs().get("5")).getScreen_name());
		ChildFragmentActivity a = open(UserProfileFragment.class);
		Fragment f = top(a);
		// A rejected topic change keeps pref "3" at "2" and leaves the label on the page
		// unchanged.
		click(f, R.id.layout_zhuti);
		choose("日常英语口语");
		waitFor("topic refused", () -> "更新学习主题失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("2", prefs().get("3"));
		assertFalse(text(f, R.id.tv_zhuti_value).equals("日常英语口语"));
	}
}
