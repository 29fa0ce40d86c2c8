/*
 * Robolectric tests of the circle screens. Each test first seeds the replacement server through
 * the API helpers (accounts, circles, memberships, posts) and stores a topic and member with
 * signedIn. It then opens a fragment inside ChildFragmentActivity, drives its views, and checks
 * both the UI and what reached the server. The screens load over the network, so every UI
 * expectation goes through waitFor, which runs the main looper until the condition holds. JUnit
 * runs the base class's @Before first, so the singletons are reset before the chat binder is
 * registered.
 */
package com.telvafen.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.mmode.Quanzi;
import com.example.sql.DBHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telvafen.fragments.CreateQuanziFragment;
import com.telvafen.fragments.PostDetailFragment;
import com.telvafen.fragments.QuanziDetailFragment;
import com.telvafen.fragments.QuanziListFragment;
import com.telvafen.fragments.QuanziSearchFragment;
import com.telvafen.fragments.ShowProfileFragment;
import com.telvafen.fragments.UsersListFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/** Circles list, join, search, detail, create, edit/delete/leave/report, members. */
public class CirclesTest extends JobTestBase {

	/**
	 * Registers the ChatService binder on the application of the current test, which Robolectric
	 * creates fresh for each test.
	 */
	@Before
	public void chatBinder() {
		bindChat();
	}

	/**
	 * Creates the circle with the fixed manifesto "hello" and a URL-encoded name, and returns the
	 * server's "message" field. The tests use that value as the circle id, comparing it with
	 * quanid extras and arguments.
	 */
	static String circle(String owner, String name, String topic) throws Exception {
		return obj(api("m=quanzi&a=createquanzi&xuanyan=hello&addpost=1&createusermid=" + owner + "&topicid=" + topic + "&name=" + enc(name))).get("message").getAsString();
	}

	/**
	 * Adds the membership on the server only, so a test can set up members before any screen is
	 * opened.
	 */
	static void join(String mid, String quanid) throws Exception {
		api("m=quanzi&a=adduser&mid=" + mid + "&quanid=" + quanid);
	}

	/**
	 * The server's member array; callers check its size or look for a mid as a substring of its
	 * JSON text.
	 */
	static JsonArray members(String quanid) throws Exception {
		return arr(api("m=quanzi&a=getquanziusers&quanid=" + quanid));
	}

	/**
	 * Needs the fragment's view to exist already; getView() is null before the view is created,
	 * and this call would then throw a NullPointerException.
	 */
	static <T extends View> T v(Fragment f, int id) {
		return f.getView().findViewById(id);
	}

	/**
	 * Works on the most recent AlertDialog, which must show a list. The option is matched by exact
	 * label and clicked by its index through the shadow. If no label matches, the error lists
	 * every visible text in the list.
	 */
	static void chooseOption(String text) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView items = d.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (text.equals(items.getAdapter().getItem(i).toString())) {
				shadowOf(d).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no option " + text + " in " + texts(items));
	}

	static View rowNamed(ViewGroup rows, String name) {
		for (int i = 0; i < rows.getChildCount(); i++) {
			// The child with id layout_wodequanzi is never matched, so only the other rows are
			// searched. listShowsMyCirclesOnTopAndOpensDetail relies on this to show Mine15 is
			// absent from the lower list.
			TextView t = rows.getChildAt(i).getId() == R.id.layout_wodequanzi ? null : (TextView) rows.getChildAt(i).findViewById(R.id.tv_name);
			if (t != null && name.contentEquals(t.getText())) {
				return rows.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * The adapter count includes header and footer views. For example, a count of 3 with one
	 * header and no footer gives 2 data rows.
	 */
	static int rows(ListView lv) {
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/**
	 * Counts rows in the app's local point table for this member and type. The join tests expect
	 * exactly one type-11 row after a single join.
	 */
	int pendingPoints(String mid, int type) {
		return new DBHelper(RuntimeEnvironment.getApplication()).rawQueryList("select id from point where mid=? and typeid=?", new String[] { mid, type + "" }).size();
	}

	@Test
	public void listShowsMyCirclesOnTopAndOpensDetail() throws Exception {
		String me = user("lister"), other = user("other");
		// All three circles share topic 915, the topic stored by signedIn. The user owns Mine15,
		// has joined Joined15, and has no tie to Rest15.
		String joined = circle(other, "Joined15", "915"), mine = circle(me, "Mine15", "915"), rest = circle(other, "Rest15", "915");
		join(me, joined);
		signedIn("915", "T", me);
		ChildFragmentActivity a = open(QuanziListFragment.class, "quanid", "1");
		Fragment f = top(a);
		ViewGroup rows = v(f, R.id.layout_quanzis);
		// Rest15 is the row waited for because it is the circle that must appear in the lower
		// list.
		waitFor("circles listed", () -> rowNamed(rows, "Rest15") != null);
		GridView grid = v(f, R.id.gridview_users);
		// The top grid holds only the user's circles: the owned one first, then the joined one.
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(mine, ((Quanzi) grid.getAdapter().getItem(0)).getId() + "");
		assertEquals(joined, ((Quanzi) grid.getAdapter().getItem(1)).getId() + "");
		// A circle shown in the top grid is not repeated among the lower rows.
		assertEquals(null, rowNamed(rows, "Mine15"));
		rowNamed(rows, "Rest15").performClick();
		// Opening a row starts a new host activity rather than swapping fragments; the intent
		// carries the detail class name and the circle id.
		Intent next = nextStarted(a);
		assertEquals(QuanziDetailFragment.class.getName(), next.getStringExtra("classname"));
		assertEquals(rest, next.getStringExtra("quanid"));
	}

	@Test
	public void joinFromListReachesServerAndEarnsPoints() throws Exception {
		String me = user("joiner"), other = user("owner16");
		String c = circle(other, "Open16", "916");
		signedIn("916", "T", me);
		Fragment f = top(open(QuanziListFragment.class, "quanid", "1"));
		ViewGroup rows = v(f, R.id.layout_quanzis);
		waitFor("circles listed", () -> rowNamed(rows, "Open16") != null);
		rowNamed(rows, "Open16").findViewById(R.id.tv_attend).performClick();
		// The grid may not exist until the list reloads, so the null check comes before its count
		// is read.
		waitFor("joined circle on top", () -> v(f, R.id.gridview_users) != null && ((GridView) v(f, R.id.gridview_users)).getAdapter().getCount() == 1);
		assertTrue(members(c).toString().contains(me));
		// The join must reach the server and also queue one local type-11 point row.
		assertEquals(1, pendingPoints(me, 11));
	}

	@Test
	public void searchFindsCircleJoinsAndOpensDetail() throws Exception {
		String me = user("seeker"), other = user("owner17");
		String c = circle(other, "口语搜索17", "917");
		signedIn("917", "T", me);
		ChildFragmentActivity a = open(QuanziSearchFragment.class);
		Fragment f = top(a);
		((EditText) v(f, R.id.et_query)).setText("搜索17");
		v(f, R.id.ibtn_query).performClick();
		ListView list = v(f, R.id.listview);
		waitFor("search result", () -> list.getAdapter().getCount() == 1);
		// Robolectric does not lay out list children by itself; populateItems creates the row
		// views so getChildAt can find them.
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		assertEquals("口语搜索17", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		row.findViewById(R.id.tv_attend).performClick();
		// waitForCheck is used because members() calls the server and may throw; a throw counts as
		// not yet.
		waitForCheck("joined", () -> members(c).toString().contains(me));
		// The joined state is read from the adapter's item data, whose "users" field must change
		// to 1.
		waitFor("shown as joined", () -> ((Quanzi) list.getAdapter().getItem(0)).getJsonObject().get("users").getAsInt() == 1);
		// Inside the search screen, an item click replaces the top fragment in the same host,
		// unlike the list screen.
		shadowOf(list).performItemClick(0);
		Fragment detail = top(a);
		assertTrue(detail instanceof QuanziDetailFragment);
		assertEquals(c, detail.getArguments().getString("quanid"));
	}

	@Test
	public void detailShowsInfoHotPostsAndMembers() throws Exception {
		String owner = user("boss18"), m1 = user("member18");
		String c = circle(owner, "Detail18", "918");
		join(m1, c);
		api("m=quanzi&a=addpost&title=Hot18&topicid=918&mid=" + m1 + "&quanid=" + c);
		signedIn("918", "T", m1);
		ChildFragmentActivity a = open(QuanziDetailFragment.class, "quanid", c);
		Fragment f = top(a);
		TextView users = v(f, R.id.tv_users_title);
		// (2) counts both the owner and the joined member.
		waitFor("members shown", () -> v(f, R.id.layout_quanziusers).getVisibility() == View.VISIBLE && users.getText().toString().contains("(2)"));
		assertEquals("Detail18", ((TextView) v(f, R.id.tv_name)).getText().toString());
		assertEquals("hello", ((TextView) v(f, R.id.tv_xuanyan_value)).getText().toString());
		// The creator is shown by screen name, not by mid.
		assertEquals("boss18", ((TextView) v(f, R.id.tv_creator_value)).getText().toString());
		assertTrue(((TextView) v(f, R.id.tv_tiezi_title)).getText().toString().endsWith("(1)"));
		ListView hot = v(f, R.id.listview_tiezi);
		assertEquals(1, hot.getAdapter().getCount());
		GridView grid = v(f, R.id.gridview_users);
		assertEquals(2, grid.getAdapter().getCount());
		shadowOf(grid).populateItems();
		shadowOf(hot).populateItems();
		// Grid position 1 is the joined member, so the profile must open with m1's mid.
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		Fragment profile = top(a);
		assertTrue(profile instanceof ShowProfileFragment);
		assertEquals(m1, profile.getArguments().getString("mid"));
		a.onBackPressed();
		// After going back from the profile, the hot-post rows are populated again before the
		// first one is clicked.
		shadowOf(hot).populateItems();
		hot.performItemClick(hot.getChildAt(0), 0, 0);
		Fragment post = top(a);
		assertTrue(post instanceof PostDetailFragment);
		assertEquals("Hot18", post.getArguments().getString("title"));
	}

	@Test
	public void createCircleWithIconOpensItsDetail() throws Exception {
		String me = user("creator21");
		signedIn("921", "T", me);
		ChildFragmentActivity a = open(CreateQuanziFragment.class);
		Fragment f = top(a);
		((EditText) v(f, R.id.et_name)).setText("New21");
		((EditText) v(f, R.id.et_xuanyan)).setText("Speak up");
		((EditText) v(f, R.id.et_phone)).setText("123456");
		// Tapping the image asks for a picture with ACTION_PICK for a result. The picked URI then
		// leads to a crop request, and the crop returns a 200x200 bitmap in the "data" extra.
		v(f, R.id.img).performClick();
		Intent pick = shadowOf(a).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(a).peekNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
		v(f, R.id.tv_fabu).performClick();
		// Publishing succeeds only once the host's top fragment becomes the new circle's detail.
		waitFor("detail of the new circle", () -> top(a) instanceof QuanziDetailFragment);
		String id = top(a).getArguments().getString("quanid");
		JsonObject c = obj(api("m=quanzi&a=getquanzidetail&id=" + id + "&mid=" + me));
		assertEquals("New21", c.get("name").getAsString());
		assertEquals("123456", c.get("contact").getAsString());
		// The uploaded icon is stored under a path containing /files/.
		assertTrue(c.getAsJsonObject("extras").get("icon").getAsString().contains("/files/"));
	}

	@Test
	public void ownerEditsThenDeletesCircle() throws Exception {
		String owner = user("boss22");
		String c = circle(owner, "Old22", "922");
		signedIn("922", "T", owner);
		ChildFragmentActivity a = open(QuanziDetailFragment.class, "quanid", c);
		Fragment f = top(a);
		waitFor("detail loaded", () -> "Old22".contentEquals(((TextView) v(f, R.id.tv_name)).getText()));
		// The top-right button opens the options dialog; its labels come from string resources.
		v(f, R.id.ibtn_next).performClick();
		chooseOption(a.getString(R.string.xiugaiquanzi));
		Fragment edit = top(a);
		assertTrue(edit instanceof CreateQuanziFragment);
		assertEquals("Old22", ((EditText) v(edit, R.id.et_name)).getText().toString());
		((EditText) v(edit, R.id.et_name)).setText("Renamed22");
		v(edit, R.id.tv_fabu).performClick();
		// Waits until the edit fragment is no longer on top before reading the detail shown again.
		waitFor("detail reopened", () -> top(a) != edit);
		Fragment again = top(a);
		waitFor("new name shown", () -> "Renamed22".contentEquals(((TextView) v(again, R.id.tv_name)).getText()));
		// Only the name was edited, so the manifesto keeps the "hello" set by circle().
		assertEquals("hello", obj(api("m=quanzi&a=getquanzidetail&id=" + c)).getAsJsonObject("extras").get("xuanyan").getAsString());
		v(again, R.id.ibtn_next).performClick();
		chooseOption(a.getString(R.string.shanchuquanzi));
		waitFor("circle deleted", () -> "圈子删除成功!".equals(ShadowToast.getTextOfLatestToast()));
		// After deletion the detail call returns an empty JSON object.
		assertEquals(0, obj(api("m=quanzi&a=getquanzidetail&id=" + c)).size());
	}

	@Test
	public void memberOptionsJoinLeaveAndReport() throws Exception {
		String owner = user("boss22b"), me = user("member22");
		String c = circle(owner, "Club22", "922");
		signedIn("922", "T", me);
		ChildFragmentActivity a = open(QuanziDetailFragment.class, "quanid", c);
		Fragment f = top(a);
		View action = v(f, R.id.ibtn_action);
		// The action button's tag reports the state: jiaru before joining, fatie once the user is
		// a member.
		waitFor("detail loaded", () -> "jiaru".equals(action.getTag()));
		action.performClick();
		waitFor("joined", () -> "fatie".equals(action.getTag()));
		assertTrue(members(c).toString().contains(me));
		assertEquals(1, pendingPoints(me, 11));
		// A second host is opened so the detail loads again with the user as a member, which
		// changes the options offered.
		Fragment member = top(open(QuanziDetailFragment.class, "quanid", c));
		waitFor("member detail", () -> "fatie".equals(v(member, R.id.ibtn_action).getTag()));
		v(member, R.id.ibtn_next).performClick();
		// Labels are read from the first host's resources; both hosts share the same application.
		chooseOption(a.getString(R.string.jubaoquanzi));
		waitFor("reported", () -> "举报圈子成功!".equals(ShadowToast.getTextOfLatestToast()));
		v(member, R.id.ibtn_next).performClick();
		chooseOption(a.getString(R.string.tuichuquanzi));
		waitForCheck("left", () -> !members(c).toString().contains(me));
	}

	@Test
	public void guestIsAskedToSignInBeforeJoining() throws Exception {
		String owner = user("boss22c");
		String c = circle(owner, "Guest22", "922");
		// With a null mid no member is stored, so the screen treats the user as a guest.
		signedIn("922", "T", null);
		ChildFragmentActivity a = open(QuanziDetailFragment.class, "quanid", c);
		Fragment f = top(a);
		View action = v(f, R.id.ibtn_action);
		waitFor("detail loaded", () -> "jiaru".equals(action.getTag()));
		action.performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the looper so the dialog's click handler runs before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginFragmentActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		// The count of 1 is the creator alone, so the guest was never added.
		assertEquals(1, members(c).size());
	}

	@Test
	public void ownerRemovesMember() throws Exception {
		String owner = user("boss23"), m1 = user("kicked23");
		String c = circle(owner, "Team23", "923");
		join(m1, c);
		signedIn("923", "T", owner);
		ChildFragmentActivity a = open(QuanziDetailFragment.class, "quanid", c);
		Fragment f = top(a);
		TextView users = v(f, R.id.tv_users_title);
		waitFor("detail loaded", () -> users.getText().toString().endsWith("(2)"));
		// Clicking the members title opens the full member list in the same host.
		users.performClick();
		Fragment list = top(a);
		assertTrue(list instanceof UsersListFragment);
		ListView lv = v(list, R.id.listview);
		waitFor("members listed", () -> rows(lv) == 2);
		shadowOf(lv).populateItems();
		// Row 1 is the joined member; for the owner its delete button is visible.
		View kick = lv.getChildAt(1).findViewById(R.id.ibtn_delete);
		assertEquals(View.VISIBLE, kick.getVisibility());
		kick.performClick();
		waitFor("member removed", () -> rows(lv) == 1);
		assertEquals(1, members(c).size());
		assertFalse(members(c).toString().contains(m1));
	}

	@Test
	public void formAndPermissionErrors() throws Exception {
		String owner = user("boss24"), m1 = user("plain24");
		String c = circle(owner, "Rules24", "924");
		join(m1, c);
		signedIn("924", "T", owner);
		Fragment create = top(open(CreateQuanziFragment.class));
		((EditText) v(create, R.id.et_name)).setText("NoIcon");
		((EditText) v(create, R.id.et_xuanyan)).setText("x");
		v(create, R.id.tv_fabu).performClick();
		// The contact check comes before the icon check, so leaving both empty reports the missing
		// contact first.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wanshanlianxifangshi), ShadowToast.getTextOfLatestToast());
		((EditText) v(create, R.id.et_phone)).setText("1");
		v(create, R.id.tv_fabu).performClick();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.touxiangmeiyou), ShadowToast.getTextOfLatestToast());
		// The list is opened directly, with the extras that the detail screen would pass.
		Fragment list = top(open(UsersListFragment.class, "type", "quanziusers", "quanid", c, "createusermid", owner));
		ListView lv = v(list, R.id.listview);
		waitFor("members listed", () -> rows(lv) == 2);
		shadowOf(lv).populateItems();
		// Row 0 is removed here; the server refuses, a failure toast appears, and both rows stay.
		lv.getChildAt(0).findViewById(R.id.ibtn_delete).performClick();
		waitFor("refused", () -> RuntimeEnvironment.getApplication().getString(R.string.yichuquanyuanshibai).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, rows(lv));
		// signedIn only rewrites preferences, so a new screen is opened to load the list as the
		// plain member.
		signedIn("924", "T", m1);
		Fragment asMember = top(open(UsersListFragment.class, "type", "quanziusers", "quanid", c, "createusermid", owner));
		ListView lv2 = v(asMember, R.id.listview);
		waitFor("members listed", () -> rows(lv2) == 2);
		shadowOf(lv2).populateItems();
		// A non-owner gets no delete button on any row checked here.
		assertEquals(View.GONE, lv2.getChildAt(0).findViewById(R.id.ibtn_delete).getVisibility());
	}
}
